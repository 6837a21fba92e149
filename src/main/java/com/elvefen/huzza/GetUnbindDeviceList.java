/*
 * Requests a user's unbind history and delivers it as an array plus a success flag, trying again a
 * limited number of times when the request times out. The constructors store the listener, the
 * attempt count (1 for the shorter constructor) and the credentials. startGetUnbindDeviceListTask
 * passes the credentials to a new AsyncTask. Its doInBackground posts them as form fields, keeps
 * the raw body, and turns the reply into an UnbindDeviceList array that is empty when the server
 * reports no history. onPostExecute gives the array and then the flag to the listener on the main
 * thread, and the getters expose the same fields afterwards.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.utility.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetUnbindDeviceList {
    private static final String TAG = "GetUnbindDeviceList";

    private GetUnbindDeviceListTask mGetUnbindDeviceListTask = null;
    private GetUnbindDeviceListListener mGetUnbindDeviceListListener;

    private String statusCode = null;
    private String statusMSG = null;

    private String uid;
    private String apiKey;
    private String apiToken;
    private String time;
    /**
     * Number of attempts, not extra retries: 1 means a single request, while 0 or less skips the
     * loop, leaving result false and the list null.
     */
    private int m_retry_count;

    /**
     * Stays null unless a reply is handled; each successful path sets it to a non-null array,
     * possibly empty.
     */
    private UnbindDeviceList[] mUnbindDeviceList = null;
    public class UnbindDeviceList implements Serializable
    {
        public String uid;
        public String gid;
        public String api_key;
        public String mac;
        public String timestamp;
    }

    private Response response;
    /**
     * Raw body of the last 200, 400 or 500 reply, or null if none was read.
     */
    private String response_string = null;

    private final String GET_UNBIND_DEVICE_LIST_URL = "/cvr/v1/user/get_unbind_device";

    public GetUnbindDeviceList(GetUnbindDeviceListListener getUnbindDeviceListListener, int retry_count, String user_cid, String api_key, String api_token, String time){
        this.mGetUnbindDeviceListListener = getUnbindDeviceListListener;
        this.m_retry_count = retry_count;
        this.uid = user_cid;
        this.apiKey = api_key;
        this.apiToken = api_token;
        this.time = time;
    }

    public GetUnbindDeviceList(GetUnbindDeviceListListener getUnbindDeviceListListener, String user_cid, String api_key, String api_token, String time){
        // One attempt, so a timeout fails the task without another request.
        this(getUnbindDeviceListListener, 1, user_cid, api_key, api_token, time);
    }

    public void startGetUnbindDeviceListTask(){
        try {
            mGetUnbindDeviceListTask = new GetUnbindDeviceListTask();
            mGetUnbindDeviceListTask.execute(uid, apiKey, apiToken, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelGetDeviceRecordingListTask(){
        if(mGetUnbindDeviceListTask != null){
            // Calls the callback directly; after a cancel AsyncTask skips onPostExecute, so
            // neither listener method runs.
            mGetUnbindDeviceListTask.onCancelled();
        }
    }

    public interface GetUnbindDeviceListListener {
        public void onGetUnbindDeviceListTaskDataReceived(UnbindDeviceList[] unbindDeviceList);
        public void onGetUnbindDeviceListTaskFinish(boolean success);
    }

    public class GetUnbindDeviceListTask extends AsyncTask<String, Void, Boolean> {
        private String uid;
        private String apiKey;
        private String apiToken;
        private String time;

        GetUnbindDeviceListTask(){
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // the framework calls this again after a manual cancel, when the field is cleared or holds a newer task
            if (mGetUnbindDeviceListTask == this) {
                mGetUnbindDeviceListTask.cancel(isCancelled());
                mGetUnbindDeviceListTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean result = false;
            uid = args[0];
            apiKey = args[1];
            apiToken = args[2];
            time = args[3];
            String url = HuzzaDefine.DATABASE_SERVER_IP + GET_UNBIND_DEVICE_LIST_URL;
            // The same request object and parameter list are reused on each attempt, which is why
            // the entity is set again inside the loop.
            HttpPost httpRequest = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("api_key", apiKey));
            params.add(new BasicNameValuePair("api_token", apiToken));
            params.add(new BasicNameValuePair("time", time));

            // only a timeout leads to another attempt
            for ( int i=0 ; i<m_retry_count ; i++ )
            {
                try
                {
                    httpRequest.addHeader("Connection", "close");
                    httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                    // Passes a fixed 2000 to getNewHttpClient instead of the HuzzaDefine.TIMEOUT
                    // used by the other requests.
                    HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(2000).execute(httpRequest);
                    if (httpResponse.getStatusLine().getStatusCode() == 200 ||
                            httpResponse.getStatusLine().getStatusCode() == 400 ||
                            httpResponse.getStatusLine().getStatusCode() == 500) {
                        response_string = EntityUtils.toString(httpResponse.getEntity());
                        // Text check before parsing: a body containing this phrase counts as
                        // success with an empty array, and statusCode and statusMSG stay null
                        // because Gson is never run.
                        if ( response_string.contains("no unbind history") )
                        {
                            mUnbindDeviceList = new UnbindDeviceList[0];
                            result = true;
                            break;
                        }

                        Gson gson = new Gson();
                        response = gson.fromJson(response_string, new Response().getClass());

                        statusCode = response.status.code;
                        statusMSG = response.status.message;
                        // A reply without total_unbind_device_list yields null here. That is
                        // replaced by an empty array, so a successful result never hands the
                        // listener null.
                        mUnbindDeviceList = response.total_unbind_device_list;
                        if ( mUnbindDeviceList == null )
                            mUnbindDeviceList = new UnbindDeviceList[0];
                        result = true;
                    } else {
                        // Any other HTTP status falls through to the break below without another
                        // attempt; result stays false and the list stays null.
                        Log.d(TAG, "error code = " + httpResponse.getStatusLine().getStatusCode());
                    }

                    // Any handled reply, whatever its status, ends the loop.
                    break;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    break;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    break;
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "timeout, retry count = " + i);
                    continue;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Runs before the finish callback and passes null when no reply was handled.
            mGetUnbindDeviceListListener.onGetUnbindDeviceListTaskDataReceived(mUnbindDeviceList);
            mGetUnbindDeviceListListener.onGetUnbindDeviceListTaskFinish(result);
            mGetUnbindDeviceListTask = null;
        }
    }

    private class Response {
        private class Status {
            String code;
            String message;
        }

        Status status;
        UnbindDeviceList[] total_unbind_device_list;
    }

    // get information
    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMSG;
    }

    public String getResponse()
    {
        return response_string;
    }

    /**
     * Null before the task ends or when it fails, and an empty array when the server had no unbind
     * history.
     */
    public UnbindDeviceList[] getUnbindDeviceList()
    {
        return mUnbindDeviceList;
    }
}
