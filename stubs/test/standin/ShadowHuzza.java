package standin;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import com.elvefen.huzza.Huzza;

/**
 * Robolectric shadow standing in for libp2p.so behind com.elvefen.huzza.Huzza's native methods.
 * Registering it makes Robolectric instrument Huzza, so System.loadLibrary("p2p") does nothing and
 * the natives that no method here answers return 0 (native success). The string natives answer ""
 * while there is no P2P session, as the library does.
 */
@Implements(Huzza.class)
public class ShadowHuzza {

    @Implementation
    protected String nativeGetToken() {
        return "";
    }

    @Implementation
    protected String nativeGetUid() {
        return "";
    }

	// The live view's P2P link (issue 11): libp2p relays a linked camera's RTSP stream through its
	// fake RTSP server on loopback, and takes the push-to-talk audio that sendData hands it.
	private static final int CON_TYPE_P2P = 2;
	private static final Map<String, Integer> linked = new HashMap<>();
	private static final Map<String, ByteArrayOutputStream> sent = new HashMap<>();
	private static int fakeRtspServerPort;

	/** libp2p has a P2P link to the camera; its fake RTSP server hands on the camera's stream at this port. */
	public static synchronized void link(String peerId, int cameraRtspPort) {
		linked.put(peerId, CON_TYPE_P2P);
		fakeRtspServerPort = cameraRtspPort;
	}

	/** Everything sendData sent to the peer so far. */
	public static synchronized byte[] getSentData(String peerId) {
		return sent.containsKey(peerId) ? sent.get(peerId).toByteArray() : new byte[0];
	}

	@Implementation
	protected int nativeGetConnectionType(String remotePeerId) {
		synchronized (ShadowHuzza.class) {
			return linked.getOrDefault(remotePeerId, 0);
		}
	}

	@Implementation
	protected int nativeGetFakeRTSPServerPort() {
		synchronized (ShadowHuzza.class) {
			return fakeRtspServerPort;
		}
	}

	@Implementation
	protected int nativeSendData(String remotePeerId, int componentId, byte[] data, int length) {
		synchronized (ShadowHuzza.class) {
			sent.computeIfAbsent(remotePeerId, peer -> new ByteArrayOutputStream()).write(data, 0, length);
		}
		return 0;
	}

	@Resetter
	public static synchronized void reset() {
		linked.clear();
		sent.clear();
		fakeRtspServerPort = 0;
	}
}
