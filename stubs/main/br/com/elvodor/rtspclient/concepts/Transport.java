/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient.concepts;

import java.io.IOException;
import java.io.InputStream;

import javax.net.SocketFactory;

/**
 * The connection under an RTSP client. After PLAY the client hands the connection to the player
 * with setTCPDataRun(true): from then on the client reads nothing more from it, so the interleaved
 * RTP data (and any bytes already buffered behind the PLAY response) stay for the player.
 */
public interface Transport {

	void connect(SocketFactory factory, String host, int port, int timeout) throws IOException;

	boolean isConnected();

	void disconnect();

	void send(byte[] message) throws IOException;

	/** Stops sending (half-close); the peer sees the end of the stream, reading still works. */
	void shutdownOutput() throws IOException;

	/** The buffered stream that both the RTSP reader and the player read from. */
	InputStream getInputStream();

	void setTCPDataRun(boolean dataRun);

	boolean isTCPDataRun();
}
