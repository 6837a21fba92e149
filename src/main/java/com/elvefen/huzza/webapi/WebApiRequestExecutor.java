/*
 * Sends one HTTP POST and retries only when an attempt ends in InterruptedIOException, which
 * includes socket timeouts. The body is returned for status 200, 400 or 500. Any other status, any
 * other exception, or using up all attempts leaves the result null.
 */
package com.elvefen.huzza.webapi;

import android.util.Log;

import com.elvefen.huzza.HuzzaDefine;

import java.io.InterruptedIOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WebApiRequestExecutor {
    private static final String LOG_TAG = "Huzza-" + WebApiRequestExecutor.class.getSimpleName();
    
    public static String execute(String url, HttpEntity httpEntity, ArrayList<BasicNameValuePair> httpHeaderList, int retryTime, int timeout) {        
        String httpResponseString = null;
        
        try {
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.setEntity(httpEntity);
            for (BasicNameValuePair httpHeader : httpHeaderList) {
                httpRequest.addHeader(httpHeader.getName(), httpHeader.getValue());
            }
            
            // retryTime is the total number of attempts, so zero or less sends nothing. Each
            // attempt builds a new client with the given timeout and reuses the same request
            // object.
            for (int i = 0; i < retryTime; i++) {
                try {
                    HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(timeout).execute(httpRequest);
                    
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // Bodies for 400 and 500 are returned the same way as for 200. The status code
                    // is not returned, so the caller gets only the body text.
                    if ((statusCode == HttpStatus.SC_OK) || (statusCode == HttpStatus.SC_BAD_REQUEST)
                            || (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
                        httpResponseString = EntityUtils.toString(httpResponse.getEntity());
                        break;
                    } else {
                        Log.e(LOG_TAG, "request failed, response status code = " + statusCode);
                        // Any status not listed above ends the loop at once, with no retry.
                        break;
                    }
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "request timeout, retry count = " + i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "request failed");
        }
        
        return httpResponseString;
    }
}
