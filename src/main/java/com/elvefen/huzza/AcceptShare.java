/*
 * Sends an accept-share request as a UTF-8 form POST on an AsyncTask worker and reports the
 * outcome through AcceptShareListener. The constructor stores the request values, and
 * startAcceptShareTask passes them to the task in a fixed order. doInBackground posts them and
 * copies the reply's JSON status into statusCode and statusMSG. onPostExecute hands a boolean to
 * the listener and clears the task field. The worker thread sets the status fields, so read
 * getStatusCode and getStatusMsg only after the listener fires.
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

public class AcceptShare {
	/**
	 * Holds the pending task. startAcceptShareTask sets it, and it is cleared when the task
	 * finishes or is cancelled, so it is null when nothing is running.
	 */
	private AcceptShareTask mAcceptShareTask = null;
	private AcceptShareListener mAcceptShareListener;
	private final String ACCEPT_SHARE_URL = "/sigmu/v1/accept_share";
	private String token;
	private String main_email;
	private String code;
	private String apiKey;
	private String apiToken;
	private String time;
	private Response response;
	/**
	 * Set only when a reply parses. Both stay null until the first success, and a later failed run
	 * leaves the previous values in place.
	 */
	private String statusCode = null;
    private String statusMSG = null;
	
	public AcceptShare(AcceptShareListener AcceptShareListener, String token, String code, String main_email,
			String apiKey, String apiToken, String time) {

		this.mAcceptShareListener = AcceptShareListener;
		this.token = token;
		this.main_email = main_email;
		this.code = code;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}
	
	public void startAcceptShareTask(){
    	try {
    		mAcceptShareTask =  new AcceptShareTask();
    	 	// The argument order must match the params indexes read in doInBackground: token,
    	 	// code, main_email, apiKey, apiToken, time.
    	 	mAcceptShareTask.execute(token, code, main_email, apiKey, apiToken, time);
    	 } catch(Exception e) {
     	    e.printStackTrace();
      	 }
    }
    
    public void cancelAcceptShareTask() {
    	if(mAcceptShareTask != null) {
    		// Invokes the task's onCancelled callback directly. That callback calls cancel on the
    		// task and releases mAcceptShareTask if it still points at this task.
    		mAcceptShareTask.onCancelled();
    	} 
    }
    
    public String getStatusCode(){
    	return statusCode;
    }

    public String getStatusMsg(){
    	return statusMSG;
    }

    public interface AcceptShareListener{
    	public void onAcceptShareTaskFinish(boolean result);
    }
    
    public class AcceptShareTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String main_email;
		private String code;
		private String apiKey;
		private String apiToken;
		private String time;

		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			if (mAcceptShareTask == this) mAcceptShareTask = null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];
			code = params[1];
			main_email = params[2];
			apiKey = params[3];
			apiToken = params[4];
			time = params[5];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + ACCEPT_SHARE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List <NameValuePair> p = new ArrayList <NameValuePair>(); 
			p.add(new BasicNameValuePair("token", token)); 
			p.add(new BasicNameValuePair("code", code)); 
			p.add(new BasicNameValuePair("main_email", main_email)); 
			p.add(new BasicNameValuePair("api_key", apiKey)); 
			p.add(new BasicNameValuePair("api_token", apiToken)); 
			p.add(new BasicNameValuePair("time", time)); 
					
			try {	
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				
				// Bodies of 200, 400 and 500 replies are all parsed, because the outcome is
				// carried in the JSON status. Any other HTTP code leaves result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					
					try{
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// True means a status object was read, not that the server accepted the
						// share. Callers check getStatusCode for that.
						result = true;
					} catch(JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e){
						// Reached when the body has no status object, so response.status is null.
						// result stays false.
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

			// Runs on the main thread after doInBackground. The listener receives false for
			// timeouts, unexpected HTTP codes and unparseable bodies alike.
			mAcceptShareListener.onAcceptShareTaskFinish(success);
			mAcceptShareTask = null;
		}
    }
    
    /**
     * Shape Gson fills from the reply: a top-level status object carrying code and message
     * strings.
     */
    private class Response  {
      	Status status;
      	
      	private class Status  {
        	String code;
          	String message;
      	}
 	}
    
}
