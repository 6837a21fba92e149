/*
 * Fetches one event's details by id on a background AsyncTask and reports them to a listener on
 * the UI thread. The constructor stores the token and id, and startGetEventDetailTask passes them
 * to a new task. doInBackground posts them as a UTF-8 form and parses the JSON reply into the
 * outer status and detail fields. onPostExecute then hands the detail and the success flag to the
 * listener. The request is made once, with no retry.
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

public class GetEventDetail {

	public class EventDetail {
		public String id;
		public String time;
		public String type;
		public String snapshot;
		public String description;
	}

	private class Response {
		private class Status {
			String code;
			String message;
		}

		Status status;
		EventDetail event;
	}

	public interface GetEventDetailListener {
		public void onGetEventDetailTaskDataReceived(
				EventDetail mEventDetail);

		public void onGetEventDetailTaskFinish(boolean bResult);
	}

	private Response response;

	private GetEventDetailTask mGetEventDetailTask = null;
	private GetEventDetailListener mGetEventDetailListener;
	private final String GET_EVENT_DETAIL_URL = "/cvr/v1/user/get_event_detail";

	private String statusCode = null;
	private String statusMSG = null;

	private EventDetail mEventDetail = null;

	// input
	private String token;
	private String event_id;

	public GetEventDetail(GetEventDetailListener getEventDetailListener,
			String token, String event_id) {
		mGetEventDetailListener = getEventDetailListener;

		this.token = token;
		this.event_id = event_id;
	}

	public void startGetEventDetailTask() {
		try {
			mGetEventDetailTask = new GetEventDetailTask();
			mGetEventDetailTask.execute(token, event_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelGetEventDetailTask() {
		if (mGetEventDetailTask != null) {
			// Runs the task's onCancelled directly; AsyncTask does not call onPostExecute after
			// cancellation, so neither listener callback fires.
			mGetEventDetailTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public EventDetail getEventDetail() {
		return mEventDetail;
	}

	public class GetEventDetailTask extends AsyncTask<String, Void, Boolean> {

		private String token;
		private String event_id;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancels on every call, so a later framework call to onCancelled just cancels again,
			// while the reference is cleared only if it still points to this task.
			cancel(isCancelled());
			if (mGetEventDetailTask == this) {
				mGetEventDetailTask = null;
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
			event_id = args[1];

			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_EVENT_DETAIL_URL;
			HttpPost httpRequest = new HttpPost(url);

			@SuppressWarnings("resource")
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("id", event_id));

			try {
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(params,
						HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine
						.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// Only 200, 400 and 500 bodies are parsed; any other code leaves result false.
				if ((httpResponse.getStatusLine().getStatusCode() == 200)
						|| (httpResponse.getStatusLine().getStatusCode() == 400)
						|| (httpResponse.getStatusLine().getStatusCode() == 500)) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					Gson gson = new Gson();

					try {
						response = gson.fromJson(response_json, (new Response()).getClass());

						// A null reply from an empty body, or a reply without a status object,
						// throws NullPointerException here, and the inner catch leaves result
						// false.
						statusCode = response.status.code;
						statusMSG = response.status.message;

						mEventDetail = response.event;

						if (mEventDetail == null) {
							// A missing event becomes an EventDetail with every field null, so the
							// listener gets a non-null object whenever result is true.
							mEventDetail = new EventDetail();
						}

						// True for any parsed reply, including one whose status code reports an
						// error; getStatusCode tells them apart.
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

			// Called on the UI thread even on failure, when mEventDetail is null on a first run or
			// left over from an earlier one.
			mGetEventDetailListener.onGetEventDetailTaskDataReceived(
					mEventDetail);

			mGetEventDetailListener.onGetEventDetailTaskFinish(result);

			mGetEventDetailTask = null;
		}

	}

}
