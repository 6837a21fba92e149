/*
 * Posts identifier, api_key, api_token and time as a UTF-8 form body to the check-identifier
 * endpoint on a background AsyncTask, then reports through the listener whether a status could be
 * parsed from the reply. The outer object holds the inputs and the current task; the task writes
 * statusCode and statusMSG in the background, and onPostExecute calls the listener on the UI
 * thread and clears the task reference. The getters give meaningful values once the listener has
 * been called with true.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CheckIdentifier {

	public interface CheckIdentifierListener {
		public void onCheckIdentifierTaskFinish(boolean finish);
	}

	private CheckIdentifierListener mCheckIdentifierListener;
	/**
	 * Appended to HuzzaDefine.DATABASE_SERVER_IP; the parameters travel in the request body, not
	 * the URL.
	 */
	private final String CHECK_IDENTIFIER_URL = "/v1/user/check_identifier";

	private String identifier;
	private String apiKey;
	private String apiToken;
	private String time;

	private CheckIdentifierTask mCheckIdentifierTask = null;
	private String statusCode = null;
	private String statusMSG = null;
	
	private Response response;

	private class Response {

		private class Status {
			String code;
			String message;
		}

		Status status;

	}

	public CheckIdentifier(CheckIdentifierListener listener, String identifier, String apiKey, String apiToken, String time) {
		mCheckIdentifierListener = listener;
		this.identifier = identifier;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	/**
	 * Each call starts a new task and replaces the reference, so only the latest task can be
	 * cancelled through cancelCheckIdentifierTask.
	 */
	public void startCheckIdentifierTask() {
		try {
			mCheckIdentifierTask = new CheckIdentifierTask();
			mCheckIdentifierTask.execute(identifier, apiKey, apiToken, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Invokes the task's onCancelled hook directly; that hook only acts when the task is still the
	 * current one.
	 */
	public void cancelCheckIdentifierTask(){
		if(mCheckIdentifierTask != null){
			mCheckIdentifierTask.onCancelled();	
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public class CheckIdentifierTask extends AsyncTask<String, Void, Boolean> {

		private String identifier;
		private String apiKey;
		private String apiToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mCheckIdentifierTask == this) {
				// On a direct call isCancelled() is false, so this is cancel(false); the running
				// request is not interrupted, but the framework then skips onPostExecute, so the
				// listener is not called.
				mCheckIdentifierTask.cancel(this.isCancelled());
				mCheckIdentifierTask = null;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = false;
			identifier = params[0];
			apiKey = params[1];
			apiToken = params[2];
			time = params[3];

			String url = HuzzaDefine.DATABASE_SERVER_IP + CHECK_IDENTIFIER_URL;

			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("identifier", identifier));
			nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
			nameValuePairs.add(new BasicNameValuePair("api_token", apiToken));
			nameValuePairs.add(new BasicNameValuePair("time", time));
			try {
				httpRequest.addHeader("Connection", "close");
				
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));

				HttpClient httpclient = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);

				HttpResponse httpResponse = httpclient.execute(httpRequest);

				// Only bodies with status 200, 400 or 500 are parsed; any other code leaves result
				// false and the status fields unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());

					try {
						response = new Gson().fromJson(response_json,
								new Response().getClass());

						// An empty body makes Gson return null and a reply without status leaves
						// response.status null; either way the NullPointerException below is
						// caught and result stays false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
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
			mCheckIdentifierListener.onCheckIdentifierTaskFinish(result);
			mCheckIdentifierTask = null;
		}

	}

}
