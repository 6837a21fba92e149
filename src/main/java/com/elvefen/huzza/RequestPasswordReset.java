/*
 * Posts a password reset request for an email, and optionally a username, on an AsyncTask and
 * tells a listener whether the server's JSON status was read. The constructor lowercases both
 * values, startRequestPasswordResetTask passes them as a two-element array, doInBackground builds
 * the form and stores the parsed code and message, and onPostExecute calls the listener and clears
 * the task field. The getters hold meaningful values only from that callback on.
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

public class RequestPasswordReset {
	private final String REQUEST_PASSWORD_RESET_URL = "/v1/user/request_pwd_reset";
	private RequestPasswordResetTask mRequestPasswordResetTask = null;
	private RequestPasswordResetListener mRequestPasswordResetListener;
	private String username;
	private String email;
	private String statusCode = null;
	private String statusMSG = null;
	private Response response;

	public RequestPasswordReset(RequestPasswordResetListener listener,
			String username, String email) {
		this.mRequestPasswordResetListener = listener;
		// username may be null; it then stays null and no username field is posted.
		if (username != null) {
			this.username = username.toLowerCase();
		}
		// email must be non-null, or toLowerCase throws here; lowercasing uses the default locale.
		this.email = email.toLowerCase();
	}

	public interface RequestPasswordResetListener {
		public void onRequestPasswordResetTaskFinish(boolean result);
	}

	public void startRequestPasswordResetTask() {
		try {
			mRequestPasswordResetTask = new RequestPasswordResetTask();
			// A null username is passed through unchanged as params[0].
			mRequestPasswordResetTask.execute(username, email);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRequestPasswordResetTask() {
		if (mRequestPasswordResetTask != null) {
			mRequestPasswordResetTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public class RequestPasswordResetTask extends AsyncTask<String, Void, Boolean> {
		private String username;
		private String email;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// This runs before the check, so the task is marked cancelled even when the field has
			// moved on; from cancelRequestPasswordResetTask isCancelled() is false, so the request
			// is not interrupted, and AsyncTask later calls onCancelled instead of onPostExecute,
			// so the listener is not told.
			cancel(isCancelled());
			if (mRequestPasswordResetTask == this) {
				mRequestPasswordResetTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			username = params[0];
			email = params[1];
			String url = HuzzaDefine.DATABASE_SERVER_IP + REQUEST_PASSWORD_RESET_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			if (username != null) {
				nameValuePairs.add(new BasicNameValuePair("username", username));
			}
			nameValuePairs.add(new BasicNameValuePair("email", email));
			try {
				httpRequest.addHeader("Connection", "close");					
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// A 401 body is parsed here as well as 200, 400 and 500; other statuses return
				// false with the status fields unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// true means a status was parsed, not that a reset went out; a 401 reply
						// with a code and message still returns true.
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
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the main thread; the listener must be non-null.
			mRequestPasswordResetListener.onRequestPasswordResetTaskFinish(result);
			mRequestPasswordResetTask = null;
		}
	}

	/**
	 * Gson target holding only status.code and status.message from the reply.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
