/*
 * Changes a user's password by sending only the new password in a form POST. The user name and old
 * password travel as HTTP authentication credentials rather than in the body. The caller
 * constructs the object, calls startUserPwdChangeTask, and reads getStatusCode and getStatusMsg
 * after the listener fires. An AsyncTask does the request in the background and fills those shared
 * fields. A 401 reply is reported separately from JSON replies.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UserPwdChange {
	private UserPwdChangeTask mUserPwdChangeTask = null;
	private UserPwdChangeListener mUserPwdChangeListener;
	private Response response;
	/**
	 * user_name and old_pwd are used only as credentials, and new_pwd is the only form field sent.
	 */
	private String user_name,old_pwd,new_pwd,statusCode = null,statusMSG = null;
	private String USER_PWD_CHANGE = "/v1/user/pwd_change";

	public UserPwdChange(UserPwdChangeListener UserPwdChangeListener,String user_name,String old_pwd,String new_pwd) {
		this.mUserPwdChangeListener = UserPwdChangeListener;
		this.user_name = user_name;
		this.old_pwd = old_pwd;
		this.new_pwd = new_pwd;
	}

	/**
	 * Creates a new task each time because an AsyncTask can execute once. The three values are
	 * read by position in doInBackground.
	 */
	public void startUserPwdChangeTask() {
		try {
			mUserPwdChangeTask = new UserPwdChangeTask();
			mUserPwdChangeTask.execute(user_name,old_pwd,new_pwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelUserPwdChangeTask() {
		if(null != mUserPwdChangeTask) {
			mUserPwdChangeTask.onCancelled();
		}
	}
	
	public String getStatusCode() {
		return this.statusCode;
	}
	
	public String getStatusMsg() {
		return this.statusMSG;
	}
	
	public class UserPwdChangeTask extends AsyncTask<String,Void,Boolean> {
		private String user_name,old_pwd,new_pwd;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			// Nulls the reference only when it still points at this task, leaving a newer task
			// untouched.
			if (mUserPwdChangeTask == this) {
				mUserPwdChangeTask = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			user_name = params[0];
			old_pwd = params[1];
			new_pwd = params[2];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + USER_PWD_CHANGE;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("new_pwd", new_pwd));
			try {
				// The URL is parsed so the request can be sent to an explicit host. getPort gives
				// -1 when the URL has no port; for HttpHost that means the scheme's default port,
				// and for AuthScope it means any port.
				URL urlObj = new URL(url);
		        HttpHost host = new HttpHost(urlObj.getHost(), urlObj.getPort(),urlObj.getProtocol());
		        AuthScope scope = new AuthScope(urlObj.getHost(),urlObj.getPort());
		        // The old password is the credential, so the server checks it through HTTP
		        // authentication instead of a form field.
		        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user_name, old_pwd);
		        CredentialsProvider cp = new BasicCredentialsProvider();
		        cp.setCredentials(scope, creds);
		        HttpContext credContext = new BasicHttpContext();
				// The credentials provider goes into a per-request context rather than the shared
				// client, so these credentials apply only to this execute call.
				credContext.setAttribute(ClientContext.CREDS_PROVIDER, cp);
				httpRequest.addHeader("Connection", "close");
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				// The three-argument execute uses the explicit host and the context holding the
				// credentials.
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(host ,httpRequest,credContext);
				if (httpResponse.getStatusLine().getStatusCode() == 200 || 
						httpResponse.getStatusLine().getStatusCode() == 400 || 
						httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// True here only means a status was parsed from the body; success is
						// decided by the code the server put in it.
						result = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch(NullPointerException e){
						e.printStackTrace();
					}
				}
				else if (httpResponse.getStatusLine().getStatusCode() == 401) {
					statusCode = "401";
					statusMSG = EntityUtils.toString(httpResponse.getEntity());
					// Returns true so the listener reads the getters and sees "401" rather than
					// treating this as a network failure.
					result = true;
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
			mUserPwdChangeListener.onUserPwdChangeTaskFinish(result);
			mUserPwdChangeTask = null;
		}
	}
	
	public interface UserPwdChangeListener {
		void onUserPwdChangeTaskFinish(boolean success);
	}
	
	private class Response {
		
		/**
		 * docId is filled by Gson if present in the body, but nothing here reads it.
		 */
		String docId;
		
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
