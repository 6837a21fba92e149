/*
 * Fetches sharing information for a token and delivers the parsed list and a success flag to a
 * listener. startGetShareInfoTask passes the token to a new AsyncTask. Its doInBackground sends
 * the token as a UTF-8 form-encoded POST, parses status and share_info from the reply with Gson,
 * and stores them in the outer object. onPostExecute then calls the data callback before the
 * finish callback, on the main thread, and clears the task field.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetShareInfo {

    private GetShareInfoTask mGetShareInfoTask = null;
    private GetShareInfoListener mGetShareInfoListener;

    private String token;
    private String statusCode = null;
    private String statusMSG = null;

    private ShareInfoList mShareInfoList = null;
    /**
     * Filled by Gson from the reply's share_info object, so these field names must match its JSON
     * keys.
     */
    public class ShareInfoList implements Serializable
    {
        public String doc_type;
        public String update_time;
        public ShareList[] share_list;
    }

    private Response response;

    private final String GET_SHARE_INFO_URL = "/cvr/v1/get_share_info";

    public GetShareInfo(GetShareInfoListener GetShareInfoListener, String token){
        this.mGetShareInfoListener = GetShareInfoListener;

        this.token = token;
    }

    public void startGetShareInfoTask(){
        try {
            mGetShareInfoTask = new GetShareInfoTask();
            // The single argument becomes args[0] in doInBackground.
            mGetShareInfoTask.execute(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelGetShareInfoTask(){
        if(mGetShareInfoTask != null){
            // Goes through the callback rather than cancel(). After a cancel, AsyncTask calls
            // onCancelled instead of onPostExecute, so neither listener method runs.
            mGetShareInfoTask.onCancelled();
        }
    }

    public interface GetShareInfoListener {
        public void onGetShareInfoTaskDataReceived(ShareInfoList ShareInfoList);
        public void onGetShareInfoTaskFinish(boolean success);
    }

    public class GetShareInfoTask extends AsyncTask<String, Void, Boolean> {
        private String token;

        GetShareInfoTask(){
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // the framework calls this again after a manual cancel, when the field is cleared or holds a newer task
            if (mGetShareInfoTask == this) {
                mGetShareInfoTask.cancel(isCancelled());
                mGetShareInfoTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            token = args[0];

            String url = HuzzaDefine.DATABASE_SERVER_IP + GET_SHARE_INFO_URL;

            HttpPost httpRequest = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("token",token));

            try {
                httpRequest.addHeader("Connection", "close");
                // The token goes as a form field rather than JSON, so no content-type header is
                // set here; UrlEncodedFormEntity carries its own form content type.
                httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

                if (httpResponse.getStatusLine().getStatusCode() == 200 ||
                    httpResponse.getStatusLine().getStatusCode() == 400 ||
                    httpResponse.getStatusLine().getStatusCode() == 500)
                {
                    String response_json = EntityUtils.toString(httpResponse.getEntity());

                    try{
                        Gson gson = new Gson();
                        response = gson.fromJson(response_json, new Response().getClass());

                        // Order matters: if status is missing, the NullPointerException fires
                        // before share_info is copied, so mShareInfoList stays null and result
                        // false. If status is present but share_info is not, result is true with a
                        // null list.
                        statusCode = response.status.code;
                        statusMSG = response.status.message;
                        mShareInfoList = response.share_info;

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

            // Called on failure as well, so the listener may receive null; it runs before
            // onGetShareInfoTaskFinish.
            mGetShareInfoListener.onGetShareInfoTaskDataReceived(mShareInfoList);

            mGetShareInfoListener.onGetShareInfoTaskFinish(result);

            mGetShareInfoTask = null;
        }

    }

    /**
     * Gson target for {"status": {...}, "share_info": {...}}; the raw body is not kept anywhere.
     */
    private class Response {
        private class Status {
            String code;
            String message;
        }

        Status status;
        ShareInfoList share_info;
    }

    // get information
    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMSG;
    }

    public ShareInfoList GetShareInfoList() {
        return mShareInfoList;
    }

}
