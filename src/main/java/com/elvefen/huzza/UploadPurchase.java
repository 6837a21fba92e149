/*
 * Sends a purchase record to the billing server as a JSON POST and keeps both the raw reply and
 * its parsed status code and message. The caller constructs the object, calls
 * startUploadPurchaseTask, and waits for the listener callback. An AsyncTask does the network work
 * in the background and writes the shared jsonResponse, statusCode and statusMSG fields. The
 * getters are meant to be read once the callback has fired.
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

public class UploadPurchase {
	private UploadPurchaseTask mUploadPurchaseTask = null;
	private UploadPurchaseListener mUploadPurchaseListener;
	private Response response;
	/**
	 * jsonResponse starts as an empty string, not null, so getJsonResponse returns "" until a 200,
	 * 400 or 500 body has been read.
	 */
	private String UserID,DeviceID,Supplier,APIKey,APIToken,time,purchase_data,statusCode = null,statusMSG = null,jsonResponse = "";
	private final String UploadPurchase_URL = "/billing/v1/android/upload_purchase_info";

	public UploadPurchase(UploadPurchaseListener uploadPurchaseListener,String UserID,String DeviceID,String Supplier,String APIKey,String APIToken,String time,String purchase_data) {
		this.mUploadPurchaseListener = uploadPurchaseListener;
		this.UserID = UserID;
		this.DeviceID = DeviceID;
		this.Supplier = Supplier;
		this.APIKey = APIKey;
		this.APIToken = APIToken;
		this.time = time;
		this.purchase_data = purchase_data;
	}

	/**
	 * A fresh task is created per call since an AsyncTask runs only once. The seven arguments must
	 * keep the order read back by index in doInBackground.
	 */
	public void startUploadPurchaseTask() {
		try {
			mUploadPurchaseTask = new UploadPurchaseTask();
			mUploadPurchaseTask.execute(UserID,DeviceID,Supplier,APIKey,APIToken,time,purchase_data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelUploadPurchaseTask() {
		if(null != mUploadPurchaseTask) {
			mUploadPurchaseTask.onCancelled();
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
	
	public class UploadPurchaseTask extends AsyncTask<String,Void,Boolean> {
		private String UserID,DeviceID,Supplier,APIKey,APIToken,time,purchase_data;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Uses the outer field rather than this, then always clears it, whichever task is
			// current.
			mUploadPurchaseTask.cancel(isCancelled());
			mUploadPurchaseTask = null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			UserID = params[0];
			DeviceID = params[1];
			Supplier = params[2];
			APIKey = params[3];
			APIToken = params[4];
			time = params[5];
			purchase_data = params[6];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + UploadPurchase_URL;
			HttpPost httpRequest = new HttpPost(url);
			try {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put("user_id", UserID);
				jsonParams.put("device_id", DeviceID);
				jsonParams.put("supplier", Supplier);
				jsonParams.put("api_key", APIKey);
				jsonParams.put("api_token", APIToken);
				jsonParams.put("time", time);
				// purchase_data must be the text of a JSON object, which is nested as an object
				// rather than a string. If it is not valid JSON, the constructor throws, the outer
				// catch handles it, and result stays false.
				jsonParams.put("purchase_data", new JSONObject(purchase_data));
				httpRequest.addHeader("content-type", "application/json");
				// Asks the server to close the connection after this one request.
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new StringEntity(jsonParams.toString()));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Only 200, 400 and 500 replies are read. Any other status returns false with all
				// three reply fields unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == 200 || 
						httpResponse.getStatusLine().getStatusCode() == 400 || 
						httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					// Stored before parsing, so the raw body stays available through
					// getJsonResponse even when Gson fails or the status object is missing.
					jsonResponse = response_json;
					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// Set only after both status fields are read, so true means the server
						// answered with a status, not that the purchase was accepted.
						result = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch(NullPointerException e){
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
			// Called on the UI thread with false for timeouts, other exceptions and unreadable
			// replies alike. The getters tell the cases apart.
			mUploadPurchaseListener.onUploadPurchaseTaskFinish(result);
			mUploadPurchaseTask = null;
		}
	}
	
	public interface UploadPurchaseListener {
		void onUploadPurchaseTaskFinish(boolean success);
	}
	
	private class Response {
		
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
