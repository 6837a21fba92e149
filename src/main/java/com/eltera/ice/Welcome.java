/*
 * Launch screen that decides where the user goes next. On resume it checks the OS release and
 * hardware; on a supported device, or after the user taps Continue on the warning, a worker thread
 * waits two seconds and posts message 100 to the UI handler. That message runs initChecking on the
 * main thread. initChecking needs network access: it loads saved credentials, and with a stored
 * token starts the MQTT service and opens the camera list or the camera setup flow; otherwise it
 * swaps the welcome layout for the login layout. mViewID records which layout is shown and decides
 * whether the delayed check is started.
 */
package com.eltera.ice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.addcamera.AddICEActivity;
import com.eltera.ice.util.PahoMQTTService;
import com.eltera.ice.util.Utility;

public class Welcome extends BasicActivity {
	private static final String TAG = "Welcome";
	/**
	 * Compared case-insensitively with Build.HARDWARE; a match shows the video decoding warning
	 * whatever the OS release is.
	 */
	private static final String DEVICE_CHIP = "mt6589";
	/**
	 * Lowest OS release treated as supported; see compareVersions.
	 */
	private static final String ANDROID_VERSION = "4.0.3";
	private Context mContext = this;
	/**
	 * Holds LoginViews.WELCOME or LoginViews.LOGIN. Only WELCOME lets onResume and the warning's
	 * Continue button schedule initChecking.
	 */
	private int mViewID;
	private RelativeLayout mWelcomeRL;
	private RelativeLayout mLoginRL;
	private ImageView mICEIcon;
	private TextView mAppModeTxt;
	private RelativeLayout mSigninBtn;
	private RelativeLayout mCreateAccountBtn;

	/**
	 * Created with the activity, so it is bound to the main thread's looper. initChecking can
	 * therefore touch views even though the request comes from a sleeping worker thread. What code
	 * 100 is the only one handled.
	 */
	private Handler uiMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				initChecking();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Default is the welcome layout; the extra below can switch straight to login.
		mViewID = LoginViews.WELCOME;

		setContentView(R.layout.activity_welcome);
		try {
			// getExtras gives null for an intent with no extras. The resulting exception is
			// swallowed, so the welcome layout stays. An absent key reads as false.
			Boolean showLogin = getIntent().getExtras().getBoolean("show login");
			if (showLogin) {
				mViewID = LoginViews.LOGIN;
				showView(mViewID);
			}
		} catch (Exception e) {
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// compareVersions returns -1 only when the installed release is lower. This branch
		// therefore passes for 4.0.3 and above: "4.1" against "4.0.3" gives 1, while "4.0" gives
		// -1 and falls to the warning.
		if(compareVersions(Build.VERSION.RELEASE,ANDROID_VERSION) != -1 && !Build.HARDWARE.equalsIgnoreCase(DEVICE_CHIP)){
			if (mViewID == LoginViews.WELCOME) {
				// The two-second pause runs off the main thread; the result comes back through
				// uiMessageHandler.
				new Thread() {
					public void run() {

						try {
							sleep(2000);
							Message msg = new Message();
							msg.what = 100;
							uiMessageHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
			}
		} else {
			showHintDialog(mContext.getResources().getString(R.string.warning),
						mContext.getResources().getString(R.string.cantDecodeVideo));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the whole task to the background; the event is then still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showHintDialog(String title, String msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		// Continue starts the same delayed initChecking as onResume, so the app carries on despite
		// the warning. Quit finishes the activity. The dialog cannot be cancelled, so the user
		// must pick one of the two.
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(msg).setCancelable(false)
				.setNegativeButton(getResources().getString(R.string.conti), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mViewID == LoginViews.WELCOME) {
							new Thread() {
								public void run() {

									try {
										sleep(2000);
										Message msg = new Message();
										msg.what = 100;
										uiMessageHandler.sendMessage(msg);
									} catch (Exception e) {
										e.printStackTrace();
									}
								};
							}.start();
						}
					}
				}).setPositiveButton(getResources().getString(R.string.quit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		AlertDialog alertDialog = alertBuilder.create();
		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	private int compareVersions(String installedVersion, String expectedVersion){
		int result = -1;
		String version1 = installedVersion;
		String version2 = expectedVersion;
		//trailing '.0' components are removed before comparing
		if(version1.contains(".")){
			while(version1.substring(version1.lastIndexOf(".")+1).equals("0")){
				version1 = version1.substring(0, version1.lastIndexOf("."));
			}
		}

		if(version2.contains(".")){
			while(version2.substring(version2.lastIndexOf(".")+1).equals("0")){
				version2 = version2.substring(0, version2.lastIndexOf("."));
			}
		}

		String[] v1components = version1.split("\\.");
		String[] v2components = version2.split("\\.");

		// Only the shared prefix is compared here. For example, "5" against "4.0.3" stops at 5
		// versus 4 and returns 1.
		int len = Math.min(v1components.length, v2components.length);
		for(int i=0; i<len; i++){
			result = new Integer(v1components[i]).compareTo(Integer.parseInt(v2components[i]));
			if(result != 0){
				return result;
			}
		}

		// Reached when the shared prefix is equal. For example, "4.0" becomes "4", which ties with
		// the first part of "4.0.3", and 1 component against 3 yields -1.
		result = integerCompare(v1components.length,v2components.length);
		return result;
	}

	/**
	 * Three-way comparison that gives exactly -1, 0 or 1.
	 */
	private int integerCompare(int x, int y){
		int result = 0;
		if(x < y){
			result = -1;
		} else if (x > y){
			result = 1;
		}
		return result;
	}

	private void initChecking() {
		// Without a network the user can only dismiss a dialog that finishes the activity.
		if (Utility.isInternetAvailable(this)) {
			// 1. load the saved client token and user info
			try {
				Utility.loadClientToken(this);
				Utility.loadUserName(this);
				Utility.loadUserId(this);
				Utility.loadUserPwd(this);
				Utility.loadUserEmail(this);
				Utility.loadExpiration(this);
				Utility.loadEmailVerified(this);
			} catch (Exception e) {
				// A loading failure is only logged; the token check below then decides with
				// whatever was loaded.
				e.printStackTrace();
			}

			// check if login?
			if (Utility.getClientToken(this) != null) {

				// A stored token counts as signed in. The MQTT service is started only when it is
				// not already connected.
				if (!PahoMQTTService.isMQTTServiceConnected()) {
					PahoMQTTService.serviceStart(mContext);
				}

				WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
				// When checkSSID is true, the user is taken to the setup flow's CONNECT_TO_ICE
				// page with the current SSID; otherwise the camera list opens.
				if (!Utility.checkSSID(wifiManager)) {
					Intent intent = new Intent();
					intent.setClass(mContext, MainList.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setClass(mContext, AddICEActivity.class);
					intent.putExtra("PAGE", "CONNECT_TO_ICE");
					intent.putExtra("SSID",
							Utility.getCurrentSSID(this));
					startActivity(intent);
				}
			} else {
				// With no token, show the login layout and record it, so later resumes do not
				// schedule the check again.
				mViewID = LoginViews.LOGIN;
				showView(mViewID);
			}
		} else {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getResources().getString(R.string.warning))
					.setMessage(getResources().getString(R.string.noNetworkConnectivity))
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							}).show();
		}
	}

	/**
	 * Looks the layouts up on every call, so it works from onCreate and from initChecking alike.
	 * The login branch also wires the buttons, the debug label (shown only in debug mode) and the
	 * version text. Those views are set up only once the login layout is shown.
	 */
	private void showView(int TargetView) {

		mWelcomeRL = (RelativeLayout) findViewById(R.id.welcome_layout);
		mLoginRL = (RelativeLayout) findViewById(R.id.login_layout);

		if(TargetView == LoginViews.WELCOME){
			mWelcomeRL.setVisibility(View.VISIBLE);
			mLoginRL.setVisibility(View.INVISIBLE);
		}else{
			mWelcomeRL.setVisibility(View.INVISIBLE);
			mLoginRL.setVisibility(View.VISIBLE);
			mAppModeTxt = (TextView) findViewById(R.id.txt_debug);
			if(!Utility.getICEAppDebugMode(mContext)){
				mAppModeTxt.setVisibility(View.GONE);
			}else{
				mAppModeTxt.setVisibility(View.VISIBLE);
			}

			mICEIcon = (ImageView) findViewById(R.id.login_image);
			// A long press is consumed and does nothing else.
			mICEIcon.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					return true;
				}
				
			});

			mSigninBtn = (RelativeLayout) findViewById(R.id.iconbtn_signin);
			mSigninBtn.setOnClickListener(mSignInBtnListener);

			mCreateAccountBtn = (RelativeLayout) findViewById(R.id.iconbtn_add_account);
			mCreateAccountBtn.setOnClickListener(mCreateAccountBtnListener);

			TextView ver = (TextView)findViewById(R.id.welcome_txt_version);
			ver.setText(getResources().getString(R.string.version) + Utility.getAppVersion(mContext));
		}
	}

	private View.OnClickListener mSignInBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Welcome.this, Login.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener mCreateAccountBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(Welcome.this, Registration.class);
			startActivity(intent);
		}
	};

	/**
	 * View ids, kept distinct from the handler's message code 100.
	 */
	private class LoginViews {
		public static final int WELCOME = 101;
		public static final int LOGIN	= 102;
	}
}
