/*
 * Asks the server's event_download path, with an HTTP GET on an AsyncTask, for a temporary URL for
 * one file of a device, passing token, device and file name in the query string. The reply's
 * status code, message and temporary_url are stored in outer fields, which the caller reads
 * through getStatusCode, getStatusMsg and getDownloadURL after onEventDownloadTaskFinish fires on
 * the UI thread.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class EventDownload {
	private EventDownloadTask mEventDownloadTask=null;
	/**
	 * downloadURL stays null until a reply is parsed, and is null after success when the reply has
	 * no temporary_url.
	 */
	private String statusCode=null, statusMSG=null, downloadURL=null;
	private final String EVENT_DOWNLOAD_URL = "/cam/v1/event_download";
	private EventDownloadListener mEventDownloadListener;
	private String token, devID, fileName;
	private Response response;
	
	public EventDownload(EventDownloadListener EventDownloadListener, String token, String devID, String fileName) {		
		mEventDownloadListener = EventDownloadListener;
		this.token = token;		
		this.devID = devID;
		this.fileName = fileName;
	}
	
	public void startEventDownloadTask() {
		try {
			mEventDownloadTask = new EventDownloadTask();
			// Index order read by doInBackground: token 0, devID 1, fileName 2.
			mEventDownloadTask.execute(new String[] {token, devID, fileName});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelEventDownloadTask() {
		if (mEventDownloadTask!=null)
			mEventDownloadTask.onCancelled();
	}
	
	public interface EventDownloadListener {
		/**
		 * True when the body parsed into a status object, including 400 and 500 replies, so
		 * success must be judged from getStatusCode.
		 */
		public void onEventDownloadTaskFinish(boolean getDataSuccess);
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public String getDownloadURL() {
		return downloadURL;
	}
	
	private class Response {
		Status status;
		String temporary_url;
		private class Status {
			String code;
			String message;
		}		
	}
	
	public class EventDownloadTask extends AsyncTask<String, Void, Boolean> {
		private String token, devID, fileName;

		protected void onCancelled() {
			super.onCancelled();
			cancel(this.isCancelled());
			// Only clears the reference when it is still this task, leaving any newer task in
			// place.
			if (mEventDownloadTask == this) {
				mEventDownloadTask = null;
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
			devID = params[1];
			fileName = params[2];

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));                                                                                                             
			p.add(new BasicNameValuePair("dev", devID));
			// The query keys are token, dev and file; e.g. devID "cam 1" and file "a.mp4" give
			// ...&dev=cam+1&file=a.mp4 once form-encoded below.
			p.add(new BasicNameValuePair("file", fileName));
			
			//define the URL                                                                                                                                                                                                       
			String url = HuzzaDefine.DATABASE_SERVER_IP+EVENT_DOWNLOAD_URL+"?"+URLEncodedUtils.format(p, HTTP.UTF_8);

			try {
				HttpGet httpRequest = new HttpGet(url);
				
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// 200, 400 and 500 replies are read as JSON; other codes leave result false.
				if (httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_BAD_REQUEST || 
						httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR) {

					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// A null parse result or missing status throws NullPointerException here,
						// caught below, so downloadURL keeps its old value and result stays false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						downloadURL = response.temporary_url;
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
			mEventDownloadListener.onEventDownloadTaskFinish(result);
			// Reset after the callback so cancelling later has no effect.
			mEventDownloadTask=null;
		}

	}

}
