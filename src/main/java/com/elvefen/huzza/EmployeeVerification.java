/*
 * Sends an employee ID with API credentials and a time value as a UTF-8 form POST to the
 * employee_verification path on an AsyncTask, then parses the JSON reply into a status and a Value
 * holding the employee's dispatch list and document type. The caller starts the task, waits for
 * onEmployeeVerificationTaskFinish on the UI thread, and then reads getStatusCode, getStatusMsg,
 * getReturnValue and getResponse, all written by the background thread beforehand.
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

public class EmployeeVerification {
	private final String TAG = "EmployeeVerification";
	private EmployeeVerificationTask mEmployeeVerificationTask=null;
	private String statusCode=null, statusMSG=null;
	private final String EMPLOYEE_VERIFICATION_URL = "/sigmu/v1/employee_verification";
	private EmployeeVerificationListener mEmployeeVerificationListener;
	/**
	 * response_json keeps the raw reply body for getResponse.
	 */
	private String employee_id, apiKey, apiToken, time, response_json;
	private Response response;
	/**
	 * Stays null until a parse succeeds, and is null after success too when the reply has no value
	 * object.
	 */
	private Value return_value = null;
	
	public EmployeeVerification(EmployeeVerificationListener EmployeeVerificationListener, String employee_id, String apiKey, String apiToken, String time) {		
		mEmployeeVerificationListener = EmployeeVerificationListener;
		this.employee_id = employee_id;
		this.apiKey= apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}
	
	public void startEmployeeVerificationTask() {
		try {
			mEmployeeVerificationTask = new EmployeeVerificationTask();
			// Index order for doInBackground: employee_id 0, apiKey 1, apiToken 2, time 3.
			mEmployeeVerificationTask.execute(new String[] {employee_id, apiKey, apiToken, time});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelEmployeeVerificationTask() {
		if (mEmployeeVerificationTask!=null)
			mEmployeeVerificationTask.onCancelled();
	}
	
	public interface EmployeeVerificationListener {
		public void onEmployeeVerificationTaskFinish(boolean getDataSuccess);
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public String getResponse() {
		return response_json;
	}
	
	public Value getReturnValue() {
		return return_value;
	}
	
	private class Response {
		Status status;
		Value value;
		private class Status {
			String code;
			String message;
		}		
	}
	
	/**
	 * Filled by Gson from the reply's value object keys employee_id, dispatch_list and doc_type;
	 * dispatch_list is null when the key is absent.
	 */
	public class Value {
		public String employee_id;
		public DispatchList[] dispatch_list;
		public String doc_type;
		
		public class DispatchList {
			public String status;
			public String mac;
			/**
			 * Boxed, so a missing expire_time stays null rather than 0.
			 */
			public Long expire_time;
		}
	}
	
	public class EmployeeVerificationTask extends AsyncTask<String, Void, Boolean> {
		private String employee_id, apiKey, apiToken, time;

		protected void onCancelled() {
			super.onCancelled();
			this.cancel(this.isCancelled());
			if (mEmployeeVerificationTask == this) {
				mEmployeeVerificationTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;

			employee_id = params[0];
			apiKey= params[1];
			apiToken = params[2];
			time = params[3];

			//define the URL
			String url = HuzzaDefine.DATABASE_SERVER_IP+EMPLOYEE_VERIFICATION_URL;

			HttpPost httpRequest = new HttpPost(url);

			//add pairs
			List<NameValuePair> p = new ArrayList<NameValuePair>();

			p.add(new BasicNameValuePair("employee_id", employee_id));                                                                                                             
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));                                                                                                             
			p.add(new BasicNameValuePair("time", time));

			try {
				httpRequest.addHeader("Connection","close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Only 200 and 400 replies are read; a 500 or any other code leaves result false
				// and every stored field unchanged.
				if (httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode()==org.apache.http.HttpStatus.SC_BAD_REQUEST) {

					// Stored before parsing, so getResponse returns the raw body even when the
					// JSON fails to parse and the listener receives false.
					response_json = EntityUtils.toString(httpResponse.getEntity()); 
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// Throws NullPointerException when the body parses to null or has no
						// status object, caught below; return_value is then not updated.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						return_value = response.value;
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
			mEmployeeVerificationListener.onEmployeeVerificationTaskFinish(result);
			// Cleared after notifying the listener, so a later cancel call does nothing.
			mEmployeeVerificationTask=null;
		}

	}

}
