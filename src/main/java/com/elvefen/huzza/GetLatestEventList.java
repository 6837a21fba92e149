/*
 * Fetches a device's events between a start and an end time on a background AsyncTask and reports
 * them to a listener on the UI thread. The constructor stores the request inputs and the retry
 * count, and startGetLatestEventListTask passes the inputs to a new task. doInBackground posts
 * them as a UTF-8 form, retrying only on timeouts, then parses the JSON reply into the outer
 * status and list fields. onPostExecute delivers the list and then the success flag, and the
 * getters expose the same values afterwards.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.utility.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GetLatestEventList {

	private static final String TAG = "GetLatestEventList";

	/**
	 * One event, filled by Gson from each element of event_list, with clips read from the event's
	 * JSON array of strings.
	 */
	public class LatestEventList implements Serializable {
		public String id;
		public String time;
		public String type;
		public String description;
		public String[] clips;
	}

	private class Response {
		private class Status {
			String code;
			String message;
		}

		Status status;
		LatestEventList[] event_list;
	}

	public interface GetLatestEventListListener {
		public void onGetLatestEventListTaskDataReceived(LatestEventList[] mLatestEventList);

		public void onGetLatestEventListTaskFinish(boolean bResult);
	}

	private Response response;

	private GetLatestEventListTask mGetLatestEventListTask = null;
	private GetLatestEventListListener mGetLatestEventListListener;
	private final String GET_LATEST_EVENT_LIST_URL = "/cvr/v2/user/get_event_list";

	private String statusCode = null;
	private String statusMSG = null;

	private LatestEventList[] mLatestEventList = null;

	// input
	private String token;
	private String device_id;
	private String start_time;
	private String end_time;

	private int m_retry_count;

	/**
	 * retryCount counts total attempts; the shorter constructor uses 1, and 0 or less skips the
	 * request and reports false.
	 */
	public GetLatestEventList(GetLatestEventListListener getLatestEventListListener, int retryCount,
			String token, String device_id, String start_time, String end_time) {
		mGetLatestEventListListener = getLatestEventListListener;

		m_retry_count = retryCount;

		this.token = token;
		this.device_id = device_id;
		this.start_time = start_time;
		this.end_time = end_time;
	}

	public GetLatestEventList(GetLatestEventListListener getLatestEventListListener,
			String token, String device_id, String start_time, String end_time) {
		this(getLatestEventListListener, 1, token, device_id, start_time, end_time);
	}

	public void startGetLatestEventListTask() {
		try {
			mGetLatestEventListTask = new GetLatestEventListTask();
			// This order must match args[0] to args[3] in doInBackground.
			mGetLatestEventListTask.execute(token, device_id, start_time, end_time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelGetDeviceRecordingListTask() {
		if (mGetLatestEventListTask != null) {
			// Calls onCancelled directly; once the task is cancelled AsyncTask skips
			// onPostExecute, so no listener callback arrives.
			mGetLatestEventListTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public LatestEventList[] getLatestEventList() {
		return mLatestEventList;
	}

	public class GetLatestEventListTask extends AsyncTask<String, Void, Boolean> {

		private String token;
		private String device_id;
		private String start_time;
		private String end_time;
		private String number;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The direct call clears the reference, which turns the later framework call into a
			// no-op; on the direct call isCancelled() is false, so cancel(false) lets a running
			// request finish in the background.
			if (mGetLatestEventListTask == this) {
				mGetLatestEventListTask.cancel(isCancelled());
				mGetLatestEventListTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			boolean result = false;

			token = args[0];
			device_id = args[1];
			start_time = args[2];
			end_time = args[3];

			int count;

			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_LATEST_EVENT_LIST_URL;
			HttpPost httpRequest = new HttpPost(url);

			@SuppressWarnings("resource")
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("start_time", start_time));
			params.add(new BasicNameValuePair("end_time", end_time));

			// only a timeout leads to another attempt
			for (count = 0; count < m_retry_count; count++)
			{
				try {
					httpRequest.addHeader("Connection", "close");
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					// This request passes the fixed value 2000 rather than HuzzaDefine.TIMEOUT.
					HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(2000).execute(httpRequest);

					// 400 and 500 replies are parsed for their status as well; any other code is
					// logged and ends the loop without retrying.
					if ((httpResponse.getStatusLine().getStatusCode() == 200)
							|| (httpResponse.getStatusLine().getStatusCode() == 400)
							|| (httpResponse.getStatusLine().getStatusCode() == 500)) {
						String response_json = EntityUtils.toString(httpResponse.getEntity());
						Gson gson = new Gson();

						response = gson.fromJson(response_json, (new Response()).getClass());

						// An empty body makes Gson return null, and a reply without status also
						// throws NullPointerException here; the catch then ends the loop with
						// result false.
						statusCode = response.status.code;
						statusMSG = response.status.message;

						mLatestEventList = response.event_list;
						if (mLatestEventList == null)
						{
							// A missing event_list becomes an empty array, so the listener never
							// gets null when result is true.
							mLatestEventList = new LatestEventList[0];
						}

						// A parsed reply counts as success even when its status code reports an
						// error, so callers check getStatusCode.
						result = true;
						break;
					} else {
						Log.d(TAG, "error code = " + httpResponse.getStatusLine().getStatusCode());
					}

				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (InterruptedIOException e) {
					e.printStackTrace();
					Log.d(TAG, "timeout, retry count = " + count);
					// With retryCount 2, a timeout at count 0 leads to one more request at count
					// 1, and a second timeout ends the loop with false.
					continue;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the UI thread for success and failure alike; after a failure the list is
			// null on a first run or keeps an earlier run's array.
			mGetLatestEventListListener.onGetLatestEventListTaskDataReceived(mLatestEventList);

			mGetLatestEventListListener.onGetLatestEventListTaskFinish(result);

			mGetLatestEventListTask = null;
		}

	}

}
