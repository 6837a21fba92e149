/*
 * Runs one web API request on an Android AsyncTask and reports the outcome through a callback.
 * Subclasses set the request entity, extra headers and accepted status codes in their
 * constructors. Then execute sends the request off the main thread and parses the reply with Gson
 * into the subclass's response type. In onPostExecute it stores the reply for getResponse and
 * tells the callback whether the status code is one of the accepted ones.
 */
package com.elvefen.huzza.webapi.task;

import android.os.AsyncTask;
import android.util.Log;

import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.webapi.WebApiRequestExecutor;
import com.elvefen.huzza.webapi.WebApiTask;
import com.elvefen.huzza.webapi.WebApiTaskCallback;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

public abstract class ElvefenWebApiTask<T extends ElvefenWebApiResponse> implements WebApiTask {
	private static final String LOG_TAG = "ElvefenWebApiTask";
	
	private final String mUrl;
	private final Class<T> mResponseType;
	private final ArrayList<BasicNameValuePair> mHttpHeaderList;
	private final ArrayList<String> mValidStatusCodeList;
	private final int mRetryCount;
	private final int mTimeout;
	private WebApiTaskCallback mCallback;
	private T mResponse;
	private HttpEntity mHttpEntity;
	
	protected ElvefenWebApiTask(String urlpath, Class<T> responseType) {
		this(urlpath, responseType, 1);
	}
	
	protected ElvefenWebApiTask(String urlpath, Class<T> responseType, int retryCount) {
		// The default timeout of 10000 is passed unchanged to the request executor.
		this(urlpath, responseType, retryCount, 10000);
	}
	
	protected ElvefenWebApiTask(String urlpath, Class<T> responseType, int retryCount, int timeout) {
		mUrl = HuzzaDefine.DATABASE_SERVER_IP + urlpath;
		mResponseType = responseType;
		mRetryCount = retryCount;
		mTimeout = timeout;
		mHttpHeaderList = new ArrayList<BasicNameValuePair>();
		// Every request carries a Connection: close header ahead of any header a subclass adds.
		mHttpHeaderList.add(new BasicNameValuePair("Connection", "close"));
		mValidStatusCodeList = new ArrayList<String>();
	}
	
	protected void setHttpEntity(HttpEntity httpEntity) {
		mHttpEntity = httpEntity;
	}
	
	protected void addHttpHedaer(String key, String value) {
		mHttpHeaderList.add(new BasicNameValuePair(key, value));
	}
	
	protected void addValidStatusCode(String statusCode) {
		mValidStatusCodeList.add(statusCode);
	}
	
	protected T getResponse() {
		return mResponse;
	}
	
	@Override
	public void execute() {
		// Cleared first, so getResponse returns null until this run's onPostExecute stores the new
		// result.
		mResponse = null;
		new InternalTask().execute(new Void[0]);
	}

	@Override
	public void setCallback(WebApiTaskCallback callback) {
		mCallback = callback;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
	}
	
	private boolean checkResponseCompleteness(ElvefenWebApiResponse response) {
		return (response != null &&
				response.status != null &&
				response.status.code != null &&
				response.status.message != null);
	}
	
	/**
	 * With an empty list no code matches, so every complete response is reported as unsuccessful.
	 */
	private boolean checkResponseStatusCode(String statusCode) {
		for (String validStatusCode : mValidStatusCodeList) {
			if (statusCode.equals(validStatusCode)) {
				return true;
			}
		}
		return false;
	}
	
	private class InternalTask extends AsyncTask<Void, Void, T> {
		@Override
		protected T doInBackground(Void... arg0) {
			String responseJsonString = WebApiRequestExecutor.execute(
					mUrl, mHttpEntity, mHttpHeaderList, mRetryCount, mTimeout);
			T response = null;
			// A null string from the executor and a parse failure both leave response null, which
			// onPostExecute reports as an incomplete response.
			if (responseJsonString != null) {
				try {
					response = new Gson().fromJson(responseJsonString, mResponseType);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "parse response Json failed");
				}			
			}

			return response;
		}
		
		@Override
		protected void onPostExecute(T response) {
			mResponse = response;
			if (mCallback != null) {
				// Passing the completeness check guarantees that status.code is non-null before it
				// is compared below.
				if (checkResponseCompleteness(response) == false) {
					mCallback.onTaskFinished(ElvefenWebApiTask.this, false, "incomplete response");
				}
				else {
					boolean successful = checkResponseStatusCode(response.status.code);
					mCallback.onTaskFinished(ElvefenWebApiTask.this, successful, response.status.message);
				}
			}
		}
	}
	
	@Override
	public abstract boolean canBeSaved();
	@Override
	public abstract String toSavedJsonString();
}
