/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient.concepts;

/**
 * Callbacks of RTSPClient. They run on the client's reader thread (responses, errors) or on its
 * timer thread (timeouts).
 */
public interface ClientListener {

	/** A response matched to its request by CSeq. */
	void response(Client client, Request request, Response response);

	/** A request got no response in time; it is forgotten, a late answer is dropped. */
	void requestTimeout();

	/** The connection broke or sent something that is not RTSP. */
	void generalError(Client client, Throwable error);

	/** A response arrived but lacks what the request needs (e.g. no Session for SETUP). */
	void requestFailed(Client client, Request request, Throwable cause);

	/** The SDP body of a successful DESCRIBE, delivered before response() for it. */
	void mediaDescriptor(Client client, String descriptor);
}
