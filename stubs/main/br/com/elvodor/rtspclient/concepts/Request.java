/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient.concepts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An outgoing RTSP request: request line, CSeq first, then the other headers in insertion order.
 */
public class Request {

	public enum Method {
		OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN
	}

	private final Method method;
	private final String uri;
	private final int cseq;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Request(Method method, String uri, int cseq) {
		this.method = method;
		this.uri = uri;
		this.cseq = cseq;
	}

	public Method getMethod() {
		return method;
	}

	public String getURI() {
		return uri;
	}

	public int getCSeq() {
		return cseq;
	}

	/** Adds a header; a null value leaves it out. */
	public void addHeader(String name, String value) {
		if (value != null)
			headers.put(name, value);
	}

	/** The message as sent, e.g. "OPTIONS rtsp://host/ch RTSP/1.0\r\nCSeq: 1\r\n\r\n". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
		sb.append("CSeq: ").append(cseq).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
			sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		sb.append("\r\n");
		return sb.toString();
	}
}
