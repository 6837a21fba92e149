/*
 * Asks the server for sharing data about one device and passes the outcome, the status code and
 * the raw reply body to a listener. The constructor keeps the token, API key, API token, time and
 * device id. startGetShareDeviceTask hands them in that order to a new AsyncTask, whose
 * doInBackground posts them as a JSON object and fills the outer statusCode, statusMSG and
 * jsonResponse fields. onPostExecute delivers those values on the main thread and clears the task
 * field, so a later start creates a new task.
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

public class GetShareDevice {

    private GetShareDeviceTask mGetShareDeviceTask = null;
    private GetShareDeviceListener mGetShareDeviceListener;

    private String statusCode = null;
    private String statusMSG = null;
    private String jsonResponse = "";

    private String Token;
    private String APIKey;
    private String APIToken;
    private String time;
    private String DeviceID;

    private Response response;

    private final String GetShareDevice_URL = "/v1/user/get_share_device";

    public GetShareDevice(GetShareDeviceListener GetShareDeviceListener, String Token, String APIKey, String APIToken, String time, String DeviceID){
        this.mGetShareDeviceListener = GetShareDeviceListener;
        this.Token = Token;
        this.APIKey = APIKey;
        this.APIToken = APIToken;
        this.time = time;
        this.DeviceID = DeviceID;
    }

    public void startGetShareDeviceTask(){
        try {
            mGetShareDeviceTask = new GetShareDeviceTask();
            // Five strings in the order doInBackground reads them, from args[0] token through
            // args[4] device id.
            mGetShareDeviceTask.execute(Token, APIKey, APIToken, time, DeviceID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelGetShareDeviceTask(){
        if(mGetShareDeviceTask != null){
            // No listener call follows a cancel, since AsyncTask runs onCancelled instead of
            // onPostExecute for a cancelled task.
            mGetShareDeviceTask.onCancelled();
        }
    }

    public interface GetShareDeviceListener {
        public void onGetShareDeviceTaskFinish(boolean success, String statusCode, String jsonResponse);
    }

    public class GetShareDeviceTask extends AsyncTask<String, Void, Boolean> {

        private String Token;
        private String APIKey;
        private String APIToken;
        private String time;
        private String DeviceID;

        GetShareDeviceTask(){
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // the framework calls this again after a manual cancel, when the field is cleared or holds a newer task
            if (mGetShareDeviceTask == this) {
                // On the first, manual call isCancelled() is false, so this is cancel(false) and
                // an HTTP request already under way is left to finish.
                mGetShareDeviceTask.cancel(isCancelled());
                mGetShareDeviceTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            Token = args[0];
            APIKey = args[1];
            APIToken = args[2];
            time = args[3];
            DeviceID = args[4];
            String url = HuzzaDefine.DATABASE_SERVER_IP + GetShareDevice_URL;

            HttpPost httpRequest = new HttpPost(url);
            try {
                JSONObject jsonobj = new JSONObject();
                jsonobj.put("token", Token);
                jsonobj.put("api_key", APIKey);
                jsonobj.put("api_token", APIToken);
                jsonobj.put("time", time);
                jsonobj.put("device_id", DeviceID);
                httpRequest.addHeader("content-type", "application/json");
                httpRequest.addHeader("Connection", "close");
                httpRequest.setEntity(new StringEntity(jsonobj.toString()));

                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                // Bodies of 400 and 500 replies are parsed like 200 ones, so success here means
                // the reply had a readable status, not that the server accepted the request. Any
                // other status leaves result false and jsonResponse unchanged.
                if (httpResponse.getStatusLine().getStatusCode() == 200 ||
                    httpResponse.getStatusLine().getStatusCode() == 400 ||
                    httpResponse.getStatusLine().getStatusCode() == 500) {
                    String response_json = EntityUtils.toString(httpResponse.getEntity());

                    jsonResponse = response_json;

                    try{
                        Gson gson = new Gson();
                        response = gson.fromJson(response_json, new Response().getClass());

                        // A missing "status" object, or an empty body for which Gson returns null,
                        // throws a NullPointerException here. It is caught and leaves result
                        // false, while jsonResponse already holds the body.
                        statusCode = response.status.code;
                        statusMSG = response.status.message;

                        result = true;
                    }catch(JsonSyntaxException e){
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

            // If this object never parsed a reply, for example after a timeout, statusCode is
            // null. jsonResponse is "" when no 200, 400 or 500 body was read.
            mGetShareDeviceListener.onGetShareDeviceTaskFinish(result, statusCode, jsonResponse);

            mGetShareDeviceTask = null;
        }

    }

    /**
     * Gson target that mirrors only the {"status": {"code", "message"}} part of the reply; other
     * keys in the body are ignored.
     */
    private class Response {
        private class Status {
            String code;
            String message;
        }

        Status status;
    }

    // get information
    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMSG;
    }

    public String getJsonResponse(){
        return jsonResponse;
    }

    /**
     * Returns the time passed to the constructor, not a value taken from the reply.
     */
    public String getTime(){
        return time;
    }
}
