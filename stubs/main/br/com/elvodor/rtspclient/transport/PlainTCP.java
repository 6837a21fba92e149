/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient.transport;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

import br.com.elvodor.rtspclient.concepts.Transport;

/**
 * One TCP (or TLS, by the factory given) connection. RTSP responses and, after PLAY, interleaved
 * RTP frames are read through the same buffered stream, so nothing read ahead is lost at the
 * hand-over to the player.
 */
public class PlainTCP implements Transport {

	private Socket mSocket;
	private InputStream mInput;
	private OutputStream mOutput;
	private volatile boolean mTCPDataRun = false;

	public PlainTCP() {
	}

	@Override
	public synchronized void connect(SocketFactory factory, String host, int port, int timeout) throws IOException {
		Socket socket = factory.createSocket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		mSocket = socket;
		mInput = new BufferedInputStream(socket.getInputStream());
		mOutput = socket.getOutputStream();
		mTCPDataRun = false;
	}

	@Override
	public synchronized boolean isConnected() {
		return mSocket != null && !mSocket.isClosed();
	}

	@Override
	public synchronized void disconnect() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	@Override
	public void send(byte[] message) throws IOException {
		OutputStream output;
		synchronized (this) {
			if (!isConnected())
				throw new SocketException("not connected");
			output = mOutput;
		}
		// One write per message, so concurrent senders never interleave within a request.
		synchronized (output) {
			output.write(message);
			output.flush();
		}
	}

	@Override
	public synchronized void shutdownOutput() throws IOException {
		if (isConnected())
			mSocket.shutdownOutput();
	}

	@Override
	public synchronized InputStream getInputStream() {
		return mInput;
	}

	@Override
	public void setTCPDataRun(boolean dataRun) {
		mTCPDataRun = dataRun;
	}

	@Override
	public boolean isTCPDataRun() {
		return mTCPDataRun;
	}

	/** Read timeout in milliseconds for receive(); 0 waits forever. */
	public synchronized void setSocketTimeout(int timeout) {
		try {
			if (mSocket != null)
				mSocket.setSoTimeout(timeout);
		} catch (SocketException e) {
			// a closed socket fails the next receive anyway
		}
	}

	/**
	 * Reads what is available (blocking until at least one byte) into buffer. Returns the count,
	 * or -1 at the end of the stream; throws SocketTimeoutException when the timeout passes.
	 */
	public int receive(byte[] buffer) throws IOException {
		InputStream input = getInputStream();
		if (input == null)
			return -1;
		return input.read(buffer, 0, buffer.length);
	}
}
