/*
 * Asks the server, on a background AsyncTask, to subscribe by sending email, share_id and api_key
 * as a URL-encoded GET query, and reports through the listener whether a status could be read from
 * the reply. doInBackground fills statusCode and statusMSG, then onPostExecute calls the listener
 * on the UI thread and drops the task reference. Read the getters from the listener callback;
 * until a reply parses they return null.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CameraSubscribe{
	
	public interface CameraSubscribeListener{
		public void onCameraSubscribeTaskFinish(boolean finish);
	}
	
	private CameraSubscribeListener mCameraSubscribeListener;
	/**
	 * Path appended to HuzzaDefine.DATABASE_SERVER_IP; the query string follows it in
	 * doInBackground.
	 */
	private final String CAMERA_SUBSCRIBLE_URL = "/cvr/v1/cam_subscribe";
	
	private String email;
	private String share_id;
	private String api_key;
	
	private CameraSubscribeTask mCameraSubscribeTask = null;
	private String statusCode = null;
	private String statusMSG = null;

	private Response response;
	
	/**
	 * Gson target for a body like {"status":{"code":"...","message":"..."}}; absent keys leave the
	 * fields null.
	 */
	private class Response {
		
		private class Status{
			String code;
			String message;
		}
	
		Status status;
		
	}
	
	public CameraSubscribe(CameraSubscribeListener listener, String mEmail, String mShare_id, String mApi_key) {
		mCameraSubscribeListener = listener;
		this.email = mEmail;
		this.api_key = mApi_key;
		this.share_id = mShare_id;
	}
	
	/**
	 * Builds a fresh task on every call because an AsyncTask instance can execute only once; any
	 * exception here is printed and swallowed, and the listener then never fires.
	 */
	public void startCameraSubscribeTask() {
		try {
			mCameraSubscribeTask = new CameraSubscribeTask();
			mCameraSubscribeTask.execute(email, share_id, api_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the task's onCancelled hook directly, which requests cancellation and clears
	 * mCameraSubscribeTask.
	 */
	public void cancelCameraSubscribeTask(){
		if(mCameraSubscribeTask != null){
			mCameraSubscribeTask.onCancelled();	
		}
	}
	
	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public class CameraSubscribeTask extends AsyncTask<String, Void, Boolean>{
		private String email;
		private String api_key;
		private String share_id;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// On a direct call isCancelled() is still false, so this is cancel(false): the running
			// request is not interrupted, but the framework then skips onPostExecute, so the
			// listener is not called.
			cancel(this.isCancelled());
			if (mCameraSubscribeTask == this) {
				mCameraSubscribeTask = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {

			// Stays false unless a 200, 400 or 500 body parses with a status object, so true means
			// a status was read, not that the subscription succeeded.
			boolean result = false;
			email = params[0];
			share_id = params[1];
			api_key = params[2];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("api_key", api_key));
			nameValuePairs.add(new BasicNameValuePair("share_id", share_id));
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SUBSCRIBLE_URL
					+ "?"
					+ URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);

			try {
				HttpGet httpRequest = new HttpGet(url);
				
				httpRequest.addHeader("Connection", "close");
				
				HttpClient httpclient = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);

				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					try {
						response = new Gson().fromJson(response_json,
								new Response().getClass());

						// An empty body makes Gson return null, and a reply without status leaves
						// response.status null; either way the NullPointerException is caught and
						// result stays false.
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
			mCameraSubscribeListener.onCameraSubscribeTaskFinish(result);
			mCameraSubscribeTask = null;
		}

	}
}
