/*
 * Deletes one device card record on the server by sending card_id, mac, api key, token and time as
 * a form-encoded body on a DELETE request, run on a background AsyncTask. The outer object stores
 * the constructor arguments and, once a reply arrives, its raw text, the JSON status code and
 * message, and a CardInfo built from the reply. The inner task writes those fields from the worker
 * thread, and onPostExecute hands the result to the listener on the main thread. Callers
 * construct, call startDeviceCardinfoDeleteTask, and read the getters inside or after the
 * callback.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DeviceCardinfoDelete {

    public static final String TAG = "DeviceCardinfoDelete";

    private DeviceCardinfoDeleteTask mDeviceCardinfoDeleteTask = null;
    private DeviceCardinfoDeleteListener mDeviceCardinfoDeleteListener;
    private Response response;

    /**
     * Holds the code from the JSON status object, not the HTTP status; it stays -1 until a reply
     * body is parsed.
     */
    private int statusCode = -1;
    private String statusMSG = null;

    /**
     * Appended to HuzzaDefine.DATABASE_SERVER_IP to form the full request URL.
     */
    private final String DEVICE_CARDINFO_URL = "/sigmu/v1/device_cardinfo";
    private String card_id, mac, apiKey, apiToken, time;

    private CardInfo mCardInfo = null;

    private String response_string = null;

    /**
     * Only stores the request values and the listener; nothing is sent until
     * startDeviceCardinfoDeleteTask runs.
     */
    public DeviceCardinfoDelete(DeviceCardinfoDeleteListener DeviceCardinfoDeleteListener, String _card_id, String _mac, String _apiKey, String _apiToken, String _time) {

        mDeviceCardinfoDeleteListener = DeviceCardinfoDeleteListener;
        card_id = _card_id;
        mac = _mac;
        apiKey = _apiKey;
        apiToken = _apiToken;
        time = _time;

    }

    public void setListener(DeviceCardinfoDeleteListener DeviceCardinfoDeleteListener) {
        this.mDeviceCardinfoDeleteListener = DeviceCardinfoDeleteListener;
    }

    /**
     * A new task is created on every call because an AsyncTask instance can execute only once.
     * Exceptions from execute are printed and swallowed, and in that case the listener is never
     * called.
     */
    public void startDeviceCardinfoDeleteTask() {
        try {
            mDeviceCardinfoDeleteTask = new DeviceCardinfoDeleteTask();
            mDeviceCardinfoDeleteTask.execute(card_id, mac, apiKey, apiToken, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the running task and clears the reference; does nothing if no task was started or
     * it already finished.
     */
    public void cancelDeviceCardinfoDeleteTask() {
        if (mDeviceCardinfoDeleteTask != null) {
            // cancel(false) does not interrupt a request already in flight, but once cancelled
            // AsyncTask runs onCancelled instead of onPostExecute, so the listener is not
            // notified.
            mDeviceCardinfoDeleteTask.cancel(false);
            mDeviceCardinfoDeleteTask = null;
        }
    }


    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMSG;
    }

    /**
     * Raw body of the last 200, 400 or 500 reply; null if no such reply was read.
     */
    public String getResponse() {
        return response_string;
    }

    /**
     * Returns the CardInfo built from the reply's value object, or null if no reply was parsed.
     */
    public CardInfo getEditDeviceCardinfo() {
        return mCardInfo;
    }


    public class DeviceCardinfoDeleteTask extends AsyncTask<String, Void, Boolean> {

        private String card_id, mac, apiKey, apiToken, time;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // The reference is cleared only if it still points at this task, so a newer task
            // started after this one keeps its reference.
            if (mDeviceCardinfoDeleteTask == this) {
                mDeviceCardinfoDeleteTask = null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;

            // The index order must match the argument order in startDeviceCardinfoDeleteTask.
            card_id = params[0];
            mac = params[1];
            apiKey = params[2];
            apiToken = params[3];
            time = params[4];

            List<NameValuePair> p = new ArrayList<NameValuePair>();

            p.add(new BasicNameValuePair("card_id", card_id));
            p.add(new BasicNameValuePair("mac", mac));
            p.add(new BasicNameValuePair("api_key", apiKey));
            p.add(new BasicNameValuePair("api_token", apiToken));
            p.add(new BasicNameValuePair("time", time));

            String url = HuzzaDefine.DATABASE_SERVER_IP + DEVICE_CARDINFO_URL;

            // A DELETE that carries a body is needed here because the fields go in the form
            // entity, not in the URL.
            HttpDeleteWithBody httpDeleteWithBody = new HttpDeleteWithBody(url);

            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(p, "UTF-8");

                httpDeleteWithBody.setEntity(entity);

                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpDeleteWithBody);

                // Bodies of 400 and 500 replies are parsed as well, so their status code and
                // message still reach the getters. Any other HTTP code leaves the result false and
                // the fields unchanged.
                if ((httpResponse.getStatusLine().getStatusCode() == 200) || (httpResponse.getStatusLine().getStatusCode() == 400) || (httpResponse.getStatusLine().getStatusCode() == 500)) {
                    response_string = EntityUtils.toString(httpResponse.getEntity());
                    try {
                        Gson response_json = new Gson();

                        response = response_json.fromJson(response_string, new Response().getClass());

                        // If the reply lacks status or value, the NullPointerException is caught
                        // by the generic handler below and the result stays false. For example, a
                        // body with a status object but no value sets statusCode and statusMSG but
                        // leaves mCardInfo unset.
                        statusCode = response.status.code;
                        statusMSG = response.status.message;

                        // Only index, time and nickname come from the reply; card_id and cloud_id
                        // are passed as empty strings.
                        mCardInfo = new CardInfo(response.value.index, "", "", response.value.time, response.value.nickname);

                        // Only a JSON status code of 1200 yields true. Any other code still sets
                        // statusCode, statusMSG and mCardInfo, but the listener receives false.
                        if (statusCode == 1200) {
                            result = true;
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (Exception e) {

                        Log.d("ansel", "Exception e:" + e.toString() + "\n\n");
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


            // Runs on the main thread; the listener must be non-null by this point, whether set in
            // the constructor or through setListener.
            mDeviceCardinfoDeleteListener.onDeviceCardinfoDeleteTaskFinish(result, mCardInfo);
            mDeviceCardinfoDeleteTask = null;

        }
    }

    // HttpDelete variant that can carry a request body
    public static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        /**
         * getMethod returns this name, so the request line says DELETE while the entity-enclosing
         * base class allows setEntity to attach a body.
         */
        public static final String METHOD_NAME = "DELETE";

        public String getMethod() {
            return METHOD_NAME;
        }

        /**
         * URI.create throws IllegalArgumentException for a malformed string.
         */
        public HttpDeleteWithBody(final String uri) {
            super();
            setURI(URI.create(uri));
        }

        public HttpDeleteWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        public HttpDeleteWithBody() {
            super();
        }
    }

    /**
     * Gson fills these fields by matching JSON keys to field names; fields that are never read
     * still document the reply shape.
     */
    @SuppressWarnings("unused")
    private class Response {

        Status status;
        Value value;

        private class Status {
            int code;
            String message;
        }

        private class Value {
            String card_id;
            String cloud_id;
            String index;
            String level;
            String nickname;
            int time;
        }
    }

    /**
     * Receives false on any network, HTTP or parse failure, or on a status code other than 1200;
     * _cardInfo may then be null.
     */
    public interface DeviceCardinfoDeleteListener {
        void onDeviceCardinfoDeleteTaskFinish(boolean result, CardInfo _cardInfo);
    }
}
