/*
 * Posts the camera share setting request, with email, name and type, from a background AsyncTask
 * and reports to a listener. The constructor stores six values, startCameraShareSettingTask passes
 * them in order, and doInBackground reads them by index into a form-encoded POST. The JSON reply
 * fills statusCode, statusMSG and desc, which the getters return after onPostExecute calls the
 * listener on the UI thread. Starting sets the outer task field; finishing or cancelling clears
 * it.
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
import org.apache.http.util.EntityUtils;

public class CameraShareSetting
{
	
	private CameraShareSettingTask mCameraShareSettingTask = null;
	private CameraShareSettingListener mCameraShareSettingListener;
	private Response response;
	private String token;
	private String api_key;
	private String device_id;
	private String email;
	private String name;
	private String statusCode = null;
	private String statusMSG = null;
	private String type;
	/**
	 * Set only from a parsed reply; null if the JSON has no desc, and left at an earlier run's
	 * value when a later run fails.
	 */
	private String desc = null;

	private final String CAMERA_SHARE_SETTING_URL = "/cvr/v1/cam_share_setting";
	
	public CameraShareSetting(CameraShareSettingListener CameraShareSettingListener, String token, String api_key, String device_id, String email, String name, String type)
	{
		mCameraShareSettingListener = CameraShareSettingListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
		this.email = email;
		this.name = name;
		this.type = type;
	}
	
	public void startCameraShareSettingTask() 
	{
		try {
			mCameraShareSettingTask = new CameraShareSettingTask();
			// Order must match doInBackground: token 0, api_key 1, device_id 2, email 3, name 4,
			// type 5. A fresh task is built per start because an AsyncTask executes once.
			mCameraShareSettingTask.execute(token, api_key, device_id, email, name, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelCameraShareSettingTask()
	{
		if (mCameraShareSettingTask != null) {
			// Calls onCancelled directly, so the task is cancelled and the field cleared at once.
			mCameraShareSettingTask.onCancelled();
		}
	}
	
	public String getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMSG;
	}
	
	public String getDesc()
	{
		return desc;
	}
	
	public static interface CameraShareSettingListener
	{
		/**
		 * success is true when the reply body parsed with a status object, including 400 and 500
		 * replies; check getStatusCode for the server's outcome.
		 */
		public abstract void onCameraShareSettingTaskFinish(boolean success);
	}
	
	private class Response 
	{
		private class Status 
		{
			String code;
			String message;
			
		}
		/**
		 * Gson fills these from the reply keys desc and status; a missing key leaves null.
		 */
		String desc;
		Status status;
	}

	public class CameraShareSettingTask extends AsyncTask<String, Void, Boolean> 
	{

		private String token, api_key, device_id, email, name, type;
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			// This cancels the task itself rather than the outer field, so a repeated cancel is
			// harmless.
			cancel(isCancelled());
			if (mCameraShareSettingTask == this) {
				mCameraShareSettingTask = null;
			}
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) 
		{
			boolean result = false;
			token = args[0];
			api_key = args[1];
			device_id = args[2];
			email = args[3];
			name = args[4];
			type = args[5];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_SETTING_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("device_id", device_id));
			p.add(new BasicNameValuePair("email", email));
			p.add(new BasicNameValuePair("name", name));
			// Every field is added whatever type holds; type is passed to the server as is.
			p.add(new BasicNameValuePair("type", type));
			
			try
			{
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// HTTP 400 and 500 bodies are parsed like 200 so their status JSON is read; any
				// other code leaves result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 400 || httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						Gson gson = new Gson();
						// An empty body gives a null response and a reply without status gives a
						// null status; either throws NullPointerException below, which is caught
						// and keeps result false.
						response = gson.fromJson(response_json, new Response().getClass());
						
						statusCode = response.status.code;
						statusMSG = response.status.message;
						desc = response.desc;
						
						result = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}		
			}
			catch (ConnectTimeoutException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			// Runs on the UI thread; clearing the field after the callback makes a later cancel
			// call a no-op.
			mCameraShareSettingListener.onCameraShareSettingTaskFinish(result);
			mCameraShareSettingTask = null;
		}
	}
}
