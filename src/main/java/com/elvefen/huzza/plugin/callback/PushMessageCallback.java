/*
 * Declares the success and failure hooks for a pushed message, keyed by a peer id string with the
 * message bytes; DEFAULT ignores both calls.
 */
package com.elvefen.huzza.plugin.callback;

public interface PushMessageCallback {

	public void onSuccess(String pid, byte[] message);

	public void onFailure(String pid, byte[] message, int errorCode);

	// The default callback does nothing.
	public static PushMessageCallback DEFAULT = new PushMessageCallback() {

		@Override
		public void onSuccess(String pid, byte[] message) {
		}

		@Override
		public void onFailure(String pid, byte[] message, int errorCode) {
		}
	};
}
