/*
 * Posts a device's token, API credentials, time, device ID and device info as a UTF-8 form to the
 * edit_share_device path on an AsyncTask, and parses the JSON reply into a status code and
 * message. The caller starts it with startEditShareDeviceTask, waits for
 * onEditShareDeviceTaskFinish on the UI thread, then reads the outer statusCode and statusMSG that
 * the background thread wrote.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class EditShareDevice {
	private EditShareDeviceTask mEditShareDeviceTask=null;
	private String statusCode=null, statusMSG=null;
	/**
	 * Holds the edit_share_device path, appended to HuzzaDefine.DATABASE_SERVER_IP to form the
	 * request URL.
	 */
	private final String EDIT_DEVICE_URL = "/v1/user/edit_share_device";
	private EditShareDeviceListener mEditShareDeviceListener;
	private String token, deviceID, apiKey, apiToken, time, deviceInfo;
	private Response response;
	
	/**
	 * deviceID comes fifth here, after time, but is stored by name, so it still goes out as
	 * params[1] and as the device_id form field.
	 */
	public EditShareDevice(EditShareDeviceListener EditShareDeviceListener, String token, String apiKey, String apiToken, String time, String deviceID, String deviceInfo) {		
		mEditShareDeviceListener = EditShareDeviceListener;
		this.token = token;
		this.deviceID = deviceID;
		this.apiKey= apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
	}
	
	public void startEditShareDeviceTask() {
		try {
			mEditShareDeviceTask = new EditShareDeviceTask();
			// Fixes the indices doInBackground reads: token 0, deviceID 1, apiKey 2, apiToken 3,
			// time 4, deviceInfo 5; changing this order without matching the reads sends values
			// under the wrong keys.
			mEditShareDeviceTask.execute(new String[] {token, deviceID, apiKey, apiToken, time, deviceInfo});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelEditShareDeviceTask() {
		if (mEditShareDeviceTask!=null)
			mEditShareDeviceTask.onCancelled();
	}
	
	public interface EditShareDeviceListener {
		/**
		 * Receives true once a status object was parsed, even from a 400 or 500 reply; false after
		 * network errors, timeouts, other HTTP codes or unparseable bodies.
		 */
		public void onEditShareDeviceTaskFinish(boolean getDataSuccess);
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	private class Response {
		Status status;
		private class Status {
			String code;
			String message;
		}		
	}
	
	public class EditShareDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String token,apiKey,apiToken,time,deviceID, deviceInfo;

		protected void onCancelled() {
			super.onCancelled();
			cancel(this.isCancelled());
			// Drops the outer reference only if it is still this task, so a task started later is
			// not lost.
			if (mEditShareDeviceTask == this)
				mEditShareDeviceTask = null;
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
			apiKey= params[2];
			apiToken = params[3];
			time = params[4];
			deviceInfo = params[5];

			//define the URL
			String url = HuzzaDefine.DATABASE_SERVER_IP+EDIT_DEVICE_URL;

			HttpPost httpRequest = new HttpPost(url);

			//add pairs
			List<NameValuePair> p = new ArrayList<NameValuePair>();

			// Builds a form body such as token=abc&api_key=k&...&device_id=7&device_info=...,
			// encoded as UTF-8 below.
			p.add(new BasicNameValuePair("token", token));                                                                                                             
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));                                                                                                             
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("device_id", deviceID));			
			p.add(new BasicNameValuePair("device_info", deviceInfo));

			try {
				// Asks the server to close the connection once it replies; a fresh client with
				// HuzzaDefine.TIMEOUT is built per request.
				httpRequest.addHeader("Connection","close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_BAD_REQUEST ||	httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR) {

					String response_json = EntityUtils.toString(httpResponse.getEntity()); 
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// If the body parses to null or has no status object, this line throws
						// NullPointerException, caught below, and result stays false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						result = true;

					} catch(JsonSyntaxException e) {
						e.printStackTrace();
					} catch(NullPointerException e) {
						e.printStackTrace();
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			mEditShareDeviceListener.onEditShareDeviceTaskFinish(result);
			// Reset after notifying the listener, so cancelling afterwards is a no-op.
			mEditShareDeviceTask=null;
		}

	}

}
