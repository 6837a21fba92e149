/*
 * Drives the engineering screen under Robolectric with RealSleepClock, against a CloudServer and
 * an RtspCamera whose port ShadowHuzza is given. The one test turns debug mode on, opens the
 * screen by a long press in MainList, saves a brightness to the cloud, runs the recording log,
 * which plays cam1 once and writes a log file, and then launches two player variants, checking the
 * camera's session and teardown counts along the way. Teardown turns debug mode off, clears the
 * token, stops the server and camera, and clears the registered media codecs, so each test starts
 * with none of these set.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.SeekBar;

import com.eltera.ice.playback.util.EngineerSetting;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.surface.CylinderSurfaceView;
import com.eltera.ice.recording.log.RecordingLogProcess;
import com.eltera.ice.util.Utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.CloudServer;
import standin.RtspCamera;
import standin.ShadowHuzza;

/**
 * The engineering screen, which a long press on a camera opens in debug mode: brightness, the
 * player variants it launches and the recording-log run, against the cloud and camera stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class EngineerSettingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RtspCamera camera = new RtspCamera();
    private CloudServer cloud;

    @Before
    public void startCloudAndCamera() throws Exception {
        Utility.clearClientToken(context);
        ShadowDialog.reset();
        Player.prepareHost();
        camera.start();
        cloud = AppDriver.cloudWithBob();
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        // The reset comes before setRtspPort so that clearing the previous test's state does not
        // undo this test's port.
        ShadowHuzza.reset();
        ShadowHuzza.setRtspPort(camera.getPort());
    }

    @After
    public void stopCloudAndCamera() {
        // Debug mode is a saved setting, so leaving it on would make long presses in later tests
        // open this screen.
        Utility.setICEAppDebugMode(context, false);
        Utility.clearClientToken(context);
        cloud.stop();
        camera.stop();
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void longPressInDebugModeOpensTheEngineerScreenForBrightnessPlayersAndTheRecordingLog() throws Exception {
        // debug mode is a saved setting that nothing in the app turns on; the test saves it
        Utility.setICEAppDebugMode(context, true);
        // A controller, not a plain activity, lets the test pause and resume the list around the
        // screens it starts.
        ActivityController<MainList> list = openMainList();
        EngineerSetting engineer = openEngineerSetting(list.get());
        list.pause();

        SeekBar brightness = engineer.findViewById(R.id.brightness_seekbar);
        // The bar starts at the brightness the server reports, 50, which arrives asynchronously.
        waitFor("the camera's brightness", () -> brightness.getProgress() == 50);
        brightness.setProgress(80);
        // setProgress does not end a touch, so the listener is called directly; that is what
        // updates the label to 80.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        assertEquals("80", AppDriver.text(engineer, R.id.brightness_value_txt));
        engineer.findViewById(R.id.brightness_setting_btn).performClick();
        // Only the brightness changes: hdVideo stays true, so the saved value is merged into the
        // camera's settings and does not replace them.
        waitFor("the brightness saved", () -> cloud.getCameraSettings("cam1").getAsJsonObject("settings").get("brightness").getAsInt() == 80);
        assertTrue(cloud.getCameraSettings("cam1").getAsJsonObject("settings").get("hdVideo").getAsBoolean());

        // the recording log: one run over the cameras, a second of playing each; an emptied count keeps the saved one
        RecordingLogProcess.setRecordingLogTimes(context, 1);
        // The emptied count field keeps the saved count of 1, and the time field gives each camera
        // one second of play.
        AppDriver.type(engineer, R.id.auto_run_recording_log_edittext, "");
        AppDriver.type(engineer, R.id.auto_run_recording_log_time_edittext, "1");
        engineer.findViewById(R.id.auto_run_recording_log_btn).performClick();
        AlertDialog run = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("RUN ?", shadowOf(run).getTitle().toString());
        // Confirming closes the engineer screen; once resumed, the list starts the player for cam1
        // that the run logs.
        run.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the engineer screen closing", engineer::isFinishing);
        list.resume();
        waitFor("the logged player", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent logged = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("cam1", logged.getStringExtra("camera_id"));
        list.pause();
        // Closing the player returns to a list that shows the done dialog. The log under ICE/.Log
        // holds the run header, a frame rate and END, and the camera has seen one teardown.
        Activity nextList = Player.play(logged).close();
        AlertDialog done = AppDriver.waitForDialog();
        assertEquals("RecordingLog Done !!", shadowOf(done).getTitle().toString());
        File[] logs = new File(Environment.getExternalStorageDirectory(), "ICE/.Log").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("(Run 1)======================== cam1 (Porch )"));
        assertTrue(log, log.contains("[\"Frame Rate\", \""));
        assertTrue(log, log.contains("( END )"));
        assertEquals(1, camera.getTeardowns());

        // ijkplayer, flat: the platform's MediaPlayer, which Robolectric plays for a source it knows
        String p2pStream = "rtsp://127.0.0.1:" + camera.getPort() + "/channel1";
        // ShadowMediaPlayer plays only sources it has info for, so the camera's channel1 URL is
        // registered with a 600000 ms duration and a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p2pStream), new ShadowMediaPlayer.MediaInfo(600000, 100));
        // btn1 launches player type 1 on surface 0; after going back, the camera has had one
        // session.
        Player ijk = launch(openEngineerSetting(nextList), R.id.btn1, 1, 0);
        ijk.activity.findViewById(R.id.btn_back_view).performClick();
        nextList = ijk.close();
        assertEquals(1, camera.getSessions());

        // the RTSP player on the cylinder surface
        Player cylinder = launch(openEngineerSetting(nextList), R.id.btn6, 0, 2);
        assertTrue(cylinder.activity.findViewById(R.id.surface) instanceof CylinderSurfaceView);
        cylinder.activity.findViewById(R.id.btn_back_view).performClick();
        cylinder.close();
        assertEquals(2, camera.getTeardowns());
    }

    /** Clicks the button for a player variant and plays what it launches. */
    private static Player launch(EngineerSetting engineer, int button, int playerType, int surfaceType) throws Exception {
        // The click must finish this screen and start VideoPlayback; the default of -1 makes a
        // missing extra fail the checks.
        engineer.findViewById(button).performClick();
        assertTrue(engineer.isFinishing());
        Intent intent = shadowOf(engineer).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), intent.getComponent().getClassName());
        assertEquals(playerType, intent.getIntExtra("PLAYER_TYPE", -1));
        assertEquals(surfaceType, intent.getIntExtra("GL_SURFACEVIEW_TYPE", -1));
        return Player.play(intent);
    }

    /** A long press on the camera's picture; in debug mode it opens the engineer screen. */
    private static EngineerSetting openEngineerSetting(Activity list) throws InterruptedException {
        // Waits until the list holds a view with id 10000, so the long press is not sent before
        // the camera has loaded.
        waitFor("the camera", () -> list.findViewById(10000) != null);
        list.findViewById(10000).findViewById(R.id.preview_image).performLongClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(EngineerSetting.class.getName(), intent.getComponent().getClassName());
        return AppDriver.start(EngineerSetting.class, intent);
    }

    /**
     * With a saved login, Welcome starts MainList by itself; the test builds that MainList from
     * the started intent through a controller so it can pause and resume it.
     */
    private static ActivityController<MainList> openMainList() throws Exception {
        AppDriver.signIn("bob", "secret123");
        Activity welcome = AppDriver.launch();
        waitFor("MainList", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainList.class, shadowOf(welcome).getNextStartedActivity()).setup();
    }
}
