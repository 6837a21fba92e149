/*
 * Posts an add-device request as a UTF-8 form on an AsyncTask worker. The form carries token,
 * device id, PIN, API credentials, time, device info and a request key. startAddDeviceTask hands
 * the constructor's stored values to the task, and doInBackground fills statusCode and statusMSG
 * from the JSON reply. onPostExecute then reports a boolean to AddDeviceListener and clears
 * mAddDeviceTask. The status getters are only meaningful once the listener has been called.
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

public class AddDevice {
	/**
	 * Only one task reference is kept. Calling startAddDeviceTask again overwrites it, so the
	 * earlier task can no longer be reached through this object.
	 */
	private AddDeviceTask mAddDeviceTask = null;
	private AddDeviceListener mAddDeviceListener;
	private final String ADD_DEVICE_URL = "/v1/user/add_device";
	private String token;
	private String deviceID;
	private String pin;
	private String apiKey;
	private String apiToken;
	private String time;
	private String deviceInfo;
	private String reqKey;
	private Response response;
	/**
	 * Set only when a reply parses. It stays null before the first success and keeps old values
	 * after a failed run.
	 */
	private String statusCode = null;
    private String statusMSG = null;
	
	public AddDevice(AddDeviceListener addDeviceListener, String token, String deviceID, String pin,
			String apiKey, String apiToken, String time, String deviceInfo, String reqKey) {

		this.mAddDeviceListener = addDeviceListener;
		this.token = token;
		this.deviceID = deviceID;
		this.pin = pin;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
		this.reqKey = reqKey;
	}
	
	public void startAddDeviceTask(){
    	try {
    		mAddDeviceTask =  new AddDeviceTask();
    	 	// Passes eight values in this order. doInBackground reads them back by index 0 to 7,
    	 	// so both sides must change together.
    	 	mAddDeviceTask.execute(token, deviceID, pin, apiKey, apiToken, time, deviceInfo, reqKey);
    	 } catch(Exception e) {
     	    e.printStackTrace();
      	 }
    }
    
    public void cancelAddDeviceTask() {
    	if(mAddDeviceTask != null) {
    		// Calls the callback directly. It cancels and drops the task only if mAddDeviceTask
    		// still refers to it.
    		mAddDeviceTask.onCancelled();
    	} 
    }
    
    public String getStatusCode(){
    	return statusCode;
    }

    public String getStatusMsg(){
    	return statusMSG;
    }

    public interface AddDeviceListener{
    	public void onAddDeviceTaskFinish(boolean result);
    }
    
    public class AddDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String deviceID;
		private String pin;
		private String apiKey;
		private String apiToken;
		private String time;
		private String deviceInfo;
		private String reqKey;

		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The guard stops an older task from cancelling or clearing a newer one.
			if (mAddDeviceTask == this) {
				mAddDeviceTask.cancel(isCancelled());
				mAddDeviceTask = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];
			deviceID = params[1];
			pin = params[2];
			apiKey = params[3];
			apiToken = params[4];
			time = params[5];
			deviceInfo = params[6];
			reqKey = params[7];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + ADD_DEVICE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List <NameValuePair> p = new ArrayList <NameValuePair>(); 
			p.add(new BasicNameValuePair("token", token)); 
			p.add(new BasicNameValuePair("device_id", deviceID)); 
			p.add(new BasicNameValuePair("pin", pin)); 
			p.add(new BasicNameValuePair("api_key", apiKey)); 
			p.add(new BasicNameValuePair("api_token", apiToken)); 
			p.add(new BasicNameValuePair("time", time)); 
			p.add(new BasicNameValuePair("device_info", deviceInfo)); 
			// These field names are what the server sees, and they differ from the Java names:
			// deviceID goes out as device_id and reqKey as req_key.
			p.add(new BasicNameValuePair("req_key", reqKey)); 
			
					
			try {	
				// Asks the server to close the connection after this single request, since each
				// call gets a new client from HuzzaDefine.
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				
				// 400 and 500 replies still carry a JSON status, so their bodies are parsed like a
				// 200. Other codes return false without reading the body.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try{
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// Any parsed status, error codes included, yields true. The listener's
						// flag only says the exchange completed.
						result = true;
					} catch(JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e){
						// A reply without a status object makes response.status null and lands
						// here, with result still false.
						e.printStackTrace();
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
			
			return result;
		}
    	
		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			mAddDeviceListener.onAddDeviceTaskFinish(success);
			// Cleared after notifying, so cancelAddDeviceTask does nothing once the task has
			// finished.
			mAddDeviceTask = null;
		}
    }
    
    private class Response  {
      	Status status;
      	
      	private class Status  {
        	String code;
          	String message;
      	}
 	}
    
}
