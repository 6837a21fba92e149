package com.eltera.ice.util;

import org.apache.http.Header;

/**
 * One server answer as NetworkManager hands it back: the HTTP status, the parsed body (a
 * JSONObject, a JSONArray or null) and, for the login and camera index requests, the response
 * headers.
 */
public class ElteraJson {
	/**
	 * Callers tell a JSONObject from a JSONArray with instanceof.
	 */
	private Object jsonObj;
	/**
	 * statusCode is 0 and header null until they are set.
	 */
	private int statusCode;
	private Header[] header;

	public Object getJsonObj() {
		return jsonObj;
	}

	public void setJsonObj(Object jsonObj) {
		this.jsonObj = jsonObj;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public Header[] getHeader() {
		return header;
	}

	public void setHeader(Header[] header) {
		this.header = header;
	}
}
