/*
 * Declares the success and failure hooks for data sent to a peer id with an int cid and the data
 * bytes; DEFAULT ignores both calls.
 */
package com.elvefen.huzza.plugin.callback;

public interface SendDataCallback {

	public void onSuccess(String pid, int cid, byte[] data);

	public void onFailure(String pid, int cid, byte[] data, int errorCode);

	// The default callback does nothing.
	public static SendDataCallback DEFAULT = new SendDataCallback() {

		@Override
		public void onSuccess(String pid, int cid, byte[] data) {
		}

		@Override
		public void onFailure(String pid, int cid, byte[] data, int errorCode) {
		}
	};
}
