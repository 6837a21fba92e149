package com.eltera.ice.util;

import java.security.cert.X509Certificate;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * Builds the client NetworkManager uses for https:// addresses: a DefaultHttpClient whose https
 * scheme checks the server certificate against the platform's trusted roots and verifies the
 * host name. http stays a plain socket.
 */
public class ElteraSSLSocketFactory {

	public static HttpClient createSSLHttpClient() {
		try {
			SSLSocketFactory sslFactory = new SSLSocketFactory(new TrustStrategy() {
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType) {
					// Returning false accepts no chain on this strategy's own say. The check is
					// then left to the platform's default trust manager.
					return false;
				}
			}, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			// These ports apply when a URL names none.
			registry.register(new Scheme("https", 443, sslFactory));
			// BasicClientConnectionManager holds a single connection, so one client serves one
			// request at a time.
			return new DefaultHttpClient(new BasicClientConnectionManager(registry));
		} catch (Exception e) {
			// Only thrown when the platform has no TLS support at all.
			throw new IllegalStateException(e);
		}
	}
}
