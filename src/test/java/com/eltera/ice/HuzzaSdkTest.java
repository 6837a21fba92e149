/*
 * Drives the Huzza P2P SDK under Robolectric against a local CloudServer and ShadowHuzza. Before
 * each test, ShadowHuzza is reset and a cloud is started with one account, one camera and one
 * SD-card event, then a digest login supplies the token and uid the tests reuse. The first test
 * goes through EasyHuzzaManager and its listener, the second plays a Cordova host for the two
 * plug-ins, and the third checks TLV, CipherUtil and parser rules with no server traffic. The
 * helpers call and answer wrap plug-in actions, type and sm feed the default parser, and
 * assertTalk checks the audio bytes the camera received.
 */
package com.eltera.ice;

import static com.eltera.ice.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;
import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.manager.HuzzaDefaultParser;
import com.elvefen.huzza.manager.HuzzaMessage;
import com.elvefen.huzza.manager.HuzzaMessageParser;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.huzza.plugin.CloudAgentCommandHelper;
import com.elvefen.huzza.plugin.CloudAgentRequestManager;
import com.elvefen.huzza.plugin.CloudAgentTLV;
import com.elvefen.huzza.plugin.callback.SendCommandCallback;
import com.elvefen.huzza.plugin.cordova.CloudAgentCommandCordovaPlugin;
import com.elvefen.huzza.plugin.cordova.HuzzaCordovaPlugin;
import com.elvefen.huzza.utility.TLV;
import com.elvefen.huzza.webapi.CipherUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.CloudServer;
import standin.ShadowHuzza;

/**
 * The Huzza SDK's P2P side through the library's stand-in ShadowHuzza: EasyHuzzaManager with its cloud agent
 * and the talk recorders, the two Cordova plug-ins played by a host, and the TLV, cipher and cloud-agent rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HuzzaSdkTest {
    /**
     * SD_LIST is the val of the class-51, cmd-29 get command; SD_REPLY is the val expected back
     * with code 200, holding the one event that startCloud adds (same time, type motion).
     */
    private static final String SD_LIST = "{\"num\":5,\"time\":\"20240106000000\"}";
    private static final String SD_REPLY = "{\"event\":[{\"time\":\"20240105101500\",\"type\":\"motion\"}]}";

    /**
     * The one application context that ICEManager, EasyHuzzaManager and the preference and alarm
     * checks all use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String token;
    private String uid;

    @Before
    public void startCloud() throws Exception {
        // The reset runs before anything else so nothing recorded by a previous test's ShadowHuzza
        // carries over.
        ShadowHuzza.reset();
        cloud = new CloudServer();
        // DATABASE_SERVER_IP is a static field, so every later SDK call that reads it goes to this
        // test's server.
        HuzzaDefine.DATABASE_SERVER_IP = cloud.start();
        cloud.addUser("bob", "bob@example.com", "secret123");
        cloud.addCamera("bob", "cam1", "Porch", "ice-mini");
        cloud.addSdEvent("cam1", "20240105101500", "motion");
        // The token from the global session feeds EasyHuzzaManager.login and the Cordova login;
        // the account uid is compared with getUid and put into the HuzzaDevice.
        ElteraJson login = new ICEManager(context).digestLogin("bob", "secret123", false);
        JSONObject reply = (JSONObject) login.getJsonObj();
        token = reply.getJSONObject("global_session").getString("token");
        uid = reply.getJSONObject("info").getJSONObject("account").getString("uid");
    }

    @After
    public void stopCloud() throws Exception {
        // Pending callbacks are awaited before the server stops, and the finally block still
        // clears the token and stops the server if that wait throws.
        try {
            ShadowHuzza.awaitCallbacks();
        } finally {
            Utility.clearClientToken(context);
            cloud.stop();
        }
    }

    @Test
    public void easyHuzzaManagerLogsInConnectsRoundTripsCommandsAndCarriesTheTalkAudio() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // Every callback is recorded as a string in a copy-on-write list, because callbacks arrive
        // on other threads and waitFor polls the list from the test thread.
        EasyHuzzaManager.addCallback(new EasyHuzzaManager.Listener() {
            @Override
            public void onLogin(String peerId, boolean success, String error) {
                heard.add("login " + peerId + " " + success);
            }

            @Override
            public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status status) {
                heard.add(peerId + " " + type + " " + status);
            }

            @Override
            public void onMessageReceived(String peerId, int type, Object object) {
                heard.add(peerId + " message " + type + (object instanceof HuzzaMessage.Value.Event event ? " " + event.message : ""));
            }

            @Override
            public void onSSDPNeighborChanged() {
            }
        });
        EasyHuzzaManager.start(context);
        EasyHuzzaManager.setSMServerURL(cloud.getUrl());
        // The call passes "Bob", but the test waits for a lower-case peer id in the login event.
        EasyHuzzaManager.login("Bob", token);
        waitFor("the login", () -> heard.contains("login bob true"));
        assertEquals(uid, EasyHuzzaManager.getUid());
        // The id and password are kept encrypted; the relogin alarm, 5 hours on, logs in with them again.
        String savedId = context.getSharedPreferences("login", Context.MODE_PRIVATE).getString(CipherUtil.encrypt("elvefen_huzza", "id"), null);
        // The stored value is itself encrypted with the same key, and decrypting it must give back
        // the plain account name.
        assertEquals("bob", CipherUtil.decrypt("elvefen_huzza", savedId));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        waitFor("the relogin alarm", () -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm relogin = alarms.peekNextScheduledAlarm();
        // 5 × 3600 × 1000 = 18,000,000 ms, so the trigger time must be at least that.
        assertTrue(relogin.getTriggerAtMs() >= 5 * 3600 * 1000);
        alarms.fireAlarm(relogin);
        // The count must reach exactly two, so firing the alarm has to cause one more successful
        // login.
        waitFor("the relogin", () -> heard.stream().filter("login bob true"::equals).count() == 2);

        EasyHuzzaManager.addDevice(new HuzzaDevice("cam1", "", 0, "camOn", "", "ipcam", "Porch", uid, "bob@example.com", true));
        EasyHuzzaManager.connectToDevice("cam1");
        // The connectivity event is awaited before p2pConnectionType is read, so the device record
        // holds the link type by then.
        waitFor("the link", () -> heard.contains("cam1 P2P CONNECTED"));
        assertEquals("P2P", EasyHuzzaManager.getDevice("cam1").p2pConnectionType);

        // An answer reaches the command's callback by its serial; the camera's own messages reach the listeners,
        // one that comes in two pieces once.
        List<String> answers = new CopyOnWriteArrayList<>();
        SendCommandCallback callback = new SendCommandCallback() {
            @Override
            public void onSendOut(String pid, CloudAgentCommand command) {
            }

            @Override
            public void onResponse(String pid, CloudAgentCommand command) {
                answers.add(command.code + " " + command.val);
            }

            @Override
            public void onError(String pid, CloudAgentCommand command, int errorCode) {
                answers.add("error " + errorCode);
            }
        };
        EasyHuzzaManager.sendCommand("cam1", new CloudAgentCommand(51, 29, "get", SD_LIST, null, null, null, null, null, -1), callback);
        waitFor("the answer", () -> !answers.isEmpty());
        // The first answer reaches the callback's onResponse with code 200 and the reply val.
        assertEquals("200 " + SD_REPLY, answers.get(0));
        byte[] event = CloudAgentCommand.builder(0x34, CloudAgentTLV.CLASSES.EVENT, CloudAgentTLV.CMD.EVENT, "{\"type\":\"motion\"}",
                "cam1", null, null, null, null, -1);
        // The frame is cut after its eighth byte and sent in two pieces, so the SDK has to join
        // them before it can parse the event.
        ShadowHuzza.cameraSends("cam1", Arrays.copyOf(event, 8));
        ShadowHuzza.cameraSends("cam1", Arrays.copyOfRange(event, 8, event.length));
        ShadowHuzza.cameraSends("cam1", CloudAgentCommand.builder(0x34, CloudAgentTLV.CLASSES.SYSTEM, CloudAgentTLV.CMD.FW_MISMATCH,
                null, "cam1", null, null, null, null, -1));
        // The firmware message is sent last, so once it is heard the event sent before it has been
        // delivered too.
        waitFor("the firmware message", () -> heard.contains("cam1 message " + HuzzaMessage.Type.FW_MISMATCH));
        // Filtering on "message 1" checks that the split event reached the listener exactly once,
        // with its message intact.
        assertEquals(List.of("cam1 message 1 {\"type\":\"motion\"}"), heard.stream().filter(m -> m.contains("message 1")).toList());

        // Both talk recorders send the microphone's PCMU to the camera and end with EOF; μ-law of 1000 is 0xce,
        // of 1000 doubled 0xbf.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Every sample is 1000. The 10 ms sleep per read paces the recorder, so audio
                // builds up over time instead of in a busy loop.
                Arrays.fill(audio, offset, offset + size, (short) 1000);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        com.elvefen.rtspplayer.addons.AudioTalkRecorder talk = new com.elvefen.rtspplayer.addons.AudioTalkRecorder("cam1");
        assertTrue(talk.configure());
        // At least 2000 bytes must reach the camera before the recorder is stopped and its stream
        // checked from byte 0.
        waitFor("talk audio", () -> ShadowHuzza.getDataReceived("cam1").length >= 2000);
        talk.stop();
        assertTalk((byte) 0xce, 0);
        com.elvefen.gmplayer.addons.AudioTalkRecorder louder = new com.elvefen.gmplayer.addons.AudioTalkRecorder("cam1", 2);
        assertTrue(louder.configure());
        // sent marks where the second recorder's bytes begin, after the first recorder's EOF, so
        // assertTalk checks only the new audio.
        int sent = ShadowHuzza.getDataReceived("cam1").length;
        waitFor("louder talk audio", () -> ShadowHuzza.getDataReceived("cam1").length >= sent + 2000);
        louder.stop();
        assertTalk((byte) 0xbf, sent);

        // After logout the link is gone: a command fails at once.
        EasyHuzzaManager.logout();
        // This is asserted without waiting, so the disconnection event has to be recorded by the
        // time logout returns.
        assertTrue(heard.contains("cam1 P2P DISCONNECTED"));
        waitFor("the link to end", () -> "NONE".equals(EasyHuzzaManager.getConnectionType("cam1")));
        EasyHuzzaManager.sendCommand("cam1", new CloudAgentCommand(51, 29, "get", SD_LIST, null, null, null, null, null, -1), callback);
        waitFor("the failure", () -> answers.size() == 2);
        // With no link, the command fails through onError with HUZZA_CARM_FAILURE instead of going
        // out.
        assertEquals("error " + Huzza.HUZZA_CARM_FAILURE, answers.get(1));
        // EasyHuzzaManager's devices and callbacks and the audio source are static, so they are
        // cleared here to keep them from reaching other tests.
        EasyHuzzaManager.removeAllDevices();
        EasyHuzzaManager.removeCallbacks();
        ShadowAudioRecord.clearSource();

        // Requests wait for their answer by serial until they time out.
        CloudAgentRequestManager requests = new CloudAgentRequestManager();
        CloudAgentCommand pending = new CloudAgentCommand(51, 29, "get", SD_LIST, null, null, null, null, null, -1);
        requests.add("cam1", pending, callback);
        // The serial is the command's time, a dash and four digits, for example
        // 20240105101500-0042.
        assertTrue(pending.serial, pending.serial.matches(pending.time + "-\\d{4}"));
        // A 60 s limit keeps the new request. An unknown serial then returns null, and a 0 ms
        // limit expires the request, which sends onError code -1 as the third answer.
        requests.clearTimeoutRequest(60000);
        assertNull(requests.popRequsetBySerial("other"));
        requests.clearTimeoutRequest(0);
        assertTrue(requests.isEmpty());
        assertEquals("error -1", answers.get(2));
    }

    @Test
    public void aCordovaHostRunsTheHuzzaAndCloudAgentCommandPlugIns() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A single thread runs the plug-ins' background work, and it is shut down at the end of
        // the test.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        List<String> page = new CopyOnWriteArrayList<>();
        // The web view is a lambda that keeps each script string sent to the page, so events can
        // be searched later.
        CordovaWebView webView = page::add;
        CordovaInterface host = new CordovaInterface() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public ExecutorService getThreadPool() {
                return pool;
            }
        };
        HuzzaCordovaPlugin huzza = new HuzzaCordovaPlugin();
        huzza.initialize(host, webView);
        CloudAgentCommandCordovaPlugin commands = new CloudAgentCommandCordovaPlugin();
        commands.initialize(host, webView);

        assertEquals("libp2p stand-in 1.0", call(huzza, "getVersion").getMessage());
        assertEquals(token, answer(call(huzza, "login", "bob", token)));
        assertEquals(token, call(huzza, "getToken").getMessage());
        answer(call(huzza, "connectIpcam", "cam1"));
        assertEquals("P2P", call(huzza, "getConnectionType", "cam1").getMessage());

        // A command built by one plug-in goes out through the other; the camera's answer comes to the page as an
        // event, whose bytes the first plug-in parses.
        JSONArray command = (JSONArray) answer(call(commands, "build", 51, 29, "get", SD_LIST, "", "", "", "", "s-1", -1));
        assertTrue(call(huzza, "sendData", "cam1", command).isSuccess());
        waitFor("the camera's answer", () -> page.stream().anyMatch(js -> js.contains("'huzzaDataReceived'")));
        String event = page.stream().filter(js -> js.contains("'huzzaDataReceived'")).findFirst().orElseThrow();
        // The regex pulls the bracketed byte list assigned to e.byteArrayData out of the event
        // script, and that list is handed to parse.
        Matcher bytes = Pattern.compile("e.byteArrayData = (\\[[^]]*])").matcher(event);
        assertTrue(event, bytes.find());
        JSONObject reply = ((JSONArray) answer(call(commands, "parse", new JSONArray(bytes.group(1))))).getJSONObject(0);
        // The parsed reply keeps the serial given to build, so the page can match the answer to
        // its request.
        assertEquals(Arrays.asList("s-1", 200, SD_REPLY), Arrays.asList(reply.get("serial"), reply.get("code"), reply.get("val")));

        assertEquals("[]", call(huzza, "getPeerList").getMessage().toString());
        assertTrue(call(huzza, "setTargetIpcamId", "cam1").isSuccess());
        assertTrue(call(huzza, "setLogLevel", "warn").isSuccess());
        // setLogLevel accepts a known level name and rejects an unknown one such as "LOUD".
        assertFalse(call(huzza, "setLogLevel", "LOUD").isSuccess());
        // A login with an empty token is refused, with the SM input-error message.
        CallbackContext noToken = call(huzza, "login", "bob", "");
        waitFor("the refusal", noToken::isFinished);
        assertEquals(Huzza.ERR_MSG_HUZZA_SM_INPUT_ERROR, noToken.getMessage());
        // The two bytes -1, -1 form the title and 0, 0, 0, 9 a length of 9, but no value bytes
        // follow, so parse fails.
        CallbackContext garbage = call(commands, "parse", new JSONArray(new int[] {-1, -1, 0, 0, 0, 9}));
        waitFor("the parse error", garbage::isFinished);
        assertFalse(garbage.isSuccess());
        // execute is called directly here because call asserts that the plug-in takes the action,
        // and this one is rejected.
        assertFalse(huzza.execute("fly", new JSONArray(), new CallbackContext("fly", webView)));

        answer(call(huzza, "disconnect", "cam1"));
        waitFor("the page event", () -> page.stream().anyMatch(js -> js.contains("'huzzaDisconnected'") && js.contains("'cam1'")));
        assertEquals("NONE", call(huzza, "getConnectionType", "cam1").getMessage());
        assertTrue(call(huzza, "logout").isSuccess());
        // call runs again on each poll until the token is gone after logout.
        waitFor("the logout", () -> call(huzza, "getToken").getMessage() == null);
        pool.shutdown();
    }

    @Test
    public void tlvCipherAndCloudAgentRulesWithTheirBranches() {
        // TLV: a 2-byte title, a 4-byte big-endian length, a non-empty value.
        byte[] tlv = TLV.builder(new byte[] {0, 5}, new byte[] {7, 8, 9});
        assertArrayEquals(new byte[] {0, 5, 0, 0, 0, 3, 7, 8, 9}, tlv);
        // In turn: a null title, a one-byte title, a null value and an empty value, each rejected.
        for (byte[][] bad : new byte[][][] {{null, {1}}, {{0}, {1}}, {{0, 1}, null}, {{0, 1}, {}}}) {
            assertThrows(TLV.TlvException.class, () -> TLV.builder(bad[0], bad[1]));
        }
        // Two records are read; the second has title 0,6, a length of 1 and value 4.
        List<byte[][]> records = TLV.parser(new byte[] {0, 5, 0, 0, 0, 3, 7, 8, 9, 0, 6, 0, 0, 0, 1, 4});
        assertArrayEquals(new byte[] {0, 6}, records.get(1)[0]);
        assertArrayEquals(new byte[] {4}, records.get(1)[1]);
        // In turn: a lone byte, a header cut inside the length, a zero length, a length with the
        // top bit set (0x80000001) and a value one byte short of its stated length 3.
        for (byte[] bad : new byte[][] {{0}, {0, 5, 0, 0}, {0, 5, 0, 0, 0, 0}, {0, 5, (byte) 0x80, 0, 0, 1, 7}, Arrays.copyOf(tlv, 8)}) {
            assertThrows(TLV.TlvException.class, () -> TLV.parser(bad));
        }
        assertTrue(TLV.isTlvFormat(tlv));
        // isTlvFormat returns false for null, a header with three length bytes, a zero length, and
        // a record followed by an extra zero byte from copyOf padding.
        for (byte[] bad : new byte[][] {null, {0, 5, 0, 0, 0}, {0, 5, 0, 0, 0, 0}, Arrays.copyOf(tlv, 10)}) {
            assertFalse(TLV.isTlvFormat(bad));
        }

        // CipherUtil: XOR with the repeated key, then Base64 ('a' ^ 'k' = 0x0a, 'b' ^ 'k' = 0x09); no key, no result.
        assertEquals("Cgk=", CipherUtil.encrypt("k", "ab"));
        // A round trip with non-ASCII text has to give back the same string.
        assertEquals("camera ü 42", CipherUtil.decrypt("elvefen_huzza", CipherUtil.encrypt("elvefen_huzza", "camera ü 42")));
        // An empty key gives null, and text that is not valid Base64 gives null too.
        assertNull(CipherUtil.encrypt("", "ab"));
        assertNull(CipherUtil.decrypt("k", "not base64!"));

        // CloudAgentTLV's values in the CVR state request, and the default parser's answers to the camera and SM server.
        CloudAgentCommand cvrState = CloudAgentCommand.parser(CloudAgentCommandHelper.build(CloudAgentCommandHelper.Command.GET_CVR_STATE)).get(0);
        assertEquals(Arrays.asList(CloudAgentTLV.CMD_TYPE.APP_TO_DEVICE, CloudAgentTLV.CLASSES.CVR, CloudAgentTLV.CMD.GET, 0),
                Arrays.asList(cvrState.cmdType, cvrState.classes, cvrState.cmd, cvrState.code));
        // Command id 0 builds nothing.
        assertNull(CloudAgentCommandHelper.build(0));
        HuzzaDefaultParser parser = new HuzzaDefaultParser();
        // The record values start and stop map to CVR_ON and CVR_OFF, and the two firmware-upgrade
        // results map to downloading and not-available.
        assertEquals(List.of(HuzzaMessage.Type.CVR_ON, HuzzaMessage.Type.CVR_OFF, HuzzaMessage.Type.FW_UPGRADE_DOWNLOADING, HuzzaMessage.Type.FW_NOT_AVAILABLE),
                Arrays.asList(type(parser, CloudAgentTLV.CLASSES.CVR, "get", "{\"record\":\"start\"}"), type(parser, CloudAgentTLV.CLASSES.CVR, "get",
                        "{\"record\":\"stop\"}"), type(parser, CloudAgentTLV.CLASSES.SYSTEM, CloudAgentTLV.CMD.FW_UPGRADE, "{\"result\":\"downloading\"}"),
                        type(parser, CloudAgentTLV.CLASSES.SYSTEM, CloudAgentTLV.CMD.FW_UPGRADE, "{\"result\":\"no firmware available\"}")));
        // An unknown record state and a val that is not JSON both give no result.
        assertNull(type(parser, CloudAgentTLV.CLASSES.CVR, "get", "{\"record\":\"pause\"}"));
        assertNull(type(parser, CloudAgentTLV.CLASSES.SYSTEM, CloudAgentTLV.CMD.FW_UPGRADE, "not json"));
        // The inner val is a JSON string of its own, and its uid becomes the peer id of the online
        // message.
        HuzzaMessageParser.SMMessageResult online = sm(parser, "{\"cmd\":\"online\",\"val\":\"{\\\"uid\\\":\\\"cam1\\\"}\"}");
        assertEquals(Arrays.asList(HuzzaMessage.Type.DEVICE_ONLINE, "cam1"), Arrays.asList(online.type, online.peerId));
        // A logout message is attributed to the peer "system".
        assertEquals("system", sm(parser, "{\"cmd\":\"logout\"}").peerId);
        // JSON without a cmd is typed UNKNOWN_JSON, but text that is not JSON gives no result at
        // all.
        assertEquals(HuzzaMessage.Type.UNKNOWN_JSON, sm(parser, "{\"note\":1}").type);
        assertNull(sm(parser, "plain text"));
    }

    private static Integer type(HuzzaDefaultParser parser, int classes, String cmd, String val) {
        // Each message is wrapped in a command with first argument 0x34 and the given class, cmd
        // and val. A null result becomes a null type.
        HuzzaMessageParser.MessageResult result = parser.parseMessage(new CloudAgentCommand(0x34, classes, cmd, val, null, null, null, null, null, -1));
        return result == null ? null : result.type;
    }

    private static HuzzaMessageParser.SMMessageResult sm(HuzzaDefaultParser parser, String message) {
        // The message goes in as UTF-8 bytes from the source "sm".
        return parser.parseSMMessage("sm", message.getBytes(StandardCharsets.UTF_8));
    }

    /** The audio the camera got from byte from on: samples all of this value, then EOF and a zero byte. */
    private static void assertTalk(byte sample, int from) throws InterruptedException {
        // ISO-8859-1 maps each byte to one char, so the trailing "EOF\0" can be found with a
        // string test.
        waitFor("the end of the talk", () -> new String(ShadowHuzza.getDataReceived("cam1"), StandardCharsets.ISO_8859_1).endsWith("EOF\0"));
        byte[] audio = ShadowHuzza.getDataReceived("cam1");
        // The loop stops before the last four bytes, the EOF and its zero byte, so only samples
        // are compared.
        for (int i = from; i < audio.length - 4; i++) {
            assertEquals("byte " + i, sample, audio[i]);
        }
    }

    /** Runs a plug-in action as the page would call it. */
    private static CallbackContext call(CordovaPlugin plugin, String action, Object... args) {
        CallbackContext callback = new CallbackContext(action, null);
        try {
            // A lone JSONArray argument becomes the whole argument list, so sendData and parse get
            // the raw array; any other arguments are wrapped in a new array.
            assertTrue(action, plugin.execute(action, args.length == 1 && args[0] instanceof JSONArray array ? array
                    : new JSONArray(Arrays.asList(args)), callback));
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown as AssertionError to fail the test.
            throw new AssertionError(e);
        }
        return callback;
    }

    /** The success answer the action gives, once it has. */
    private static Object answer(CallbackContext callback) throws InterruptedException {
        // The wait is labelled with the callback id, which is the action name given in call.
        waitFor(callback.getCallbackId(), callback::isFinished);
        // On failure, the plug-in's message is shown as the assertion text.
        assertTrue(String.valueOf(callback.getMessage()), callback.isSuccess());
        return callback.getMessage();
    }
}
