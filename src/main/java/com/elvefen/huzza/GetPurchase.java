/*
 * Requests a user's purchase information on a background AsyncTask and reports the outcome to a
 * listener on the UI thread. The inputs go out as a JSON body rather than a form, and the raw
 * reply text is kept alongside the parsed status code and message. The listener gets the success
 * flag, the status code and the raw JSON in a single call. The getters expose the same values,
 * plus the time and SystemMS given to the constructor.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetPurchase {

	private class Response {
		private class Status {
			String code;
			String message;
		}

		Status status;
	}

	public interface GetPurchaseListener {
		public void onGetPurchaseTaskFinish(boolean bResult, String StatusCode, String JsonResponse);
	}

	private Response response;

	private GetPurchaseTask mGetPurchaseTask = null;
	private GetPurchaseListener mGetPurchaseListener;
	private final String GetPurchase_URL = "/v1/user/get_purchase_info";

	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Holds the raw reply body and keeps its initial value when no 200, 400 or 500 reply is read.
	 */
	private String jsonResponse = "";
	
	/**
	 * Set by the constructor and returned by getSystemMS; it is not part of the request.
	 */
	private long SystemMS;

	// input
	private String UserID;
	private String APIKey;
	private String APIToken;
	private String time;

	public GetPurchase(GetPurchaseListener getPurchaseListener,
			String UserID, String APIKey, String APIToken, String time, long SystemMS) {
		mGetPurchaseListener = getPurchaseListener;

		this.UserID = UserID;
		this.APIKey = APIKey;
		this.APIToken = APIToken;
		this.time = time;
		this.SystemMS = SystemMS;
	}

	public void startGetPurchaseTask() {
		try {
			mGetPurchaseTask = new GetPurchaseTask();
			mGetPurchaseTask.execute(UserID, APIKey, APIToken, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelGetPurchaseTask() {
		if (mGetPurchaseTask != null) {
			// Runs onCancelled directly; a cancelled AsyncTask skips onPostExecute, so the
			// listener is not called.
			mGetPurchaseTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public String getJsonResponse() {
		return this.jsonResponse;
	}
	
	public long getSystemMS() {
		return this.SystemMS;
	}
	
	public String getDate() {
		return this.time;
	}

	public class GetPurchaseTask extends AsyncTask<String, Void, Boolean> {

		private String UserID;
		private String APIKey;
		private String APIToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// On the direct call from cancelGetPurchaseTask isCancelled() is still false, so
			// cancel(false) lets a running request finish in the background.
			mGetPurchaseTask.cancel(isCancelled());
			mGetPurchaseTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			boolean result = false;

			// args arrive in the order startGetPurchaseTask passed them: user id, API key, API
			// token, time.
			UserID = args[0];
			APIKey = args[1];
			APIToken = args[2];
			time = args[3];

			String url = HuzzaDefine.DATABASE_SERVER_IP + GetPurchase_URL;
			HttpPost httpRequest = new HttpPost(url);

			try {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("cloudId", UserID);
				jsonParams.put("api_key", APIKey);
				jsonParams.put("api_token", APIToken);
				jsonParams.put("time", time);

				httpRequest.addHeader("content-type", "application/json");
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new StringEntity(jsonParams.toString()));

				HttpResponse httpResponse = HuzzaDefine
						.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				if ((httpResponse.getStatusLine().getStatusCode() == 200)
						|| (httpResponse.getStatusLine().getStatusCode() == 400)
						|| (httpResponse.getStatusLine().getStatusCode() == 500)) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					// Saved before parsing, so the listener receives the raw body even when it is
					// not valid JSON and result stays false.
					jsonResponse = response_json;
					
					Gson gson = new Gson();

					try {
						response = gson.fromJson(response_json, (new Response()).getClass());

						// A null reply from an empty body, or one without status, throws
						// NullPointerException here and leaves result false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						
						// Any parsed reply counts as success, including one whose status code
						// reports an error.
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

			// Runs on the UI thread on success and failure alike; after a failure statusCode is
			// null on a first run or left over from an earlier one.
			mGetPurchaseListener.onGetPurchaseTaskFinish(
					result, statusCode, jsonResponse);

			mGetPurchaseTask = null;
		}

	}

}
