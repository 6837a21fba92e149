/*
 * Uploads a device event to the server as a multipart POST whose text parts are token, dev and
 * type and whose file part holds the file at the given path. The work runs on a background
 * AsyncTask that parses the JSON reply with Gson into a status, kept as strings, and an info block
 * of device, time, type and file. The outer object stores the request values and the parsed
 * results, which the worker thread writes. The listener receives only a boolean, so callers read
 * the status and info getters from within the callback.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.utility.Log;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class DeviceEvent {

    private DeviceEventTask mDeviceEventTask = null;
    private DeviceEventListener mDeviceEventListener;

    /**
     * Unlike the card info classes, this code is a String because the reply's status code is
     * mapped as a String.
     */
    private String statusCode = null;
    private String statusMSG = null;
    private Response response;

    /**
     * The four info fields keep their previous value when a reply omits the matching key.
     */
    private String infoDevice = null;
    private String infoTime = null;
    private String infoType = null;
    private String infoFile = null;

    private final String DEVICE_EVENT_URL = "/cam/v1/event";
    private String token, deviceID, type, filePath;

    /**
     * Only stores the values; filePath must name a readable file by the time the task sends the
     * request.
     */
    public DeviceEvent(DeviceEventListener DeviceEventListener, String token, String deviceID, String type, String filePath) {

        mDeviceEventListener = DeviceEventListener;

        this.token = token;
        this.deviceID = deviceID;
        this.type = type;
        this.filePath = filePath;
    }

    /**
     * A new task is created per call because an AsyncTask executes at most once. Exceptions from
     * execute are printed and swallowed, and no callback follows.
     */
    public void startDeviceEventTask() {

        try {
            mDeviceEventTask = new DeviceEventTask();
            mDeviceEventTask.execute(token, deviceID, type, filePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelDeviceEventTask() {
        if (mDeviceEventTask != null) {
            // Calls the task's onCancelled directly, which clears mDeviceEventTask when it still
            // refers to that task.
            mDeviceEventTask.onCancelled();
        }
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMSG;
    }

    public String getInfoDevice() {
        return infoDevice;
    }

    public String getInfoTime() {
        return infoTime;
    }

    public String getInfoType() {
        return infoType;
    }

    public String getInfoFile() {
        return infoFile;
    }

    public class DeviceEventTask extends AsyncTask<String, Void, Boolean> {

        private String token, deviceID, type, filePath;

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cancel(isCancelled());
            // This guard keeps a later task's reference from being cleared.
            if (mDeviceEventTask == this) {
                mDeviceEventTask = null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = false;

            // The parameter order here must match the execute call in startDeviceEventTask.
            token = params[0];
            deviceID = params[1];
            type = params[2];
            filePath = params[3];

            String url = HuzzaDefine.DATABASE_SERVER_IP + DEVICE_EVENT_URL;

            HttpPost httpRequest = new HttpPost(url);
            List<NameValuePair> p = new ArrayList<NameValuePair>();

            p.add(new BasicNameValuePair("token", token));
            p.add(new BasicNameValuePair("dev", deviceID));
            p.add(new BasicNameValuePair("type", type));
            p.add(new BasicNameValuePair("file", filePath));

            // BROWSER_COMPATIBLE mode writes part headers the way browsers do for form uploads.
            MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                for (int i = 0; i < p.size(); i++) {
                    // The "file" entry's value is treated as a path and sent as a FileBody, so the
                    // file itself is uploaded, not its path. A path that cannot be read makes the
                    // send fail, and the outer catch turns that into false.
                    if (p.get(i).getName().equals("file")) {
                        File f = new File(p.get(i).getValue());
                        FileBody fileBody = new FileBody(f);
                        mpEntity.addPart("file", fileBody);

                    } else {
                        // Every other entry becomes a UTF-8 text part named after its key, such as
                        // "dev" for the device ID.
                        mpEntity.addPart(
                                p.get(i).getName(),
                                new StringBody(p.get(i).getValue(), Charset.forName("UTF-8")));
                    }
                }

                httpRequest.setEntity(mpEntity);

                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

                Log.d("ansel", "Http response: " + httpResponse.getStatusLine().getStatusCode() + "\n\n");

                // Bodies of 400 and 500 replies are parsed as well, so the error status code and
                // message reach the getters; other HTTP codes leave everything unchanged and
                // result false.
                if ((httpResponse.getStatusLine().getStatusCode() == 200) || (httpResponse.getStatusLine().getStatusCode() == 400) || (httpResponse.getStatusLine().getStatusCode() == 500)) {
                    String response_json = EntityUtils.toString(httpResponse.getEntity());
                    try {

                        Gson gsonResponse = new Gson();

                        response = gsonResponse.fromJson(response_json, new Response().getClass());

                        statusCode = response.status.code;
                        statusMSG = response.status.message;

                        // If the reply has no info object, the NullPointerException is caught
                        // below. statusCode and statusMSG are already set, yet the result stays
                        // false.
                        if (response.info.device != null)
                            infoDevice = response.info.device;
                        if (response.info.time != null)
                            infoTime = response.info.time;
                        if (response.info.type != null)
                            infoType = response.info.type;
                        if (response.info.file != null)
                            infoFile = response.info.file;


                        // The result is true once parsing succeeds, whatever the status code says;
                        // the caller must inspect getStatusCode.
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
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only the boolean is passed; the listener must be non-null here, since this runs on
            // the main thread after doInBackground returns.
            mDeviceEventListener.onDeviceEventTaskFinish(result);

            mDeviceEventTask = null;
        }
    }

    /**
     * Gson binds these fields to the JSON keys by name, and every value in the reply is read as a
     * String.
     */
    @SuppressWarnings("unused")
    private class Response {

        Info info;
        Status status;

        private class Info {
            String device, time, type, file;
        }

        private class Status {
            String code, message;
        }
    }

    public interface DeviceEventListener {
        /**
         * A false result covers network errors, HTTP codes other than 200, 400 and 500, unreadable
         * JSON, and a reply without status or info.
         */
        void onDeviceEventTaskFinish(boolean result);
    }
}
