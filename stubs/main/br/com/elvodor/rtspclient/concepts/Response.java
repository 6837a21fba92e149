/*
 * Stand-in for the RTSP client library br.com.elvodor.rtspclient (a fork of RTSPClientLib, not on
 * Maven Central), written from its callers in com.elvefen.rtspplayer.
 */
package br.com.elvodor.rtspclient.concepts;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import br.com.elvodor.rtspclient.MissingHeaderException;

/**
 * A received RTSP response. toString() gives the whole message (status line, headers, body), which
 * callers search for values such as realm, nonce or interleaved.
 */
public class Response {

	private final int statusCode;
	private final String statusLine;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final StringBuilder headerText = new StringBuilder();
	private String body = "";

	public Response(String statusLine, int statusCode) {
		this.statusLine = statusLine;
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** Keeps the line as received; names are matched without regard to case. */
	public void addHeader(String name, String value) {
		headers.put(name.toLowerCase(Locale.US), value);
		headerText.append(name).append(": ").append(value).append("\r\n");
	}

	public boolean hasHeader(String name) {
		return headers.containsKey(name.toLowerCase(Locale.US));
	}

	public String getHeader(String name) throws MissingHeaderException {
		String value = headers.get(name.toLowerCase(Locale.US));
		if (value == null)
			throw new MissingHeaderException(name);
		return value;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return statusLine + "\r\n" + headerText + "\r\n" + body;
	}
}
