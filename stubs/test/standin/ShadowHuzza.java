package standin;

import com.elvefen.huzza.Huzza;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric shadow standing in for libp2p.so behind com.elvefen.huzza.Huzza's native methods.
 * Registering it makes Robolectric instrument Huzza, so System.loadLibrary("p2p") does nothing and
 * the natives that no method here answers return 0 (native success). As the library does, it reports
 * through Huzza's own native callbacks from a thread of its own ("libp2p"):
 * - login2 (and login, whose password is the token) asks the SM server (setSMServerURL) for the service
 *   info with the token; the answer gives the login status, and on success getToken/getUid return the
 *   token and uid (login: the service account's id; else "", never null);
 * - connectIPCam (and connect) reaches a camera that the running CloudServer knows and that is not
 *   disconnected (status P2P connected, connection type P2P; else connect failure); disconnect ends a
 *   link (status P2P disconnected); logout ends the session and its links;
 * - sendData over a link takes a cloud-agent command (an ff ff TLV) and the camera answers it through the
 *   data callback: the SD-card event list (cmdType 51, class 29, "get") from the camera's state, and the DID
 *   commands (class 3: enable_proxy_bind, get_neighbor, proxy_bind) from the devices a test puts near it;
 *   other data (talk audio) the camera keeps (getDataReceived); a camera can also send a command of its own
 *   over its link (cameraSends);
 * - a message from the MQTT relay (SendMessageToP2P) is kept and answered with a message out
 *   (onSendMessageOut), which the app sends on through the cloud;
 * - getFakeRTSPServerPort is the camera's RTSP port (setRtspPort).
 * The state is static (one library per sandbox): tests call reset() first.
 */
@Implements(Huzza.class)
public class ShadowHuzza {
    private static final int CONNECTED = 6;
    private static final int CONNECT_FAILURE = 7;
    private static final int DISCONNECTED = 8;
    private static final int LOGIN_SUCCESS = 9;
    private static final int LOGIN_FAILURE = 10;
    private static final int ID_PW_FAILURE = 11;
    private static final int CONNECTION_P2P = 2;
    private static final int SD_CARD = 51;
    private static final int SD_FILE_LIST = 29;
    /** cmdType of a device's answer to the app. */
    private static final int DEVICE_TO_APP = 0x34;

    private static final ExecutorService LIBRARY = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "libp2p");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<String> links = ConcurrentHashMap.newKeySet();
    private static final List<String> messagesIn = new CopyOnWriteArrayList<>();
    /** The library that made each link, which hears the camera. */
    private static final Map<String, ShadowHuzza> linkedBy = new ConcurrentHashMap<>();
    private static final Map<String, ByteArrayOutputStream> dataReceived = new ConcurrentHashMap<>();
    private static volatile String smServer = "";
    private static volatile String token = "";
    private static volatile String uid = "";
    private static volatile int rtspPort;
    private static volatile Throwable failure;

    @RealObject
    private Huzza huzza;

    /** Ends the session and forgets everything, as a fresh library. */
    public static void reset() {
        smServer = "";
        token = "";
        uid = "";
        rtspPort = 0;
        failure = null;
        links.clear();
        messagesIn.clear();
        linkedBy.clear();
        dataReceived.clear();
        neighbors.clear();
        proxyBindUntil.clear();
    }

    public static void setRtspPort(int port) {
        rtspPort = port;
    }

    /** The messages the MQTT relay handed to the library, oldest first. */
    public static List<String> getMessagesIn() {
        return new ArrayList<>(messagesIn);
    }

    /** The data other than commands that the camera got over its links, in order. */
    public static byte[] getDataReceived(String gid) {
        ByteArrayOutputStream data = dataReceived.get(gid);
        synchronized (dataReceived) {
            return data == null ? new byte[0] : data.toByteArray();
        }
    }

    /** The camera sends data (a cloud-agent command of its own) to the library linked with it. */
    public static void cameraSends(String gid, byte[] data) {
        ShadowHuzza library = linkedBy.get(gid);
        if (links.contains(gid) && library != null) {
            report(() -> library.callback("nativeDataCallback", gid, 1, data, data.length));
        }
    }

    /**
     * Waits until the callbacks reported so far have run, and fails with the exception one of them threw
     * (which would end the app on a phone).
     */
    public static void awaitCallbacks() throws InterruptedException, ExecutionException {
        LIBRARY.submit(() -> { }).get();
        if (failure != null) {
            throw new AssertionError("a library callback threw", failure);
        }
    }

    @Implementation
    protected void nativeSetSMServerURL(String url) {
        smServer = url;
    }

    @Implementation
    protected int nativeLogin2(String id, String userToken, String userId) {
        return login(userId, userToken, userId == null ? "" : userId);
    }

    @Implementation
    protected int nativeLoginIdPw(String id, String password) {
        return login(id, password, null);
    }

    @Implementation
    protected String nativeGetVersion() {
        return "libp2p stand-in 1.0";
    }

    @Implementation
    protected String nativeGetToken() {
        return token;
    }

    @Implementation
    protected String nativeGetUid() {
        return uid;
    }

    @Implementation
    protected void nativeLogout() {
        token = "";
        uid = "";
        links.clear();
    }

    @Implementation
    protected int nativeConnect(String gid, int componentCount, int connectionType) {
        return nativeConnectIPCam(gid);
    }

    @Implementation
    protected int nativeDisconnect(String gid) {
        if (links.remove(gid)) {
            report(() -> callback("nativeStatusCallback", gid, 0, DISCONNECTED));
        }
        return 0;
    }

    @Implementation
    protected int nativeConnectIPCam(String gid) {
        report(() -> {
            CloudServer cloud = CloudServer.running();
            JsonObject camera = cloud == null || token.isEmpty() ? null : cloud.getCamera(gid);
            boolean reached = camera != null && !"disconn".equals(camera.get("status").getAsString());
            if (reached) {
                links.add(gid);
                linkedBy.put(gid, this);
            }
            callback("nativeStatusCallback", gid, 0, reached ? CONNECTED : CONNECT_FAILURE);
        });
        return 0;
    }

    @Implementation
    protected int nativeGetConnectionType(String gid) {
        return links.contains(gid) ? CONNECTION_P2P : 0;
    }

    @Implementation
    protected int nativeGetFakeRTSPServerPort() {
        return rtspPort;
    }

    @Implementation
    protected int nativeSendData(String gid, int componentId, byte[] data, int length) {
        if (!links.contains(gid)) {
            return Huzza.HUZZA_CARM_FAILURE;
        }
        Map<Integer, byte[]> command = fields(data, length);
        if (command != null) {
            report(() -> {
                byte[] reply = answer(gid, command);
                callback("nativeDataCallback", gid, componentId, reply, reply.length);
            });
        } else {
            synchronized (dataReceived) {
                dataReceived.computeIfAbsent(gid, g -> new ByteArrayOutputStream()).write(data, 0, length);
            }
        }
        return Huzza.HUZZA_CARM_SUCCESS;
    }

    @Implementation
    protected void nativeSendMessageToP2P(String peerId, byte[] data, int length) {
        String message = new String(data, 0, length, StandardCharsets.UTF_8);
        messagesIn.add(message);
        if (!token.isEmpty()) {
            byte[] out = answerMessage(message).getBytes(StandardCharsets.UTF_8);
            report(() -> callback("nativeSendMesgOutCallback", peerId, out, out.length));
        }
    }

    /** Logs in with the token and reports the status as gid; a null userId becomes the service account's id. */
    private int login(String gid, String userToken, String userId) {
        if (userToken == null || userToken.isEmpty()) {
            return -1;
        }
        report(() -> {
            String[] account = new String[1];
            int status = serviceInfo(userToken, account);
            if (status == LOGIN_SUCCESS) {
                token = userToken;
                uid = userId == null ? account[0] : userId;
            }
            callback("nativeStatusCallback", gid, 0, status);
        });
        return 0;
    }

    /**
     * 9 when the SM server accepts the token (account[0] is then the service account's id), 11 when it
     * refuses it, 10 when it can't be asked.
     */
    private static int serviceInfo(String userToken, String[] account) {
        try {
            // Until setSMServerURL names one, the library's own SM server is the cloud's.
            String server = smServer.isEmpty() && CloudServer.running() != null ? CloudServer.running().getUrl() : smServer;
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/cvr/v1/user/get_service_info?service=MSG")
                    .openConnection();
            connection.setRequestProperty("Authorization", "GCVR " + userToken);
            int code = connection.getResponseCode();
            if (code == 200) {
                account[0] = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("info").getAsJsonObject("account").get("id").getAsString();
            }
            connection.disconnect();
            return code == 200 ? LOGIN_SUCCESS : code == 401 ? ID_PW_FAILURE : LOGIN_FAILURE;
        } catch (IOException e) {
            return LOGIN_FAILURE;
        }
    }

    /**
     * The inner fields (title -> value) of a cloud-agent command: one TLV titled ff ff whose value is TLVs
     * of a 2-byte title, a 4-byte big-endian length and the value. Null when the data is not one.
     */
    private static Map<Integer, byte[]> fields(byte[] data, int length) {
        try {
            ByteBuffer in = ByteBuffer.wrap(data, 0, length);
            if ((in.getShort() & 0xffff) != 0xffff || in.getInt() != length - 6) {
                return null;
            }
            Map<Integer, byte[]> fields = new HashMap<>();
            while (in.hasRemaining()) {
                int title = in.getShort() & 0xffff;
                byte[] value = new byte[in.getInt()];
                in.get(value);
                fields.put(title, value);
            }
            return fields;
        } catch (BufferUnderflowException | NegativeArraySizeException e) {
            return null;
        }
    }

    /**
     * The camera's answer, with the command's class, cmd and serial: code 200 and the SD-card events
     * ({"event":[{time,type}]}, at most num, older than time, newest first) for the SD list; the DID answers
     * (401 when refused, see did); 404 for others.
     */
    private static byte[] answer(String gid, Map<Integer, byte[]> command) {
        int cmdType = number(command.get(0));
        int classes = number(command.get(1));
        String cmd = command.containsKey(2) ? new String(command.get(2), StandardCharsets.UTF_8) : "";
        JsonObject val = null;
        if (cmdType == SD_CARD && classes == SD_FILE_LIST && "get".equals(cmd) && command.containsKey(3)) {
            JsonObject request = JsonParser.parseString(new String(command.get(3), StandardCharsets.UTF_8)).getAsJsonObject();
            val = new JsonObject();
            val.add("event", CloudServer.running().getSdEvents(gid, request.get("num").getAsInt(), request.get("time").getAsString()));
        } else if (classes == DID) {
            val = did(gid, cmd, command.containsKey(3) ? new String(command.get(3), StandardCharsets.UTF_8) : "{}");
        }
        ByteBuffer out = ByteBuffer.allocate(4096);
        tlv(out, 0, ByteBuffer.allocate(2).putShort((short) DEVICE_TO_APP).array());
        tlv(out, 1, ByteBuffer.allocate(2).putShort((short) classes).array());
        tlv(out, 2, cmd.getBytes(StandardCharsets.UTF_8));
        if (val != null) {
            tlv(out, 3, val.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (command.containsKey(8)) {
            tlv(out, 8, command.get(8));
        }
        tlv(out, 9, ByteBuffer.allocate(2).putShort((short) (val == null ? 404 : val.has("result")
                && !"success".equals(val.get("result").getAsString()) ? 401 : 200)).array());
        byte[] inner = new byte[out.position()];
        out.flip().get(inner);
        ByteBuffer reply = ByteBuffer.allocate(6 + inner.length).putShort((short) 0xffff).putInt(inner.length).put(inner);
        return reply.array();
    }

    /**
     * The library's answer to a signalling message (base64: a 2-byte type 0003, 2 spare bytes, a 4-byte
     * length, the value): the same type, carrying the session's uid and the value it acknowledges.
     */
    private static String answerMessage(String message) {
        JsonObject ack = new JsonObject();
        ack.addProperty("uid", uid);
        try {
            ByteBuffer in = ByteBuffer.wrap(Base64.getMimeDecoder().decode(message));
            in.position(4);
            byte[] value = new byte[in.getInt()];
            in.get(value);
            ack.addProperty("ack", new String(value, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            ack.addProperty("ack", "");
        }
        byte[] value = ack.toString().getBytes(StandardCharsets.UTF_8);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(8 + value.length).putShort((short) 3).putShort((short) 0)
                .putInt(value.length).put(value).array());
    }

    // DID: the camera copies its Wi-Fi to the new devices near it (cloud-agent class 3).
    private static final int DID = 3;
    /** The devices near each camera: {id, uid, name, type, state (unbind or bind), signal}, and the ones bound, {user, ssid}. */
    private static final Map<String, List<JsonObject>> neighbors = new ConcurrentHashMap<>();
    /** Until when (ms) each camera takes proxy binds, from its last enable_proxy_bind. */
    private static final Map<String, Long> proxyBindUntil = new ConcurrentHashMap<>();

    /** A device in setup mode near the camera gid; a bound one refuses another proxy bind. */
    public static void addNeighbor(String gid, String id, String uid, String name, boolean bound) {
        JsonObject device = new JsonObject();
        device.addProperty("id", id);
        device.addProperty("uid", uid);
        device.addProperty("name", name);
        device.addProperty("type", "ipcam");
        device.addProperty("state", bound ? "bind" : "unbind");
        device.addProperty("signal", 80);
        neighbors.computeIfAbsent(gid, g -> new CopyOnWriteArrayList<>()).add(device);
    }

    /** The devices near the camera gid, as it last knew them. */
    public static List<JsonObject> getNeighbors(String gid) {
        return neighbors.getOrDefault(gid, List.of());
    }

    /**
     * enable_proxy_bind ({"timer":"seconds"}) opens the camera's bind window; while it is open get_neighbor lists
     * the devices near it and proxy_bind ({"user":uid,"device":[device uids]}) binds unbound ones to the user,
     * giving each the camera's Wi-Fi. Outside the window, or for an unknown or bound device: "unauthorized".
     */
    private static JsonObject did(String gid, String cmd, String request) {
        JsonObject val = new JsonObject();
        boolean open = proxyBindUntil.getOrDefault(gid, 0L) > System.currentTimeMillis();
        List<JsonObject> near = getNeighbors(gid);
        val.addProperty("result", "unauthorized");
        if ("enable_proxy_bind".equals(cmd)) {
            long seconds = JsonParser.parseString(request).getAsJsonObject().get("timer").getAsLong();
            proxyBindUntil.put(gid, System.currentTimeMillis() + seconds * 1000);
            val.addProperty("result", "success");
        } else if ("get_neighbor".equals(cmd) && open) {
            val.remove("result");
            val.add("neighbor", new com.google.gson.Gson().toJsonTree(near));
        } else if ("proxy_bind".equals(cmd) && open) {
            JsonObject bind = JsonParser.parseString(request).getAsJsonObject();
            List<JsonObject> devices = new ArrayList<>();
            bind.getAsJsonArray("device").forEach(uid -> near.stream().filter(d -> d.get("uid").equals(uid)
                    && "unbind".equals(d.get("state").getAsString())).forEach(devices::add));
            if (devices.size() == bind.getAsJsonArray("device").size()) {
                String ssid = CloudServer.running().getCameraSettings(gid).getAsJsonObject("profile").get("ssid").getAsString();
                devices.forEach(d -> {
                    d.addProperty("state", "bind");
                    d.add("user", bind.get("user"));
                    d.addProperty("ssid", ssid);
                });
                val.addProperty("result", "success");
            }
        }
        return val;
    }

    private static void tlv(ByteBuffer out, int title, byte[] value) {
        out.putShort((short) title).putInt(value.length).put(value);
    }

    private static int number(byte[] value) {
        int number = 0;
        for (int i = 0; value != null && i < value.length; i++) {
            number = number << 8 | value[i] & 0xff;
        }
        return value == null ? -1 : number;
    }

    /** Runs on the library's thread; an exception a callback throws is kept for awaitCallbacks. */
    private static void report(Runnable work) {
        LIBRARY.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        });
    }

    private void callback(String name, String gid, int componentId, int status) {
        ReflectionHelpers.callInstanceMethod(huzza, name, ClassParameter.from(String.class, gid),
                ClassParameter.from(int.class, componentId), ClassParameter.from(int.class, status));
    }

    private void callback(String name, String gid, int componentId, byte[] data, int length) {
        ReflectionHelpers.callInstanceMethod(huzza, name, ClassParameter.from(String.class, gid),
                ClassParameter.from(int.class, componentId), ClassParameter.from(byte[].class, data),
                ClassParameter.from(int.class, length));
    }

    private void callback(String name, String gid, byte[] data, int length) {
        ReflectionHelpers.callInstanceMethod(huzza, name, ClassParameter.from(String.class, gid),
                ClassParameter.from(byte[].class, data), ClassParameter.from(int.class, length));
    }
}
