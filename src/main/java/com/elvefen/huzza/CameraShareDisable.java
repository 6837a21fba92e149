/*
 * Posts a request to the camera share disable endpoint on a background task and hands the parsed
 * reply to a listener. The constructor keeps token, api_key, device_id and an optional user_id;
 * startCameraShareDisableTask passes them in that order and doInBackground reads them back by
 * index. A parsed reply fills statusCode, statusMSG and mDisableList, which the getters expose. On
 * the UI thread onPostExecute hands the list over first and reports success second.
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

public class CameraShareDisable
{
	
	private CameraShareDisableTask mCameraShareDisableTask = null;
	private CameraShareDisableListener mCameraShareDisableListener;
	private Response response;
	private String token;
	private String api_key;
	private String device_id;
	private String user_id;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Set only from a parsed reply; it stays null when the JSON has no disable_list, and keeps an
	 * earlier run's array when a later run fails.
	 */
	private String[] mDisableList = null;

	private final String CAMERA_SHARE_DISABLE_URL = "/cvr/v1/cam_share_disable";
	
	public CameraShareDisable(CameraShareDisableListener CameraShareDisableListener, String token, String api_key, String device_id, String user_id)
	{
		mCameraShareDisableListener = CameraShareDisableListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
		this.user_id = user_id;
	}
	
	public void startCameraShareDisableTask() 
	{
		try {
			mCameraShareDisableTask = new CameraShareDisableTask();
			// Order must match doInBackground: token 0, api_key 1, device_id 2, user_id 3. Each
			// start builds a new task because an AsyncTask executes only once.
			mCameraShareDisableTask.execute(token, api_key, device_id, user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelCameraShareDisableTask()
	{
		if (mCameraShareDisableTask != null) {
			// Invokes the task's onCancelled directly, which cancels it and clears the field right
			// away instead of waiting for the framework callback.
			mCameraShareDisableTask.onCancelled();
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
	
	public String[] getDisableList()
	{
		return mDisableList;
	}
	
	public static interface CameraShareDisableListener
	{
		public abstract void onCameraShareDisableTaskFinish(boolean success);
		/**
		 * Receives mDisableList as it stands, which may be null, and is called even when success
		 * turns out false.
		 */
		public abstract void onCameraShareDisableDataReceived(String[] disable_list);
	}
	
	private class Response 
	{
		private class Status 
		{
			String code;
			String message;
			
		}
		/**
		 * Gson fills these by matching the JSON keys disable_list and status; a key absent from
		 * the reply leaves its field null.
		 */
		String[] disable_list;
		Status status;
	}

	public class CameraShareDisableTask extends AsyncTask<String, Void, Boolean> 
	{

		private String token, api_key, device_id, user_id;
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			// Acts only while the outer field still holds this task, so the framework's later
			// callback leaves the field and any newer task alone.
			if (mCameraShareDisableTask == this) {
				mCameraShareDisableTask.cancel(isCancelled());
				mCameraShareDisableTask = null;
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
			user_id = args[3];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_DISABLE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("device_id", device_id));
			// A null user_id leaves the field out of the form entirely rather than sending an
			// empty value.
			if (user_id != null) {
				p.add(new BasicNameValuePair("user_id", user_id));
			}
			
			try
			{
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Bodies from 400 and 500 are parsed too, so result true means only that the body
				// parsed; statusCode tells the server's success from failure.
				if (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 400 || httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						Gson gson = new Gson();
						// A null result from an empty body, or a reply with no status object,
						// throws NullPointerException on the next line, which is caught and leaves
						// result false.
						response = gson.fromJson(response_json, new Response().getClass());
						
						statusCode = response.status.code;
						statusMSG = response.status.message;
						mDisableList = response.disable_list;
						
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
			// The list is delivered before the finish callback, so a listener can store it before
			// it acts on success.
			mCameraShareDisableListener.onCameraShareDisableDataReceived(mDisableList);
			mCameraShareDisableListener.onCameraShareDisableTaskFinish(result);
			mCameraShareDisableTask = null;
		}
	}
}
