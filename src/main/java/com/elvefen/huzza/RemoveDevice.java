/*
 * Posts a device removal request carrying token, device_id, api_key, api_token and time to the
 * server on an AsyncTask, then tells a listener whether a JSON status reply was read. The five
 * constructor strings travel through execute as an ordered array, doInBackground turns them into
 * form fields and parses the reply's status into statusCode and statusMSG, and onPostExecute calls
 * RemoveDeviceListener and clears mRemoveDeviceTask. The background thread writes the status
 * fields first, so read the getters inside that callback.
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

public class RemoveDevice {
	private final String RMOVE_DEVICE_URL = "/v1/user/rm_device";
	private RemoveDeviceTask mRemoveDeviceTask = null;
	private RemoveDeviceListener mRemoveDeviceListener;
	private String token;
	private String deviceID;
	private String apiKey;
	private String apiToken;
	private String time;
	/**
	 * Null until a reply parses; a failed run keeps any earlier values.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private Response response;

	public RemoveDevice(RemoveDeviceListener listener,
			String token, String deviceID, String apiKey, String apiToken, String time) {
		this.mRemoveDeviceListener = listener;
		this.token = token;
		this.deviceID = deviceID;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	public interface RemoveDeviceListener {
		public void onRemoveDeviceTaskFinish(boolean result);
	}

	public void startRemoveDeviceTask() {
		try {
			mRemoveDeviceTask = new RemoveDeviceTask();
			// The order must match the params indexes read in doInBackground.
			mRemoveDeviceTask.execute(token, deviceID, apiKey, apiToken, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRemoveDeviceTask() {
		if (mRemoveDeviceTask != null) {
			mRemoveDeviceTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public class RemoveDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String deviceID;
		private String apiKey;
		private String apiToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Skipped if the field was already cleared or now holds another task, for example
			// when the framework calls this again after cancelRemoveDeviceTask.
			if (mRemoveDeviceTask == this) {
				// Marking the task cancelled makes AsyncTask call onCancelled instead of
				// onPostExecute, so the listener hears nothing; on the direct call isCancelled()
				// is still false, so the request itself keeps running.
				mRemoveDeviceTask.cancel(isCancelled());
				mRemoveDeviceTask = null;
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
			deviceID = params[1];
			apiKey = params[2];
			apiToken = params[3];
			time = params[4];
			String url = HuzzaDefine.DATABASE_SERVER_IP + RMOVE_DEVICE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("token", token));
			nameValuePairs.add(new BasicNameValuePair("device_id", deviceID));
			nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
			nameValuePairs.add(new BasicNameValuePair("api_token", apiToken));
			// time is passed through as given; no timestamp is generated here.
			nameValuePairs.add(new BasicNameValuePair("time", time));
			try {
				// Asks for the connection to be closed after this exchange.
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Only 200, 400 and 500 bodies are parsed; any other status returns false without
				// touching the status fields.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// true only says a status object was parsed; the outcome is in
						// getStatusCode, and a 400 reply with its own code and message still
						// returns true.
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
				// Any other failure, including I/O errors while reading the body, also returns
				// false.
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Called on the main thread; the listener must be non-null.
			mRemoveDeviceListener.onRemoveDeviceTaskFinish(result);
			mRemoveDeviceTask = null;
		}
	}

	/**
	 * Gson target: only the nested status code and message are kept.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
