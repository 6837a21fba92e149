/*
 * Stand-in for the camera's stream (its RTSP server, which the P2P library's fake RTSP server relays
 * to the app, see ShadowHuzza): an RTSP/1.0 server on loopback answering OPTIONS, DESCRIBE (SDP with
 * sprop-parameter-sets), SETUP (RTP interleaved on the channels the client asks for), PLAY and
 * TEARDOWN, with optional Digest authentication on OPTIONS and DESCRIBE. After PLAY it sends H.264
 * that it encodes itself with jcodec (a square moving over a gradient, an IDR every KEY_INTERVAL
 * frames; single-NAL and FU-A packets) and PCMU audio (a 500 Hz tone, 160 bytes per 20 ms) over the
 * same TCP connection. It can serve the same over TLS as well (startTls), as a cloud serves its
 * recordings, with a key and certificate of its own that the JDK's keytool makes.
 */
package standin;

import com.elvefen.rtspplayer.AudioEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class RtspCamera {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	public static final int FRAME_RATE = 25;
	private static final int FRAMES = 2 * FRAME_RATE;
	private static final int KEY_INTERVAL = 10;
	private static final int MAX_PAYLOAD = 1400;
	private static final String REALM = "ICE camera";
	private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Each frame as its NAL units, without start codes; key frames begin with SPS and PPS. */
	private final List<List<byte[]>> frames = new ArrayList<>();
	private final byte[] sps;
	private final byte[] pps;
	private final List<String> requests = new ArrayList<>();
	private final List<Socket> clients = new ArrayList<>();
	private ServerSocket server;
	private ServerSocket tlsServer;
	private boolean audio = true;
	private String user;
	private String password;
	private int sessions;
	private int teardowns;
	private volatile boolean frozen;

	public RtspCamera() {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		encoder.setKeyInterval(KEY_INTERVAL);
		ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
		for (int i = 0; i < FRAMES; i++) {
			out.clear();
			ByteBuffer data = encoder.encodeFrame(picture(i), out).getData();
			List<byte[]> units = new ArrayList<>();
			ByteBuffer unit;
			while ((unit = H264Utils.nextNALUnit(data)) != null) {
				byte[] bytes = new byte[unit.remaining()];
				unit.get(bytes);
				units.add(bytes);
			}
			frames.add(units);
		}
		sps = frames.get(0).get(0);
		pps = frames.get(0).get(1);
	}

	/** Listens on a free loopback port. */
	public synchronized void start() throws IOException {
		server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
		accept(server);
	}

	/**
	 * Serves the same over TLS too, on a free loopback port of its own (getTlsPort), with a new EC key
	 * and a self-signed certificate from keytool. Returns a TLS context for the client's side that
	 * trusts this certificate.
	 */
	public synchronized SSLContext startTls() throws IOException, GeneralSecurityException, InterruptedException {
		char[] secret = Long.toHexString(System.nanoTime()).toCharArray();
		File file = File.createTempFile("rtsp-camera", ".p12");
		file.delete();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "camera", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", new String(secret)).redirectErrorStream(true).start();
		keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		try (FileInputStream in = new FileInputStream(file)) {
			keys.load(in, secret);
		} finally {
			file.delete();
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, secret);
		SSLContext serverSide = SSLContext.getInstance("TLS", "SunJSSE");
		serverSide.init(keyManagers.getKeyManagers(), null, null);
		tlsServer = serverSide.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getLoopbackAddress());
		accept(tlsServer);

		KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
		trusted.load(null, null);
		trusted.setCertificateEntry("camera", keys.getCertificate("camera"));
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trust.init(trusted);
		SSLContext clientSide = SSLContext.getInstance("TLS", "SunJSSE");
		clientSide.init(null, trust.getTrustManagers(), null);
		return clientSide;
	}

	private void accept(ServerSocket listening) {
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = listening.accept();
					synchronized (this) {
						clients.add(client);
					}
					Thread session = new Thread(() -> serve(client), "RtspCamera-session");
					session.setDaemon(true);
					session.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "RtspCamera");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public synchronized void stop() {
		try {
			server.close();
			if (tlsServer != null) {
				tlsServer.close();
			}
			for (Socket client : clients) {
				client.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/** The stream's address. */
	public synchronized String getUrl() {
		return "rtsp://127.0.0.1:" + getPort() + "/live";
	}

	public synchronized int getPort() {
		return server.getLocalPort();
	}

	/** The TLS port, once startTls has opened it. */
	public synchronized int getTlsPort() {
		return tlsServer.getLocalPort();
	}

	/** Without audio the SDP has only the video track, as a camera with its microphone off. */
	public synchronized void setAudio(boolean on) {
		audio = on;
	}

	/** While frozen the camera keeps its connections open but sends nothing, as over a stalled link. */
	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	/** From now on OPTIONS and DESCRIBE need Digest authentication with these credentials. */
	public synchronized void requireDigest(String user, String password) {
		this.user = user;
		this.password = password;
	}

	/** The request lines received, oldest first, e.g. "SETUP rtsp://127.0.0.1:1234/live/trackID=0". */
	public synchronized List<String> getRequests() {
		return new ArrayList<>(requests);
	}

	/** How many sessions were played, and how many of them were torn down by the client. */
	public synchronized int getSessions() {
		return sessions;
	}

	public synchronized int getTeardowns() {
		return teardowns;
	}

	public byte[] getSps() {
		return sps.clone();
	}

	public byte[] getPps() {
		return pps.clone();
	}

	/** A gradient with a bright square that moves 8 pixels right each frame. */
	private static Picture picture(int index) {
		Picture picture = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
		byte[] luma = picture.getPlaneData(0);
		int left = (index * 8) % (WIDTH - 64);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				boolean square = x >= left && x < left + 64 && y >= 88 && y < 152;
				luma[y * WIDTH + x] = (byte) ((square ? 255 : x * 160 / WIDTH) - 128);
			}
		}
		java.util.Arrays.fill(picture.getPlaneData(1), (byte) -20);
		java.util.Arrays.fill(picture.getPlaneData(2), (byte) 30);
		return picture;
	}

	private void serve(Socket socket) {
		String session = null;
		Streamer streamer = null;
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String nonce = Long.toHexString(System.nanoTime());
			while (true) {
				String requestLine = readLine(in);
				if (requestLine == null) {
					return;
				}
				if (requestLine.isEmpty()) {
					continue;
				}
				Map<String, String> headers = new LinkedHashMap<>();
				String line;
				while ((line = readLine(in)) != null && !line.isEmpty()) {
					int colon = line.indexOf(':');
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
				}
				String[] parts = requestLine.split(" ");
				String method = parts[0];
				String uri = parts[1];
				synchronized (this) {
					requests.add(method + " " + uri);
				}
				String cseq = headers.get("cseq");
				if ((method.equals("OPTIONS") || method.equals("DESCRIBE")) && !authorized(method, headers.get("authorization"), nonce)) {
					reply(out, "401 Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "");
					continue;
				}
				switch (method) {
					case "OPTIONS" -> reply(out, "200 OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", "");
					case "DESCRIBE" -> reply(out, "200 OK", cseq, "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n", sdp());
					case "SETUP" -> {
						// Every SETUP on one connection gets the same session id, and the
						// advertised timeout of 60 s is never enforced. The session lasts until
						// TEARDOWN or until the connection closes. A real RTSP server closes a
						// session that gets no request within its timeout, so a player that sends
						// no keep-alives still works here.
						session = session != null ? session : Long.toHexString(System.nanoTime() & 0xFFFFFFFL);
						Matcher channels = Pattern.compile("interleaved=(\\d+)-(\\d+)").matcher(headers.getOrDefault("transport", ""));
						if (!channels.find()) {
							reply(out, "461 Unsupported Transport", cseq, "", "");
							continue;
						}
						reply(out, "200 OK", cseq, "Session: " + session + ";timeout=60\r\nTransport: RTP/AVP/TCP;unicast;interleaved="
								+ channels.group(1) + "-" + channels.group(2) + ";ssrc=0000BEEF\r\n", "");
					}
					case "PLAY" -> {
						if (session == null || !session.equals(headers.get("session"))) {
							reply(out, "454 Session Not Found", cseq, "", "");
							continue;
						}
						reply(out, "200 OK", cseq, "Session: " + session + "\r\nRange: npt=0.000-\r\n", "");
						synchronized (this) {
							sessions++;
						}
						streamer = new Streamer(out, audioOn());
						streamer.start();
					}
					case "TEARDOWN" -> {
						if (streamer != null) {
							streamer.interrupt();
							streamer.join();
						}
						reply(out, "200 OK", cseq, "", "");
						synchronized (this) {
							teardowns++;
						}
						return;
					}
					default -> reply(out, "405 Method Not Allowed", cseq, "", "");
				}
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		} finally {
			if (streamer != null) {
				streamer.interrupt();
			}
		}
	}

	private synchronized boolean audioOn() {
		return audio;
	}

	/** RFC 2069 Digest, as the player sends it: MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
	private synchronized boolean authorized(String method, String authorization, String nonce) {
		if (user == null) {
			return true;
		}
		if (authorization == null || !authorization.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> digest = new LinkedHashMap<>();
		Matcher matcher = DIGEST_PARAM.matcher(authorization);
		while (matcher.find()) {
			digest.put(matcher.group(1), matcher.group(2));
		}
		String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5(method + ":" + digest.get("uri")));
		return user.equals(digest.get("username")) && nonce.equals(digest.get("nonce")) && expected.equals(digest.get("response"));
	}

	private String sdp() {
		Base64.Encoder base64 = Base64.getEncoder();
		String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=ICE camera\r\nt=0 0\r\na=control:*\r\n"
				+ "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
				+ "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + base64.encodeToString(sps) + "," + base64.encodeToString(pps) + "\r\n"
				+ "a=framerate:" + FRAME_RATE + "\r\na=control:trackID=0\r\n";
		return audioOn() ? sdp + "m=audio 0 RTP/AVP 0\r\na=control:trackID=1\r\n" : sdp;
	}

	private static void reply(OutputStream out, String status, String cseq, String headers, String body) throws IOException {
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers
				+ (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
		synchronized (out) {
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
	}

	private static String md5(String text) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the frames in a loop at FRAME_RATE on channel 0 and, with audio, 20 ms PCMU packets on
	 * channel 2, each stream with its own sequence numbers and clock (90 kHz, 8 kHz). It waits a
	 * moment first, as a camera does, while the player takes the connection over.
	 */
	private final class Streamer extends Thread {
		private final OutputStream out;
		private final boolean withAudio;
		private int videoSeq;
		private int audioSeq;

		Streamer(OutputStream out, boolean withAudio) {
			super("RtspCamera-stream");
			setDaemon(true);
			this.out = out;
			this.withAudio = withAudio;
		}

		@Override
		public void run() {
			AudioEncoder pcmu = AudioEncoder.getInstance("PCMU");
			short[] tone = new short[160];
			try {
				sleep(200);
				long start = System.currentTimeMillis();
				for (int tick = 0; !isInterrupted(); tick++) {
					// one tick is 20 ms: a video frame every other tick, audio on every tick
					if (tick % 2 == 0 && !frozen) {
						int frame = tick / 2;
						List<byte[]> units = frames.get(frame % FRAMES);
						for (int i = 0; i < units.size(); i++) {
							sendNal(units.get(i), frame * (90000L / FRAME_RATE), i == units.size() - 1);
						}
					}
					if (withAudio && !frozen) {
						for (int i = 0; i < tone.length; i++) {
							tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * (tick * 160 + i) / 8000.0));
						}
						pcmu.put(tone);
						send(2, 0, audioSeq++, tick * 160L, true, pcmu.get(), 0, 160, null);
					}
					long due = start + (tick + 1) * 20L;
					long now = System.currentTimeMillis();
					if (due > now) {
						sleep(due - now);
					}
				}
			} catch (IOException | InterruptedException e) {
				// torn down or disconnected
			}
		}

		/** A NAL unit in one packet when it fits, else as FU-A fragments. */
		private void sendNal(byte[] nal, long timestamp, boolean last) throws IOException {
			if (nal.length <= MAX_PAYLOAD) {
				send(0, 96, videoSeq++, timestamp, last, nal, 0, nal.length, null);
				return;
			}
			byte indicator = (byte) ((nal[0] & 0xE0) | 28);
			for (int offset = 1; offset < nal.length; offset += MAX_PAYLOAD) {
				int length = Math.min(MAX_PAYLOAD, nal.length - offset);
				boolean end = offset + length == nal.length;
				byte header = (byte) ((offset == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
				send(0, 96, videoSeq++, timestamp, last && end, nal, offset, length, new byte[] {indicator, header});
			}
		}

		private void send(int channel, int payloadType, int seq, long timestamp, boolean marker, byte[] data, int offset,
				int length, byte[] prefix) throws IOException {
			int prefixLength = prefix == null ? 0 : prefix.length;
			ByteBuffer packet = ByteBuffer.allocate(4 + 12 + prefixLength + length);
			packet.put((byte) '$').put((byte) channel).putShort((short) (12 + prefixLength + length));
			// Sequence numbers and timestamps always start at 0, and each track's SSRC is a fixed
			// value. RTP instead has a sender pick random starting values and a random SSRC.
			packet.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) seq)
					.putInt((int) timestamp).putInt(channel == 0 ? 0xBEEF : 0xCAFE);
			if (prefix != null) {
				packet.put(prefix);
			}
			packet.put(data, offset, length);
			synchronized (out) {
				out.write(packet.array());
				out.flush();
			}
		}
	}
}
