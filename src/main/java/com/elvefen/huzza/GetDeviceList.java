/*
 * Fetches the user's device list from the server by form POST on an AsyncTask and delivers it
 * through GetDeviceListListener. The constructors keep the token, API key, API token, time and a
 * profile flag stored as the string "true" or "false". startGetDeviceListTask hands those five
 * values in order to a new task. doInBackground keeps the raw reply body and parses it into the
 * status fields and mDeviceList, then onPostExecute passes the array and then the outcome to the
 * listener on the main thread. The getters read the same fields, and mGetDeviceListTask tracks the
 * running task for cancellation.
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
import org.apache.http.util.EntityUtils;

public class GetDeviceList {
    private final String GET_DEVICE_LIST_URL = "/v1/user/get_device_list";
    private Response response;
    private GetDeviceListTask mGetDeviceListTask = null;
    private GetDeviceListListener mGetDeviceListListener;
    /**
     * Null until a reply parses. Afterwards it is never null, because a missing device_list
     * becomes an empty array.
     */
    private DeviceList[] mDeviceList = null;
    
    /**
     * Raw body of the last 200, 400 or 500 reply, kept even when it fails to parse as JSON.
     */
    private String response_string = null;
    private String token;
    private String apiKey;
    private String apiToken;
    private String time;
    private String profile;
    
    private String statusCode = null;
    private String statusMSG = null;

    /**
     * Same as the six-argument form with profile false, so the request sends profile=false.
     */
    public GetDeviceList(GetDeviceListListener mGetDeivceListListener, String token, String apiKey,
            String apiToken, String time) {
        this(mGetDeivceListListener,token,apiKey,apiToken,time,false);

    }
    
    public GetDeviceList(GetDeviceListListener mGetDeivceListListener, String token, String apiKey,
            String apiToken, String time, boolean profile){
        this.mGetDeviceListListener = mGetDeivceListListener;
        this.token = token;
        this.apiKey = apiKey;
        this.apiToken = apiToken;
        this.time = time;
        // The flag is sent as text because every task argument and form value is a String. true
        // gives "true" and false gives "false".
        if(profile == true){
            this.profile = "true";
        } else {
            this.profile = "false";
        }
        
    }
    
    /**
     * Builds one task per call because an AsyncTask executes only once. The order token, apiKey,
     * apiToken, time, profile matches params[0..4].
     */
    public void startGetDeviceListTask() {
        try {
            mGetDeviceListTask = new GetDeviceListTask();
            mGetDeviceListTask.execute(token,apiKey, apiToken, time, profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelGetDeviceListTask() {
        if (mGetDeviceListTask != null) {
            // Calls the callback directly; the running request is not interrupted and
            // the framework then calls onCancelled instead of onPostExecute.
            mGetDeviceListTask.onCancelled();
        }
    }
    
    public String getStatusCode() {
    	return statusCode;
    }
    
    public String getStatusMsg() {
    	return statusMSG;
    }
    
    public String getResponse() {
    	return response_string;
    }
    
    public DeviceList[] getDeviceList(){
    	return mDeviceList;
    }
    public class GetDeviceListTask extends AsyncTask<String, Void, Boolean> {
        private String token;
        private String apiKey;
        private String apiToken;
        private String time;
        private String porfile;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Acts only on the registered task. When called directly, isCancelled() is false, so
            // cancel(false) marks the task cancelled without stopping the request. The framework's
            // later call finds the field null and stops here.
            if (mGetDeviceListTask == this) {
                mGetDeviceListTask.cancel(this.isCancelled());
                mGetDeviceListTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            
            this.token = params[0];
            this.apiKey = params[1];
            this.apiToken = params[2];
            this.time = params[3];
            // Writes the outer profile field, which already holds this same value from the
            // constructor; the form pair below reads that field.
            profile = params[4];
            
            String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_LIST_URL;
            HttpPost httpRequest = new HttpPost(url);

            List<NameValuePair> p = new ArrayList<NameValuePair>();
            p.add(new BasicNameValuePair("token", token));
            p.add(new BasicNameValuePair("api_key", apiKey));
            p.add(new BasicNameValuePair("api_token", apiToken));
            p.add(new BasicNameValuePair("time", time));
            p.add(new BasicNameValuePair("profile", profile));
           
            try {
                // Asks the server to close the connection after replying.
                httpRequest.addHeader("Connection", "close");
                httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                // Bodies of 400 and 500 replies are stored and parsed as well, so the server's
                // code and message reach the getters with result true. Other status codes leave
                // result false.
                if (httpResponse.getStatusLine().getStatusCode() == 200 || 
                		httpResponse.getStatusLine().getStatusCode() == 400 ||
                		httpResponse.getStatusLine().getStatusCode() == 500) {
                    // Stored on the outer object before parsing, so getResponse returns the body
                    // even if Gson rejects it.
                    response_string = EntityUtils.toString(httpResponse.getEntity());
                    try {

                        // Expects a reply shaped like
                        // {"status":{"code":..,"message":..},"device_list":[...]}. An empty body
                        // gives null from Gson and a missing status throws; both are caught as
                        // NullPointerException.
                        response = new Gson().fromJson(response_string, new Response().getClass());
                        statusCode = response.status.code;
                        statusMSG = response.status.message;
                        mDeviceList = response.device_list;
						if (mDeviceList == null) {
							mDeviceList = new DeviceList[0];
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
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // Sends the data first and the outcome second. The data call also happens on failure,
            // with the previous array or null.
            mGetDeviceListListener.onGetDeviceListTaskDataReceived(mDeviceList);
            mGetDeviceListListener.onGetDeviceListTaskFinish(result);
            mGetDeviceListTask = null;
        }

    }

    /**
     * Gson sets these fields reflectively, hence the unused-warning suppression.
     */
    @SuppressWarnings("unused")
	private class Response {
        Status status;
        DeviceList[] device_list;

        private class Status {
            String code;
            String message;
        }
    }

    /**
     * Both methods run on the main thread, once for each run that is not cancelled.
     */
    public interface GetDeviceListListener {
        public void onGetDeviceListTaskDataReceived(DeviceList[] mDeviceList);
        
        public void onGetDeviceListTaskFinish(boolean result);
    }
}
