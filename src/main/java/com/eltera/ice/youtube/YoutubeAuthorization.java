/*
 * Runs a device-code sign-in for a Google account, then sends the account's name, mail and refresh
 * token through ICEManager. Each resume asks the API thread for a device code and a verification
 * page. The user code is then shown and the page opens in the WebView. WebView callbacks detect
 * approval and the live events edit page, which starts a chain on the API thread: token, account
 * info, then the account update. Each step stores its results in activity fields that the next
 * step reads. Success or going back opens YoutubeMessage with a different youtube_view extra.
 */
package com.eltera.ice.youtube;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeAuthorization extends BasicActivity implements View.OnClickListener {
	private static final String TAG = "YoutubeAuthorization";
	
	private ImageView backImg;
	private TextView title;
	private TextView message;
	private WebView webView;
	private RelativeLayout hintLayout;
	private Button doneButton;
	
	private String deviceCode;
	private String userCode;
	private String accessToken;
	private String refreshToken;
	private String youtubeName;
	private String youtubeMail;
	
	private ICEManager iceManager = new ICEManager(this);
	private ElteraJson elteraJson;
	/**
	 * Created without a Looper, this handler binds to the thread that builds the activity, the
	 * main thread, so its handleMessage may touch views.
	 */
	private UiHandler uiHandler = new UiHandler();
	private ApiHandler apiHandler;
	
	/**
	 * The apiHandler and uiHandler codes overlap. This 0 sent to apiHandler matches
	 * GET_GOOGLE_AUTH and runs the authorization step, while sent to uiHandler it shows the user
	 * code.
	 */
	private static final int SET_USER_CODE = 0;
	
	private static final int GET_GOOGLE_AUTH = 0;
	private static final int GET_GOOGLE_TOKEN = 1;
	private static final int GET_GOOGLE_ACCOUNT_INFO = 2;
	private static final int UPDATE_GOOGLE_TOKEN = 3;
	
	private static final int AUTH_FINISH = 1;
	private static final int CHANGE_TITLE = 2;
	
	private static String CHECK_YOUTUBE_LIVE_URL = ICEManager.GOOGLE_SERVER + "/my_live_events?action_create_live_event=1";
	private static String YOUTUBE_LIVE_URL  = ICEManager.GOOGLE_SERVER + "/my_live_events";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube_authorization);
		findViews();
		
		// Network calls run on this separate thread. start() must come before getLooper(), and the
		// thread lives until onDestroy quits its looper.
		HandlerThread apiThread = new HandlerThread("apiThread");
		apiThread.start();
		
		apiHandler = new ApiHandler(apiThread.getLooper());		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting stops the API thread, and messages still queued there are dropped.
		apiHandler.getLooper().quit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, so returning to the activity requests a fresh device code and
		// user code, replacing the earlier ones.
		apiHandler.sendEmptyMessage(SET_USER_CODE);
	}
	
	private void findViews(){
		title = (TextView)findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.youtube_title));
		backImg = (ImageView)findViewById(R.id.btn_title_left);
		backImg.setOnClickListener(this);
		backImg.setImageResource(R.drawable.btn_back_selector);
		backImg.setVisibility(View.VISIBLE);
		message = (TextView)findViewById(R.id.message);
		webView = (WebView)findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();
		webView.setWebViewClient(new ICEWebViewClient(uiHandler));
		hintLayout = (RelativeLayout)findViewById(R.id.hintLayout);
		doneButton = (Button)findViewById(R.id.done);
		doneButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.done:
				// Reloads the create-live-event page so the WebView client checks again which page
				// comes up.
				webView.loadUrl(CHECK_YOUTUBE_LIVE_URL);
				break;
			case R.id.btn_title_left:
				// Both this button and the hardware back key open YoutubeMessage with
				// youtube_login and finish this activity.
				Intent backIntetn = new Intent();
				backIntetn.putExtra("youtube_view", "youtube_login");
				backIntetn.setClass(this, YoutubeMessage.class);
				startActivity(backIntetn);
				finish();
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intetn = new Intent();
			intetn.putExtra("youtube_view", "youtube_login");
			intetn.setClass(this, YoutubeMessage.class);
			startActivity(intetn);
			finish();
			return true;
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	private class ApiHandler extends Handler{
	
		public ApiHandler(Looper looper) {
			super(looper);
		}
		
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg.what === " + msg.what);
			// Each successful step posts the next code to this same handler, so the steps run one
			// after another on this thread. A JSONException stops the chain.
			switch(msg.what){
				case GET_GOOGLE_AUTH:
					elteraJson = iceManager.getGoogleAuthorization();
					if(elteraJson != null){
						JSONObject jsonObject = (JSONObject) elteraJson.getJsonObj();
						try {
							String url = jsonObject.getString("verification_url");
							deviceCode = jsonObject.getString("device_code");
							userCode = jsonObject.getString("user_code");
							uiHandler.sendEmptyMessage(SET_USER_CODE);
							// WebView calls must happen on the UI thread, so the load is posted
							// there.
							runOnUiThread(() -> webView.loadUrl(url));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					break;
				case GET_GOOGLE_TOKEN:
					elteraJson = iceManager.getGoogleToken(deviceCode);
					if(elteraJson != null){
						JSONObject jsonObject = (JSONObject) elteraJson.getJsonObj();
						try {
							accessToken = jsonObject.getString("access_token");
							refreshToken = jsonObject.getString("refresh_token");
							apiHandler.sendEmptyMessage(GET_GOOGLE_ACCOUNT_INFO);						} 
						catch (JSONException e){
							e.printStackTrace();
						}
					}
					break;
				case GET_GOOGLE_ACCOUNT_INFO:
					elteraJson = iceManager.getGoogleAccountInfo(accessToken);
					if(elteraJson != null){
						JSONObject jsonObject = (JSONObject) elteraJson.getJsonObj();
						try {
							youtubeName = jsonObject.getString("displayName");
							// Only the first entry of emails is used. An empty array makes get(0)
							// throw JSONException, which ends the chain.
							JSONObject emailJson = (JSONObject) jsonObject.getJSONArray("emails").get(0);
							youtubeMail = emailJson.getString("value");
							apiHandler.sendEmptyMessage(UPDATE_GOOGLE_TOKEN);			
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case UPDATE_GOOGLE_TOKEN:
					// As in the steps above, a null result ends the flow.
					elteraJson = iceManager.updateYoutubeAccount(youtubeName, youtubeMail, refreshToken, iceManager.getToken());
					// Only status 200 finishes. Any other status leaves the activity open with no
					// message.
					if(elteraJson != null && elteraJson.getStatusCode() == 200){
						uiHandler.sendEmptyMessage(AUTH_FINISH);
					}
					break;
			}
		}
	}
	
	private class UiHandler extends Handler{
		
		public void handleMessage(Message msg) {
			switch(msg.what){
				case SET_USER_CODE:
					title.setText(getResources().getString(R.string.signIn));
					message.setText("User Code: " + userCode);				
					break;
				case AUTH_FINISH:
					Intent finishIntent = new Intent();
					finishIntent.putExtra("youtube_view", "youtube_finish");
					finishIntent.setClass(YoutubeAuthorization.this, YoutubeMessage.class);
					startActivity(finishIntent);
					finish();
					break;
				case CHANGE_TITLE:
					String titleString = (String)msg.obj;
					title.setText(titleString);
					break;
			}
		}
	}
	
	private class ICEWebViewClient extends WebViewClient{
		
		private Handler uiHandler;
		/**
		 * Set once the approval page finishes, and cleared after the oops page or the edit-page
		 * resource is seen. It picks which oops branch runs.
		 */
		boolean isApproval;
		public ICEWebViewClient(Handler uiHandler) {
			this.uiHandler = uiHandler;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d(TAG, "onPageFinished url : " + url);
			if(url.contains("oauth2/device/approval")){
				Log.d(TAG, "contains oauth2/device/approval === ");
				// The title message is queued on the main thread, where this callback also runs,
				// so the sleep below delays both it and the next load by 500 ms.
				changeTitleMessage(getResources().getString(R.string.youtube_live_event_setup));
				try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
				isApproval = true;
				webView.loadUrl(CHECK_YOUTUBE_LIVE_URL);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG, "onPageStarted url : " + url);
			// Right after approval, the hint with the Done button is shown. Otherwise a warning
			// dialog with the enable message appears. Both branches load the live events page.
			if(url.contains("oops")){
				Log.d(TAG, "contains oops === " + isApproval);
				if(isApproval){
					isApproval = false;
					hintLayout.setVisibility(View.VISIBLE);
					webView.loadUrl(YOUTUBE_LIVE_URL);
				} else {
					webView.loadUrl(YOUTUBE_LIVE_URL);
					Utility.showAlertDialog(YoutubeAuthorization.this, getResources().getString(R.string.warning), getResources().getString(R.string.youtube_enable_message));
				}				
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.d(TAG, "onLoadResource url : " + url);
			// The live event edit page loading means live streaming is enabled for the account
			if(url.contains("yts/cssbin/www-my_live_events_edit")){
				Log.d(TAG, "contains my_live_events_edit === ");
				
				// Each matching resource load queues another token request. The hint and WebView
				// are hidden before the API chain takes over.
				isApproval = false;
				hintLayout.setVisibility(View.GONE);
				webView.setVisibility(View.INVISIBLE);
				apiHandler.sendEmptyMessage(GET_GOOGLE_TOKEN);
			}
		}
		
		/**
		 * UiHandler casts obj back to a String, so CHANGE_TITLE must carry a string.
		 */
		private void changeTitleMessage(String title){
			Message msg = new Message();
			msg.what = CHANGE_TITLE;
			msg.obj = title;
			this.uiHandler.sendMessage(msg); 
		}	
	}
}
