/*
 * Declares three hooks for a CloudAgentCommand sent to a peer id: when it goes out, when it gets a
 * response, and when it fails with an error code; DEFAULT ignores all three.
 */
package com.elvefen.huzza.plugin.callback;

import com.elvefen.huzza.plugin.CloudAgentCommand;

public interface SendCommandCallback {

	public void onSendOut(String pid, CloudAgentCommand command);

	public void onResponse(String pid, CloudAgentCommand command);

	public void onError(String pid, CloudAgentCommand command, int errorCode);

	// The default callback does nothing.
	public static SendCommandCallback DEFAULT = new SendCommandCallback() {

		@Override
		public void onSendOut(String pid, CloudAgentCommand command) {
		}

		@Override
		public void onResponse(String pid, CloudAgentCommand command) {
		}

		@Override
		public void onError(String pid, CloudAgentCommand command, int errorCode) {
		}
	};

}
