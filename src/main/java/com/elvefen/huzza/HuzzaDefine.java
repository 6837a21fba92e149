package com.elvefen.huzza;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Settings shared by the web-API classes.
 */
public class HuzzaDefine {
	/**
	 * Base URL of the web API ("scheme://host[:port]", no trailing slash); every request path starts
	 * with "/". It starts as the Java system property ice.server (the ICE cloud, which is the same
	 * server) and Huzza.setSMServerURL replaces it.
	 */
	public static String DATABASE_SERVER_IP = System.getProperty("ice.server", "http://127.0.0.1:8080");
	/**
	 * Set by Huzza.setApiKeySecret.
	 */
	public static String API_KEY;
	public static String API_SECRET;
	/**
	 * Connect and read timeout of the web-API requests, in milliseconds.
	 */
	public static int TIMEOUT = 10000;

	/**
	 * A new client whose connect and socket-read timeouts are timeoutMs, so a slow server ends in an
	 * InterruptedIOException the retry loops catch.
	 */
	public static HttpClient getNewHttpClient(int timeoutMs) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		// Each call builds a separate client. With TIMEOUT's 10000 ms, a request waits up to ten
		// seconds to connect and again for each read.
		return new DefaultHttpClient(params);
	}

	/**
	 * SHA-1 of the UTF-8 text as 40 lower-case hex digits (used for api_token = sha1(secret + yyyyMMdd)).
	 */
	public static String sha1(String text) {
		byte[] digest;
		try {
			// The text is encoded as UTF-8 explicitly, so the digest does not depend on the
			// platform's default charset.
			digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has SHA-1.
			throw new IllegalStateException(e);
		}
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// %02x prints a byte's unsigned value, zero-padded: -1 gives "ff" and 10 gives "0a",
			// so 20 bytes always make 40 digits.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
