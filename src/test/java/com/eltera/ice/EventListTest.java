/*
 * Setup seeds an ice-360 Porch with cloud recording and one motion event two hours back. It starts
 * an RtspCamera whose port ShadowHuzza hands to the P2P library, and keeps the default SSLContext
 * because TLS tests replace it. Tests go from MainList through tapEvents and open, which builds
 * EventList from the intent MainList started, then to play or playSdEvent, which hand the player
 * intent to Player. Teardown, in a finally after pending P2P callbacks, resets the static flags
 * the app keeps between activities and restores codecs and the default SSLContext. Event times
 * derive from now, fixed when the test instance is made, and expected times are formatted in UTC
 * as HH:mm:ss, as the rows show them.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.mainListOf;
import static com.eltera.ice.AppDriver.row;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.util.Utility;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.CloudServer;
import standin.RtspCamera;
import standin.ShadowHuzza;

/**
 * EventList from MainList's event button against the cloud stand-in: the cloud events with their clips, the
 * plan check, and an ice-mini's SD-card list over P2P (ShadowHuzza). Native graphics decode the clips. A tapped
 * event plays in VideoPlayback's history mode (see LiveViewTest for the player's host): a cloud event from the
 * recording the cloud links to, which the camera's stream stand-in serves over TLS (the JDK's, hence no
 * Conscrypt), an SD event through the P2P library's fake RTSP server; those tests use legacy graphics, whose
 * surfaces the player accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp", shadows = RealSleepClock.class, instrumentedPackages = "com.eltera.ice.playback360.surface")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventListTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Fixed once per test, so seeded events and expected texts use the same instant.
     */
    private final long now = System.currentTimeMillis();
    private CloudServer cloud;
    private final RtspCamera camera = new RtspCamera();
    /**
     * Holds the default TLS context so teardown can restore it after startTls replaces it.
     */
    private SSLContext tls;

    @Before
    public void startCloud() throws Exception {
        ShadowHuzza.reset();
        Utility.clearClientToken(context);
        ShadowDialog.reset();
        cloud = AppDriver.cloudWithBob();
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        cloud.setCloudRecording("cam1", true);
        // An MD event, which the row shows with motion on and sound off.
        cloud.addCloudEvent("cam1", now - 2 * HOUR, "MD");
        tls = SSLContext.getDefault();
        // Clears a static screenshot flag that a player in an earlier test may have left set.
        SaveImage.isScreenshotRuning = false;
        Player.prepareHost();
        camera.start();
        // The P2P library's RTSP connections go to this camera's plain port.
        ShadowHuzza.setRtspPort(camera.getPort());
    }

    @After
    public void stopCloud() throws Exception {
        try {
            ShadowHuzza.awaitCallbacks();
        } finally {
            Utility.setWhoCloudAgentCommand(null);
            // Static fields outlive the activity, so they are reset here for the next test.
            EventList.cloudAgent = null;
            DataProcess.isRunRetry = false;
            Utility.clearClientToken(context);
            cloud.stop();
            camera.stop();
            // Forgets codecs registered for decoding, which would otherwise carry into the next
            // test.
            ShadowMediaCodec.clearCodecs();
            SSLContext.setDefault(tls);
        }
    }

    @Test
    public void cloudEventsCycleTheirClipsReloadOnPullingDownAndPlayWhereTapped() throws Exception {
        MainList list = openMainList();
        // The event button acts on the camera's firmware and plan, so they must be read first.
        waitFor("the camera's settings", () -> DataProcess.getFwVersion(context, "cam1") != null);
        // The cloud keeps events for a week: this one goes while the list is shown.
        long expiring = System.currentTimeMillis() - 7 * 24 * HOUR + 5000;
        // An AD event, which shows as sound.
        cloud.addCloudEvent("cam1", expiring, "AD");
        EventList events = open(tapEvents(list, 0, "cam1")).get();
        waitFor("two events", () -> row(events, 1) != null);
        assertEquals("Porch", text(events, R.id.txt_title));
        assertEquals(List.of(Utility.getDateFormatForEventlist(now - 2 * HOUR, "0"), time(now - 2 * HOUR), "GMT-12",
                context.getString(R.string.motion), context.getString(R.string.sound)), AppDriver.texts(row(events, 0)));
        // Row 0 (MD) has motion on and sound off; row 1, the AD event, has sound on.
        assertEquals(context.getColor(R.color.event_list_state_on), color(events, 0, R.id.event_motion));
        assertEquals(context.getColor(R.color.event_list_state_off), color(events, 0, R.id.event_sound));
        assertEquals(context.getColor(R.color.event_list_state_on), color(events, 1, R.id.event_sound));
        // The SD/cloud switch stays hidden for an ice-360.
        assertFalse(events.findViewById(R.id.btn_sdcard_cloud_switch).isShown());
        // Starting the set with 0, the value shownColor gives when no clip is shown, means size 4
        // needs three distinct clip colours seen in row 0.
        Set<Integer> clips = new HashSet<>(Set.of(0));
        waitFor("the three clips in turn", () -> {
            clips.add(shownColor(events, 0));
            return clips.size() == 4;
        });

        // Sleeps until the expiring event's week is over: expiring + 7 days - now, about 5 s less
        // the time spent so far, or 0 if already past.
        Thread.sleep(Math.max(0, expiring + 7 * 24 * HOUR - System.currentTimeMillis()));
        cloud.addCloudEvent("cam1", now, "MD");
        // The new event shows up only after the pull-down reloads.
        AppDriver.pullDown((ListView) events.findViewById(R.id.event_list));
        waitFor("the new event", () -> row(events, 0) != null && text(row(events, 0), R.id.event_time).equals(time(now)));
        // The event gone from the cloud stays listed, below, and shows its clips again.
        waitFor("the earlier events", () -> row(events, 2) != null && shownColor(events, 2) != 0);
        // The expired event now sits third, under the new event and the two-hour-old one.
        assertEquals(time(expiring), text(row(events, 2), R.id.event_time));

        // After the reload row 1 is the two-hour-old event, so its timestamp goes in as a
        // millisecond string with live_video false.
        row(events, 1).findViewById(R.id.event_list_preview_image).performClick();
        Intent play = shadowOf(events).getNextStartedActivity();
        assertEquals(VideoPlayback.class.getName(), play.getComponent().getClassName());
        assertEquals("cam1", play.getStringExtra("camera_id"));
        assertEquals(String.valueOf(now - 2 * HOUR), play.getStringExtra("camera_timeStamp"));
        assertFalse(play.getBooleanExtra("live_video", true));
    }

    @Test
    public void withoutThePlanTheTrialOpensAnEmptyListThatAnAlertTurnsToItsCamera() throws Exception {
        // Garage has no cloud recording, so the event button first asks about a trial and the
        // positive button accepts.
        cloud.addCamera("bob", "cam3", "Garage", "ice-360");
        MainList list = tapEvents(openMainList(), 1, "cam3");
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the event list", () -> shadowOf(list).peekNextStartedActivity() != null);
        ActivityController<EventList> controller = open(list);
        EventList events = controller.get();
        waitFor("the empty list", () -> events.findViewById(R.id.event_list_no_item_layout).isShown());
        assertEquals("Garage", text(events, R.id.txt_title));
        // Accepting leaves the camera's cloud-recording flag off on the server.
        assertFalse(cloud.getCameraSettings("cam3").getAsJsonObject("settings").get("cr").getAsBoolean());

        // A motion alert's notification brings the list back (single top) with only the camera id.
        controller.pause().newIntent(new Intent(context, EventList.class).putExtra("camera_id", "cam1")).resume();
        // After the new intent the list reloads for cam1: Porch's title and its event replace
        // Garage's empty list.
        waitFor("Porch's event", () -> row(events, 0) != null);
        assertEquals("Porch", text(events, R.id.txt_title));
        assertEquals(time(now - 2 * HOUR), text(row(events, 0), R.id.event_time));
    }

    @Test
    public void aMiniListsItsSdCardOverP2PWithTheFreeSpaceAndSwitchesToTheCloud() throws Exception {
        cloud.addCamera("bob", "cam2", "Shed", "ice-mini");
        cloud.setCloudRecording("cam2", true);
        cloud.addCloudEvent("cam2", now - HOUR, "AD");
        // SD times use the yyyyMMddHHmmss form; the list shows the later one first.
        cloud.addSdEvent("cam2", "20240105101500", "MD");
        cloud.addSdEvent("cam2", "20240105120000", "AD");
        MainList list = openMainList();
        // The SD list comes over P2P, so the library must hold a login token before the list
        // opens.
        waitFor("the P2P login", () -> P2PManager.getHuzza().getToken() != null);
        EventList events = open(tapEvents(list, 1, "cam2")).get();
        waitFor("the SD list", () -> row(events, 1) != null);
        // The free space from the SD card is shown with the available-space label.
        assertEquals("15.98GB " + context.getString(R.string.sd_capacity_available), text(events, R.id.event_list_capacity_text_view));
        assertEquals("12:00:00", text(row(events, 0), R.id.event_time));
        assertEquals("10:15:00", text(row(events, 1), R.id.event_time));

        row(events, 0).findViewById(R.id.event_list_preview_image).performClick();
        Intent play = shadowOf(events).getNextStartedActivity();
        assertEquals("20240105120000", play.getStringExtra("event_recordTime"));
        assertEquals("AD", play.getStringExtra("event_type"));
        // An SD event goes to the player with the raw record time, its type, SD as source and the
        // P2P connection type.
        assertEquals(EventList.SourceMode.SD, play.getSerializableExtra("event_sourceMode"));
        assertEquals("ICEp2p", play.getStringExtra("device_conntType"));

        events.findViewById(R.id.btn_sdcard_cloud_switch).performClick();
        // The switch reloads from the cloud: only the cloud event an hour back, with the free
        // space hidden.
        waitFor("the cloud list", () -> row(events, 0) != null && text(row(events, 0), R.id.event_time).equals(time(now - HOUR)));
        assertFalse(events.findViewById(R.id.event_list_capacity_text_view).isShown());
        assertNull(row(events, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aCloudEventPlaysTheRecordingOverItWithTheWeeksTimelineThatZoomsAndBackLeavesForTheList() throws Exception {
        // The recording runs from one minute before the event to an hour ago, so the event at now
        // - 2 h lies inside it.
        long recording = now - 2 * HOUR - 60000;
        cloud.addRecording("cam1", recording, now - HOUR);
        // The app's TLS connection to the camera's TLS port uses this context once it is the
        // default.
        SSLContext.setDefault(camera.startTls());
        cloud.attachStream("cam1", camera);
        EventList events = open(tapEvents(openMainList(), 0, "cam1")).get();
        waitFor("the event", () -> row(events, 0) != null);
        Player player = play(events, 0);
        VideoPlayback activity = player.activity;
        // The second request the camera saw is the DESCRIBE naming the camera, the recording's
        // start and the event time.
        assertEquals("DESCRIBE rtsp://127.0.0.1:" + camera.getTlsPort() + "/cam1/" + recording + "/" + (now - 2 * HOUR), camera.getRequests().get(1));
        // Portrait layout: the landscape controls stay hidden.
        assertFalse(activity.findViewById(R.id.player_control_landscape).isShown());

        // The week loaded: the minus button takes its look; the first view spans 48 widths, minus zooms out to 24.
        ImageButton minus = activity.findViewById(R.id.time_minus_btn);
        ImageButton add = activity.findViewById(R.id.time_add_btn);
        // The minus button turning selectable marks the week as loaded.
        waitFor("the week", () -> background(minus) == R.drawable.btn_time_minus_selector);
        ViewGroup timebar = activity.findViewById(R.id.timebarForScrollView);
        int width = timebar.getChildAt(0).getLayoutParams().width;
        minus.performClick();
        // Integer maths as in the check: a width of 4800 would give 4800 / 48 × 24 = 2400.
        waitFor("the hour", () -> timebar.getChildAt(0).getLayoutParams().width == width / 48 * 24);
        assertEquals(R.drawable.btn_time_add_selector, background(add));
        add.performClick();
        waitFor("five minutes", () -> timebar.getChildAt(0).getLayoutParams().width == width);
        // Back at the first width, add shows its disabled drawable and is disabled: no closer
        // level exists.
        assertEquals(R.drawable.btn_time_add_d, background(add));
        assertFalse(add.isEnabled());
        back(player);
    }

    @Test
    public void anEventWithNoRecordingOverItGetsTheCloudsNoContentAnswer() throws Exception {
        cloud.attachStream("cam1", camera);
        EventList events = open(tapEvents(openMainList(), 0, "cam1")).get();
        waitFor("the event", () -> row(events, 0) != null);
        row(events, 0).findViewById(R.id.event_list_preview_image).performClick();
        ActivityController<VideoPlayback> player = Robolectric.buildActivity(VideoPlayback.class, shadowOf(events).getNextStartedActivity()).setup();
        // With no recording the server answers 204, the dialog shows that code with the no-content
        // text, and the camera gets no request.
        assertEquals("[204] " + context.getString(R.string.serverNoContent), shadowOf(waitForDialog()).getMessage().toString());
        assertEquals(List.of(), camera.getRequests());
        // The player here is built by hand, so it is torn down by hand.
        player.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aMinisSdEventPlaysOverP2PInHistoryMode() throws Exception {
        Player player = playSdEvent("20240105120000");
        // SD playback asks the plain port for a path built from the record time given twice.
        assertEquals("DESCRIBE rtsp://127.0.0.1:" + camera.getPort() + "/2-20240105120000-20240105120000", camera.getRequests().get(1));
        // Only the start of the seconds is fixed, as playback may have moved a few seconds on.
        waitFor("the event's time", () -> text(player.activity, R.id.timetext_l_history).startsWith("12:00:0"));
        back(player);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void aMinisSdEventOnAWeekWithoutCloudEventsZoomsOutToTheWidestLevelAndBackIn() throws Exception {
        // An SD time 50 hours back, in UTC.
        Player player = playSdEvent(DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(now - 50 * HOUR)));
        ImageButton minus = player.activity.findViewById(R.id.time_minus_btn);
        ImageButton add = player.activity.findViewById(R.id.time_add_btn);
        waitFor("the week", () -> background(minus) == R.drawable.btn_time_minus_selector);
        ViewGroup timebar = player.activity.findViewById(R.id.timebarForScrollView);
        // The first view's width, the closest level, for the final check.
        int closest = timebar.getChildAt(0).getLayoutParams().width;
        // Minus is clicked until it disables, then add until it disables; each click waits for the
        // width to change, so isEnabled is read after the new level applies.
        for (ImageButton zoom : new ImageButton[] {minus, add}) {
            do {
                int width = timebar.getChildAt(0).getLayoutParams().width;
                zoom.performClick();
                waitFor("another width", () -> timebar.getChildAt(0).getLayoutParams().width != width);
            } while (zoom.isEnabled());
        }
        // Zooming all the way in lands on the first width again, so the first view is the closest
        // level.
        assertEquals(closest, timebar.getChildAt(0).getLayoutParams().width);
        back(player);
    }

    private MainList openMainList() throws Exception {
        AppDriver.signIn("bob", "secret123");
        return mainListOf(AppDriver.launch());
    }

    /** Taps the row's event button once MainList has read the camera's plan and firmware. */
    private MainList tapEvents(MainList list, int position, String camId) throws InterruptedException {
        // Waits on both the row and the camera's firmware being read, as in the first test.
        waitFor("the camera's settings", () -> row(list, position) != null && DataProcess.getFwVersion(context, camId) != null);
        row(list, position).findViewById(R.id.events).performClick();
        return list;
    }

    private static ActivityController<EventList> open(MainList list) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(EventList.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** Taps the event's thumbnail and plays what that opens, in history mode, until frames come. */
    private static Player play(EventList events, int position) throws Exception {
        row(events, position).findViewById(R.id.event_list_preview_image).performClick();
        Player player = Player.play(shadowOf(events).getNextStartedActivity());
        // Non-zero bit and frame rates in the figures mean frames are being decoded.
        waitFor("the frame figures", () -> text(player.activity, R.id.fps).matches("Bit Rate: [1-9]\\d* Kbps  Frame Rate: [1-9]\\d*"));
        // The history-mode controls show, not the live ones.
        assertTrue(player.activity.findViewById(R.id.player_control_landscape_history).isShown());
        return player;
    }

    /** Plays the one SD event, recorded at the time given, of bob's ice-mini Shed (plan on) from its SD list over P2P. */
    private Player playSdEvent(String time) throws Exception {
        cloud.addCamera("bob", "cam2", "Shed", "ice-mini");
        cloud.setCloudRecording("cam2", true);
        cloud.addSdEvent("cam2", time, "AD");
        MainList list = openMainList();
        waitFor("the P2P login", () -> P2PManager.getHuzza().getToken() != null);
        EventList events = open(tapEvents(list, 1, "cam2")).get();
        waitFor("the SD list", () -> row(events, 0) != null);
        return play(events, 0);
    }

    /** Back closes the player, which tears the stream down and opens the camera list. */
    private void back(Player player) throws Exception {
        player.activity.findViewById(R.id.btn_back_view).performClick();
        // close returns the activity the player opened, which must be MainList.
        assertEquals(MainList.class, player.close().getClass());
        // Exactly one TEARDOWN reached the camera.
        assertEquals(1, camera.getTeardowns());
    }

    private static int background(View view) {
        // The resource id the background was inflated from, so it can be compared with drawable
        // ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String time(long time) {
        // UTC HH:mm:ss, the form rows show times in.
        return DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(time));
    }

    private static int color(EventList events, int position, int view) {
        return ((TextView) row(events, position).findViewById(view)).getCurrentTextColor();
    }

    /** The colour in the middle of the row's thumbnail when that is an opaque image (a clip), else 0. */
    private static int shownColor(EventList events, int position) {
        Drawable shown = ((ImageView) row(events, position).findViewById(R.id.event_list_preview_image)).getDrawable();
        // Placeholders that are not bitmaps count as no clip.
        Bitmap bitmap = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        int color = bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Only an opaque centre pixel counts; any transparent or partly transparent pixel gives 0.
        return Color.alpha(color) == 255 ? color : 0;
    }
}
