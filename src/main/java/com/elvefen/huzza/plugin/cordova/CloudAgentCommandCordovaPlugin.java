/*
 * Cordova plugin with two actions that convert between CloudAgentCommand fields and byte arrays
 * carried as JSON number arrays. "build" reads ten positional arguments, has
 * CloudAgentCommand.builder encode them, and returns the bytes. "parse" turns a number array back
 * into bytes, has CloudAgentCommand.parser decode them into a list, and returns one JSON object
 * per command. The reply to the CallbackContext is sent later from Cordova's thread pool, so
 * execute returns before any result exists.
 */
package com.elvefen.huzza.plugin.cordova;

import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.huzza.utility.Log;
import com.elvefen.huzza.utility.TLV;

import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CloudAgentCommandCordovaPlugin extends CordovaPlugin {

	private static final String TAG = "CloudAgentCommandPlugin";
	private static final boolean DEBUG = true;

	/**
	 * Single-quoted keys and strings are accepted by org.json's lenient parser. The string slots
	 * take toJsonString output, so a null field becomes JSON null rather than a quoted word.
	 */
	private static final String COMMAND_JSON_FORMAT = "{'cmdType':%d,'classes':%d,'cmd':%s,'val':%s,'pid':%s,'time':%s,'user':%s,'nonce':%s,'serial':%s,'code':%d}";

	private static final String BUILD = "build";
	private static final String PARSE = "parse";

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		if (DEBUG) {
			Log.d(TAG, "execute: " + action);
		}

		boolean ret = true;

		if (action.equalsIgnoreCase(BUILD)) {

			// Arguments are read here, before the task is queued, so a missing or wrongly typed
			// argument throws JSONException out of execute instead of failing inside the task.
			final int cmdType = args.getInt(0);
			final int classes = args.getInt(1);
			final String cmd = args.getString(2);
			final String val = args.getString(3);
			final String pid = args.getString(4);
			final String time = args.getString(5);
			final String user = args.getString(6);
			final String nonce = args.getString(7);
			final String serial = args.getString(8);
			final int code = args.getInt(9);

			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					byte[] buffer = CloudAgentCommand.builder(cmdType, classes, cmd, val, pid, time, user, nonce, serial, code);

					StringBuffer json = new StringBuffer();

					json.append("[");
					// Bytes are written as signed decimal values, so 0xFF appears as -1, and an
					// empty buffer yields [].
					for (int i = 0; i < buffer.length; i++) {
						json.append(buffer[i]);
						if (i != buffer.length - 1) {
							json.append(",");
						}
					}
					json.append("]");

					try {
						callbackContext.success(new JSONArray(json.toString()));
					} catch (JSONException e) {
						Log.e(TAG, "CloudAgent Command build Failure, " + e.getMessage());
						callbackContext.error(e.getMessage());
					}
				}
			});
		} else if (action.equalsIgnoreCase(PARSE)) {

			final JSONArray jsonArgs = args;

			cordova.getThreadPool().execute(new Runnable() {

				@Override
				public void run() {
					try {
						byte[] buffer = new byte[jsonArgs.length()];
						for (int i = 0; i < buffer.length; i++) {
							// Each number is cast to byte, which keeps its low 8 bits: both 255
							// and -1 become 0xFF, and 256 becomes 0.
							buffer[i] = (byte) jsonArgs.getInt(i);
						}

						StringBuffer json = new StringBuffer();

						json.append("[");

						// A TLV.TlvException or JSONException raised in this block is logged and
						// reported through callbackContext.error with its message.
						List<CloudAgentCommand> command = CloudAgentCommand.parser(buffer);
						for (int i = 0; i < command.size(); i++) {
							CloudAgentCommand cmd = command.get(i);
							
							json.append(String.format(Locale.ROOT, COMMAND_JSON_FORMAT, cmd.cmdType, cmd.classes, toJsonString(cmd.cmd), toJsonString(cmd.val),
									toJsonString(cmd.pid), toJsonString(cmd.time), toJsonString(cmd.user), toJsonString(cmd.nonce),
									toJsonString(cmd.serial), cmd.code));

							if (i != command.size() - 1) {
								json.append(",");
							}
						}

						json.append("]");

						callbackContext.success(new JSONArray(json.toString()));

					} catch (TLV.TlvException e) {
						Log.e(TAG, "CloudAgent Command parse Failure, " + e.getMessage());
						callbackContext.error(e.getMessage());
					} catch (JSONException e) {
						Log.e(TAG, "CloudAgent Command parse Failure, " + e.getMessage());
						callbackContext.error(e.getMessage());
					}

				}
			});
		} else {
			// An unknown action returns false, which Cordova reports to JavaScript as an invalid
			// action.
			ret = false;
		}

		return ret;
	}

	private final String toJsonString(final String str) {
		// Escape backslashes and quotes so the value stays inside its single-quoted literal
		return (str == null) ? "null" : "'" + str.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
}
