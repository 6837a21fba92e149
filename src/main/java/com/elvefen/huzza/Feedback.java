/*
 * Sends a user's feedback text to the server as a form POST on an AsyncTask and reports a boolean
 * outcome through FeedbackListener. The constructor stores the listener and the token, API key and
 * text, and startFeedbackTask hands those three strings to a new FeedbackTask. Its doInBackground
 * posts them, parses the JSON reply and writes the status code and message into the outer fields.
 * onPostExecute then calls the listener on the main thread, after which getStatusCode and
 * getStatusMsg return the parsed values. mFeedbackTask tracks the running task so that
 * cancelFeedbackTask and the task callbacks can clear it.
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

    public class Feedback {
        /**
         * Path appended to HuzzaDefine.DATABASE_SERVER_IP to form the full POST URL.
         */
        private final String FEEDBACK_URL = "/v1/user/feedback";
        private LoginResponse response;
        private FeedbackTask mFeedbackTask = null;
        private FeedbackListener mFeedbackListener;
        private String token;
        private String apiKey;
        private String content;
        /**
         * Written by the worker thread and read by the getters. Neither field is cleared when a
         * run starts, so a run that fails to parse leaves the values from an earlier run, or null.
         */
        private String statusCode = null;
        private String statusMSG = null;        

        public Feedback(FeedbackListener mFeedbackListener, String token, String apiKey, String content) {
            this.mFeedbackListener = mFeedbackListener;
            this.token = token;
            this.apiKey = apiKey;
            this.content = content;

        }

        /**
         * Each call builds a fresh task because an AsyncTask can execute only once. The three
         * strings arrive in doInBackground as params[0..2] in this order.
         */
        public void startFeedbackTask() {
            try {
                mFeedbackTask = new FeedbackTask();
                mFeedbackTask.execute(token, apiKey, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Calls the task's onCancelled callback directly rather than cancel(), so the request
         * keeps running on its worker thread. Once the task is marked cancelled, the framework
         * skips onPostExecute and the listener is not called.
         */
        public void cancelFeedbackTask() {
            if (mFeedbackTask != null) {
                mFeedbackTask.onCancelled();
            }
        }
        
        public String getStatusCode() {
        	return statusCode;
        }
        
        public String getStatusMsg() {
        	return statusMSG;
        }
        
        public class FeedbackTask extends AsyncTask<String, Void, Boolean> {
            private String token;
            private String apiKey;
            private String content;

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Acts only on the task that is still registered. When this is called directly,
                // isCancelled() is false, so cancel(false) marks the task cancelled without
                // interrupting its thread. The framework's own later call finds the field already
                // null and stops here.
                if (mFeedbackTask == this) {
                    mFeedbackTask.cancel(this.isCancelled());
                    mFeedbackTask = null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Stays false unless a reply with status 200, 400 or 500 parses into a status
                // object. Any exception leaves it false.
                boolean result = false;
                this.token = params[0];
                this.apiKey = params[1];
                this.content = params[2];

                String url = HuzzaDefine.DATABASE_SERVER_IP + FEEDBACK_URL;
                HttpPost httpRequest = new HttpPost(url);

                List<NameValuePair> p = new ArrayList<NameValuePair>();
                p.add(new BasicNameValuePair("token", token));
                p.add(new BasicNameValuePair("api_key", apiKey));
                p.add(new BasicNameValuePair("content", content));
                try {
                    // Asks the server to close the connection after replying, so no keep-alive
                    // connection is left open.
                    httpRequest.addHeader("Connection", "close");
                    // Form-encodes the three pairs as UTF-8, e.g.
                    // token=a&api_key=b&content=hi+there for the text "hi there".
                    httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
                    HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                    
                    // Bodies of 400 and 500 replies are parsed the same way as 200 ones, so the
                    // server's error code and message reach the getters and the result is true.
                    // Any other status code skips parsing and yields false.
                    if (httpResponse.getStatusLine().getStatusCode() == 200 || 
                    		httpResponse.getStatusLine().getStatusCode() == 400 ||
                    		httpResponse.getStatusLine().getStatusCode() == 500) {
                        String response_json = EntityUtils.toString(httpResponse.getEntity());
                        try {
                            // Gson fills LoginResponse from the JSON's status object. An empty
                            // body makes Gson return null, and a missing status leaves
                            // response.status null; both cases end in the NullPointerException
                            // handler with result false.
                            response = new Gson().fromJson(response_json, new LoginResponse().getClass());
                            statusCode = response.status.code;
                            statusMSG = response.status.message;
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
                // Runs on the main thread. The result says only that a reply was parsed, so
                // callers read getStatusCode for the server's outcome.
                mFeedbackListener.onFeedbackTaskFinish(result);
                mFeedbackTask = null;
            }

        }

        /**
         * Gson target for a reply shaped like {"status":{"code":...,"message":...}}.
         */
        private class LoginResponse {
            Status status;

            private class Status {
                String code;
                String message;
            }
        }

        /**
         * Called once on the main thread for each run that is not cancelled.
         */
        public interface FeedbackListener {
            public void onFeedbackTaskFinish(boolean result);
        }
    }
