/*
 * Updates one device card record on the server by sending card_id, cloud_id, mac, index, api key,
 * token, time and nickname as a form-encoded PUT on a background AsyncTask. The outer object keeps
 * the constructor values and, after a reply, its raw text, the JSON status code and message, and a
 * CardInfo built from the reply's value object. The worker thread writes these fields, and
 * onPostExecute passes the outcome and the CardInfo to the listener on the main thread. Callers
 * construct, call startDeviceCardinfoEditTask, then read the getters.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DeviceCardinfoEdit {

    public static final String TAG = "DeviceCardinfoEdit";

    private DeviceCardinfoEditTask mDeviceCardinfoEditTask = null;
    private DeviceCardinfoEditListener mDeviceCardinfoEditListener;
    private Response response;

    /**
     * Set from the reply's JSON status object, not the HTTP code; it stays -1 until a body is
     * parsed.
     */
    private int statusCode = -1;
    private String statusMSG = null;

    private final String DEVICE_CARDINFO_URL = "/sigmu/v1/device_cardinfo";
    private String card_id, cloud_id, mac, apiKey, apiToken, time, nickname, index;

    private CardInfo mCardInfo = null;

    private String response_string = null;

    /**
     * The parameter order differs from the execute order: index is fourth there but fourth from
     * last here.
     */
    public DeviceCardinfoEdit(DeviceCardinfoEditListener DeviceCardinfoEditListener, String _card_id, String _cloud_id, String _mac, String _index, String _apiKey, String _apiToken, String _time, String _nickname) {

        mDeviceCardinfoEditListener = DeviceCardinfoEditListener;
        card_id = _card_id;
        cloud_id = _cloud_id;
        mac = _mac;
        apiKey = _apiKey;
        apiToken = _apiToken;
        time = _time;
        nickname = _nickname;
        index = _index;

    }

    public void setListener(DeviceCardinfoEditListener DeviceCardinfoEditListener) {
        this.mDeviceCardinfoEditListener = DeviceCardinfoEditListener;
    }

    /**
     * Each call makes a fresh task because an AsyncTask runs only once. Exceptions from execute
     * are printed, and the listener is then never called.
     */
    public void startDeviceCardinfoEditTask() {
        try {
            mDeviceCardinfoEditTask = new DeviceCardinfoEditTask();
            mDeviceCardinfoEditTask.execute(card_id, cloud_id, mac, index, apiKey, apiToken, time, nickname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDeviceCardinfoEditTask() {
        if (mDeviceCardinfoEditTask != null) {
            // Invokes the task's onCancelled, which clears mDeviceCardinfoEditTask when it still
            // refers to that task.
            mDeviceCardinfoEditTask.onCancelled();
        }
    }


    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMSG;
    }

    /**
     * Raw body of the last 200, 400 or 500 reply, or null.
     */
    public String getResponse() {
        return response_string;
    }

    /**
     * Returns the CardInfo from the last parsed reply, or null.
     */
    public CardInfo getEditDeviceCardinfo() {
        return mCardInfo;
    }


    public class DeviceCardinfoEditTask extends AsyncTask<String, Void, Boolean> {

        private String card_id, cloud_id, mac, apiKey, apiToken, time, nickname, index;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel(isCancelled());
            // The check keeps a newer task's reference intact if this one finishes being cancelled
            // later.
            if (mDeviceCardinfoEditTask == this) {
                mDeviceCardinfoEditTask = null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;

            // These indexes follow the execute call: card_id, cloud_id, mac, index, apiKey,
            // apiToken, time, nickname.
            card_id = params[0];
            cloud_id = params[1];
            mac = params[2];
            index = params[3];
            apiKey = params[4];
            apiToken = params[5];
            time = params[6];
            nickname = params[7];

            List<NameValuePair> p = new ArrayList<NameValuePair>();

            p.add(new BasicNameValuePair("card_id", card_id));
            p.add(new BasicNameValuePair("cloud_id", cloud_id));
            p.add(new BasicNameValuePair("mac", mac));
            p.add(new BasicNameValuePair("index", index));
            p.add(new BasicNameValuePair("api_key", apiKey));
            p.add(new BasicNameValuePair("api_token", apiToken));
            p.add(new BasicNameValuePair("time", time));
            p.add(new BasicNameValuePair("nickname", nickname));

            String url = HuzzaDefine.DATABASE_SERVER_IP + DEVICE_CARDINFO_URL;

            Log.d(TAG, "HttpPut: " + url + "\n\n");

            HttpPut httpPut = new HttpPut(url);

            try {
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(p, "UTF-8");

                httpPut.setEntity(entity);

                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpPut);

                // Bodies of 400 and 500 replies are parsed too, so the server's status code and
                // message reach the getters. Other HTTP codes leave the result false.
                if ((httpResponse.getStatusLine().getStatusCode() == 200) || (httpResponse.getStatusLine().getStatusCode() == 400) || (httpResponse.getStatusLine().getStatusCode() == 500)) {
                    response_string = EntityUtils.toString(httpResponse.getEntity());
                    try {
                        Gson response_json = new Gson();

                        response = response_json.fromJson(response_string, new Response().getClass());

                        statusCode = response.status.code;
                        statusMSG = response.status.message;

                        // All five CardInfo values come from the reply; a missing status or value
                        // object throws a NullPointerException, which is caught below, leaving
                        // result false.
                        mCardInfo = new CardInfo(response.value.index, response.value.card_id, response.value.cloud_id, response.value.time, response.value.nickname);

                        // The result becomes true as soon as parsing succeeds, whatever the JSON
                        // status code. Callers must check getStatusCode to tell success from a
                        // server-reported error.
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
                // Any other failure, including I/O errors while sending or reading, is printed and
                // leaves result false.
                e.printStackTrace();
            }


            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);


            // Called on the main thread with mCardInfo, which is null if no reply was parsed; the
            // listener must be set by now.
            mDeviceCardinfoEditListener.onDeviceCardinfoEditTaskFinish(result, mCardInfo);
            mDeviceCardinfoEditTask = null;

        }
    }

    /**
     * The field names must match the JSON keys, because Gson binds them by name.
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
            String nickname;
            int time;
        }
    }

    /**
     * A true result means only that a 200, 400 or 500 body was parsed; it does not mean the edit
     * succeeded.
     */
    public interface DeviceCardinfoEditListener {
        void onDeviceCardinfoEditTaskFinish(boolean result, CardInfo _cardInfo);
    }

}
