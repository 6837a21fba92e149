/*
 * Robolectric tests that walk the add-camera and change-Wi-Fi screens against a running
 * CloudServer and CameraServer, with AppDriver doing the launching and waiting. Setup signs bob
 * in, starts a camera that can see two access points, joins the phone to HomeNetwork and offers
 * scan results with a cafe network and the camera's network. Teardown restores the default time
 * zone, clears the client token and stops both servers. Each test moves from screen to screen by
 * starting the intent the previous activity fired (next) and idling the main looper (waitFor)
 * while network calls run on real threads. The test plays the phone's Wi-Fi service: join connects
 * the shadow WifiManager and sends the sticky connectivity broadcast, and joinWhenAsked first
 * waits for the app to enable and save the network.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.cell;
import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.start;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.type;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.addcamera.AddICEActivity;
import com.eltera.ice.addcamera.AlertInfoDialog;
import com.eltera.ice.addcamera.AvailableWifi;
import com.eltera.ice.addcamera.CannotFindICE;
import com.eltera.ice.addcamera.InputName;
import com.eltera.ice.addcamera.UnableToConnectICEActivity;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.util.Utility;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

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

import standin.CameraServer;
import standin.CloudServer;

/**
 * Adding a camera over Wi-Fi and moving it to another Wi-Fi network, against the cloud and camera
 * stand-ins. The test plays the phone's Wi-Fi service: it joins the networks the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class AddCameraTest {
    /**
     * The camera's own SSID as it appears in a scan; in quoted form it is what join stores and
     * what the connected screen shows.
     */
    private static final String CAMERA_WIFI = "ICE_5A3C";
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * Captured at construction so that stopStandIns can undo the Europe/Rome default that one test
     * sets.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CloudServer cloud;
    private CameraServer camera;

    @Before
    public void startStandIns() throws Exception {
        // Clears the dialogs of earlier tests, so the checks that the waiting dialog is gone look
        // at this test's dialog only.
        ShadowDialog.reset();
        cloud = AppDriver.cloudWithBob();
        AppDriver.signIn("bob", "secret123");
        camera = new CameraServer(cloud, "cam9", "ice-360", "CAMERA_PASSWORD");
        // HomeNetwork is the network the add flow types by hand and Upstairs is the one the change
        // flow picks; their keys are what the passing tests type, and "not-the-key" matches
        // neither.
        camera.addAccessPoint("HomeNetwork", "WPA2PSK", "AES", "home-secret", 6, 80, true);
        camera.addAccessPoint("Upstairs", "WPA2PSK", "AES", "upstairs-key", 11, 55, false);
        camera.start();
        // The phone is on its saved home network, with the camera's own network and a neighbour's in range.
        WifiConfiguration home = new WifiConfiguration();
        // Configured SSIDs carry quotes, as Android stores them; join, joinWhenAsked and saved all
        // compare the quoted form.
        home.SSID = "\"HomeNetwork\"";
        wifi.addNetwork(home);
        join("HomeNetwork");
        // The scan holds one camera network among others, so the search should settle on
        // CAMERA_WIFI alone.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("Corner Cafe"), network(CAMERA_WIFI))));
    }

    @After
    public void stopStandIns() {
        TimeZone.setDefault(zone);
        Utility.clearClientToken(context);
        camera.stop();
        cloud.stop();
    }

    @Test
    public void cameraIsAddedOverWifiAndShowsInTheList() throws Exception {
        // The time zone the app sends to the camera profile; the timezone and city values asserted
        // further down follow from it.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        Activity welcome = AppDriver.launch();
        // A signed-in user is forwarded from the launcher to MainList, so the first started
        // activity is the list.
        waitFor("MainList", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Activity list = next(welcome);
        waitFor("the empty list", () -> list.findViewById(R.id.main_list_no_item_layout).isShown());
        list.findViewById(R.id.btn_title_right).performClick();
        Activity instructions = next(list);
        instructions.findViewById(R.id.btnNext).performClick();
        Activity search = next(instructions);
        // The search activity must itself save and enable the camera's network before the phone
        // joins it; without that join the search never finds the camera.
        joinWhenAsked(CAMERA_WIFI);
        waitFor("the camera found", () -> shadowOf(search).peekNextStartedActivity() != null);
        Activity connected = next(search);
        // Real time passes and the looper runs again so that any repeated connectivity handling
        // gets its chance; next already took the first started activity, so a second one here
        // would mean the search fired twice.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the search asked once", shadowOf(search).getNextStartedActivity());
        // The name is shown with quotes, the form in which the phone reports the SSID it is
        // connected to.
        assertEquals("\"" + CAMERA_WIFI + "\"", text(connected, R.id.tvICEName));

        connected.findViewById(R.id.btnNext).performClick();
        Activity networks = next(connected);
        // The add-network row only appears after the camera's list has loaded, and by then the
        // waiting dialog must have been dismissed.
        View addNetwork = waitForNetwork(networks, context.getString(R.string.addWifiNetwork));
        assertFalse("the waiting dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        addNetwork.performClick();
        Activity manual = next(networks);
        type(manual, R.id.add_wifi_input_name, "HomeNetwork");
        manual.findViewById(R.id.add_wifi_security_button).performClick();
        // Position 4 of the security dialog's list is the choice that the next assertion shows as
        // "WPA2PSK AES".
        waitForDialog().getListView().performItemClick(null, 4, 4);
        assertEquals("WPA2PSK AES", text(manual, R.id.add_wifi_show_security));
        manual.findViewById(R.id.btn_title_right).performClick();
        Activity password = next(manual);
        type(password, R.id.input_password, "home-secret");
        password.findViewById(R.id.btn_title_right).performClick();

        Activity connecting = next(password);
        waitFor("the pairing", () -> shadowOf(connecting).peekNextStartedActivity() != null);
        // After pairing, the camera has moved to HomeNetwork and the app has put the phone back on
        // the network it started from.
        assertEquals("HomeNetwork", camera.getSsid());
        assertEquals("the phone is back home", "\"HomeNetwork\"", wifi.getConnectionInfo().getSSID());
        Activity registration = next(connecting);
        waitFor("the registration", () -> shadowOf(registration).peekNextStartedActivity() != null);
        Activity naming = next(registration);
        type(naming, R.id.input_name_edit, "Porch");
        naming.findViewById(R.id.btn_title_right).performClick();
        waitFor("the name saved", () -> shadowOf(naming).peekNextStartedActivity() != null);
        Activity done = next(naming);
        assertEquals("Porch" + context.getString(R.string.setupSuccessfully), text(done, R.id.msg));
        JsonObject profile = cloud.getCameraSettings("cam9").getAsJsonObject("profile");
        // The profile holds the values derived from the Europe/Rome default set at the start of
        // this test.
        assertEquals("60", profile.get("timezone").getAsString());
        assertEquals("Amsterdam(1), the first city an hour east", "17", profile.get("city").getAsString());
        assertEquals("HomeNetwork", profile.get("ssid").getAsString());

        done.findViewById(R.id.btn).performClick();
        Activity cameras = next(done);
        // Rows get the id 10000 plus their position, so 10000 is the first camera in the list.
        waitFor("the new camera", () -> cameras.findViewById(10000) != null);
        assertEquals("Porch", text(cameras.findViewById(10000), R.id.camera_name));
    }

    @Test
    public void cameraMovesToAnotherWifiFromItsSettings() throws Exception {
        // The camera must already belong to bob in the cloud for the settings screen to load its
        // grid.
        cloud.addCamera("bob", "cam9", "Porch", "ice-360");
        Activity settings = start(com.eltera.ice.Settings.class, new Intent(context, com.eltera.ice.Settings.class)
                .putExtra("camera_id", "cam9").putExtra("device_type", "ice-360").putExtra("youtube_status", "disabled"));
        waitFor("the settings", () -> ((ViewGroup) settings.findViewById(R.id.settings_grid)).getChildCount() > 0);
        // cell matches only a visible check box or button whose label equals the text.
        cell(settings, context.getString(R.string.changeWifi)).performClick();
        waitFor("the Wi-Fi list", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Activity networks = next(settings);
        waitForNetwork(networks, "Upstairs").performClick();
        Activity password = next(networks);
        // The title shows that the password screen was opened for a Wi-Fi change rather than for
        // adding a camera.
        assertEquals(context.getString(R.string.changeWifi), text(password, R.id.txt_title));
        type(password, R.id.input_password, "upstairs-key");
        password.findViewById(R.id.btn_title_right).performClick();

        Activity changing = next(password);
        // A successful change is reported on the layout named for failures, with the success
        // message in its error text.
        waitFor("the answer", () -> changing.findViewById(R.id.add_camera_connection_failed).isShown());
        assertEquals(context.getString(R.string.changeWifiSuccessfully), text(changing, R.id.add_camera_connection_failed_error_msg));
        // The cloud profile now records the new network, as the camera reported it.
        assertEquals("Upstairs", cloud.getCameraSettings("cam9").getAsJsonObject("profile").get("ssid").getAsString());
    }

    @Test
    public void wrongWifiPasswordIsRefusedWhenAddingAndWhenChanging() throws Exception {
        // The phone is put on the camera's network first, then the third step is opened directly
        // with the home network as the one to return to.
        join(CAMERA_WIFI);
        Activity connected = start(AddICEActivity.class, new Intent(context, AddICEActivity.class)
                .putExtra("PAGE", "ADD_DEVICE_STEP_3").putExtra("SSID", CAMERA_WIFI).putExtra("LASTSSID", "\"HomeNetwork\""));
        connected.findViewById(R.id.btnNext).performClick();
        // sendPassword always picks Upstairs, so this is the right network with the wrong key.
        Activity connecting = sendPassword(next(connected), "not-the-key");
        waitFor("the refusal", () -> shadowOf(connecting).peekNextStartedActivity() != null);
        assertEquals(UnableToConnectICEActivity.class, next(connecting).getClass());
        // A refused key leaves the camera on no network and the cloud without the camera.
        assertNull(camera.getSsid());
        assertNull(cloud.getCamera("cam9"));

        join("HomeNetwork");
        // Opens the network list in change mode directly, with the camera address and current
        // network passed as extras.
        Activity changing = sendPassword(start(AvailableWifi.class, new Intent(context, AvailableWifi.class)
                .putExtra("last_ssid", "\"HomeNetwork\"").putExtra("change_wifi_action", true)
                .putExtra("change_wifi_camera_ip", "http://127.0.0.1:80").putExtra("change_wifi_camera_connect_ssid", "HomeNetwork")),
                "not-the-key");
        waitFor("the refusal", () -> changing.findViewById(R.id.add_camera_connection_failed).isShown());
        assertEquals(context.getString(R.string.changeWifiFailed), text(changing, R.id.add_camera_connection_failed_error_msg));
        // Changing with a wrong key also leaves the camera's network unset.
        assertNull(camera.getSsid());
    }

    @Test
    public void wifiOffAsksForTheSettingsAndNoCameraNetworkEndsOnCannotFindIce() throws Exception {
        Activity instructions = start(AddICEActivity.class, new Intent(context, AddICEActivity.class).putExtra("PAGE", "ADD_DEVICE_STEP_1"));
        // With Wi-Fi off, Next must ask the user to turn it on instead of starting the search.
        wifi.setWifiEnabled(false);
        instructions.findViewById(R.id.btnNext).performClick();
        waitForDialog(AlertInfoDialog.class).findViewById(R.id.btnOK).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(instructions).getNextStartedActivity().getAction());

        wifi.setWifiEnabled(true);
        // This scan lacks any camera network, so the search should give up.
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(network("Corner Cafe"))));
        instructions.findViewById(R.id.btnNext).performClick();
        Activity search = next(instructions);
        waitFor("the search to give up", search::isFinishing);
        Activity cannotFind = next(search);
        assertEquals(CannotFindICE.class, cannotFind.getClass());
        // OK on CannotFindICE sends the user back to the first step of adding a camera.
        cannotFind.findViewById(R.id.btnOk).performClick();
        Intent again = shadowOf(cannotFind).getNextStartedActivity();
        assertEquals(AddICEActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("ADD_DEVICE_STEP_1", again.getStringExtra("PAGE"));
    }

    @Test
    public void cancelOnTheFirstAndThirdStepsOpensTheCameraList() {
        for (String page : new String[] {"ADD_DEVICE_STEP_1", "ADD_DEVICE_STEP_3"}) {
            Activity step = start(AddICEActivity.class, new Intent(context, AddICEActivity.class)
                    .putExtra("PAGE", page).putExtra("SSID", CAMERA_WIFI));
            step.findViewById(R.id.btn_title_left).performClick();
            Intent next = shadowOf(step).getNextStartedActivity();
            // The page is the assertion message, so a failure names the step whose cancel went
            // wrong; a null intent is compared as a null class name.
            assertEquals(page, MainList.class.getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void noRouterNearTheCameraShowsTheErrorWithoutTheWaitingDialog() throws Exception {
        camera.stop();
        // A fresh camera with no access points, so its Wi-Fi list comes back empty.
        camera = new CameraServer(cloud, "cam9", "ice-360", "CAMERA_PASSWORD");
        camera.start();
        Activity networks = start(AvailableWifi.class, new Intent(context, AvailableWifi.class)
                .putExtra("last_ssid", "\"HomeNetwork\"").putExtra("change_wifi_action", true)
                .putExtra("change_wifi_camera_ip", "http://127.0.0.1:80").putExtra("change_wifi_camera_connect_ssid", "HomeNetwork"));
        waitFor("the error", () -> networks.findViewById(R.id.reminder_connecting).isShown());
        assertEquals(context.getString(R.string.noWifiRouterFound), text(networks, R.id.remind_connecting_title_tv));
        assertFalse("the waiting dialog is gone", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNamePickedFromTheLongNameListLeavesTheNamingScreenClosable() {
        ActivityController<InputName> naming = Robolectric.buildActivity(InputName.class, new Intent(context, InputName.class)).setup();
        naming.get().findViewById(R.id.input_name_more_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.settings_dialog_list);
        // Fewer child views than items means the list only lays out the visible rows, which is the
        // case this test covers.
        assertTrue("more names than rows", names.getChildCount() < names.getCount());
        names.performItemClick(names.getChildAt(1), 1, 1);
        assertEquals("Kitchen", text(naming.get(), R.id.input_name_edit));
        naming.pause().stop().destroy();
    }

    @Test
    public void securityDecidesHowANetworkIsSavedAndTheHomeNetworkIsRejoined() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        assertEquals(WifiUtility.SECURITY_PSK, WifiUtility.getWifiSecurityType("WPA2PSK AES"));
        assertEquals(WifiUtility.SECURITY_WEP, WifiUtility.getWifiSecurityType("WEP"));
        assertEquals(WifiUtility.SECURITY_NONE, WifiUtility.getWifiSecurityType("802.1x EAP"));

        // A PSK of 9 characters is saved in quotes.
        WifiUtility.connectWifi(activity, "Cafe", "coffee123", WifiUtility.SECURITY_PSK, true, false);
        assertEquals("\"coffee123\"", saved("Cafe").preSharedKey);
        WifiUtility.connectWifi(activity, "Short", "seven77", WifiUtility.SECURITY_PSK, true, false);
        // "seven77" has 7 characters, below the 8 a WPA passphrase needs, so no key is saved.
        assertNull(saved("Short").preSharedKey);
        WifiUtility.connectWifi(activity, "Old", "0123456789", WifiUtility.SECURITY_WEP, true, false);
        // Ten hex digits count as a raw WEP key; "abcde" below is 5 characters and is saved quoted
        // as text.
        assertEquals("a 10-digit hex key is raw", "0123456789", saved("Old").wepKeys[0]);
        WifiUtility.connectWifi(activity, "Older", "abcde", WifiUtility.SECURITY_WEP, true, false);
        assertEquals("\"abcde\"", saved("Older").wepKeys[0]);

        // With the last flag set and an empty password, the call rejoins the saved HomeNetwork
        // instead of saving a new key.
        WifiUtility.connectWifi(activity, "HomeNetwork", "", WifiUtility.SECURITY_PSK, true, true);
        assertEquals("\"HomeNetwork\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void cameraNetworksAreTheIceAndMiniOnesAndNetworkNamesAreChecked() {
        // Each of the three checkSSID forms looks at the network the phone is connected to: true
        // on a camera network, false on the cafe.
        join("MINI_77AA");
        assertTrue(Utility.checkSSID(wifi));
        assertTrue(Utility.checkSSID(context));
        join("Corner Cafe");
        assertFalse(Utility.checkSSID(wifi));
        assertFalse(Utility.checkSSID(wifi, (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)));

        assertTrue(Utility.isWifiNameValid("Home 5G"));
        // An apostrophe or an angle bracket makes a name invalid, while a space does not.
        assertFalse(Utility.isWifiNameValid("Bob's"));
        assertFalse(Utility.isWifiNameValid("a<b"));
        // The bounds are inclusive: 32 characters pass with a maximum of 32 and 33 fail.
        assertTrue(Utility.isNameLengthValid("x".repeat(32), 1, 32));
        assertFalse(Utility.isNameLengthValid("x".repeat(33), 1, 32));
        // "%", "." and "@" are percent-encoded as %25, %2E and %40, and the space is kept.
        assertEquals("%25 a%2Eb%40c", Utility.replaceWifiSSID("% a.b@c"));
    }

    /** Picks the network from the camera's list and sends this password from InputPassword. */
    private static Activity sendPassword(Activity networks, String password) throws Exception {
        // The network picked is fixed to Upstairs; only the password varies between callers.
        waitForNetwork(networks, "Upstairs").performClick();
        Activity input = next(networks);
        type(input, R.id.input_password, password);
        input.findViewById(R.id.btn_title_right).performClick();
        return next(input);
    }

    /** The row of the camera's Wi-Fi list that shows this name, once the list is shown. */
    private static View waitForNetwork(Activity networks, String name) throws InterruptedException {
        ListView list = networks.findViewById(R.id.available_wifi_list);
        // A one-element array lets the lambda record the matching row, since it cannot assign a
        // local.
        View[] row = new View[1];
        waitFor(name + " in the list", () -> {
            // The loop stops at the first row whose SSID text equals the name; rows without that
            // text view are skipped.
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                TextView ssid = list.getChildAt(i).findViewById(R.id.available_wifi_cell_ssid);
                row[0] = ssid != null && name.contentEquals(ssid.getText()) ? list.getChildAt(i) : null;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** The phone joins the network, as its Wi-Fi service does: connected to it, and the sticky CONNECTIVITY_ACTION sent. */
    private void join(String ssid) {
        WifiConfiguration network = new WifiConfiguration();
        // The SSID is quoted to match how the app and WifiManager name configured networks.
        network.SSID = "\"" + ssid + "\"";
        wifi.connect(network, null);
        // Sticky, so receivers that register after the join still get the connectivity change.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Once the app has enabled a saved network with this SSID and saved the configuration, the phone joins it. */
    private void joinWhenAsked(String ssid) throws InterruptedException {
        // Both conditions are needed: the configuration must be saved and the network with that
        // SSID enabled, before the phone joins.
        waitFor("the app to ask for " + ssid, () -> shadowOf(wifi).wasConfigurationSaved() && wifi.getConfiguredNetworks().stream()
                .anyMatch(config -> config.SSID.equals("\"" + ssid + "\"") && shadowOf(wifi).isNetworkEnabled(config.networkId)));
        join(ssid);
    }

    private WifiConfiguration saved(String ssid) {
        // Throws when the app saved no network with this SSID, which fails the calling test.
        return wifi.getConfiguredNetworks().stream().filter(config -> config.SSID.equals("\"" + ssid + "\"")).findFirst().orElseThrow();
    }

    private static ScanResult network(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The capabilities list no WPA or WEP token, so the network reads as open.
        result.capabilities = "[ESS]";
        return result;
    }
}
