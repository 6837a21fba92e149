/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient;

/**
 * A message lacks a header that the step needs, e.g. no Session for PLAY/TEARDOWN or no CSeq in a
 * response.
 */
public class MissingHeaderException extends Exception {
	private static final long serialVersionUID = 1L;

	public MissingHeaderException(String header) {
		super("Missing header: " + header);
	}
}
