/*
 * Starts screens and one service straight from their intents under Robolectric and checks what
 * each shows, what it starts next and how it winds down. AppDriver's start, text and waitFor
 * helpers drive each screen. The camera-search tests feed the shadow WifiManager made-up scan
 * results. The two playback tests first call linkPorch, which starts the local RTSP camera, points
 * ShadowHuzza at its port, signs bob in and links the Porch camera through the cloud server. Only
 * linkPorch sets the cloud field, so stopCloudAndCamera tears the cloud, camera and codecs down
 * after those tests alone.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.start;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltera.ice.addcamera.AutoSearchCamera;
import com.eltera.ice.addcamera.AvailableWifi;
import com.eltera.ice.addcamera.CannotFindICE;
import com.eltera.ice.addcamera.FailedInfo;
import com.eltera.ice.authenticator.AuthenticatorService;
import com.eltera.ice.did.cloud.Define;
import com.eltera.ice.playback.nouse.IJKVideoPlayback;
import com.eltera.ice.playback.nouse.RtspPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import standin.CloudServer;
import standin.RtspCamera;
import standin.ShadowHuzza;

/** Screens and a service that nothing in the app starts, run from their intents as Android would. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same WifiManager whose shadow search fills with scan results and whose configured
     * networks show what AutoSearchCamera joined.
     */
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * Built for every test but started only by linkPorch; the playback tests read its TEARDOWN
     * count to see that the stream was closed.
     */
    private final RtspCamera camera = new RtspCamera();
    private CloudServer cloud;

    @Test
    public void webActivityShowsThePageUnderItsTitleAndOpensLinksInPlace() {
        // WebActivity takes the page from the "web_url" extra and the title from "web_title".
        Activity web = start(WebActivity.class, new Intent(context, WebActivity.class)
                .putExtra("web_url", Define.MENU_USER_MANUAL_URL).putExtra("web_title", "Manual"));
        WebView page = web.findViewById(R.id.web_view_layout);
        assertEquals("Manual", text(web, R.id.web_txt_title));
        assertEquals(Define.MENU_USER_MANUAL_URL, shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        // A true return means the client handled the link itself, and the next assertion shows it
        // loaded the link into this same WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Define.MENU_CONTACT_US));
        assertEquals(Define.MENU_CONTACT_US, shadowOf(page).getLastLoadedUrl());
        web.findViewById(R.id.web_btn_title_left).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void failedInfoShowsTheGivenMessageOrTheResetHint() {
        String noWifi = context.getString(R.string.noWifiConnectivity);
        // The extras set the message, show the Wi-Fi settings button and remove the reset image.
        Activity info = start(FailedInfo.class, new Intent(context, FailedInfo.class).putExtra("failed_message", noWifi)
                .putExtra("failed_settings_visible_type", View.VISIBLE).putExtra("failed_reset_visible_type", View.GONE));
        assertEquals(noWifi, text(info, R.id.add_camera_failed_error_msg));
        ImageView icon = info.findViewById(R.id.add_camera_failed_icon);
        // With this message and the settings button shown, the icon is the blue Wi-Fi drawable.
        assertEquals(R.drawable.ico_wifi_blue, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertFalse(info.findViewById(R.id.add_camera_failed_reset_img).isShown());
        info.findViewById(R.id.add_camera_failed_settings_btn).performClick();
        // The settings button opens the system Wi-Fi settings and closes the screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(info).getNextStartedActivity().getAction());
        assertTrue(info.isFinishing());

        // With no extras the screen falls back to the reset hint and hides the settings button as
        // INVISIBLE, so it keeps its space.
        Activity plain = start(FailedInfo.class, new Intent(context, FailedInfo.class));
        assertEquals(context.getString(R.string.makeSureCameraReset), text(plain, R.id.add_camera_failed_error_msg));
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.add_camera_failed_settings_btn).getVisibility());
        plain.findViewById(R.id.txt_title_right).performClick();
        assertTrue(plain.isFinishing());
    }

    @Test
    public void theFirstCameraSearchGivesUpWithoutCameraNetworksJoinsTheOnlyOneAndListsSeveral() throws Exception {
        // The phone is on HomeNetwork first, so the search has a previous network to report as
        // last_ssid; the SSID is quoted, as WifiConfiguration stores it.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeNetwork\"";
        wifi.connect(home, null);
        // The broadcast is sticky, so a receiver registered later by the search screen still gets
        // this connectivity change.
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With only Corner Cafe in range, the search starts CannotFindICE.
        assertEquals(CannotFindICE.class.getName(), search("Corner Cafe").getComponent().getClassName());

        // With one camera network next to another network, the search joins it directly without a
        // list. It hands AvailableWifi the camera SSID, the quoted previous SSID and LOCAL_SERVER
        // as the camera address, and adds a quoted configured network.
        Intent joined = search("Corner Cafe", "ICE_5A3C");
        assertEquals(AvailableWifi.class.getName(), joined.getComponent().getClassName());
        assertEquals("ICE_5A3C", joined.getStringExtra("change_wifi_camera_connect_ssid"));
        assertEquals("\"HomeNetwork\"", joined.getStringExtra("last_ssid"));
        assertEquals(ICEManager.LOCAL_SERVER, joined.getStringExtra("change_wifi_camera_ip"));
        assertEquals(context.getString(R.string.connectingTo) + "ICE_5A3C", ShadowToast.getTextOfLatestToast());
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(network -> network.SSID.equals("\"ICE_5A3C\"")));

        // Two camera networks give a two-row list, and search taps row 1, so the second one,
        // MINI_77AA, is joined.
        assertEquals("MINI_77AA", search("ICE_5A3C", "MINI_77AA").getStringExtra("change_wifi_camera_connect_ssid"));
    }

    /**
     * AutoSearchCamera with these networks in range: what it starts. With several camera networks it lists
     * them and the second is picked.
     */
    private Intent search(String... ssids) throws Exception {
        // Only the SSID is filled in on each scan result.
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(wifi).setScanResults(results);
        Activity search = start(AutoSearchCamera.class, new Intent(context, AutoSearchCamera.class));
        ListView cameras = search.findViewById(R.id.add_camera_auto_search_result_list);
        // The search either finishes on its own (no camera, or one joined) or waits with two rows
        // for a tap.
        waitFor("the search", () -> search.isFinishing() || cameras.getChildCount() == 2);
        if (!search.isFinishing()) {
            // Position 1 and id 1 both name the second row.
            cameras.performItemClick(cameras.getChildAt(1), 1, 1);
            waitFor("the camera joined", search::isFinishing);
        }
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void theAccountManagerFindsTheAuthenticatorWhoseBinderAsksForASignInOrGivesTheSavedToken() throws Exception {
        // Resolved the way AccountManager finds authenticators: by this action, limited to the
        // app's own package.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
        ServiceInfo found = context.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        XmlResourceParser xml = found.loadXmlMetaData(context.getPackageManager(), AccountManager.AUTHENTICATOR_META_DATA_NAME);
        // Skips to the first start tag, the root element of the authenticator XML, whose
        // attributes hold the account type.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        // accountType is a string resource reference; 0 is the default if the attribute is absent.
        String type = context.getString(xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0));
        assertEquals(context.getPackageName(), type);
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class, bind).create().get();
        // The service gives a binder only for the authenticator action, and null for any other
        // intent.
        assertNull(service.onBind(new Intent("other")));
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // A one-element array lets the anonymous callback pass each result back; every call
        // overwrites it.
        Bundle[] result = new Bundle[1];
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Any error from the authenticator fails the test with its message.
                throw new AssertionError(message);
            }
        };

        // Adding an account returns no account, only a KEY_INTENT that opens Login.
        authenticator.addAccount(response, type, null, null, new Bundle());
        Intent signIn = result[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(Login.class.getName(), signIn.getComponent().getClassName());
        Account bob = new Account("bob", type);
        // Bob's account carries the saved "full" token "tok123", which getAuthToken returns as it
        // is.
        AccountManager.get(context).addAccountExplicitly(bob, null, null);
        AccountManager.get(context).setAuthToken(bob, "full", "tok123");
        authenticator.getAuthToken(response, bob, "full", new Bundle());
        assertEquals("tok123", result[0].getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void icePlayerBindsItsViewsWithTheErrorPanelHiddenAndBackCloses() {
        ICEPlayer player = start(ICEPlayer.class, new Intent(context, ICEPlayer.class));
        // The error panel starts INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.camera_view_error_message).getVisibility());
        assertTrue(player.findViewById(R.id.camera_view).isShown());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    @Config(shadows = {RealSleepClock.class, RtspPlayerTest.WindowSurfaceView.class})
    public void rtspPlaybackPlaysTheLinkedCamerasStreamWithItsFiguresAndBackTearsItDown() throws Exception {
        linkPorch();
        // setup runs the whole start-up sequence up to resume. The "ICEp2p" connection type is
        // what makes the screen toast "P2P".
        ActivityController<RtspPlayback> controller = Robolectric.buildActivity(RtspPlayback.class, new Intent(context, RtspPlayback.class)
                .putExtra("camera_id", "cam1").putExtra("camera_name", "Porch").putExtra("live_video", true)
                .putExtra("device_conntType", "ICEp2p")).setup();
        RtspPlayback playback = controller.get();
        assertEquals("P2P", ShadowToast.getTextOfLatestToast());
        SurfaceView surface = playback.findViewById(R.id.surface_view);
        ((RtspPlayerTest.WindowSurfaceView.Holder) surface.getHolder()).create();
        // Waits until the camera's 320x240 size and positive frame and bit rates are shown.
        waitFor("the figures", () -> text(playback, R.id.resolution_txt).equals("320x240")
                && Integer.parseInt(text(playback, R.id.frame_rate_txt)) > 0 && Long.parseLong(text(playback, R.id.bit_rate_txt)) > 0);
        assertEquals("0", text(playback, R.id.lost_packet_txt));
        // The surface spans the display width less 20 and keeps the 320:240 shape. For example,
        // width 460 gives a height of 460 * 240 / 320 = 345 in integer division.
        int width = playback.getWindowManager().getDefaultDisplay().getWidth() - 20;
        assertEquals(width, surface.getLayoutParams().width);
        assertEquals(width * 240 / 320, surface.getLayoutParams().height);

        // The back key-down alone starts MainList.
        playback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainList.class.getName(), shadowOf(playback).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        // Tearing the screen down must send exactly one RTSP TEARDOWN to the camera.
        waitFor("the teardown", () -> camera.getTeardowns() == 1);
    }

    @Test
    @Config(shadows = RealSleepClock.class)
    public void ijkPlaybackPlaysOnItsTextureViewUnderPortraitControlsThatTurnLandscapeWithTheScreen() throws Exception {
        linkPorch();
        // DataProcess keeps the video size in static fields, so it is cleared first and the wait
        // below sees only this stream's size.
        DataProcess.resetData();
        ActivityController<IJKVideoPlayback> controller = Robolectric.buildActivity(IJKVideoPlayback.class, new Intent(context, IJKVideoPlayback.class)
                .putExtra("PLAYER_TYPE", 0).putExtra("camera_id", "cam1").putExtra("camera_name", "Porch").putExtra("camera_city", "Taipei")
                .putExtra("camera_timezone", "0").putExtra("live_video", true).putExtra("device_conntType", "ICEp2p")).create();
        IJKVideoPlayback playback = controller.get();
        // the window gives the full-screen TextureView its surface
        TextureView view = playback.findViewById(R.id.textureview);
        SurfaceTexture texture = new SurfaceTexture(0);
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // The texture is handed over at full screen size, as the window would.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, screen.widthPixels, screen.heightPixels);
        controller.start().resume().visible();
        // Playback has begun once DataProcess reports the camera's own width and height.
        waitFor("the picture", () -> DataProcess.video_Width == RtspCamera.WIDTH && DataProcess.video_Height == RtspCamera.HEIGHT);
        waitFor("the date", () -> !text(playback, R.id.datetext_p).isEmpty());
        assertEquals("Porch", text(playback, R.id.txt_title));
        assertEquals("Taipei", text(playback, R.id.citytext_p));
        // Date as yyyy/MM/dd digits and time as HH:mm:ss digits.
        assertTrue(text(playback, R.id.datetext_p).matches("\\d{4}/\\d{2}/\\d{2}"));
        assertTrue(text(playback, R.id.timetext_p).matches("\\d{2}:\\d{2}:\\d{2}"));
        assertTrue(playback.findViewById(R.id.live_icon_p).isShown());
        // In portrait the portrait controls show and the left control panel is hidden.
        assertFalse(playback.findViewById(R.id.player_control_left).isShown());

        // The display rotation and the configuration both turn to landscape before the change is
        // delivered.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration landscape = new Configuration(playback.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertFalse(playback.findViewById(R.id.player_control_portrait).isShown());
        assertTrue(playback.findViewById(R.id.live_icon_l).isShown());
        waitFor("the landscape date", () -> !text(playback, R.id.datetext_l).isEmpty());
        assertEquals("Taipei", text(playback, R.id.citytext_l));

        // Here a full press, key-down then key-up, is sent before the screen is finishing.
        playback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        playback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(playback.isFinishing());
        controller.pause().stop().destroy();
        // The texture is destroyed after the activity, in the order the window would do it.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        waitFor("the teardown", () -> camera.getTeardowns() == 1);
    }

    /** Bob's camera Porch, whose stream is the RTSP stand-in, linked over P2P by the camera list. */
    private void linkPorch() throws Exception {
        Player.prepareHost();
        // The camera must be started before its port is read for ShadowHuzza.
        camera.start();
        // The reset clears ShadowHuzza state left by an earlier test.
        ShadowHuzza.reset();
        ShadowHuzza.setRtspPort(camera.getPort());
        // Setting cloud here marks the test for the @After clean-up.
        cloud = AppDriver.cloudWithBob();
        AppDriver.signIn("bob", "secret123");
        AppDriver.linkPorch(cloud);
    }

    @After
    public void stopCloudAndCamera() {
        if (cloud != null) {
            // The saved client token is cleared so the next test starts signed out.
            Utility.clearClientToken(context);
            cloud.stop();
            camera.stop();
            ShadowMediaCodec.clearCodecs();
        }
    }
}
