/*
 * Fetches the card list for a device MAC with a GET request whose query carries mac, api_key,
 * api_token and time, on a background AsyncTask, and hands the result to the listener.
 * doInBackground keeps the raw body, the integer status code and message, the doc_type and the
 * card array in the outer object, where the getters expose them; onPostExecute passes the success
 * flag and the card array to the listener on the UI thread. setListener lets a caller replace the
 * listener before the task finishes.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;
import android.util.Log;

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

public class DeviceCardinfo {
	public static final String TAG = "DeviceCardinfoTask";

	public interface DeviceCardinfoListener {
		public void onDeviceCardinfoTaskFinish(boolean result, CardInfo[] cardList);
	}

	private DeviceCardinfoListener mDeviceCardinfoListener;

	private final String DEVICE_CARDINFO_URL = "/sigmu/v1/device_cardinfo";

	private String mac;
	private String apiKey;
	private String apiToken;
	private String time;

	private DeviceCardinfoTask mDeviceCardinfoTask = null;
	private int statusCode = -1;
	private String statusMSG = null;
	private String valueDocType = null;
	/**
	 * Null until a reply parses; a parsed reply without card_list gives an empty array instead.
	 */
	private CardInfo[] mCardList = null;
	private String response_string = null;

	private Response response;

	/**
	 * Gson target for
	 * {"status":{"code":int,"message":...},"value":{"doc_type":...,"card_list":[...]}}, each card
	 * mapping onto CardInfo's fields.
	 */
	private class Response {

		private class Status {
			int code;
			String message;
		}

		private class Value {
			String doc_type;
			CardInfo card_list[];
		}

		Status status;
		Value value;
	}

	public DeviceCardinfo(DeviceCardinfoListener listener, String _mac, String _apiKey, String _apiToken, String _time) {
		mDeviceCardinfoListener = listener;
		mac = _mac;
		apiKey = _apiKey;
		apiToken = _apiToken;
		time = _time;
	}

	public void setListener(DeviceCardinfoListener listener) {
		mDeviceCardinfoListener = listener;
	}

	public void startDeviceCardinfoTask() {
		try {
			mDeviceCardinfoTask = new DeviceCardinfoTask();
			mDeviceCardinfoTask.execute(mac, apiKey, apiToken, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests cancellation without interrupting the running request and drops the reference at
	 * once; the framework then calls onCancelled instead of onPostExecute, so the listener is not
	 * called.
	 */
	public void cancelDeviceCardinfoTask() {
		if (mDeviceCardinfoTask != null) {
			mDeviceCardinfoTask.cancel(false);
			mDeviceCardinfoTask = null;
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	public String getResponse() {
		return response_string;
	}

	public String getDocType() {
		return valueDocType;
	}

	public CardInfo[] getDeviceCardinfo() {
		return mCardList;
	}

	public class DeviceCardinfoTask extends AsyncTask<String, Void, Boolean> {

		private String mac;
		private String apiKey;
		private String apiToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mDeviceCardinfoTask == this) {
				mDeviceCardinfoTask = null;
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = false;
			mac = params[0];
			apiKey = params[1];
			apiToken = params[2];
			time = params[3];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("mac", mac));
			nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
			nameValuePairs.add(new BasicNameValuePair("api_token", apiToken));
			nameValuePairs.add(new BasicNameValuePair("time", time));

			String url = HuzzaDefine.DATABASE_SERVER_IP + DEVICE_CARDINFO_URL + "?" + URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);

			// the query string carries the api key and token, so only the endpoint is logged
			Log.d(TAG, "HttpGet: " + HuzzaDefine.DATABASE_SERVER_IP + DEVICE_CARDINFO_URL + "\n\n");

			HttpGet httpRequest = new HttpGet(url);

			try {

				HttpClient httpclient = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);

				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					// Kept before parsing, so getResponse returns the raw body even when parsing
					// then fails.
					response_string = EntityUtils.toString(httpResponse.getEntity());
					try {
						response = new Gson().fromJson(response_string, new Response().getClass());

						// Fields are copied in order, so a reply with status but no value object
						// sets statusCode and statusMSG, then throws NullPointerException at
						// doc_type, leaving result false with the status still readable.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						valueDocType = response.value.doc_type;
						mCardList = response.value.card_list;
						// An absent card_list becomes an empty array, so on success the listener
						// never gets null.
						if (mCardList == null) {
							mCardList = new CardInfo[0];
						}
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
			// mCardList is null if no reply has ever parsed, or may still hold the list from an
			// earlier run on this instance when this run failed.
			mDeviceCardinfoListener.onDeviceCardinfoTaskFinish(result, mCardList);
			mDeviceCardinfoTask = null;
		}

	}

}
