/*
 * Runs DIDActivity directly, with ShadowHuzza answering its cloud-agent commands from neighbour
 * lists per camera, which tests seed with addNeighbor and read back with getNeighbors. Setup signs
 * in, and a test links the Porch camera through AppDriver.linkPorch only when a camera should be
 * online. A run then goes: searchFromPorch picks the camera, a dialog lists what was found, the
 * cover flow picks a device, and next step copies the Wi-Fi. Failure screens are built as their
 * own activities, and tryAgain hands their result back to DID by hand. Teardown waits for
 * ShadowHuzza's pending callbacks before clearing the cloud-agent hook, the token and the server,
 * in a finally so cleanup runs even if waiting fails.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.start;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.eltera.ice.did.DIDActivity;
import com.eltera.ice.did.DIDCompletely;
import com.eltera.ice.did.DIDFail;
import com.eltera.ice.did.FConnectFailedActivity;
import com.eltera.ice.did.FindDeviceFail;
import com.eltera.ice.util.Utility;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CloudServer;
import standin.ShadowHuzza;

/**
 * The DID flow (nothing in the app starts it): a camera that is online over P2P copies its Wi-Fi to the new
 * devices near it through cloud-agent commands, which the camera's stand-in in ShadowHuzza answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DidTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // Drops neighbours and callbacks left by an earlier test.
        ShadowHuzza.reset();
        ShadowDialog.reset();
        cloud = AppDriver.cloudWithBob();
        // Every test starts signed in, so DID's commands carry a user.
        AppDriver.signIn("bob", "secret123");
    }

    @After
    public void stopCloud() throws Exception {
        try {
            // Callbacks still pending would otherwise run against state that the lines below
            // clear.
            ShadowHuzza.awaitCallbacks();
        } finally {
            // Clears the cloud-agent command hook the flow sets, so later tests start without it.
            Utility.setWhoCloudAgentCommand(null);
            Utility.clearClientToken(context);
            cloud.stop();
        }
    }

    @Test
    public void theCamerasWifiIsCopiedToTheChosenNewDevice() throws Exception {
        // Both neighbours are unbound (false); the found-devices dialog lists their names in the
        // order added.
        ShadowHuzza.addNeighbor("cam1", "dev1", "u1", "ICE_Garden", false);
        ShadowHuzza.addNeighbor("cam1", "dev2", "u2", "NETTI_Hall", false);
        AppDriver.linkPorch(cloud);
        DIDActivity did = start(DIDActivity.class, new Intent(context, DIDActivity.class));
        did.findViewById(R.id.btn_ok).performClick();
        searchFromPorch(did);
        AlertDialog found = waitForDialog();
        assertEquals(context.getString(R.string.search_more_devices) + "\n\nICE_Garden\nNETTI_Hall", shadowOf(found).getMessage());
        // The negative button moves on to the device list.
        found.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        FancyCoverFlow devices = did.findViewById(R.id.fancyCoverFlow);
        waitFor("the new devices", () -> devices.getChildCount() == 2);
        // Picks the second device, NETTI_Hall.
        devices.performItemClick(devices.getChildAt(1), 1, 1);
        did.findViewById(R.id.next_step_btn).performClick();
        assertEquals(context.getString(R.string.did_copying_des, "Porch"), text(did, R.id.select_message_txt));

        // The flow ends on DIDCompletely only after the copy commands are answered.
        opened(did, DIDCompletely.class);
        List<JsonObject> near = ShadowHuzza.getNeighbors("cam1");
        // Only the chosen neighbour becomes bound with the signed-in user's id and the Wi-Fi name;
        // the other stays unbound.
        assertEquals("unbind", near.get(0).get("state").getAsString());
        assertEquals("bind", near.get(1).get("state").getAsString());
        assertEquals(Utility.getUserId(context), near.get(1).get("user").getAsString());
        assertEquals("HomeNetwork", near.get(1).get("ssid").getAsString());
    }

    @Test
    public void noCameraOnlineNoNewDeviceAndABoundDeviceEndOnTheirScreensAndTryAgainSearchesAgain() throws Exception {
        DIDActivity did = start(DIDActivity.class, new Intent(context, DIDActivity.class));
        did.findViewById(R.id.btn_ok).performClick();
        // With no camera linked the search ends on FindDeviceFail, and trying again fails the same
        // way.
        tryAgain(did, opened(did, FindDeviceFail.class), R.id.btn_try_again);
        Activity stillNone = opened(did, FindDeviceFail.class);
        // Linking Porch before the next retry lets DID list a camera.
        AppDriver.linkPorch(cloud);
        tryAgain(did, stillNone, R.id.btn_try_again);
        searchFromPorch(did);

        AlertDialog none = waitForDialog();
        // No neighbours leave only the heading and a newline in the message.
        assertEquals(context.getString(R.string.search_more_devices) + "\n", shadowOf(none).getMessage());
        none.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // An already bound neighbour is added after the empty search; after FConnectFailedActivity
        // the retry finds it.
        ShadowHuzza.addNeighbor("cam1", "dev3", "u3", "ICE_Attic", true);
        tryAgain(did, opened(did, FConnectFailedActivity.class), R.id.try_again_btn);
        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        did.findViewById(R.id.next_step_btn).performClick();
        // Next step with nothing chosen only shows a toast and stays on the list.
        assertEquals(context.getString(R.string.please_choose_at_least_one_device), ShadowToast.getTextOfLatestToast());
        FancyCoverFlow devices = did.findViewById(R.id.fancyCoverFlow);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        did.findViewById(R.id.next_step_btn).performClick();
        // Copying to a bound device ends on DIDFail; it stays bound and gets no user field.
        Activity fail = opened(did, DIDFail.class);
        assertEquals("bind", ShadowHuzza.getNeighbors("cam1").get(0).get("state").getAsString());
        assertFalse(ShadowHuzza.getNeighbors("cam1").get(0).has("user"));
        fail.findViewById(R.id.btn_ok).performClick();
        Intent list = shadowOf(fail).getNextStartedActivity();
        assertEquals(MainList.class.getName(), list.getComponent().getClassName());
        // OK on the failure screen returns to MainList with CLEAR_TOP as the only flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags());
    }

    /** Picks the camera on DID's list and asks it for the new devices near it. */
    private static void searchFromPorch(DIDActivity did) throws Exception {
        FancyCoverFlow cameras = did.findViewById(R.id.fancyCoverFlow);
        // The cover flow fills asynchronously, so the wait precedes reading its first item.
        waitFor("the cameras", () -> cameras.getChildCount() > 0);
        assertEquals("Porch", text(cameras.getChildAt(0), R.id.ice_name));
        did.findViewById(R.id.next_step_btn).performClick();
    }

    /** The screen DID opens next. */
    private static Activity opened(DIDActivity did, Class<? extends Activity> screen) throws Exception {
        // Waits until DID has started something; next() builds that activity and the class is
        // checked.
        waitFor(screen.getSimpleName(), () -> shadowOf(did).peekNextStartedActivity() != null);
        Activity fail = next(did);
        assertEquals(screen, fail.getClass());
        return fail;
    }

    /** Presses the failure screen's try-again button, whose result goes back to DID. */
    private static void tryAgain(DIDActivity did, Activity fail, int button) {
        fail.findViewById(button).performClick();
        // The button must finish the screen, or no result would be set.
        assertTrue(fail.isFinishing());
        // The finished screen's result code and data are delivered into DID's activity-result
        // handling through receiveResult.
        shadowOf(did).receiveResult(fail.getIntent(), shadowOf(fail).getResultCode(), shadowOf(fail).getResultIntent());
    }
}
