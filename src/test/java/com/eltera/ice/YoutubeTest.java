/*
 * Tests the YouTube screens of a signed-in user against the local cloud server and MQTT broker.
 * Before each test, bob exists with camera cam1, "Porch", and has signed in. After each test,
 * MQTT, the client token, the cloud and the broker are all shut down. Every test opens the main
 * list and taps the camera's YouTube button. Without a linked Google account this starts
 * YoutubeMessage; after linkAccount it starts YoutubeMain.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.mainListOf;
import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.row;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.PahoMQTTService;
import com.eltera.ice.util.Utility;
import com.eltera.ice.youtube.YoutubeMain;
import com.eltera.ice.youtube.YoutubeMessage;
import com.eltera.ice.youtube.YoutubeSettings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.CloudServer;

/** YouTube: Google sign-in by device code, going live and stopping, privacy and sign-out, against the stand-in and the broker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class YoutubeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final Broker broker = new Broker();
    private CloudServer cloud;

    @Before
    public void startCloudAndBroker() throws Exception {
        cloud = AppDriver.cloudWithBob();
        // The broker's port is handed to the cloud so that the app's MQTT client connects to it.
        cloud.setMqttPort(broker.start());
        cloud.addCamera("bob", "cam1", "Porch", "ice-360");
        AppDriver.signIn("bob", "secret123");
    }

    @After
    public void stop() {
        // MQTT is stopped first, so the service does not keep a connection to a broker that is
        // about to go away.
        PahoMQTTService.stopMQTT();
        Utility.clearClientToken(context);
        cloud.stop();
        broker.stop();
    }

    @Test
    public void signInByDeviceCodeLinksTheGoogleAccount() throws Exception {
        Activity message = youtubeButton(openMainList());
        assertEquals(YoutubeMessage.class, message.getClass());
        assertEquals(context.getString(R.string.youtube_login_message), text(message, R.id.youtube_message));
        message.findViewById(R.id.youtube_button).performClick();
        Activity authorization = next(message);
        waitFor("the user code", () -> text(authorization, R.id.message).startsWith("User Code: "));
        WebView web = authorization.findViewById(R.id.webview);
        waitFor("the verification page", () -> (cloud.getUrl() + "/device").equals(shadowOf(web).getLastLoadedUrl()));

        // substring(11) drops the 11-character "User Code: " prefix and leaves the code for the
        // cloud to approve with this name and address.
        assertTrue(cloud.approveDeviceCode(text(authorization, R.id.message).substring(11), "Bob Live", "bob.live@example.com"));
        WebViewClient browser = shadowOf(web).getWebViewClient();
        // When the approval page finishes, the screen moves on to create a live event on
        // GOOGLE_SERVER.
        browser.onPageFinished(web, cloud.getUrl() + "/o/oauth2/device/approval");
        assertEquals(ICEManager.GOOGLE_SERVER + "/my_live_events?action_create_live_event=1", shadowOf(web).getLastLoadedUrl());
        // Once this stylesheet loads, the screen links the account and finishes.
        browser.onLoadResource(web, ICEManager.GOOGLE_SERVER + "/yts/cssbin/www-my_live_events_edit.css");
        waitFor("the account linked", authorization::isFinishing);
        assertEquals(context.getString(R.string.youtube_finish_message), text(next(authorization), R.id.youtube_message));
        assertEquals("Bob Live", cloud.getYoutubeAccount("bob").get("name").getAsString());
        assertEquals("bob.live@example.com", cloud.getYoutubeAccount("bob").get("mail").getAsString());
    }

    @Test
    public void goingLiveShowsEachStateAndTheTimeoutTurnsItOff() throws Exception {
        linkAccount();
        Activity main = youtubeButton(openMainList());
        assertEquals(YoutubeMain.class, main.getClass());
        // The screen reads the camera's state and shows the enable text while the camera is not
        // live.
        waitFor("the stopped state", () -> text(main, R.id.message).equals(context.getString(R.string.youtube_enable_live)));
        main.findViewById(R.id.button).performClick();
        waitFor("the progress", () -> main.findViewById(R.id.progressbar).isShown());
        waitFor("live", () -> text(main, R.id.message).equals(context.getString(R.string.youtube_disable_live)));
        assertEquals("live", cloud.getYoutubeSettings("cam1").get("status").getAsString());
        // The thumbnail leaves the dummy drawable once the live video exists.
        waitFor("the video's thumbnail", () -> shadowOf(((ImageView) main.findViewById(R.id.thumbnail)).getDrawable())
                .getCreatedFromResId() != R.drawable.dummy_live_on_youtube);

        main.findViewById(R.id.button).performClick();
        waitFor("stopped", () -> text(main, R.id.message).equals(context.getString(R.string.youtube_enable_live)));
        assertEquals("disabled", cloud.getYoutubeSettings("cam1").get("status").getAsString());

        // Set to stall, the cloud holds cam1 at "testing" and never reaches live.
        cloud.setYoutubeStalls("cam1", true);
        main.findViewById(R.id.button).performClick();
        waitFor("testing", () -> cloud.getYoutubeSettings("cam1").get("status").getAsString().equals("testing"));
        // The main looper is moved 91 seconds ahead, past the screen's timeout, after which the
        // screen turns the broadcast off itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        waitFor("the timeout's stop", () -> cloud.getYoutubeSettings("cam1").get("status").getAsString().equals("disabled"));
    }

    @Test
    public void privacyIsSavedAndSignOutRemovesTheAccount() throws Exception {
        linkAccount();
        Activity main = youtubeButton(openMainList());
        main.findViewById(R.id.settings).performClick();
        Activity settings = next(main);
        assertEquals(YoutubeSettings.class, settings.getClass());
        waitFor("the privacy", () -> text(settings, R.id.privacy_value).equals(context.getString(R.string.youtube_privacy_unlisted)));

        // The privacy row opens the choices, public is picked, and the left title button goes back
        // and saves the choice.
        settings.findViewById(R.id.privacy_layout).performClick();
        settings.findViewById(R.id.public_layout).performClick();
        settings.findViewById(R.id.btn_title_left).performClick();
        waitFor("public read back", () -> text(settings, R.id.privacy_value).equals(context.getString(R.string.youtube_privacy_public)));
        // Public is stored as 1.
        assertEquals(1, cloud.getYoutubeSettings("cam1").get("privacy").getAsInt());

        settings.findViewById(R.id.sign_out_button).performClick();
        waitFor("signed out", settings::isFinishing);
        assertEquals(MainList.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Signing out blanks the stored Google token and returns to MainList.
        assertEquals("", cloud.getYoutubeAccount("bob").get("token").getAsString());
    }

    @Test
    public void theThumbnailDoesNothingWhileTheStateIsUnknown() throws Exception {
        linkAccount();
        Activity list = openMainList();
        // The cloud is stopped after the list loads, so YoutubeMain cannot learn the state, and a
        // tap on the thumbnail then starts nothing.
        cloud.stop();
        Activity main = youtubeButton(list);
        main.findViewById(R.id.thumbnail).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Links a Google account to bob's, with the app's own call. */
    private void linkAccount() {
        // This uses the app's own request with bob's client token, so it needs the sign-in from
        // the @Before method.
        assertEquals(200, new ICEManager(context).updateYoutubeAccount("Bob Live", "bob.live@example.com", "refresh-1",
                Utility.getClientToken(context)).getStatusCode());
    }

    private Activity openMainList() throws Exception {
        Activity list = mainListOf(AppDriver.launch());
        // Waits for both the camera row and a stored YouTube token before the button is used.
        waitFor("the camera and the YouTube account", () -> row(list, 0) != null && Utility.getYoutubeToken(context) != null);
        return list;
    }

    /** Taps the camera's YouTube button and starts the screen it asks for. */
    private static Activity youtubeButton(Activity list) throws Exception {
        row(list, 0).findViewById(R.id.youtube).performClick();
        return next(list);
    }
}
