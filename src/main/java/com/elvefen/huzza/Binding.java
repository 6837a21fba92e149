/*
 * Posts a binding request as a UTF-8 form on an AsyncTask worker. The form links a service id and
 * a device id, adds device info and API credentials, and always sets req_key to "true".
 * startBindingTask passes the constructor values to the task, and doInBackground stores the
 * reply's status code and message in the outer fields. onPostExecute reports the boolean outcome
 * to BindingListener and clears mBindingTask. Check getStatusCode after the callback to learn what
 * the server decided.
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

public class Binding {
	private BindingTask mBindingTask = null;
	private BindingListener mBindingListener;
	private final String BINDING_URL = "/sigmu/v1/binding";
	private String token;
	private String deviceID;
	private String serviceID;
	private String apiKey;
	private String apiToken;
	private String time;
	private Response response;
	private String statusCode = null;
    private String statusMSG = null;
	/**
	 * Declared apart from the other request fields but sent the same way, as device_info.
	 */
	private String deviceInfo;
	
	/**
	 * serviceID comes before deviceID in this signature. Swapping two String arguments still
	 * compiles but sends the values under each other's field names.
	 */
	public Binding(BindingListener BindingListener, String token, String serviceID, String deviceID, String deviceInfo,
			String apiKey, String apiToken, String time) {

		this.mBindingListener = BindingListener;
		this.token = token;
		this.serviceID = serviceID;
		this.deviceID = deviceID;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
	}
	
	public void startBindingTask(){
    	try {
    		mBindingTask =  new BindingTask();
    	 	// Passes seven values, which doInBackground reads back by index 0 to 6 in this same
    	 	// order.
    	 	mBindingTask.execute(token, serviceID, deviceID, deviceInfo, apiKey, apiToken, time);
    	 } catch(Exception e) {
     	    e.printStackTrace();
      	 }
    }
    
    public void cancelBindingTask() {
    	if(mBindingTask != null) {
    		// cancel(false) lets an in-flight request finish. AsyncTask then calls onCancelled
    		// instead of onPostExecute, so BindingListener is not notified.
    		mBindingTask.cancel(false);
    		mBindingTask = null;
    	} 
    }
    
    public String getStatusCode(){
    	return statusCode;
    }

    public String getStatusMsg(){
    	return statusMSG;
    }

    public interface BindingListener{
    	public void onBindingTaskFinish(boolean result);
    }
    
    public class BindingTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String serviceID;
		private String deviceID;
		private String apiKey;
		private String apiToken;
		private String time;
		private String deviceInfo;

		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The field is cleared only if it still refers to this task, so a newer task is kept.
			if (mBindingTask == this) {
				mBindingTask = null;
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
			serviceID = params[1];
			deviceID = params[2];
			deviceInfo = params[3];
			apiKey = params[4];
			apiToken = params[5];
			time = params[6];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + BINDING_URL;
			HttpPost httpRequest = new HttpPost(url);
			List <NameValuePair> p = new ArrayList <NameValuePair>(); 
			p.add(new BasicNameValuePair("token", token)); 
			p.add(new BasicNameValuePair("service_id", serviceID)); 
			p.add(new BasicNameValuePair("device_id", deviceID)); 
			p.add(new BasicNameValuePair("device_info", deviceInfo)); 
			p.add(new BasicNameValuePair("api_key", apiKey)); 
			p.add(new BasicNameValuePair("api_token", apiToken)); 
			p.add(new BasicNameValuePair("time", time)); 
			// req_key is fixed to "true" here rather than taken from the caller.
			p.add(new BasicNameValuePair("req_key", "true")); 
					
			try {	
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				
				// Replies of 200, 400 and 500 are parsed, since each carries a JSON status. Any
				// other code returns false without reading the body.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try{
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// True only means the status object was read. An error code from the
						// server still gives true.
						result = true;
					} catch(JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e){
						// Hit when the reply lacks a status object. result stays false and
						// statusCode keeps its previous value.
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

			mBindingListener.onBindingTaskFinish(success);
			// Cleared after the callback, so cancelBindingTask on a finished task does nothing.
			mBindingTask = null;
		}
    }
    
    /**
     * Mirror of the reply's JSON: status.code and status.message, both strings.
     */
    private class Response  {
      	Status status;
      	
      	private class Status  {
        	String code;
          	String message;
      	}
 	}
    
}
