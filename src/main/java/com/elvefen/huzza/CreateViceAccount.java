/*
 * Posts the data for a vice account, linked to main_email, as a UTF-8 form body from a background
 * AsyncTask, and reports through the listener whether a status could be parsed from the reply. The
 * constructor stores eight strings, startCreateViceAccountTask passes them to execute in a fixed
 * order, and doInBackground reads them back by position, so the two orders must match. The task
 * writes statusCode and statusMSG in the background; onPostExecute then calls the listener on the
 * UI thread and clears the task reference.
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CreateViceAccount {

	public interface CreateViceAccountListener {
		public void onCreateViceAccountTaskFinish(boolean finish);
	}

	private CreateViceAccountListener mCreateViceAccountListener;
	private final String CREATE_VICE_ACCOUNT_URL = "/sigmu/v1/create_vice_account";

	private String main_email;
	private String email;
	private String password;
	private String code;
	private String apiKey;
	private String apiToken;
	private String time;
	private String device_info;

	private CreateViceAccountTask mCreateViceAccountTask = null;
	private String statusCode = null;
	private String statusMSG = null;

	private Response response;

	private class Response {

		private class Status {
			String code;
			String message;
		}

		Status status;

	}

	public CreateViceAccount(CreateViceAccountListener listener, String main_email, String email, String password,
			String code, String apiKey, String apiToken, String time, String device_info) {
		mCreateViceAccountListener = listener;
		this.main_email = main_email;
		this.email = email;
		this.password = password;
		this.code = code;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.device_info = device_info;
	}

	public void startCreateViceAccountTask() {
		try {
			mCreateViceAccountTask = new CreateViceAccountTask();
			// Argument order is the contract with doInBackground: params[0] is main_email through
			// params[7] device_info; swapping two here swaps the form fields sent.
			mCreateViceAccountTask
					.execute(main_email, email, password, code, apiKey, apiToken, time, device_info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the task's onCancelled hook directly, which requests cancellation and clears the
	 * reference if it is still the current task.
	 */
	public void cancelCreateViceAccountTask() {
		if (mCreateViceAccountTask != null) {
			mCreateViceAccountTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	public class CreateViceAccountTask extends AsyncTask<String, Void, Boolean> {

		private String main_email;
		private String email;
		private String password;
		private String code;
		private String apiKey;
		private String apiToken;
		private String time;
		private String device_info;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// isCancelled() is false on a direct call, so this is cancel(false): the running
			// request is not interrupted, but the framework will call onCancelled instead of
			// onPostExecute, so the listener is not notified.
			cancel(this.isCancelled());
			if (mCreateViceAccountTask == this) {
				mCreateViceAccountTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			boolean result = false;
			main_email = params[0];
			email = params[1];
			password = params[2];
			code = params[3];
			apiKey = params[4];
			apiToken = params[5];
			time = params[6];
			device_info = params[7];

			// The eight values go in the POST body, not the URL; the form lists password before
			// email, which differs from the params order but does not change any value.
			String url = HuzzaDefine.DATABASE_SERVER_IP + CREATE_VICE_ACCOUNT_URL;

			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("main_email", main_email));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("code", code));
			nameValuePairs.add(new BasicNameValuePair("api_key", apiKey));
			nameValuePairs.add(new BasicNameValuePair("api_token", apiToken));
			nameValuePairs.add(new BasicNameValuePair("time", time));
			nameValuePairs.add(new BasicNameValuePair("device_info", device_info));

			try {
				httpRequest.addHeader("Connection", "close");

				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				HttpClient httpclient = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);

				HttpResponse httpResponse = httpclient.execute(httpRequest);

				// Bodies are parsed only for 200, 400 and 500; for example a 404 leaves result
				// false and statusCode as it was from any earlier run.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());

					try {
						response = new Gson().fromJson(response_json, new Response().getClass());

						// If the reply is empty or lacks a status object, this line throws
						// NullPointerException, which is caught below with result still false.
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
			// Runs on the UI thread; true means a status was parsed, not that the account was
			// created, so callers check getStatusCode.
			mCreateViceAccountListener.onCreateViceAccountTaskFinish(result);
			mCreateViceAccountTask = null;
		}

	}

}
