/*
 * Fetches a device's list of recordings from the server on a background AsyncTask and reports it
 * to a listener on the UI thread. The constructor stores the request inputs,
 * startGetDeviceRecordingListTask passes them to a new task, and doInBackground posts them as a
 * UTF-8 form, retrying only on timeouts, then parses the JSON reply into the outer fields.
 * onPostExecute reports the times and the list, then the success flag, and the getters expose the
 * same values afterwards. Start, cancel and the task callbacks share the task reference, and each
 * callback clears it when the task ends.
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

public class GetDeviceRecordingList {

	private static final String TAG = "GetDeviceRecordingList";

	/**
	 * One recording entry, filled by Gson from each element of device_list, so the field names
	 * must match the JSON keys.
	 */
	public class DeviceRecodringList implements Serializable {
		public String start_time;
		public String end_time;
		public String length;
	}

	/**
	 * Shape of the server's JSON reply; Gson maps keys onto these field names, and a key absent
	 * from the reply leaves its field null.
	 */
	private class Response {
		private class Status {
			String code;
			String message;
		}

		Status status;
		String start_time;
		String end_time;
		DeviceRecodringList[] device_list;
	}

	public interface GetDeviceRecordingListListener {
		public void onGetDeviceRecordingListTaskDataReceived(
				String StartTime, String EndTime, DeviceRecodringList[] mLatestEventList);

		public void onGetDeviceRecordingListTaskFinish(boolean bResult);
	}

	private Response response;

	private GetDeviceRecordingListTask mGetDeviceRecordingListTask = null;
	private GetDeviceRecordingListListener mGetDeviceRecordingListListener;
	private final String GET_DEVICE_RECORDING_LIST_URL = "/cvr/v1/user/get_video_list";

	private String statusCode = null;
	private String statusMSG = null;

	private String mainStartTime = null;
	private String mainEndTime = null;

	private DeviceRecodringList[] mDeviceRecordingList = null;

	// input
	private String token;
	private String device_id;
	private String end_time;
	private String rage;

	private int m_retry_count;

	/**
	 * retryCount counts total attempts, not extra ones: 1 means a single request, and 0 or less
	 * means the loop never runs and the task reports false.
	 */
	public GetDeviceRecordingList(GetDeviceRecordingListListener getDeviceRecordingListListener, int retryCount,
			String token, String device_id, String end_time, String range) {
		mGetDeviceRecordingListListener = getDeviceRecordingListListener;

		m_retry_count = retryCount;

		this.token = token;
		this.device_id = device_id;
		this.end_time = end_time;
		this.rage = range;
	}

	public GetDeviceRecordingList(GetDeviceRecordingListListener getDeviceRecordingListListener,
			String token, String device_id, String end_time, String range) {
		this(getDeviceRecordingListListener, 1, token, device_id, end_time, range);
	}

	public void startGetDeviceRecordingListTask() {
		try {
			mGetDeviceRecordingListTask = new GetDeviceRecordingListTask();
			// This argument order must match the args indexes read in doInBackground.
			mGetDeviceRecordingListTask.execute(token, device_id, end_time, rage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelGetDeviceRecordingListTask() {
		if (mGetDeviceRecordingListTask != null) {
			// Calls the task's onCancelled directly, which cancels it; AsyncTask skips
			// onPostExecute for a cancelled task, so the listener gets no callback.
			mGetDeviceRecordingListTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public String getMainStartTime() {
		return this.mainStartTime;
	}

	public String getMainEndTime() {
		return this.mainEndTime;
	}

	public DeviceRecodringList[] getDeviceRecordingList() {
		return mDeviceRecordingList;
	}

	public class GetDeviceRecordingListTask extends AsyncTask<String, Void, Boolean> {

		private String token;
		private String device_id;
		private String end_time;
		private String range;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Called directly by the cancel method and again by the framework; only a call made
			// while this is still the current task cancels it and drops the reference.
			if (mGetDeviceRecordingListTask == this) {
				// On the direct call isCancelled() is still false, so this is cancel(false) and a
				// request already running is not interrupted.
				mGetDeviceRecordingListTask.cancel(isCancelled());
				mGetDeviceRecordingListTask = null;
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
			end_time = args[2];
			range = args[3];

			int count;

			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_RECORDING_LIST_URL;
			HttpPost httpRequest = new HttpPost(url);

			@SuppressWarnings("resource")
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("end_time", end_time));
			params.add(new BasicNameValuePair("range", range));

			// only a timeout leads to another attempt
			for (count = 0; count < m_retry_count; count++)
			{
				try {
					httpRequest.addHeader("Connection", "close");
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							HTTP.UTF_8));
					HttpResponse httpResponse = HuzzaDefine
							.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

					// 400 and 500 bodies are parsed as well, so the server's status object is read
					// for errors too; any other code is logged and the break below ends the loop
					// without a retry.
					if ((httpResponse.getStatusLine().getStatusCode() == 200)
							|| (httpResponse.getStatusLine().getStatusCode() == 400)
							|| (httpResponse.getStatusLine().getStatusCode() == 500)) {
						String response_json = EntityUtils.toString(httpResponse.getEntity());
						Gson gson = new Gson();

						response = gson.fromJson(response_json, (new Response()).getClass());

						// An empty body makes Gson return null, and a reply without status also
						// throws NullPointerException here; both land in a catch and result stays
						// false.
						statusCode = response.status.code;

						mainStartTime = response.start_time;
						mainEndTime = response.end_time;
						statusMSG = response.status.message;
						mDeviceRecordingList = response.device_list;

						if (mDeviceRecordingList == null)
						{
							Log.d("dev_trace", "GetDeviceRecordingListTask :: mDeviceRecordingList is null");
							// A missing list becomes an empty array, so whenever result is true
							// the listener can loop over it without a null check.
							mDeviceRecordingList = new DeviceRecodringList[0];
						}

						// result is true for any parsed reply, even one whose status code reports
						// an error, so callers must check getStatusCode.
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
					// Example with retryCount 3: timeouts at count 0 and 1 continue, and a good
					// reply at count 2 returns true; a third timeout instead ends the loop with
					// false.
					continue;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached after an unhandled HTTP code or any exception other than a timeout, so
				// these end the task with result false.
				break;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Both callbacks run on the UI thread in this order on success and failure alike;
			// after a failure the times and list keep what they held before, null on a first run.
			mGetDeviceRecordingListListener.onGetDeviceRecordingListTaskDataReceived(
					mainStartTime, mainEndTime, mDeviceRecordingList);

			mGetDeviceRecordingListListener.onGetDeviceRecordingListTaskFinish(result);

			mGetDeviceRecordingListTask = null;
		}

	}

}
