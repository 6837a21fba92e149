/*
 * Fetches the event list of one device with an HTTP GET to the event_list path, sending token and
 * device ID as query parameters, on an AsyncTask. The JSON reply's status goes into statusCode and
 * statusMSG and its data array into mData, an array of Data records of device, file, time and type
 * strings; the caller reads them through the getters once onEventListTaskFinish fires on the UI
 * thread.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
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

public class EventList {
	private EventListTask mEventListTask=null;
	private String statusCode=null, statusMSG=null;
	private final String EVENT_LIST_URL = "/cam/v1/event_list";
	private EventListListener mEventListListener;
	private String token, devID;
	private Response response;
	/**
	 * Null before any reply is parsed; once one is, never null, since a reply without data gives
	 * an empty array.
	 */
	private Data[] mData = null;
	
	public EventList(EventListListener EventListListener, String token, String devID) {		
		mEventListListener = EventListListener;
		this.token = token;		
		this.devID = devID;
	}
	
	public void startEventListTask() {
		try {
			mEventListTask = new EventListTask();
			// Index order read by doInBackground: token 0, devID 1.
			mEventListTask.execute(new String[] {token,devID});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelEventListTask() {
		if (mEventListTask!=null)
			mEventListTask.onCancelled();
	}
	
	public interface EventListListener {
		/**
		 * True when a status object was parsed, even from a 400 or 500 reply; getStatusCode tells
		 * whether the server accepted the request.
		 */
		public void onEventListTaskFinish(boolean getDataSuccess);
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public Data[] getEventData() {
		return mData;
	}
	
	private class Response {
		Status status;
		Data[] data;
		private class Status {
			String code;
			String message;
		}		
	}
	
	public class EventListTask extends AsyncTask<String, Void, Boolean> {
		private String token, devID;

		protected void onCancelled() {
			super.onCancelled();
			cancel(this.isCancelled());
			// Clears the outer reference only if no newer task has replaced it.
			if (mEventListTask == this)
				mEventListTask = null;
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

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));                                                                                                             
			// Together these give a query like ?token=abc&dev=7, form-encoded as UTF-8 below.
			p.add(new BasicNameValuePair("dev", devID));
			//define the URL                                                                                                                                                                                                       
			String url = HuzzaDefine.DATABASE_SERVER_IP+EVENT_LIST_URL+"?"+URLEncodedUtils.format(p, HTTP.UTF_8);

			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_BAD_REQUEST || 
						httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR) {

					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// A null parse result or missing status throws NullPointerException before
						// mData is touched, so the previous array stays and result is false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						mData = response.data;
						if(mData == null) {
							// An empty array lets callers iterate the result without a null check
							// when the reply carries no data.
							mData = new Data[0];
						}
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
			mEventListListener.onEventListTaskFinish(result);
			// Reset after notifying the listener so a later cancel has nothing to cancel.
			mEventListTask=null;
		}

	}
	
	/**
	 * Gson fills these from each element of the reply's data array; a missing key leaves its field
	 * null.
	 */
	public class Data implements Serializable {
		public String device;
		public String file;
		public String time;
		public String type;
	}

}
