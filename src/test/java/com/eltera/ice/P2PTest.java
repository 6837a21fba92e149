/*
 * Drives the app under Robolectric against a local CloudServer and the ShadowHuzza library shadow
 * to check the P2P path. It covers MainList logging the library in after sign-in, one camera
 * connecting and answering an SD-card query over the link, and sign-out logging it out again. It
 * also covers adding another account's camera by id and PIN, relaying signalling bytes between the
 * cloud's MQTT side and the library, and the TLV command codec. Library, token and dialog state
 * are static, so @Before clears all three before building a fresh server. @After waits for pending
 * library callbacks before it clears the static hooks and stops the server.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.mainListOf;
import static com.eltera.ice.AppDriver.next;
import static com.eltera.ice.AppDriver.row;
import static com.eltera.ice.AppDriver.text;
import static com.eltera.ice.AppDriver.type;
import static com.eltera.ice.AppDriver.waitFor;
import static com.eltera.ice.AppDriver.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.plugin.CloudAgent;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.huzza.utility.TLV;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;
import standin.ShadowHuzza;

/**
 * P2P through Huzza (the library's stand-in ShadowHuzza) and the Huzza web API of the cloud stand-in: the
 * session MainList runs, adding another user's camera by id and PIN, and the MQTT relay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class P2PTest {
    /**
     * Application context, used for string resources and for clearing the saved client token.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        // These three pieces of state outlive a test in the same JVM, so they are cleared before
        // the new server starts.
        ShadowHuzza.reset();
        Utility.clearClientToken(context);
        ShadowDialog.reset();
        // The second account's camera and its PIN set here are what the add-by-id tests look up.
        cloud = AppDriver.cloudWithBob();
        cloud.addUser("alice", "alice@example.com", "secret456");
        cloud.addCamera("alice", "cam9", "Yard", "ice-360");
        // The add test types "CAM9" and "4F2A" in upper case and still expects cam9 to connect, so
        // id and PIN must match regardless of case.
        cloud.setPin("cam9", "4f2a");
    }

    @After
    public void stopCloud() throws Exception {
        try {
            // Sits inside try so the finally block still clears the hooks and stops the server if
            // waiting for callbacks throws.
            ShadowHuzza.awaitCallbacks();
        } finally {
            // The first test installs these static hooks; clearing them keeps a later test's
            // replies from reaching a stale CloudAgent.
            Utility.setWhoCloudAgentCommand(null);
            EventList.cloudAgent = null;
            Utility.clearClientToken(context);
            cloud.stop();
        }
    }

    @Test
    public void mainListLogsInConnectsTheCameraReadsItsSdCardAndLogsOutAtSignOut() throws Exception {
        cloud.addCamera("bob", "cam1", "Porch", "ice-mini");
        // Two events at 10:15 and 12:00 on the same day; the query below, for one event before
        // 13:00, must return only the later one.
        cloud.addSdEvent("cam1", "20240105101500", "motion");
        cloud.addSdEvent("cam1", "20240105120000", "sound");
        MainList list = openMainList();
        Huzza huzza = P2PManager.getHuzza();
        // MainList reports "p2pOn" for a camera once the library link is up, and the row's status
        // then reads "on".
        waitFor("the P2P link", () -> "p2pOn".equals(list.getStatus("cam1")));
        assertEquals("P2P", huzza.getConnectionType("cam1"));
        assertEquals(context.getString(R.string.on), text(row(list, 0), R.id.camera_status));

        // The SD-card list as EventList asks for it over the link.
        List<String> replies = new CopyOnWriteArrayList<>();
        // With EventList named as the command owner and a CloudAgent placed in its static field,
        // the reply reaches the test just as it would reach EventList.
        Utility.setWhoCloudAgentCommand("EventList");
        EventList.cloudAgent = new CloudAgent(new CloudAgent.Callback() {
            @Override
            public void onParseCloudAgentCommandSuccess(String peerId, int componentId, CloudAgentCommand command) {
                // Code and value are joined so the whole reply can be checked with one string
                // comparison.
                replies.add(command.code + " " + command.val);
            }

            @Override
            public void onParseCloudAgentCommandFailure(String peerId, int componentId, byte[] data) {
                // A reply that fails to parse is recorded too, so it fails the equality check
                // below rather than leaving the wait to time out.
                replies.add("unreadable");
            }
        });
        // Arguments in the order the round-trip test reads them back: cmdType 51, classes 29, cmd,
        // val, pid, then time, user, nonce and serial absent, and code -1.
        huzza.sendData("cam1", CloudAgentCommand.builder(51, 29, "get", "{\"num\":1,\"time\":\"20240105130000\"}", "cam1",
                null, null, null, null, -1));
        waitFor("the SD list", () -> !replies.isEmpty());
        assertEquals("200 {\"event\":[{\"time\":\"20240105120000\",\"type\":\"sound\"}]}", replies.get(0));

        // Opens the side menu and signs out, which leads to the welcome screen and from there to
        // Login.
        list.findViewById(R.id.btn_title_left).performClick();
        list.findViewById(R.id.iconbtn_signout).performClick();
        Activity welcome = next(list);
        welcome.findViewById(R.id.iconbtn_signin).performClick();
        assertEquals(Login.class, next(welcome).getClass());
        // The library logout completes asynchronously, so the test polls until the token is gone
        // and then expects the connection type to be NONE.
        waitFor("the P2P logout", () -> huzza.getToken() == null);
        assertEquals("NONE", huzza.getConnectionType("cam1"));
    }

    @Test
    public void aCameraAddedByIdAndPinShowsInTheFriendsListAndConnects() throws Exception {
        cloud.addCamera("bob", "cam1", "Porch", "ice-mini");
        MainList list = openMainList();
        // The main list has to be loaded before the friends tab is opened.
        waitFor("the camera list", () -> row(list, 0) != null);
        // The friends tab lists P2PManager's devices: every device of the account, its own ones too.
        list.findViewById(R.id.main_list_friends).performClick();
        waitFor("the friends list", () -> row(list, 0) != null);
        assertEquals("Porch", text(row(list, 0), R.id.camera_name));

        // Row 0 already holds the account's own camera, so the added camera is expected in row 1
        // under the name typed into the dialog.
        addCamera(list, "CAM9", "4F2A", "Alice's yard");
        waitFor("the added camera", () -> row(list, 1) != null);
        assertEquals("Alice's yard", text(row(list, 1), R.id.camera_name));
        waitFor("the P2P link", () -> "p2pOn".equals(list.getStatus("cam9")));
        assertEquals("P2P", P2PManager.getHuzza().getConnectionType("cam9"));
        assertEquals(context.getString(R.string.on), text(row(list, 1), R.id.camera_status));
    }

    @Test
    public void aWrongPinOrAnEmptyIdAddsNothing() throws Exception {
        MainList list = openMainList();
        list.findViewById(R.id.main_list_friends).performClick();
        waitFor("the empty friends list", () -> list.findViewById(R.id.main_list_no_item_layout).isShown());

        // A wrong PIN, then an empty id; the list still shows the no-cameras message after both.
        addCamera(list, "cam9", "0000", "");
        addCamera(list, "", "4f2a", "");
        assertEquals(context.getString(R.string.noCameras), text(list, R.id.main_error_msg));
        // The adds run in turn: once the right PIN's camera shows, the two before it have added nothing.
        addCamera(list, "cam9", "4f2a", "");
        waitFor("the added camera", () -> row(list, 0) != null);
        assertEquals("Yard", text(row(list, 0), R.id.camera_name));
        // Only the camera with the correct PIN was added.
        assertNull(row(list, 1));
    }

    @Test
    public void messagesAreRelayedBetweenTheMqttServiceAndTheP2PLibrary() throws Exception {
        cloud.addCamera("bob", "cam1", "Porch", "ice-mini");
        openMainList();
        byte[] offer = "offer".getBytes(StandardCharsets.UTF_8);
        // Signal layout: two big-endian shorts (3 and 0), an int holding the payload length (5
        // here), then the payload, making 13 bytes, sent Base64-encoded.
        String signal = Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(8 + offer.length).putShort((short) 3).putShort((short) 0).putInt(offer.length).put(offer).array());

        // The library must receive exactly the string sent, and its answer must reach the cloud as
        // a relayed message for cam1.
        P2PManager.sendMessageToP2PLib("cam1", signal.getBytes(StandardCharsets.UTF_8));
        waitFor("the answer relayed", () -> !cloud.getRelayedMessages("cam1").isEmpty());
        assertEquals(List.of(signal), ShadowHuzza.getMessagesIn());
        // Relayed messages are Base64; once decoded, the answer must acknowledge the "offer"
        // payload.
        String answer = new String(Base64.getDecoder().decode(cloud.getRelayedMessages("cam1").get(0)), StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"ack\":\"offer\""));
    }

    @Test
    public void cloudAgentCommandsRoundTripAndSkipAbsentOrUnfitFields() {
        // The empty user string comes back as null, the same as the absent fields, while the other
        // values round-trip unchanged.
        byte[] raw = CloudAgentCommand.builder(51, 29, "get", "{\"num\":50}", "cam1", null, "", null, "s-1", 200);
        CloudAgentCommand command = CloudAgentCommand.parser(raw).get(0);
        assertEquals(Arrays.asList(51, 29, "get", "{\"num\":50}", "cam1", null, null, null, "s-1", 200), Arrays.asList(command.cmdType,
                command.classes, command.cmd, command.val, command.pid, command.time, command.user, command.nonce, command.serial, command.code));

        // A cmdType of 0x10000 is read back as -1, the same value the parser gives a field passed
        // in as -1.
        CloudAgentCommand unfit = CloudAgentCommand.parser(CloudAgentCommand.builder(0x10000, -1, "x", null, null, null, null, null, null, -1)).get(0);
        assertEquals(Arrays.asList(-1, -1, "x", -1), Arrays.asList(unfit.cmdType, unfit.classes, unfit.cmd, unfit.code));

        // Another title's TLV is skipped, commands in a row all parse, and a repeated field keeps its last value.
        byte[] repeated = TLV.builder(new byte[] {(byte) 0xff, (byte) 0xff}, ByteBuffer.allocate(14)
                .put(TLV.builder(new byte[] {0, 2}, new byte[] {'a'})).put(TLV.builder(new byte[] {0, 2}, new byte[] {'b'})).array());
        // Each inner TLV is 2 tag bytes, 4 length bytes and 1 value byte, so the two inner TLVs
        // fill the 14-byte buffer; the {0,1} title is not a command and is skipped.
        byte[] other = TLV.builder(new byte[] {0, 1}, new byte[] {7});
        List<CloudAgentCommand> commands = CloudAgentCommand.parser(ByteBuffer.allocate(other.length + raw.length + repeated.length)
                .put(other).put(raw).put(repeated).array());
        // Only raw and the 0xffff block come back as commands; in the second, the later of the two
        // cmd fields wins.
        assertEquals(2, commands.size());
        assertEquals("b", commands.get(1).cmd);

        // Input cut short by one byte makes the parser throw instead of returning a partial
        // command.
        assertThrows(TLV.TlvException.class, () -> CloudAgentCommand.parser(Arrays.copyOf(raw, raw.length - 1)));
    }

    @Test
    public void sha1IsLowerCaseHexKeepingLeadingZeros() {
        // Both are the standard SHA-1 vectors; each contains bytes below 0x10 (0d, 06) that must
        // keep their leading zero for the digest to stay 40 characters long.
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", HuzzaDefine.sha1(""));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HuzzaDefine.sha1("abc"));
    }

    /** Signs bob in, starts the app and waits for MainList's P2P login. */
    private MainList openMainList() throws Exception {
        // MainList logs the library in after it opens; later checks rely on the token already
        // being set.
        AppDriver.signIn("bob", "secret123");
        MainList list = mainListOf(AppDriver.launch());
        waitFor("the P2P login", () -> P2PManager.getHuzza().getToken() != null);
        return list;
    }

    /** The shared tab's "+" opens P2PManager's dialog; the camera id, PIN and name go in and OK sends them. */
    private static void addCamera(Activity list, String id, String pin, String name) throws InterruptedException {
        // Clears the recorded dialogs so waitForDialog returns this dialog and not one left from
        // an earlier add.
        ShadowDialog.reset();
        list.findViewById(R.id.btn_title_right).performClick();
        AlertDialog dialog = waitForDialog();
        View form = dialog.getWindow().getDecorView();
        type(form, R.id.device_id, id);
        type(form, R.id.pin_code, pin);
        type(form, R.id.device_name_dialog, name);
        // Pressing OK sends the id, PIN and name; the caller then waits for any result to appear
        // in the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
