/*
 * Fetches one user's purchase list from the server on a background thread and tells a listener
 * only whether a readable reply came back. The constructor stores the credentials and time.
 * startGetPurchaseListTask passes them as four positional strings to a new AsyncTask. Its
 * doInBackground posts them as JSON, then writes the raw body and the parsed status code and
 * message into fields of the outer object. onPostExecute hands the boolean to the listener on the
 * main thread, after which the getters can read those fields.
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

public class GetPurchaseList {

    private GetPurchaseListTask mGetPurchaseListTask = null;
    private GetPurchaseListListener mGetPurchaseListListener;

    private String statusCode = null;
    private String statusMSG = null;
    /**
     * Starts empty rather than null, so getJsonResponse returns "" when no 200, 400 or 500 body
     * was read, for example after a timeout.
     */
    private String jsonResponse = "";

    private String UserID;
    private String APIKey;
    private String APIToken;
    private String time;

    private Response response;

    private final String GetPurchaseList_URL = "/v1/user/get_available_purchase_list";

    public GetPurchaseList(GetPurchaseListListener getPurchaseListListener, String UserID, String APIKey, String APIToken, String time){
        this.mGetPurchaseListListener = getPurchaseListListener;
        this.UserID = UserID;
        this.APIKey = APIKey;
        this.APIToken = APIToken;
        this.time = time;
    }

    public void startGetPurchaseListTask(){
        try {
            mGetPurchaseListTask = new GetPurchaseListTask();
            // The argument order must match the args indexes read in doInBackground: 0 user id, 1
            // API key, 2 API token, 3 time.
            mGetPurchaseListTask.execute(UserID, APIKey, APIToken, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelGetPurchaseListTask(){
        if(mGetPurchaseListTask != null){
            // Calls the callback directly instead of cancel(); the callback asks the framework to
            // cancel and clears the field. A cancelled AsyncTask gets onCancelled instead of
            // onPostExecute, so the listener is not called.
            mGetPurchaseListTask.onCancelled();
        }
    }

    public interface GetPurchaseListListener {
        public void onGetPurchaseListTaskFinish(boolean success);
    }

    public class GetPurchaseListTask extends AsyncTask<String, Void, Boolean> {

        private String UserID;
        private String APIKey;
        private String APIToken;
        private String time;

        GetPurchaseListTask(){
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // the framework calls this again after a manual cancel, when the field is already cleared
            if (mGetPurchaseListTask != null) {
                // On a manual call isCancelled() is still false, so this is cancel(false): the
                // running request is not interrupted and doInBackground runs to its end.
                mGetPurchaseListTask.cancel(isCancelled());
            }
            mGetPurchaseListTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Becomes true only when a body was read and its status object parsed. A 400 or 500
            // reply with a valid status also counts as success, so callers must check
            // getStatusCode.
            boolean result = false;
            UserID = args[0];
            APIKey = args[1];
            APIToken = args[2];
            time = args[3];
            String url = HuzzaDefine.DATABASE_SERVER_IP + GetPurchaseList_URL;

            HttpPost httpRequest = new HttpPost(url);
            try {
                JSONObject jsonobj = new JSONObject();
                jsonobj.put("cloudId", UserID);
                jsonobj.put("api_key", APIKey);
                jsonobj.put("api_token", APIToken);
                jsonobj.put("time", time);
                httpRequest.addHeader("content-type", "application/json");
                httpRequest.addHeader("Connection", "close");
                httpRequest.setEntity(new StringEntity(jsonobj.toString()));

                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                if (httpResponse.getStatusLine().getStatusCode() == 200 ||
                    httpResponse.getStatusLine().getStatusCode() == 400 ||
                    httpResponse.getStatusLine().getStatusCode() == 500) {
                    String response_json = EntityUtils.toString(httpResponse.getEntity());

                    // Stored before parsing, so the raw body stays available through
                    // getJsonResponse even when Gson fails.
                    jsonResponse = response_json;

                    try{
                        Gson gson = new Gson();
                        response = gson.fromJson(response_json, new Response().getClass());

                        // Gson returns null for an empty body, and a body without "status" leaves
                        // status null. Either case throws the NullPointerException caught below
                        // and leaves result false.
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

            // Runs on the main thread after doInBackground, so the fields written there can be
            // read through the getters from inside this listener call.
            mGetPurchaseListListener.onGetPurchaseListTaskFinish(result);

            mGetPurchaseListTask = null;
        }

    }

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
     * Returns the time given to the constructor; the task's own time field is a separate copy
     * taken from args.
     */
    public String getDate(){
        return time;
    }
}
