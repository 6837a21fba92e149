/*
 * Drives MainList through Robolectric against a CloudServer seeded in startCloud with three
 * cameras in three states, then checks what each row shows and where each row control leads. Most
 * tests go through openMainList, which signs in, launches the app and waits until the wanted row
 * exists. They then act on row views and check one of two things: what the server stored, or the
 * next activity recorded by Robolectric's shadow. Server state is always changed before the
 * pull-down or retry that reloads it, since the list only reads the server on those reloads. The
 * client token is cleared before and after each test so no sign-in carries over.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.mainListOf;
import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.pullDown;
import static com.eltera.ice.AppDriver.row;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.type;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;

/**
 * The camera list and its row actions, from a signed-in start against the cloud stand-in. The screen is
 * tall enough for every row to be laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class CameraListTest {
    /**
     * The Robolectric application, used for the string resources that shown texts are compared
     * against.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // Each test then holds a token only once it signs in through AppDriver.
        Utility.clearClientToken(context);
        // Forgets dialogs Robolectric kept from earlier tests, so waitForDialog sees only this
        // test's.
        ShadowDialog.reset();
        cloud = AppDriver.cloudWithBob();
        // Rows follow the order cameras are added: Porch at 0, Garage at 1, Attic at 2. cam1 keeps
        // the default state, which the first test expects to show as on.
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        cloud.addCamera("bob", "cam2", "Garage", "ice-mini");
        cloud.setCameraState("cam2", "camOff", "1.0.24");
        cloud.addCamera("bob", "cam3", "Attic", "ice-360");
        // Firmware 1.0.20 is below what an ice-360 needs, so Attic's row offers an update.
        cloud.setCameraState("cam3", "disconn", "1.0.20");
    }

    @After
    public void stopCloud() {
        Utility.clearClientToken(context);
        // Teardown also clears the token, so a token is not left for other test classes.
        cloud.stop();
    }

    @Test
    public void camerasShowTheirStatesAndPullingDownReloads() throws Exception {
        Activity list = openMainList(3);
        assertEquals("Porch", text(row(list, 0), R.id.camera_name));
        assertEquals(context.getString(R.string.on), text(row(list, 0), R.id.camera_status));
        assertEquals(context.getString(R.string.off), text(row(list, 1), R.id.camera_status));
        assertEquals(context.getString(R.string.disconnect), text(row(list, 2), R.id.camera_status));
        // Only the first and third rows are checked: cam3 fails checkFWVersion for an ice-360
        // (1.0.20 < 1.0.24).
        assertFalse(row(list, 0).findViewById(R.id.update_image).isShown());
        assertTrue(row(list, 2).findViewById(R.id.update_image).isShown());

        // The camera added after loading stays unlisted until the pull-down reloads; row 3 is null
        // until then.
        cloud.addCamera("bob", "cam4", "Yard", "ice-mini");
        pullDown((ListView) list.findViewById(R.id.list));
        waitFor("the new camera", () -> row(list, 3) != null);
        assertEquals("Yard", text(row(list, 3), R.id.camera_name));
    }

    @Test
    public void theSwitcherShowsAboveTheListAndATouchOnFriendsOpensThem() throws Exception {
        Activity list = openMainList(3);
        View switcher = list.findViewById(R.id.main_list_switcher), friends = list.findViewById(R.id.main_list_friends);
        int[] switcherAt = new int[2], listAt = new int[2], friendsAt = new int[2];
        switcher.getLocationInWindow(switcherAt);
        list.findViewById(R.id.list).getLocationInWindow(listAt);
        friends.getLocationInWindow(friendsAt);
        assertTrue(switcher.isShown());
        // The list's top must sit at or below the switcher's bottom edge, so the two do not
        // overlap.
        assertTrue(listAt[1] >= switcherAt[1] + switcher.getHeight());

        // A real down/up pair is dispatched to the decor view at the centre of the friends view,
        // so the touch must reach it through hit testing, which performClick would skip.
        long time = SystemClock.uptimeMillis();
        float x = friendsAt[0] + friends.getWidth() / 2f, y = friendsAt[1] + friends.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(time, time, action, x, y, 0);
            list.getWindow().getDecorView().dispatchTouchEvent(touch);
            touch.recycle();
        }
        // Runs the work the touch posted before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.friends), text(list, R.id.txt_title));
    }

    @Test
    public void unreachableCloudShowsItsMessageAndRetryReloads() throws Exception {
        // Signing in while the server is up, then stopping it, makes the launch signed in but
        // every request fail to connect.
        AppDriver.signIn("bob", "secret123");
        cloud.stop();
        Activity list = mainListOf(AppDriver.launch());
        waitFor("the error", () -> list.findViewById(R.id.retry_error_btn).isShown());
        assertEquals(ApiMessage.getMessage(list, ApiMessage.ERROR_CONNECT_SERVER_EXCEPTION, false),
                text(list, R.id.main_error_msg));

        // With the server back, retry reloads: all three rows appear and the empty-list layout
        // stays hidden.
        cloud.start();
        list.findViewById(R.id.retry_error_btn).performClick();
        waitFor("the cameras", () -> row(list, 2) != null);
        assertFalse(list.findViewById(R.id.main_list_no_item_layout).isShown());
    }

    @Test
    public void sideDrawerShowsTheAccountAndOpensItsLinks() throws Exception {
        Activity list = openMainList(3);
        // The left title button opens the drawer, which holds the account's name, email and app
        // version.
        list.findViewById(R.id.btn_title_left).performClick();
        waitFor("the drawer", () -> list.findViewById(R.id.txt_username).isShown());
        assertEquals("bob", text(list, R.id.txt_username));
        assertEquals("bob@example.com", text(list, R.id.txt_email));
        assertTrue(text(list, R.id.txt_version).startsWith(context.getString(R.string.version) + "1.0"));

        ListView links = list.findViewById(R.id.account_list);
        // The third account link opens a VIEW intent to the contact page rather than another app
        // screen.
        links.performItemClick(links.getChildAt(2), 2, 2);
        Intent browser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.camvendor.example/contact-us/", browser.getDataString());
    }

    @Test
    public void alertBellAndFirmwareUpdateReachTheCloud() throws Exception {
        // cam3 is switched on but keeps old firmware, so its update icon leads to an upgrade.
        cloud.setCameraState("cam3", "camOn", "1.0.20");
        Activity list = openMainList(3);
        row(list, 0).findViewById(R.id.notification).performClick();
        // The bell turns cam1's alerts off on the server; the wait reads the stored alerts.on
        // flag.
        waitFor("the alert saved", () -> !cloud.getCameraSettings("cam1").getAsJsonObject("alerts").get("on").getAsBoolean());

        row(list, 2).findViewById(R.id.update_image).performClick();
        // Here the negative button confirms the upgrade, as the server's firmware field then reads
        // "upgrading".
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the upgrade", () -> cloud.getCamera("cam3").get("fw").getAsString().equals("upgrading"));

        pullDown((ListView) list.findViewById(R.id.list));
        // After a reload an upgrading camera hides its update icon, and its preview opens
        // UpdatingInfo.
        waitFor("the upgrading row", () -> row(list, 2) != null && !row(list, 2).findViewById(R.id.update_image).isShown());
        row(list, 2).findViewById(R.id.preview_image).performClick();
        assertEquals(UpdatingInfo.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Ageing the upgrade status by 601 makes the same tap open UpdateOverduePage after the
        // next reload.
        cloud.ageFirmwareStatus("cam3", 601);
        pullDown((ListView) list.findViewById(R.id.list));
        waitFor("the reloaded list", () -> row(list, 2) != null);
        row(list, 2).findViewById(R.id.preview_image).performClick();
        assertEquals(UpdateOverduePage.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsOpenRenameErrorInfoResetGuideAndSettings() throws Exception {
        Activity list = openMainList(3);
        row(list, 0).findViewById(R.id.camera_name).performClick();
        Activity rename = next(list);
        type(rename, R.id.edit_name, "Front door");
        rename.findViewById(R.id.iconbtn_save).performClick();
        waitFor("the rename", rename::isFinishing);
        assertEquals(context.getString(R.string.savedSuccessfully), text(next(rename), R.id.msg));
        // The new name reaches the server URL-encoded, so the space becomes %20.
        assertEquals("Front%20door", cloud.getCamera("cam1").get("name").getAsString());

        // An off camera's preview opens ErrorInfo with the camera-off text; a disconnected one
        // only has its intent checked.
        row(list, 1).findViewById(R.id.preview_image).performClick();
        Activity errorInfo = next(list);
        assertEquals(ErrorInfo.class, errorInfo.getClass());
        assertTrue(AppDriver.texts(errorInfo.getWindow().getDecorView()).contains(context.getString(R.string.camOffNow)));

        row(list, 2).findViewById(R.id.preview_image).performClick();
        assertEquals(ICEDisconnect.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        row(list, 1).findViewById(R.id.settings).performClick();
        Intent settings = shadowOf(list).getNextStartedActivity();
        assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
        // Settings gets the row's camera id and device type as extras.
        assertEquals("cam2", settings.getStringExtra("camera_id"));
        assertEquals("ice-mini", settings.getStringExtra("device_type"));
    }

    @Test
    public void playOpensTheTappedCameraWhileAnotherIsLiveOnYoutube() throws Exception {
        cloud.setCameraState("cam3", "camOn", "1.0.24");
        AppDriver.signIn("bob", "secret123");
        ICEManager iceManager = new ICEManager(context);
        // The YouTube account and live state are set through ICEManager with the client token
        // before launch, and the wait confirms the server reports cam3 live.
        iceManager.updateYoutubeAccount("Bob Live", "bob.live@example.com", "refresh-1", Utility.getClientToken(context));
        iceManager.updateYoutubeStatus(true, "cam3", Utility.getClientToken(context));
        waitFor("live", () -> cloud.getYoutubeSettings("cam3").get("status").getAsString().equals("live"));
        MainList list = mainListOf(AppDriver.launch());
        // The wait needs cam1's P2P link up as well as all three rows, so the tap below meets a
        // connected camera.
        waitFor("the P2P link", () -> "p2pOn".equals(list.getStatus("cam1")) && row(list, 2) != null);

        row(list, 0).findViewById(R.id.preview_image).performClick();
        // Tapping Porch opens the player even while another camera is live.
        assertEquals(new ComponentName(list, VideoPlayback.class), shadowOf(list).getNextStartedActivity().getComponent());
    }

    @Test
    public void firmwareRuleNeedsThreeNumbersAndA360NeedsTheTwentyFourth() {
        // Two numbers never pass, even for a mini; a mini passes at 1.0.0, while an ice-360 needs
        // a third number of at least 24.
        assertFalse(Utility.checkFWVersion("1.0", Utility.DEVICE_TYPE_MINI));
        assertTrue(Utility.checkFWVersion("1.0.0", Utility.DEVICE_TYPE_MINI));
        assertFalse(Utility.checkFWVersion("1.0.23", "ice-360"));
        assertTrue(Utility.checkFWVersion("1.0.24", "ice-360"));
    }

    /** Signs bob in, starts the app and waits for MainList to show this many rows. */
    private Activity openMainList(int rows) throws Exception {
        AppDriver.signIn("bob", "secret123");
        Activity list = mainListOf(AppDriver.launch());
        // Row index rows - 1: for 3 rows it waits on row 2.
        waitFor(rows + " rows", () -> row(list, rows - 1) != null);
        return list;
    }
}
