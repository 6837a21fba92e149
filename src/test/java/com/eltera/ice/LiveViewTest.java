/*
 * Drives the live player end to end under Robolectric. Each test signs bob in, opens the camera
 * list and waits for cam1's P2P link, then taps the camera's row and runs the started intent
 * through Player. It then checks what the player shows, what it sends to the camera and what files
 * it writes. The @Before method starts the RTSP camera, hands its port to the P2P shadow and adds
 * cam1 to a new cloud; @After stops both. openLiveView, openMainList and pinch are the shared
 * steps, and Microphone feeds push-to-talk a steady tone.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.mainListOf;
import static com.eltera.ice.AppDriver.row;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.process.MatrixState;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.playback360.surface.BallSurfaceView;
import com.eltera.ice.playback360.surface.FlatSurfaceView;
import com.eltera.ice.playback360.view.ShowDialog;
import com.eltera.ice.util.Utility;

import java.io.File;
import java.time.Duration;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.RtspCamera;
import standin.ShadowHuzza;

/**
 * The live view (VideoPlayback with RtspPlayer) opened from the camera list, against the cloud
 * stand-in and the camera's stream stand-in, which the P2P shadow's fake RTSP server hands on. The
 * GL thread and the window are played by GlThread; the renderer's clock, by which it reports its
 * frame rate, is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class, instrumentedPackages = "com.eltera.ice.playback360.surface")
public class LiveViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets a new
     * camera whose teardown count starts at zero.
     */
    private final RtspCamera camera = new RtspCamera();
    private CloudServer cloud;

    @Before
    public void startCloudAndCamera() throws Exception {
        // The token is cleared both before and after each test, so every test signs in anew
        // through openMainList.
        Utility.clearClientToken(context);
        ShadowDialog.reset();
        Player.prepareHost();
        // The camera must be listening before its port is read and handed to the P2P shadow two
        // lines down.
        camera.start();
        ShadowHuzza.reset();
        ShadowHuzza.setRtspPort(camera.getPort());
        // The flag is static, so a value left by an earlier test in the same JVM would otherwise
        // carry over; the screenshot step later waits for it to drop back to false.
        SaveImage.isScreenshotRuning = false;
        cloud = AppDriver.cloudWithBob();
        // Every test opens row 0 of the list, which is this camera, cam1.
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
    }

    @After
    public void stopCloudAndCamera() {
        Utility.clearClientToken(context);
        cloud.stop();
        camera.stop();
        // The shadow's registered codecs are static and are cleared so the next test starts
        // without them.
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void cameraRowOpensTheLiveViewWhichPlaysTheStreamAndClosesBackToTheList() throws Exception {
        cloud.setCloudRecording("cam1", true);
        Activity list = openMainList();
        Player player = openLiveView(list, 0);
        // The pattern needs both rates to be nonzero integers: "Bit Rate: 512 Kbps  Frame Rate:
        // 25" ends the wait, but a frame rate of 0 does not.
        waitFor("the frame figures", () -> text(player.activity, R.id.fps).matches("Bit Rate: [1-9]\\d* Kbps  Frame Rate: [1-9]\\d*"));
        waitFor("the date", () -> !text(player.activity, R.id.datetext_l).isEmpty());
        // the flat view: an orthographic projection of the surface's pixels
        float[] corner = new float[4];
        // The pixel (400, 240) maps to x and y of magnitude 1 after the divide by w, so the
        // orthographic box spans ±400 by ±240, the 800 x 480 surface.
        Matrix.multiplyMV(corner, 0, MatrixState.getFinalMatrix(), 0, new float[] {400, 240, 0, 1}, 0);
        assertEquals(1f, Math.abs(corner[0] / corner[3]), 1e-4f);
        assertEquals(1f, Math.abs(corner[1] / corner[3]), 1e-4f);
        // pinches about the middle zoom in there and back out: the picture stays where a touch finds it
        FlatSurfaceView surface = player.activity.findViewById(R.id.surface);
        // The fingers start 50 px either side of the centre and spread to 200 px, and the scale
        // factor must land on exactly 2.
        pinch(surface, 50, 200);
        assertEquals(2f, surface.getScaleFactor(), 0f);
        // The reverse pinch, from 200 px back to 50 px, only has to bring the scale below 2.
        pinch(surface, 200, 50);
        assertTrue(surface.getScaleFactor() < 2f);
        // the touches hid the controls; once hidden, a tap brings them back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same instant and point make a single tap at the centre.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            surface.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 400, 240, 0));
        }

        // the seven-day recordings turn the same controls to history, none stacked over them
        ViewGroup ui = (ViewGroup) player.activity.findViewById(R.id.top_view_close).getParent().getParent();
        player.activity.findViewById(R.id.seven_daycvr_btn_l).performClick();
        assertEquals(2, ui.getChildCount());

        player.activity.findViewById(R.id.btn_back_view).performClick();
        // close() returns the activity that comes back, which must be the list.
        assertEquals(MainList.class, player.close().getClass());
        // Leaving the player must end the RTSP session exactly once.
        assertEquals(1, camera.getTeardowns());
        // The player leaves a still of cam1 under the signed-in user's folder, named cam1_0.jpg,
        // and the file must be non-empty.
        File thumbnail = new File(SaveImage.SAVE_FILE_PATH_BY_SYSTEM + Utility.getUserId(context) + "/cam1_0.jpg");
        assertTrue(thumbnail.length() > 0);
    }

    @Test
    public void playerButtonsMuteTalkShootAndSwitchTo3dWhichRelaunchesTheBallView() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        // A known volume of 7 lets the test check that unmuting restores that exact level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // The source must be set before the player opens so push-to-talk records from it.
        ShadowAudioRecord.setSource(new Microphone());
        Player player = openLiveView(openMainList(), 0);
        VideoPlayback activity = player.activity;

        ImageButton mute = activity.findViewById(R.id.video_mute_btn);
        mute.performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Once muted, the button shows the volume-on drawable, and after the second click it shows
        // the volume-off one.
        assertEquals(R.drawable.btn_volume_on_selector, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.btn_volume_off_selector, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // push-to-talk: the microphone, as PCMU, goes to the camera through the P2P library
        activity.findViewById(R.id.push_talk_btn_l).performClick();
        // PCMU is one byte per sample, so 2000 bytes is a quarter of a second at 8000 samples a
        // second.
        waitFor("the talk sent", () -> ShadowHuzza.getDataReceived("cam1").length >= 2000);
        // The remaining time must read between 02:50 and 02:59.
        waitFor("the talk time left", () -> text(activity, R.id.tx_speak_time).startsWith("02:5"));
        activity.findViewById(R.id.push_talk_btn_l).performClick();
        assertFalse(activity.findViewById(R.id.push_talk_layout).isShown());
        byte[] talk = ShadowHuzza.getDataReceived("cam1");
        // the microphone's tone came through: loud samples, not silence (mu-law 0xFF)
        assertTrue(IntStream.range(0, talk.length).filter(i -> (talk[i] & 0x70) < 0x20).count() > talk.length / 4);
        // A raw PCM copy of the talk is also written to external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pushtalkrecord.pcm").length() > 0);

        // Screenshots go to the parent of the thumbnail folder.
        File shots = new File(SaveImage.SAVE_FILE_PATH_BY_SYSTEM).getParentFile();
        activity.findViewById(R.id.screenshot_btn_l).performClick();
        // Exactly one file named as six digits, an underscore, six digits and .jpg must appear.
        waitFor("the screenshot", () -> shots.list((dir, name) -> name.matches("\\d{6}_\\d{6}\\.jpg")).length == 1);
        waitFor("the toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(context.getString(R.string.player_screenshot_save_done)));
        waitFor("the screenshot done", () -> !SaveImage.isScreenshotRuning);

        activity.findViewById(R.id.two_dim_or_three_dim_btn).performClick();
        AlertDialog change = AppDriver.waitForDialog();
        assertEquals(context.getString(R.string.player_change_view_text, "3D"), shadowOf(change).getMessage().toString());
        // Confirming the dialog closes the player; it is not switched in place.
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity list = player.close();
        assertEquals(1, camera.getTeardowns());
        // MainList starts the player again, in the view just chosen
        waitFor("the relaunch", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent relaunch = shadowOf(list).getNextStartedActivity();
        // The extra reads 1 here, and -1 if it were missing; the player built from it must hold a
        // BallSurfaceView.
        assertEquals(1, relaunch.getIntExtra("GL_SURFACEVIEW_TYPE", -1));
        Player ball = Player.play(relaunch);
        assertTrue(ball.activity.findViewById(R.id.surface) instanceof BallSurfaceView);
        assertTrue(AppDriver.texts(ball.activity.getWindow().getDecorView()).contains(context.getString(R.string.player_swipe_for)));
        // a perspective projection now: the nearer the point, the wider it spreads
        float[] near = new float[4];
        float[] far = new float[4];
        Matrix.multiplyMV(near, 0, MatrixState.getFinalMatrix(), 0, new float[] {1, 1, 0, 1}, 0);
        Matrix.multiplyMV(far, 0, MatrixState.getFinalMatrix(), 0, new float[] {1, 1, -1, 1}, 0);
        // An orthographic matrix gives w = 1 for every point, so a w that changes with z shows the
        // projection is now perspective.
        assertTrue(near[3] != far[3]);
        ball.activity.findViewById(R.id.btn_back_view).performClick();
        ball.close();
    }

    @Test
    public void aStreamThatStopsComingClosesThePlayerWithThePoorConnectionDialog() throws Exception {
        Player player = openLiveView(openMainList(), 0);
        // The camera stops sending frames but keeps the session open.
        camera.setFrozen(true);
        // a minute without frames, the renderer reporting its rate every second
        for (int second = 0; second < 62; second++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // The real sleep gives the GL thread time to see each advance of the clock before the
            // next one.
            Thread.sleep(100);
        }
        waitFor("the player closing", player.activity::isFinishing);
        // it opens the list, the dialog before it
        assertEquals(MainList.class, player.close().getClass());
        // The player starts ShowDialog itself, so its intent is read from the player, not from the
        // list.
        assertEquals(ShowDialog.class.getName(), shadowOf(player.activity).getNextStartedActivity().getComponent().getClassName());
        // ShowDialog is started by hand because the recorded intent is never launched.
        ShowDialog dialog = AppDriver.start(ShowDialog.class, new Intent(context, ShowDialog.class));
        AlertDialog retry = AppDriver.waitForDialog();
        assertEquals(context.getString(R.string.player_connection_timeout_try_again), shadowOf(retry).getMessage().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the dialog closing", dialog::isFinishing);
    }

    @Test
    public void homeLeavesTheLiveViewWithoutBringingTheListBack() throws Exception {
        Player player = openLiveView(openMainList(), 0);
        // Pausing the controller plays the part of the Home key.
        player.controller.pause();
        waitFor("the teardown", () -> camera.getTeardowns() == 1);
        // A real second passes so the player's work after the pause can finish before the checks.
        long end = System.currentTimeMillis() + 1000;
        waitFor("the player's stop", () -> System.currentTimeMillis() > end);
        assertNull(shadowOf(player.activity).getNextStartedActivity());
        assertFalse(player.activity.isFinishing());
        // The GL surface is destroyed and the activity stopped, as happens when the app goes to
        // the background.
        player.gl.destroy();
        player.controller.stop();
        // back on the emptied view, the back key still leaves it
        player.controller.restart().resume();
        player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(player.activity.isFinishing());
        player.controller.pause().stop().destroy();
    }

    /** A live view from the list, once the stream plays: the spinner has gone, so audio has come too. */
    private Player openLiveView(Activity list, int row) throws Exception {
        // The row is tapped only once the list reports cam1's status as "p2pOn".
        waitFor("the P2P link", () -> "p2pOn".equals(((MainList) list).getStatus("cam1")));
        row(list, row).findViewById(R.id.preview_image).performClick();
        // The tap only records the intent; Player.play starts it.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), intent.getComponent().getClassName());
        return Player.play(intent);
    }

    /** Two fingers on a line through the middle of the 800 x 480 surface, each this far from it, then that far. */
    private static void pinch(View view, int from, int to) {
        long down = SystemClock.uptimeMillis();
        // This shifts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each step holds an action, a pointer count and a distance from the centre. For from = 50
        // and to = 200, the three moves are at 100, 150 and 200.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, from}, {MotionEvent.ACTION_POINTER_DOWN | second, 2, from},
                {MotionEvent.ACTION_MOVE, 2, (2 * from + to) / 3}, {MotionEvent.ACTION_MOVE, 2, (from + 2 * to) / 3},
                {MotionEvent.ACTION_MOVE, 2, to}, {MotionEvent.ACTION_POINTER_UP | second, 2, to}, {MotionEvent.ACTION_UP, 1, to}};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[steps[i][1]];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[steps[i][1]];
            for (int finger = 0; finger < steps[i][1]; finger++) {
                properties[finger] = new MotionEvent.PointerProperties();
                properties[finger].id = finger;
                coords[finger] = new MotionEvent.PointerCoords();
                // Finger 0 sits left of x = 400 and finger 1 the same distance right, both at y =
                // 240.
                coords[finger].x = finger == 0 ? 400 - steps[i][2] : 400 + steps[i][2];
                coords[finger].y = 240;
            }
            // Events share one down time and come 20 ms apart; every other field is left at 0,
            // except the x and y precision, which are 1.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, steps[i][0], steps[i][1], properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Signs bob in, starts the app and waits for MainList to show the camera. */
    private static Activity openMainList() throws Exception {
        AppDriver.signIn("bob", "secret123");
        // launch() starts the app, and mainListOf picks out the list activity it leads to.
        Activity list = mainListOf(AppDriver.launch());
        // The wait ends when the list has a first row, which the tests take to be cam1.
        waitFor("the camera", () -> row(list, 0) != null);
        return list;
    }

    /** The phone's microphone hears a 1 kHz tone, 8000 samples a second, as the talk records it. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The sample count carries over between reads, so the wave stays continuous across calls.
         */
        private int sample;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++, sample++) {
                // The period is 8 samples, 1 kHz at 8000 samples a second, and the values cycle
                // through 0, ±8485 and ±12000.
                audioData[offsetInShorts + i] = (short) (12000 * Math.sin(2 * Math.PI * sample / 8));
            }
            try {
                // At 8 samples per millisecond the read takes about real time: 1600 shorts sleep
                // 200 ms. Fewer than 8 shorts do not sleep at all.
                Thread.sleep(sizeInShorts / 8);
            } catch (InterruptedException e) {
                // The interrupt flag is set again so the recording thread can still see the
                // interrupt.
                Thread.currentThread().interrupt();
            }
            // The requested size is always filled, so the recorder never sees a short read.
            return sizeInShorts;
        }
    }
}
