/*
 * Posts a request to the camera share enable endpoint from an AsyncTask and passes the outcome to
 * a listener on the UI thread. Request values go from the constructor to execute in a fixed order
 * and are read back by index in doInBackground. The JSON reply is parsed into statusCode,
 * statusMSG and mEnableList, outer fields that the getters return once the callbacks have run.
 * onPostExecute calls onCameraShareEnableDataReceived before onCameraShareEnableTaskFinish and
 * then clears the task field.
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

public class CameraShareEnable
{
	
	private CameraShareEnableTask mCameraShareEnableTask = null;
	private CameraShareEnableListener mCameraShareEnableListener;
	private Response response;
	private String token;
	private String api_key;
	private String device_id;
	private String user_id;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Only a parsed reply assigns this, so it is null when enable_list is absent and keeps a
	 * previous run's array after a failed run.
	 */
	private String[] mEnableList = null;

	private final String CAMERA_SHARE_ENABLE_URL = "/cvr/v1/cam_share_enable";
	
	public CameraShareEnable(CameraShareEnableListener CameraShareEnableListener, String token, String api_key, String device_id, String user_id)
	{
		mCameraShareEnableListener = CameraShareEnableListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
		this.user_id = user_id;
	}
	
	public void startCameraShareEnableTask() 
	{
		try {
			mCameraShareEnableTask = new CameraShareEnableTask();
			// execute passes token, api_key, device_id, user_id as indices 0 to 3, the same order
			// doInBackground reads; a new task is needed per start since an AsyncTask runs once.
			mCameraShareEnableTask.execute(token, api_key, device_id, user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelCameraShareEnableTask()
	{
		if (mCameraShareEnableTask != null) {
			// Calls onCancelled directly, so the cancel and the clearing of the field happen
			// immediately on the caller's thread.
			mCameraShareEnableTask.onCancelled();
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
	
	public String[] getEnableList()
	{
		return mEnableList;
	}
	
	public static interface CameraShareEnableListener
	{
		public abstract void onCameraShareEnableTaskFinish(boolean success);
		/**
		 * Gets mEnableList whether or not the request succeeded, so enable_list may be null.
		 */
		public abstract void onCameraShareEnableDataReceived(String[] enable_list);
	}
	
	private class Response 
	{
		private class Status 
		{
			String code;
			String message;
			
		}
		/**
		 * Filled by Gson from the reply keys enable_list and status; keys missing from the JSON
		 * leave nulls.
		 */
		String[] enable_list;
		Status status;
	}

	public class CameraShareEnableTask extends AsyncTask<String, Void, Boolean> 
	{

		private String token, api_key, device_id, user_id;
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			// The outer field may already have been cleared by an earlier cancel, or hold a newer
			// task; only this task is cancelled and cleared.
			if (mCameraShareEnableTask == this) {
				mCameraShareEnableTask.cancel(isCancelled());
				mCameraShareEnableTask = null;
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
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_ENABLE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("device_id", device_id));
			// user_id is optional: when null, no user_id pair is added to the form.
			if (user_id != null) {
				p.add(new BasicNameValuePair("user_id", user_id));
			}
			
			try
			{
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// 200, 400 and 500 all have their JSON parsed, so the server's status code, not
				// result, says whether enabling worked; other HTTP codes give false.
				if (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 400 || httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						Gson gson = new Gson();
						// Gson returns null for an empty body; that, or a missing status object,
						// throws NullPointerException just below, which is caught and keeps result
						// false.
						response = gson.fromJson(response_json, new Response().getClass());
						
						statusCode = response.status.code;
						statusMSG = response.status.message;
						mEnableList = response.enable_list;
						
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
			// Data is handed over before the finish callback, both on the UI thread.
			mCameraShareEnableListener.onCameraShareEnableDataReceived(mEnableList);
			mCameraShareEnableListener.onCameraShareEnableTaskFinish(result);
			mCameraShareEnableTask = null;
		}
	}
}
