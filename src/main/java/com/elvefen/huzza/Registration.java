/*
 * Sends a user registration form to the server on an AsyncTask and tells a listener whether a JSON
 * status reply could be read. startRegisterTask packs the constructor values into a string array,
 * doInBackground posts them and parses the reply's status into statusCode and statusMSG, and
 * onPostExecute hands the boolean to RegisterListener and clears mRegisterTask. The background
 * thread writes the status fields before that callback runs, so the getters should be read from
 * inside it.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.utility.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Registration {
	private final String REGISTRATION_URL = "/v1/user/registration";
	private RegisterTask mRegisterTask = null;
	private RegisterListener mRegisterListener;
	private String registerType;
	private String username;
	private String password;
	private String email;
	private String service;
	private boolean sendMail;
	/**
	 * Stay null until a reply is parsed; a failed run leaves any values from an earlier run in
	 * place.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private Response response;

	public Registration(RegisterListener listener, String registerType,
			String username, String password, String email, String service, boolean sendMail) {
		this.mRegisterListener = listener;
		this.registerType = registerType;
		this.username = username;
		this.password = password;
		this.email = email;
		this.service = service;
		this.sendMail = sendMail;
	}

	public Registration(RegisterListener listener, String registerType,
			String username, String password, String email, String service) {
		// Defaults sendMail to true, which reaches the server as send_mail=true.
		this(listener, registerType, username, password, email, service, true);
	}

	public interface RegisterListener {
		public void onRegisterFinish(boolean result);
	}

	public void startRegisterTask() {
		try {
			mRegisterTask = new RegisterTask();
			// Array positions matter: doInBackground reads indexes 0, 3, 4, 6, 7 and 8, so
			// reordering here changes which value lands in each form field.
			mRegisterTask.execute(registerType, "", "", username, password, // country code, mobile number and verification code are sent empty
					"", email, service, sendMail ? "true" : "false");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRegisterTask() {
		if (mRegisterTask != null) {
			mRegisterTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	public class RegisterTask extends AsyncTask<String, Void, Boolean> {
		private String registerType;
		private String userName;
		private String passWord;
		private String countryCode;
		private String email;
		private String vdCode;
		private String mobileNumber;
		private String service;
		private String sendMail;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// isCancelled() is false when reached from cancelRegisterTask, so the running request
			// is not interrupted; once the reference is cleared or holds a newer task, later calls
			// skip this step.
			if (mRegisterTask == this) {
				// Marking the task cancelled makes AsyncTask call onCancelled instead of
				// onPostExecute when doInBackground returns, so RegisterListener gets no callback
				// for a cancelled run.
				mRegisterTask.cancel(isCancelled());
				mRegisterTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			registerType = params[0];
			userName = params[3];
			passWord = params[4];
			email = params[6];
			service = params[7];
			sendMail = params[8];
			String url = HuzzaDefine.DATABASE_SERVER_IP + REGISTRATION_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", registerType));
			// The country code is always posted empty, whatever sits at params[1].
			nameValuePairs.add(new BasicNameValuePair("cc", ""));
			nameValuePairs.add(new BasicNameValuePair("pw", passWord));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("username", userName));
			nameValuePairs.add(new BasicNameValuePair("genCert", "true"));
			nameValuePairs.add(new BasicNameValuePair("reg_service", service));
			nameValuePairs.add(new BasicNameValuePair("send_mail", sendMail));
			try {
				// Asks for the connection to be closed after this one exchange rather than kept
				// for reuse.
				httpRequest.addHeader("Connection", "close");
				// Form-encodes the pairs with UTF-8, so non-ASCII names or passwords are
				// percent-encoded as UTF-8 bytes.
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				Log.d("HuzzaDebug", "RegisterService :: doInBackground HttpResponse = "
						+ httpResponse.getStatusLine().getStatusCode());
				// Only these three statuses have their body read; any other status, such as 404,
				// leaves result false and the status fields untouched.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());

					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// true means a status object was read, not that registration succeeded; a
						// 400 reply carrying a code and message still yields true, so the caller
						// must inspect getStatusCode.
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
			// Runs on the main thread after doInBackground; mRegisterListener must be non-null or
			// this throws.
			mRegisterListener.onRegisterFinish(result);
			mRegisterTask = null;
		}
	}

	/**
	 * Shape Gson fills from a reply like {"status":{"code":...,"message":...}}; any other
	 * top-level keys are ignored.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
