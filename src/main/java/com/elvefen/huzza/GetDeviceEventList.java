/*
 * Fetches a device's event list for a time span from the server by form POST on an AsyncTask and
 * delivers it through GetDeviceEventListListener. The constructor keeps the token, device id,
 * start and end time, range and detail strings, and startGetDeviceEventListTask passes them in
 * that order to a new task. doInBackground parses the JSON reply into the status fields and
 * mDeviceEventList. onPostExecute then hands the array to the listener on the main thread before
 * reporting the outcome. The getters read the same shared fields afterwards, and
 * mGetDeviceEventListTask tracks the running task for cancellation.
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

    public class GetDeviceEventList {
        private final String GET_DEVICE_EVENT_LIST_URL = "/cvr/v1/user/get_event_list";
        private Response response;
        private GetDeviceEventListTask mGetDeviceEventListTask = null;
        private GetDeviceEventListListener mGetDeviceEventListListener;
        /**
         * Null until a reply is parsed. After a successful parse it is never null, because a
         * missing event_list becomes an empty array.
         */
        private DeviceEventList[] mDeviceEventList = null;

        private String token;
        private String device_id;
        private String start_time;
        private String end_time;
        private String range;
        private String detail;
        private String statusCode = null;
        private String statusMSG = null;

        public GetDeviceEventList(GetDeviceEventListListener mGetDeivceEventListListener, String token,
                String device_id, String start_time, String end_time, String range, String detail) {
            this.mGetDeviceEventListListener = mGetDeivceEventListListener;
            this.token = token;
            this.device_id = device_id;
            this.start_time = start_time;
            this.end_time = end_time;
            this.range = range;
            this.detail = detail;
        }

        /**
         * Builds a new task per call because an AsyncTask executes only once. The argument order
         * matches params[0..5].
         */
        public void startGetDeviceEventListTask() {
            try {
                mGetDeviceEventListTask = new GetDeviceEventListTask();
                mGetDeviceEventListTask.execute(token, device_id, start_time, end_time, range, detail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Calls onCancelled directly instead of cancel(), so the request keeps running. Once the
         * task is marked cancelled, the framework skips onPostExecute, so neither listener method
         * is called.
         */
        public void cancelGetDeviceRecordingListTask() {
            if (mGetDeviceEventListTask != null) {
                mGetDeviceEventListTask.onCancelled();
            }
        }
        
        public String getStatusCode() {
        	return statusCode;
        }
        
        public String getStatusMsg() {
        	return statusMSG;
        }
        
        public DeviceEventList[] getDeviceRecordingList() {
        	return mDeviceEventList;
        }
        
        public class GetDeviceEventListTask extends AsyncTask<String, Void, Boolean> {
            private String token;
            private String device_id;
            private String start_time;
            private String end_time;
            private String range;
            private String detail;

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // Acts only on the registered task. When called directly, isCancelled() is false,
                // so cancel(false) marks the task cancelled without interrupting it. The
                // framework's own later call finds the field null and stops here.
                if (mGetDeviceEventListTask == this) {
                    mGetDeviceEventListTask.cancel(this.isCancelled());
                    mGetDeviceEventListTask = null;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                // Set to true only when a 200, 400 or 500 reply parses with a status object.
                boolean result = false;

                this.token = params[0];
                this.device_id = params[1];
                this.start_time = params[2];
                this.end_time = params[3];
                this.range = params[4];
                this.detail = params[5];

                String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_EVENT_LIST_URL;
                HttpPost httpRequest = new HttpPost(url);

                List<NameValuePair> p = new ArrayList<NameValuePair>();
                p.add(new BasicNameValuePair("token", token));
                p.add(new BasicNameValuePair("device_id", device_id));
                p.add(new BasicNameValuePair("start_time", start_time));
                p.add(new BasicNameValuePair("end_time", end_time));
                p.add(new BasicNameValuePair("range", range));
                p.add(new BasicNameValuePair("detail", detail));

                try {
                    // Asks the server to close the connection after this reply rather than keeping
                    // it open.
                    httpRequest.addHeader("Connection", "close");
                    httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
                    HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                    // Bodies of 400 and 500 replies are parsed too, so the server's error code and
                    // message reach getStatusCode and getStatusMsg with result true. Other status
                    // codes leave result false.
                    if (httpResponse.getStatusLine().getStatusCode() == 200 || 
                    		httpResponse.getStatusLine().getStatusCode() == 400 ||
                    		httpResponse.getStatusLine().getStatusCode() == 500) {
                        String response_json = EntityUtils.toString(httpResponse.getEntity());
                        try {
                            // Expects a reply shaped like
                            // {"status":{"code":..,"message":..},"event_list":[{"id":..,"time":..,...}]}.
                            // An empty body gives null from Gson and a missing status throws; both
                            // are caught below as NullPointerException.
                            response = new Gson().fromJson(response_json, new Response().getClass());
                            statusCode = response.status.code;
                            statusMSG = response.status.message;
                            mDeviceEventList = response.event_list;
                            // Maps an absent or null event_list to an empty array, so listeners
                            // can iterate without a null check after a successful parse. Example:
                            // {"status":{"code":"1","message":"ok"}} yields statusCode "1" and a
                            // zero-length array.
                            if(mDeviceEventList == null) {
                            	mDeviceEventList = new DeviceEventList[0];
                            }
                            result = true;
                            
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch(NullPointerException e) {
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
                // Called before the finish callback whatever the result. On failure it receives
                // the previous array, or null if no reply has ever been parsed.
                mGetDeviceEventListListener.onGetDeviceEventListTaskDataReceived(mDeviceEventList);
                mGetDeviceEventListListener.onGetDeviceEventListTaskFinish(result);
                // Releases the task once both listener calls have returned. The status fields and
                // the array stay readable through the getters.
                mGetDeviceEventListTask = null;
            }

        }
        
        /**
         * Gson sets these fields reflectively, hence the unused-warning suppression.
         */
        @SuppressWarnings("unused")
        private class Response {
            Status status;
            DeviceEventList[] event_list;

            private class Status {
                String code;
                String message;
            }
        }

        /**
         * Both methods run on the main thread, data first and then the boolean outcome. Neither
         * runs after a cancel.
         */
        public interface GetDeviceEventListListener {
            public void onGetDeviceEventListTaskDataReceived(DeviceEventList[] mDeviceEventList);
            
            public void onGetDeviceEventListTaskFinish(boolean result);
        }

        @SuppressWarnings("unused")
        public class DeviceEventList implements Serializable{
            public String id;
            public String time;
            public String type;
            public String snapshot;
            public String clip;
            public String description;
        }
    }
