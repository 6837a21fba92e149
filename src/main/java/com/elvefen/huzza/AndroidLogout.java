/*
 * Logs an Android client out on the server by posting a form on an AsyncTask worker. The form
 * holds the user token, API credentials, time, push token (sent as gmid), app identifier, device
 * id and a clean flag. Success is decided from the returned status code, not from a successful
 * parse alone. startGCMLogoutTask passes the stored values to the task, and doInBackground sets
 * statusCode and statusMSG. onPostExecute then calls GCMLogoutListener and clears the task field.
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

public class AndroidLogout {
	private GCMLogoutTask mGCMLogoutTask = null;
	private GCMLogoutListener mGCMLogoutListener;
	private final String GCMLogout_URL = "/v1/user/android/logout";
	private String user_token;
	private String api_key;
	private String api_token;
	private String time;
	private String gcm_token;
	private String app_identifier;
	private String device_id;
	/**
	 * Holds the Boolean flag as text, "true" or "false", because every AsyncTask param here is a
	 * String.
	 */
	private String clean_sm_token;

	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	
	public AndroidLogout(GCMLogoutListener GCMLogoutListener, String user_token, String api_key, 
			String api_token, String time, String gcm_token, String app_identifier,
			String device_id, Boolean clean_sm_token) {

		this.user_token = user_token;
		this.mGCMLogoutListener = GCMLogoutListener;
		this.api_key = api_key;
		this.api_token = api_token;
		this.time = time;
		this.gcm_token = gcm_token; 
		this.app_identifier = app_identifier;
		this.device_id = device_id;
		// clean_sm_token must not be null here, because toString is called on it.
		this.clean_sm_token = clean_sm_token.toString();
	}
	
	public void startGCMLogoutTask(){
    	try {
    		mGCMLogoutTask =  new GCMLogoutTask();
    	 	// The order must match params indexes 0 to 7 in doInBackground.
    	 	mGCMLogoutTask.execute(user_token, api_key, api_token, time, gcm_token, app_identifier, device_id, clean_sm_token);
    	 } catch(Exception e) {
     	    e.printStackTrace();
      	 }
    }
    
    public void cancelGCMLogoutTask() {
    	if(mGCMLogoutTask != null) {
    		// cancel(false) does not interrupt a request in flight. AsyncTask then runs
    		// onCancelled instead of onPostExecute, so the listener is not called.
    		mGCMLogoutTask.cancel(false);
    		mGCMLogoutTask = null;
    	} 
    }
    
    public String getStatusCode(){
    	return statusCode;
    }

    public String getStatusMsg(){
    	return statusMSG;
    }

    public interface GCMLogoutListener{
    	public void onGCMLogoutTaskFinish(boolean result);
    }
    
    public class GCMLogoutTask extends AsyncTask<String, Void, Boolean> {
		private String user_token;
		private String api_key;
		private String api_token;
		private String time;
		private String gcm_token;
		private String app_identifier;
		private String device_id;
		private String clean_sm_token;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only a task that is still current clears the field. After cancelGCMLogoutTask has
			// nulled the field, this check is false and nothing changes.
			if (mGCMLogoutTask == this) {
				mGCMLogoutTask = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			user_token = params[0];
			api_key = params[1];
			api_token = params[2];
			time = params[3];
			gcm_token = params[4];
			app_identifier = params[5];
			device_id = params[6];
			clean_sm_token = params[7];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + GCMLogout_URL;
			HttpPost httpRequest = new HttpPost(url);
			List <NameValuePair> p = new ArrayList <NameValuePair>(); 
			p.add(new BasicNameValuePair("token", user_token)); 
			p.add(new BasicNameValuePair("api_key", api_key)); 
			p.add(new BasicNameValuePair("api_token", api_token)); 
			p.add(new BasicNameValuePair("time", time)); 
			// The push token goes out under the field name gmid, the name the server's error text
			// uses.
			p.add(new BasicNameValuePair("gmid", gcm_token)); 
			p.add(new BasicNameValuePair("app_identifier", app_identifier)); 
			p.add(new BasicNameValuePair("device_id", device_id)); 
			// Sent as the string form of the constructor's Boolean.
			p.add(new BasicNameValuePair("clean", clean_sm_token)); 
					
			try {	
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try{
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// Outcome by status code: "1200" gives true, and "1400" gives true only
						// when the body mentions the gmid. Any other code leaves result false. For
						// example, code "1400" with message "gmid not exist" returns true, while
						// "1400" with other text returns false.
						if(statusCode.equals("1200")){
							result = true;
						} else if(statusCode.equals("1400")){
							// an unknown gmid counts as already logged out
							if(response_json.contains("gmid not exist")){
								result = true;
							}else{
								result = false;
							}
						}
					} catch(JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e){
						// Also reached when status or its code is missing, since equals is then
						// called on null. result stays false.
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

			// The listener receives false for timeouts, unexpected HTTP codes, unparseable bodies
			// and non-success status codes alike.
			mGCMLogoutListener.onGCMLogoutTaskFinish(success);
			mGCMLogoutTask = null;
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
