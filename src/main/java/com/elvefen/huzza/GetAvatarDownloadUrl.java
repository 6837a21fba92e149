/*
 * Asks the server for an avatar download URL with a form POST on an AsyncTask and reports through
 * GetAvatarDownloadUrlListener whether a reply was parsed. The constructor keeps the token, API
 * key, API token and time, and startGetAvatarDownloadUrlTask passes them in that order to a new
 * task. That task's doInBackground fills statusCode, statusMSG and downloadURL from the JSON
 * reply. After the listener fires on the main thread, the three getters return those values.
 * mGetAvatarDownloadUrlTask refers to the running task and is cleared when the task finishes or is
 * cancelled.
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

public class GetAvatarDownloadUrl {
    private final String GET_AVATAR_DOWNLOAD_URL = "/v1/user/get_avatar_download_url";
    private Response response;
    private GetAvatarDownloadUrlTask mGetAvatarDownloadUrlTask = null;
    private GetAvatarDownloadUrlListener mGetAvatarDownloadUrlListener;
    private String token;
    private String apiKey;
    private String apiToken;
    private String time;
    private String statusCode = null;
    private String statusMSG = null;
    /**
     * Taken from the reply's top-level URL field. It is null until a reply is parsed, and also
     * null when the reply has no such field.
     */
    private String downloadURL = null;

    public GetAvatarDownloadUrl(GetAvatarDownloadUrlListener mGetAvatarDownloadUrlListener, String token,
            String apiKey, String apiToken, String time) {
        this.mGetAvatarDownloadUrlListener = mGetAvatarDownloadUrlListener;
        this.token = token;
        this.apiKey = apiKey;
        this.apiToken = apiToken;
        this.time = time;
    }

    /**
     * Builds a new task per call because an AsyncTask runs only once. The argument order must
     * match params[0..3] in doInBackground.
     */
    public void startGetAvatarDownloadUrlTask() {
        try {
            mGetAvatarDownloadUrlTask = new GetAvatarDownloadUrlTask();
            mGetAvatarDownloadUrlTask.execute(token, apiKey, apiToken, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelGetAvatarDownloadUrlTask() {
        if (mGetAvatarDownloadUrlTask != null) {
            // Invokes the callback itself instead of cancel(), so the HTTP call keeps running and
            // the framework then calls onCancelled instead of onPostExecute.
            mGetAvatarDownloadUrlTask.onCancelled();
        }
    }
    
    public String getStatusCode() {
    	return statusCode;
    }
    
    public String getStatusMsg() {
    	return statusMSG;
    }
    
    public String getDownloadURL() {
    	return downloadURL;
    }

    public class GetAvatarDownloadUrlTask extends AsyncTask<String, Void, Boolean> {
        private String token;
        private String apiKey;
        private String apiToken;
        private String time;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs on every invocation, whether or not this task is registered. When called
            // directly, isCancelled() is false, so cancel(false) marks the task cancelled without
            // interrupting the request. The framework then calls onCancelled again instead of
            // onPostExecute, and that second cancel changes nothing further.
            cancel(this.isCancelled());
            // Clears the field only if it still refers to this task, so cancelling an older task
            // does not drop a newer one started since.
            if (mGetAvatarDownloadUrlTask == this) {
                mGetAvatarDownloadUrlTask = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // True only when a 200, 400 or 500 reply parses with a status object. Timeouts and
            // every other failure return false.
            boolean result = false;
            this.token = params[0];
            this.apiKey = params[1];
            this.apiToken = params[2];
            this.time = params[3];

            String url = HuzzaDefine.DATABASE_SERVER_IP + GET_AVATAR_DOWNLOAD_URL;
            HttpPost httpRequest = new HttpPost(url);

            List<NameValuePair> p = new ArrayList<NameValuePair>();
            p.add(new BasicNameValuePair("token", token));
            p.add(new BasicNameValuePair("api_key", apiKey));
            p.add(new BasicNameValuePair("api_token", apiToken));
            p.add(new BasicNameValuePair("time", time));
            try {
                // Form-encodes token, api_key, api_token and time as UTF-8. This request sets no
                // Connection header.
                httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                // Bodies of 400 and 500 replies are parsed like 200 ones, so their code and
                // message reach the getters and the result is true.
                if (httpResponse.getStatusLine().getStatusCode() == 200 || 
                		httpResponse.getStatusLine().getStatusCode() == 400 ||
                		httpResponse.getStatusLine().getStatusCode() == 500) {
                    String response_json = EntityUtils.toString(httpResponse.getEntity());
                    try {
                        // Expects a reply shaped like
                        // {"status":{"code":...,"message":...},"URL":...}. An empty body makes
                        // Gson return null, which lands in the NullPointerException handler.
                        response = new Gson().fromJson(response_json, new Response().getClass());
                        statusCode = response.status.code;
                        statusMSG = response.status.message;
                        // Reached only when status is present. If status is missing, the exception
                        // thrown at response.status.code skips this line, and all three fields
                        // keep their prior values.
                        downloadURL = response.URL;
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
            // Runs on the main thread. True means a reply was parsed, not that the server reported
            // success, so callers read getStatusCode and getDownloadURL.
            mGetAvatarDownloadUrlListener.onGetAvatarDownloadUrlTaskFinish(result);
            mGetAvatarDownloadUrlTask = null;
        }

    }

    private class Response {
        Status status;
        String URL;

        private class Status {
            String code;
            String message;
        }
    }

    /**
     * Called once on the main thread for each run that is not cancelled.
     */
    public interface GetAvatarDownloadUrlListener {
        public void onGetAvatarDownloadUrlTaskFinish(boolean result);
    }
}
