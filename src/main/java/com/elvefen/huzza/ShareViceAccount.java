/*
 * Posts a token, a mac value, an email, API credentials and a time value to the server's share
 * endpoint on an AsyncTask, then tells a listener whether a JSON status reply was read.
 * startShareViceAccountTask passes the six constructor strings in a fixed order, doInBackground
 * turns them into form fields and stores the parsed code and message, and onPostExecute calls
 * ShareViceAccountListener and clears mShareViceAccountTask. Read getStatusCode and getStatusMsg
 * from that callback, after the background thread has written them.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ShareViceAccount {
	/**
	 * The path has an extra leading segment before v1 but is still appended to
	 * HuzzaDefine.DATABASE_SERVER_IP.
	 */
	private final String SHARE_VICE_ACCOUNT_URL = "/sigmu/v1/share_vice_account";
	private ShareViceAccountTask mShareViceAccountTask = null;
	private ShareViceAccountListener mShareViceAccountListener;
	private String token, mac, email;
	private String apiKey, apiToken, time;
	/**
	 * Null until a reply parses; a failed run leaves any earlier values in place.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private Response response;

	public ShareViceAccount(ShareViceAccountListener listener, String token, String mac, String email,
			String apiKey, String apiToken, String time) {
		this.mShareViceAccountListener = listener;
		this.token = token;
		this.mac = mac;
		this.email = email;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	public interface ShareViceAccountListener {
		public void onShareViceAccountTaskFinish(boolean result);
	}

	public void startShareViceAccountTask() {
		try {
			mShareViceAccountTask = new ShareViceAccountTask();
			// The order must match params[0] through params[5] in doInBackground.
			mShareViceAccountTask.execute(token, mac, email, apiKey, apiToken, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelShareViceAccountTask() {
		if (mShareViceAccountTask != null) {
			// Calls onCancelled directly; it only takes effect while the field still refers to the
			// running task.
			mShareViceAccountTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	public class ShareViceAccountTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String mac;
		private String email;
		private String apiKey;
		private String apiToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only acts while the field still refers to this task.
			if (mShareViceAccountTask == this) {
				// On the direct call isCancelled() is false, so the request is not interrupted,
				// but the task is marked cancelled and AsyncTask later calls onCancelled instead
				// of onPostExecute, so the listener gets no result.
				mShareViceAccountTask.cancel(isCancelled());
				mShareViceAccountTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];
			mac = params[1];
			email = params[2];
			apiKey = params[3];
			apiToken = params[4];
			time = params[5];
			String url = HuzzaDefine.DATABASE_SERVER_IP + SHARE_VICE_ACCOUNT_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("mac", mac));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
			nameValuePairs.add(new BasicNameValuePair("api_token", apiToken));
			nameValuePairs.add(new BasicNameValuePair("time", time));
			try {
				// Asks for the connection to be closed after this exchange.
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Bodies are parsed only for 200, 400 and 500; any other status returns false with
				// the status fields unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// true reports a parsed status, not a completed share; a 400 reply with a
						// code and message still gives true.
						result = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				// All other failures, including errors while reading the body, end as false.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread; the listener must be non-null.
			mShareViceAccountListener.onShareViceAccountTaskFinish(result);
			mShareViceAccountTask = null;
		}
	}

	/**
	 * Gson maps only status.code and status.message from the reply; other keys are dropped.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
