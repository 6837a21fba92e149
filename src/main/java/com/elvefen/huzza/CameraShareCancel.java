/*
 * Sends one form-encoded POST to the camera share cancel endpoint off the UI thread and reports
 * back through a listener. The constructor stores the request values, startCameraShareCancelTask
 * passes them to an AsyncTask in a fixed order, and doInBackground reads them back by index,
 * builds the form and parses the JSON reply into statusCode and statusMSG. onPostExecute then
 * calls the listener on the UI thread, so the getters are meant to be read from that callback. The
 * outer task field is set on start and cleared on finish or cancel.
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

public class CameraShareCancel
{
	
	/**
	 * Holds the running task; null before any start, after it finishes, or after
	 * cancelCameraShareCancelTask.
	 */
	private CameraShareCancelTask mCameraShareCancelTask = null;
	private CameraShareCancelListener mCameraShareCancelListener;
	private Response response;
	private String token;
	private String device_id;
	private String user_id;
	/**
	 * Written from the background thread only when a reply parses with a status object; it is not
	 * reset between runs, so a failed second run leaves the first run's values.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private String type;
	
	private String api_key;

	private final String CAMERA_SHARE_CANCEL_URL = "/cvr/v1/cam_share_cancel";
	
	/**
	 * Values of type that choose which form field carries user_id; the match is by equals, so any
	 * other string sends neither field.
	 */
	public final String CANCEL_SHARE = "cancel_share";
	public final String CANCEL_PENDING = "cancel_pending";
	
	public CameraShareCancel(CameraShareCancelListener CameraShareCancelListener, String token, String device_id, String user_id, String type, String api_key)
	{
		mCameraShareCancelListener = CameraShareCancelListener;
		this.token = token;
		this.device_id = device_id;
		this.user_id = user_id;
		this.type = type;
		this.api_key = api_key;
	}
	
	public void startCameraShareCancelTask() 
	{
		try {
			mCameraShareCancelTask = new CameraShareCancelTask();
			// The argument order here must match the indices read in doInBackground: token 0,
			// device_id 1, user_id 2, type 3, api_key 4. An AsyncTask executes only once, so each
			// start creates a fresh task.
			mCameraShareCancelTask.execute(token, device_id, user_id, type, api_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelCameraShareCancelTask()
	{
		if (mCameraShareCancelTask != null) {
			// Calls the task's own onCancelled directly, which cancels the task and clears the
			// field on the calling thread at once.
			mCameraShareCancelTask.onCancelled();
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
	
	public static interface CameraShareCancelListener
	{
		/**
		 * success is true whenever a reply body was parsed and carried a status object, whatever
		 * the server's code said; read getStatusCode to tell outcomes apart.
		 */
		public abstract void onCameraShareCancelTaskFinish(boolean success);
	}
	
	private class Response 
	{
		private class Status 
		{
			String code;
			String message;
			
		}
		Status status;
	}

	public class CameraShareCancelTask extends AsyncTask<String, Void, Boolean> 
	{

		/**
		 * Task-local copies filled from the execute arguments; they hide the outer fields of the
		 * same names.
		 */
		private String token, device_id, user_id, type, api_key;
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			// This acts only while the outer field still holds this task, so a second call leaves
			// the field and any newer task alone.
			if (mCameraShareCancelTask == this) {
				mCameraShareCancelTask.cancel(isCancelled());
				mCameraShareCancelTask = null;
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
			device_id = args[1];
			user_id = args[2];
			type = args[3];
			api_key = args[4];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_CANCEL_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("device_id", device_id));
			// For example, type cancel_share with user_id 42 sends user_id=42, while
			// cancel_pending sends share_id=42 instead.
			if (type.equals(CANCEL_SHARE)) {
				p.add(new BasicNameValuePair("user_id", user_id));
			}
			if (type.equals(CANCEL_PENDING)) {
				p.add(new BasicNameValuePair("share_id", user_id));
			}
			p.add(new BasicNameValuePair("api_key", api_key));
			
			try
			{
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// HTTP 400 and 500 bodies are parsed just like 200, so the status object in the
				// JSON carries the outcome; any other HTTP code leaves result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 400 || httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try {
						Gson gson = new Gson();
						// An empty body makes Gson return null, and a body without status leaves
						// status null; both throw on the next line, land in the
						// NullPointerException catch and keep result false.
						response = gson.fromJson(response_json, new Response().getClass());
						
						statusCode = response.status.code;
						statusMSG = response.status.message;
						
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
			// Runs on the UI thread after doInBackground; clearing the field afterwards makes a
			// later cancel call do nothing.
			mCameraShareCancelListener.onCameraShareCancelTaskFinish(result);
			mCameraShareCancelTask = null;
		}
	}
}
