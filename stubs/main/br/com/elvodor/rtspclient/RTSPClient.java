/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer. It speaks RTSP/1.0 over TCP
 * (or TLS): requests with CSeq, responses matched by CSeq, SDP handed over before the DESCRIBE
 * response, Session kept from SETUP, RTP interleaved over the same connection after PLAY.
 */
package br.com.elvodor.rtspclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import br.com.elvodor.rtspclient.concepts.Client;
import br.com.elvodor.rtspclient.concepts.ClientListener;
import br.com.elvodor.rtspclient.concepts.Request;
import br.com.elvodor.rtspclient.concepts.Response;
import br.com.elvodor.rtspclient.concepts.Transport;

/**
 * Each request call connects if needed, sends and returns; its response arrives later through
 * ClientListener on the reader thread of the connection. A request unanswered for
 * REQUEST_TIMEOUT_MS is dropped and reported with requestTimeout().
 */
public class RTSPClient implements Client {

	private static final int DEFAULT_PORT = 554;
	private static final int REQUEST_TIMEOUT_MS = 10 * 1000;

	private static final ScheduledThreadPoolExecutor sTimer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread thread = new Thread(r, "RTSPClient-timeout");
		thread.setDaemon(true);
		return thread;
	});

	static {
		sTimer.setRemoveOnCancelPolicy(true);
	}

	private final boolean mOverSSL;
	private final Object mConnectLock = new Object();
	private Transport mTransport;
	private ClientListener mListener;

	private int mCSeq = 0;
	private String mSession;
	private String mAggregateURI;
	private final Map<Integer, Request> mPending = new HashMap<Integer, Request>();
	private final Map<Integer, ScheduledFuture<?>> mTimeouts = new HashMap<Integer, ScheduledFuture<?>>();

	public RTSPClient(boolean overSSL) {
		mOverSSL = overSSL;
	}

	public void setTransport(Transport transport) {
		mTransport = transport;
	}

	@Override
	public Transport getTransport() {
		return mTransport;
	}

	public void setClientListener(ClientListener listener) {
		mListener = listener;
	}

	/** authorization: a whole Authorization value (e.g. "Digest username=..."), or null. */
	public void options(URI uri, String authorization) throws IOException, MissingHeaderException {
		Request request = newRequest(Request.Method.OPTIONS, uri.toString());
		request.addHeader("Authorization", authorization);
		send(uri, request, true);
	}

	public void describe(URI uri, String authorization) throws IOException, MissingHeaderException {
		Request request = newRequest(Request.Method.DESCRIBE, uri.toString());
		request.addHeader("Accept", "application/sdp");
		request.addHeader("Authorization", authorization);
		send(uri, request, true);
	}

	/**
	 * Sets up one track of the presentation at uri, asking for RTP interleaved on channels
	 * channel1-channel2 of this connection. track is the SDP control value: relative ("trackID=0")
	 * or absolute. The Session of an earlier SETUP is sent along, so both tracks share it. The
	 * local port and media type only matter for UDP transport, which this client does not use.
	 */
	public void setup(URI uri, int localPort, int mediaType, String track, int channel1, int channel2)
			throws IOException, MissingHeaderException {
		String base = uri.toString();
		String target;
		if (track == null || track.length() == 0 || track.equals("*"))
			target = base;
		else if (track.startsWith("rtsp://") || track.startsWith("rtsps://"))
			target = track;
		else
			target = base.endsWith("/") ? base + track : base + "/" + track;

		Request request = newRequest(Request.Method.SETUP, target);
		request.addHeader("Transport", "RTP/AVP/TCP;unicast;interleaved=" + channel1 + "-" + channel2);
		synchronized (this) {
			request.addHeader("Session", mSession);
			mAggregateURI = base;
		}
		send(uri, request, true);
	}

	/** Plays the whole presentation set up before; needs the Session from SETUP. */
	public void play() throws IOException, MissingHeaderException {
		Request request = sessionRequest(Request.Method.PLAY);
		request.addHeader("Range", "npt=0.000-");
		send(URI.create(request.getURI()), request, true);
	}

	/**
	 * Ends the session and stops sending on the connection. When the connection already belongs
	 * to the player (TCP data run), no response is awaited: the server ends the stream, and the
	 * player sees it close.
	 */
	public void teardown() throws IOException, MissingHeaderException {
		Request request = sessionRequest(Request.Method.TEARDOWN);
		boolean dataRun = mTransport.isConnected() && mTransport.isTCPDataRun();
		send(URI.create(request.getURI()), request, !dataRun);
		synchronized (this) {
			mSession = null;
		}
		mTransport.shutdownOutput();
	}

	private synchronized Request newRequest(Request.Method method, String uri) {
		return new Request(method, uri, ++mCSeq);
	}

	private synchronized Request sessionRequest(Request.Method method) throws MissingHeaderException {
		if (mSession == null || mAggregateURI == null)
			throw new MissingHeaderException("Session");
		Request request = new Request(method, mAggregateURI, ++mCSeq);
		request.addHeader("Session", mSession);
		return request;
	}

	private void send(URI uri, Request request, boolean awaitResponse) throws IOException {
		synchronized (mConnectLock) {
			if (!mTransport.isConnected()) {
				if (uri.getHost() == null)
					throw new UnknownHostException(uri.toString());
				int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
				SocketFactory factory = mOverSSL ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
				mTransport.connect(factory, uri.getHost(), port, REQUEST_TIMEOUT_MS);
				startReader(mTransport.getInputStream());
			}
		}

		final int cseq = request.getCSeq();
		if (awaitResponse) {
			synchronized (this) {
				mPending.put(cseq, request);
				mTimeouts.put(cseq, sTimer.schedule(new Runnable() {
					@Override
					public void run() {
						timeout(cseq);
					}
				}, REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS));
			}
		}

		try {
			mTransport.send(request.toString().getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			forget(cseq);
			throw e;
		}
	}

	private synchronized Request forget(int cseq) {
		ScheduledFuture<?> timeout = mTimeouts.remove(cseq);
		if (timeout != null)
			timeout.cancel(false);
		return mPending.remove(cseq);
	}

	private synchronized void forgetAll() {
		for (ScheduledFuture<?> timeout : mTimeouts.values())
			timeout.cancel(false);
		mTimeouts.clear();
		mPending.clear();
	}

	private void timeout(int cseq) {
		Request request;
		synchronized (this) {
			mTimeouts.remove(cseq);
			request = mPending.remove(cseq);
		}
		if (request != null && mListener != null)
			mListener.requestTimeout();
	}

	/**
	 * One reader per connection. It stops when the connection is handed to the player (checked
	 * after each response, whose callback is where the hand-over happens), when the stream ends, or
	 * when the connection is closed; only the last two on a connection still in use are errors.
	 */
	private void startReader(final InputStream input) {
		Thread reader = new Thread("RTSPClient-reader") {
			@Override
			public void run() {
				try {
					while (!mTransport.isTCPDataRun()) {
						Response response = readResponse(input);
						if (response == null)
							throw new IOException("connection closed by server");
						dispatch(response);
					}
				} catch (IOException e) {
					boolean current = input == mTransport.getInputStream();
					if (current)
						forgetAll();
					if (current && mTransport.isConnected()) {
						mTransport.disconnect();
						if (mListener != null)
							mListener.generalError(RTSPClient.this, e);
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private void dispatch(Response response) {
		int cseq;
		try {
			cseq = Integer.parseInt(response.getHeader("CSeq").trim());
		} catch (MissingHeaderException | NumberFormatException e) {
			if (mListener != null)
				mListener.generalError(this, e);
			return;
		}

		Request request = forget(cseq);
		if (request == null || mListener == null)
			return; // answer to a request that timed out, or was never ours

		if (response.getStatusCode() == 200) {
			if (request.getMethod() == Request.Method.SETUP) {
				try {
					String session = response.getHeader("Session");
					int semicolon = session.indexOf(';');
					synchronized (this) {
						mSession = (semicolon == -1 ? session : session.substring(0, semicolon)).trim();
					}
				} catch (MissingHeaderException e) {
					mListener.requestFailed(this, request, e);
					return;
				}
			} else if (request.getMethod() == Request.Method.DESCRIBE) {
				if (response.getBody().length() == 0) {
					mListener.requestFailed(this, request, new MissingHeaderException("Content-Length"));
					return;
				}
				mListener.mediaDescriptor(this, response.getBody());
			}
		}

		mListener.response(this, request, response);

		if (request.getMethod() == Request.Method.TEARDOWN)
			mTransport.disconnect();
	}

	/**
	 * Reads one message: start line, headers, and a body of Content-Length bytes. Interleaved
	 * frames ('$', channel, 16-bit length) met between messages are skipped, and so are requests
	 * from the server. Returns null at the end of the stream.
	 */
	private Response readResponse(InputStream input) throws IOException {
		while (true) {
			input.mark(1);
			int first = input.read();
			if (first == -1)
				return null;
			if (first == '$') {
				int channel = input.read();
				int high = input.read();
				int low = input.read();
				if (channel == -1 || high == -1 || low == -1)
					return null;
				skipFully(input, (high << 8) | low);
				continue;
			}
			input.reset();

			String startLine = readLine(input);
			if (startLine == null)
				return null;
			if (startLine.length() == 0)
				continue;

			Response response = null;
			if (startLine.startsWith("RTSP/")) {
				String[] parts = startLine.split(" ", 3);
				try {
					response = new Response(startLine, Integer.parseInt(parts[1].trim()));
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					throw new InvalidMessageException(e);
				}
			} else if (!startLine.endsWith("RTSP/1.0")) {
				throw new InvalidMessageException();
			}

			int contentLength = 0;
			String line;
			while ((line = readLine(input)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon <= 0)
					continue;
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Content-Length")) {
					try {
						contentLength = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						throw new InvalidMessageException(e);
					}
				}
				if (response != null)
					response.addHeader(name, value);
			}
			if (line == null)
				return null;

			byte[] body = new byte[contentLength];
			int read = 0;
			while (read < contentLength) {
				int count = input.read(body, read, contentLength - read);
				if (count == -1)
					return null;
				read += count;
			}

			if (response != null) {
				response.setBody(new String(body, StandardCharsets.UTF_8));
				return response;
			}
		}
	}

	private static String readLine(InputStream input) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = input.read()) != -1) {
			if (b == '\n')
				return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
			if (b != '\r')
				line.write(b);
		}
		return null;
	}

	private static void skipFully(InputStream input, int length) throws IOException {
		while (length > 0) {
			long skipped = input.skip(length);
			if (skipped <= 0) {
				if (input.read() == -1)
					throw new IOException("connection closed by server");
				skipped = 1;
			}
			length -= skipped;
		}
	}
}
