/*
 * Uploads a local image file as the user's avatar to the server as a multipart POST, then reports
 * the server's status code and message. The caller builds the object with credentials and a file
 * path, then calls startUploadAvatarTask. An AsyncTask sends the request off the UI thread and
 * fills the shared statusCode and statusMSG fields. It then calls the listener on the UI thread,
 * after which the getters hold that reply.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class UploadAvatar {
	private UploadAvatarTask mUploadAvatarTask = null;
	private UploadAvatarListener mUploadAvatarListener;
	private Response response;
	/**
	 * statusCode and statusMSG stay null until a reply body is parsed, so a failed request leaves
	 * them null or holding the values of an earlier run.
	 */
	private String token,filePath,apiKey,apiToken,time,statusCode = null,statusMSG = null;
	private final String UPLOAD_AVATAR_URL = "/v1/user/upload_avatar";

	public UploadAvatar(UploadAvatarListener UploadAvatarListener,String token,String filePath,String apiKey,String apiToken,String time) {
		this.mUploadAvatarListener = UploadAvatarListener;
		this.token = token;
		this.filePath = filePath;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	/**
	 * Each call builds a new task, because an AsyncTask instance can only be executed once. The
	 * argument order must match the params indexes 0 to 4 read in doInBackground.
	 */
	public void startUploadAvatarTask() {
		try {
			mUploadAvatarTask = new UploadAvatarTask();
			mUploadAvatarTask.execute(token,filePath,apiKey,apiToken,time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cancelUploadAvatarTask() {
		if(null != mUploadAvatarTask) {
			// Calls onCancelled directly rather than cancel(), so the reference is cleared
			// straight away on the calling thread.
			mUploadAvatarTask.onCancelled();
		}
	}
	
	public String getStatusCode() {
		return this.statusCode;
	}
	
	public String getStatusMsg() {
		return this.statusMSG;
	}
	
	public class UploadAvatarTask extends AsyncTask<String,Void,Boolean> {
		private String token,filePath,apiKey,apiToken,time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			// Clears the outer reference only if it still points at this task, so a newer task
			// started afterwards is not dropped.
			if (mUploadAvatarTask == this) {
				mUploadAvatarTask = null;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];
			filePath = params[1];
			apiKey = params[2];
			apiToken = params[3];
			time = params[4];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + UPLOAD_AVATAR_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("file", filePath));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));
			MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			try {
				for(int i=0;i<p.size();i++)
				{
					// Only the "file" entry is treated as a path and sent as a FileBody with the
					// file's bytes. The other four go as UTF-8 text parts, so five pairs become
					// four text parts and one file part.
					if(p.get(i).getName().equals("file"))
					{
						File f = new File(p.get(i).getValue());
						FileBody fileBody = new FileBody(f);
						mpEntity.addPart("file", fileBody);
					}
					else
					{
						mpEntity.addPart(p.get(i).getName(),new StringBody(p.get(i).getValue(), Charset.forName(HTTP.UTF_8)));
					}
				}
				httpRequest.setEntity(mpEntity);
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Bodies with status 200, 400 or 500 are expected to carry the JSON status object.
				// Any other status leaves result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200 || 
						httpResponse.getStatusLine().getStatusCode() == 400 || 
						httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// True means the server's reply was parsed, not that the avatar was
						// accepted; callers must check getStatusCode.
						result = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch(NullPointerException e){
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
			// Runs on the UI thread after doInBackground, so the listener may touch views and read
			// the getters here; the listener must not be null.
			mUploadAvatarListener.onUploadAvatarTaskFinish(result);
			mUploadAvatarTask = null;
		}
	}
	
	public interface UploadAvatarListener {
		void onUploadAvatarTaskFinish(boolean success);
	}
	
	private class Response {
		
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
