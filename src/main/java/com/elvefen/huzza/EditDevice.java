/*
 * Posts a device's token, ID, API credentials, time and device info as a UTF-8 form to the
 * server's edit_device path on an AsyncTask, then parses the JSON reply for a status code and
 * message. Callers construct it with a listener, call startEditDeviceTask, and once
 * onEditDeviceTaskFinish runs on the UI thread read getStatusCode and getStatusMsg; the task
 * writes those outer fields from its background thread before the callback fires.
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

public class EditDevice {
	private EditDeviceTask mEditDeviceTask=null;
	/**
	 * Null until a reply with a status object is parsed; each later successful parse overwrites
	 * them.
	 */
	private String statusCode=null, statusMSG=null;
	private final String EDIT_DEVICE_URL = "/v1/user/edit_device";
	private EditDeviceListener mEditDeviceListener;
	private String token, deviceID, apiKey, apiToken, time, deviceInfo;
	private Response response;
	
	public EditDevice(EditDeviceListener EditDeviceListener, String token, String deviceID, String apiKey, String apiToken, String time, String deviceInfo) {		
		mEditDeviceListener = EditDeviceListener;
		this.token = token;
		this.deviceID = deviceID;
		this.apiKey= apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
	}
	
	public void startEditDeviceTask() {
		try {
			mEditDeviceTask = new EditDeviceTask();
			// The array order sets each value's index in doInBackground: token 0, deviceID 1,
			// apiKey 2, apiToken 3, time 4, deviceInfo 5.
			mEditDeviceTask.execute(new String[] {token, deviceID, apiKey, apiToken, time, deviceInfo});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelEditDeviceTask() {
		if (mEditDeviceTask!=null)
			mEditDeviceTask.onCancelled();
	}
	
	public interface EditDeviceListener {
		/**
		 * True whenever the reply parsed into a status object, which includes HTTP 400 and 500
		 * replies, so the server's verdict must be read from getStatusCode.
		 */
		public void onEditDeviceTaskFinish(boolean getDataSuccess);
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
	
	public class EditDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String token, deviceID,apiKey,apiToken,time,deviceInfo;

		protected void onCancelled() {
			super.onCancelled();
			this.cancel(this.isCancelled());
			// The field is cleared only while it still points at this task, so a task started
			// after this one keeps its reference.
			if (mEditDeviceTask == this)
				mEditDeviceTask = null;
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

			// Sent as the form body, e.g. token=abc&device_id=7&..., with each value
			// percent-encoded as UTF-8 by the entity below.
			p.add(new BasicNameValuePair("token", token));                                                                                                             
			p.add(new BasicNameValuePair("device_id", deviceID));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));                                                                                                             
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("device_info", deviceInfo));

			try {
				httpRequest.addHeader("Connection","close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Replies with code 200, 400 or 500 are parsed as JSON; any other code skips
				// parsing, leaving result false and the status fields as they were.
				if (httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_BAD_REQUEST ||	httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR) {

					String response_json = EntityUtils.toString(httpResponse.getEntity()); 
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// A body that parses to null or lacks a status object throws
						// NullPointerException here, caught below, so result stays false.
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
			mEditDeviceListener.onEditDeviceTaskFinish(result);
			// Cleared after the callback, so a later cancelEditDeviceTask does nothing while the
			// parsed status stays readable.
			mEditDeviceTask=null;
		}

	}

}
