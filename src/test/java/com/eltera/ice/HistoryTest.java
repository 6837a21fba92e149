package com.eltera.ice;

import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.eltera.ice.history.EventItem;
import com.eltera.ice.history.EventItemDAO;
import com.eltera.ice.history.History;
import com.eltera.ice.history.TimelineUtility;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.player.IjkplayerHandler;
import com.eltera.ice.playback360.player.PlayerCenter;
import com.eltera.ice.util.Utility;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

/**
 * The history timebar as the playback screen builds it (History with the IJK player's PlayerCenter and the
 * timebar's plain views), over a week of the cloud stand-in's recordings and events, and its SQLite cache.
 * Robolectric draws nothing by itself: a view is drawn before it is tapped, as its taps read what it drew.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final long MIN = 60000;
    private static final long HOUR = 60 * MIN;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private CloudServer cloud;
    private History history;
    private RelativeLayout timebar;

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser("bob", "bob@example.com", "secret123");
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        cloud.setCloudRecording("cam1", true);
        cloud.addRecording("cam1", now - 6 * DAY, now - 6 * DAY + HOUR);
        cloud.addCloudEvent("cam1", now - 6 * DAY + 20 * MIN, "MD");
        cloud.addCloudEvent("cam1", now - 6 * DAY + 40 * MIN, "AD");
        AppDriver.signIn("bob", "secret123");
        DataProcess.cameraId = "cam1";
        DataProcess.cameraTimezone = "0";
        DataProcess.isLiveVideo = true;
    }

    @After
    public void stop() {
        if (history != null) {
            history.release();
        }
        new EventItemDAO(context).close();
        DataProcess.isLiveVideo = false;
        Utility.clearClientToken(context);
        cloud.stop();
    }

    @Test
    public void aWeekOfClipsAndEventsZoomsScrollsAndPlaysWhatIsTapped() throws Exception {
        cloud.addRecording("cam1", now - 40 * MIN, now - 10 * MIN);
        cloud.addCloudEvent("cam1", now - 90 * MIN, "MD");
        open();
        long end = lastQuery();
        assertEquals(List.of(now - 6 * DAY + 20 * MIN, now - 6 * DAY + 40 * MIN, now - 90 * MIN), cached());

        // The first view: the last four hours over 48 screen widths.
        int width = timebar.getChildAt(0).getLayoutParams().width;
        long scale = 4 * HOUR / width;
        tapFirstView((now - 90 * MIN - (end - 4 * HOUR)) / scale + 3);
        assertEquals(String.valueOf(now - 90 * MIN), DataProcess.cameraTimeStamp);
        assertFalse(DataProcess.isLiveVideo);
        tapFirstView((now - 25 * MIN - (end - 4 * HOUR)) / scale);
        assertEquals(now - 25 * MIN, Long.parseLong(DataProcess.cameraTimeStamp), (double) scale);

        // Zooming out to the hour, half day and day, the whole timebar spanning 24, 14 and 7 widths.
        for (int widths : new int[] {24, 14, 7}) {
            History.refreshMinus();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(width / 48 * widths, timebar.getChildAt(0).getLayoutParams().width);
        }
        long dayScale = WEEK / (width / 48 * 7);
        // Its events mark the start of its hour: the clip is tapped past that mark.
        tap((now - 6 * DAY + 55 * MIN - (end - WEEK)) / dayScale);
        long played = Long.parseLong(DataProcess.cameraTimeStamp);
        assertEquals(now - 6 * DAY + 55 * MIN, played, (double) dayScale);

        // Back to five minutes, around what plays, then two hours earlier: both of its events are marked.
        for (int widths : new int[] {14, 24, 48}) {
            History.refreshAdd();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(width / 48 * widths, timebar.getChildAt(0).getLayoutParams().width);
        }
        history.lastTimeRangeForFiveMins();
        shadowOf(Looper.getMainLooper()).idle();
        long start = played - 150000 - 4 * HOUR;
        tap((now - 6 * DAY + 20 * MIN - start) / scale + 3);
        assertEquals(String.valueOf(now - 6 * DAY + 20 * MIN), DataProcess.cameraTimeStamp);

        // Out to the day again: the hour of the events six days back is marked and plays from its start.
        for (int i = 0; i < 3; i++) {
            History.refreshMinus();
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap((now - 6 * DAY + 20 * MIN - (end - WEEK)) / dayScale);
        assertEquals(String.valueOf(end - 6 * DAY), DataProcess.cameraTimeStamp);

        // At its end, the next clip plays from its own start, to the millisecond.
        History.playNextClip();
        assertEquals(String.valueOf(now - 40 * MIN), DataProcess.cameraTimeStamp);
    }

    @Test
    public void theCacheTakesTheWeekOnceThenWhatIsNewAndDropsWhatIsOlderThanAWeek() throws Exception {
        open();
        long firstQuery = lastQuery();
        history.release();
        new EventItemDAO(context).insert(new EventItem(0, String.valueOf(now - 8 * DAY)));
        // Uploaded late, before the last query: not asked for again.
        cloud.addCloudEvent("cam1", firstQuery - HOUR, "MD");
        long fresh = System.currentTimeMillis();
        cloud.addCloudEvent("cam1", fresh, "MD");
        open();
        assertEquals(List.of(now - 6 * DAY + 20 * MIN, now - 6 * DAY + 40 * MIN, fresh), cached());
        assertTrue(lastQuery() >= fresh);
    }

    @Test
    public void scalesAreWholeMillisecondsPerPixelAndSdTimesAreReadInTheCameraZone() {
        assertEquals(1.0f, TimelineUtility.getScale(3600000, 5400000), 0);
        assertEquals(300000f, TimelineUtility.getScale(2016, WEEK), 0);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, TimelineUtility.getScreenWidthDiff(screen));
        assertEquals(1704456000000L, Utility.getDateTimeFromSD("20240105120000", "0"));
        assertEquals(1704427200000L, Utility.getDateTimeFromSD("20240105120000", "480"));
        assertEquals(0, Utility.getDateTimeFromSD("noon", "0"));
        assertEquals("20240105173000", Utility.convertToDateTimeSD(1704456000000L, "330"));
        assertEquals("GMT", Utility.getCityGMT("0"));
        assertEquals("GMT-5:00", Utility.getCityGMT("-300"));
        assertEquals("", Utility.getCityGMT("UTC"));
    }

    /** Builds History as the playback screen does and waits for its first view and the week. */
    private void open() throws InterruptedException {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerCenter player = new IjkplayerHandler(screen, Looper.getMainLooper(), null);
        CameraStatusDataProcess.register(screen, player);
        timebar = new RelativeLayout(screen);
        history = new History(screen, timebar, new RelativeLayout(screen), new HorizontalScrollView(screen), player);
        waitFor("the week", () -> history.drawingFirstViewFinished && history.loadAlertListThreadFinish && timebar.getChildCount() > 0);
    }

    /** The end of the week History asked for. */
    private long lastQuery() {
        return context.getSharedPreferences("HISTORY_DATA", Context.MODE_PRIVATE).getLong("LAST_QUERY_TIME", 0);
    }

    private List<Long> cached() {
        return new EventItemDAO(context).getAll().stream().map(e -> Long.parseLong(e.getStartTime())).collect(Collectors.toList());
    }

    private void tapFirstView(long x) {
        timebar.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        history.mTimeView.clickVideoOrEventForFirstView(x);
    }

    private void tap(long x) {
        history.mTimeView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        history.mTimeView.clickVideoOrEvent(x);
    }
}
