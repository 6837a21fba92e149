/*
 * Hosts the add-camera screens in one activity: the PAGE extra picks which fragment goes into the
 * fragment frame and how the title bar, Next button and progress image look. Next either checks
 * that Wi-Fi is on and opens the camera search, or checks the current network and opens the Wi-Fi
 * list, the unable-to-connect screen or the cannot-find screen. The title-right button switches to
 * step 1 in place, and the title-left button acts by current page. A side drawer shows account
 * details, sign-out, a list of web links and the app version. initView reads the intent extras and
 * must run before selectFragment.
 */
package com.eltera.ice.addcamera;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.ice.BasicFragment;
import com.eltera.ice.Welcome;
import com.eltera.ice.MainList;
import com.eltera.ice.MainList.AccountAdapter;
import com.eltera.ice.R;
import com.eltera.ice.VerifyEmail;
import com.eltera.ice.WebActivity;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.util.GlobalValue;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.PahoMQTTService;
import com.eltera.ice.util.SimpleSideDrawer;
import com.eltera.ice.util.TrackConstant;
import com.eltera.ice.util.Utility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class AddICEActivity extends BasicFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener {

	/**
	 * Intent extra key whose value is one of the page constants below; selectFragment and onClick
	 * branch on it.
	 */
	public static final String PAGE = "PAGE";
	public static final String CONNECT_TO_ICE = "CONNECT_TO_ICE";
	public static final String ADD_DEVICE_STEP_1 = "ADD_DEVICE_STEP_1";
	public static final String ADD_DEVICE_STEP_2 = "ADD_DEVICE_STEP_2";
	public static final String ADD_DEVICE_STEP_3 = "ADD_DEVICE_STEP_3";
	public static final String TURN_ON_WIFI = "TURN_ON_WIFI";
	/**
	 * Extra keys for the camera SSID and the last SSID, read once in initView.
	 */
	public static final String SSID = "SSID",LASTSSID = "LASTSSID";
	/**
	 * getClass() gives the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();

	public ImageView ivProgress, btnTitleLeft, btnTitleRight;
	public String mSSID, mPage, mLastSSID = "";
	public Button btnNext;
	public TextView tvTitle;
	private GlobalValue mGlobalValue;
	private EasyTracker easyTracker;
	private ImageView accountImg;
	private SimpleSideDrawer sideDrawer;
	/**
	 * Order matches the rows of the account list: onItemClick opens the entry at the clicked
	 * position.
	 */
	String[] accountListUrl = {
			"http://www.vendor.example/ice360/",
			"http://www.vendor.example/downloads/",
			"http://www.vendor.example/contact-us/",
			"http://www.vendor.example/about-us/" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_ice);
		Log.d(TAG, " onCreate()");
		// The application object, cast to GlobalValue; selectFragment stores the camera SSID in
		// it.
		mGlobalValue = (GlobalValue) getApplicationContext();
		initView();
		initSideDrawer();
		// initView must run first: it reads mPage from the intent and finds the views
		// selectFragment changes.
		selectFragment(mPage);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, " onStart()");
		// Fetched here, not in onCreate, so the sign-out listener set up in initSideDrawer depends
		// on onStart having run before it is tapped.
		easyTracker = EasyTracker.getInstance(getBaseContext());
	}

	private void initView() {

		Log.d(TAG, " initView()");
		ivProgress = (ImageView) findViewById(R.id.ivProgress);

		btnTitleLeft = (ImageView) findViewById(R.id.btn_title_left);
		btnTitleLeft.setVisibility(View.VISIBLE);
		btnTitleLeft.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.txt_title);
		tvTitle.setText(R.string.addCamera);
		btnNext = (Button) findViewById(R.id.btnNext);

		// Extras may be absent; a null mLastSSID is later replaced with an empty string in
		// startAvailableWifiActivity.
		mPage = getIntent().getStringExtra(PAGE);
		mSSID = getIntent().getStringExtra(SSID);
		mLastSSID = getIntent().getStringExtra(LASTSSID);

		// Same view id as btnTitleLeft, so both fields refer to one image view; selectFragment
		// replaces this account icon with the cancel icon on every page but the connect page.
		accountImg = (ImageView) findViewById(R.id.btn_title_left);
		accountImg.setOnClickListener(this);
		accountImg.setImageResource(R.drawable.btn_account_selector);
		accountImg.setVisibility(View.VISIBLE);

		btnTitleRight = (ImageView) findViewById(R.id.btn_title_right);
		btnTitleRight.setOnClickListener(this);
		btnTitleRight.setImageResource(R.drawable.btn_add_camera_selector);
		// Hidden until the connect page shows it; a tap jumps to step 1.
		btnTitleRight.setVisibility(View.INVISIBLE);
	}

	private void selectFragment(String page) {

		Log.d(TAG, "selectFragment :" + page);

		FrameLayout fl = (FrameLayout) findViewById(R.id.fragment);
		// Child views are cleared, then setFragment adds a new fragment transaction on each call.
		fl.removeAllViews();
		btnTitleLeft.setImageResource(R.drawable.btn_cancel_selector);
		switch (page) {
		case CONNECT_TO_ICE:
			ivProgress.setVisibility(View.INVISIBLE);
			btnTitleRight.setVisibility(View.VISIBLE);
			btnNext.setOnClickListener(this);

			btnTitleLeft.setImageResource(R.drawable.btn_account_selector);
			// The SSID from the intent is stored app-wide before the fragment receives it.
			mGlobalValue.setCameraSSID(mSSID);
			new ConnectedICEFragment();
			setFragment(
					R.id.fragment,
					ConnectedICEFragment
							.newInstance(CONNECT_TO_ICE, mSSID));

			break;

		case ADD_DEVICE_STEP_1:

			ivProgress.setVisibility(View.INVISIBLE);
			btnNext.setOnClickListener(this);
			new AddICEFragment();
			setFragment(R.id.fragment,
					AddICEFragment.newInstance(ADD_DEVICE_STEP_1));

			break;
		case ADD_DEVICE_STEP_2:

			// Step 2 sets no Next listener here; it relabels the button and starts the progress
			// animation.
			btnNext.setText(R.string.connecting);
			ivProgress.setVisibility(View.VISIBLE);
			ivProgress.setImageResource(R.drawable.add_camera_progress_animation);
			// The cast relies on add_camera_progress_animation being a frame animation drawable.
			AnimationDrawable mAnimationDrawable = (AnimationDrawable) ivProgress
					.getDrawable();
			mAnimationDrawable.start();
			new AddICEFragment();
			setFragment(R.id.fragment,
					AddICEFragment.newInstance(ADD_DEVICE_STEP_2));

			break;
		case ADD_DEVICE_STEP_3:

			ivProgress.setVisibility(View.INVISIBLE);
			btnNext.setOnClickListener(this);

			mGlobalValue.setCameraSSID(mSSID);
			new ConnectedICEFragment();
			setFragment(
					R.id.fragment,
					ConnectedICEFragment
							.newInstance(ADD_DEVICE_STEP_3,
									mSSID));
			break;
		// Only the fragment changes; the title bar, Next button and progress image keep their
		// current state.
		case TURN_ON_WIFI:
			new AddICEFragment();
			setFragment(R.id.fragment,
					AddICEFragment.newInstance(TURN_ON_WIFI));

			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_verify_email:
			Intent intentForVerifyEmail = new Intent();
			intentForVerifyEmail.setClass(AddICEActivity.this,
					VerifyEmail.class);
			Log.d(TAG, "email:" + Utility.getUserEmail(this));
			intentForVerifyEmail.putExtra("email_adress",
					Utility.getUserEmail(this));
			startActivity(intentForVerifyEmail);
			break;
		case R.id.btnNext:

			// Step 1 goes through the Wi-Fi check; every other page checks which network the phone
			// is on.
			if (mPage.equals(ADD_DEVICE_STEP_1)) {
				checkWifi();
			} else {
				isConnectedICE();
			}

			break;
		case R.id.btn_title_left:
			// On the connect page this opens the account drawer; on steps 1 and 3 it opens the
			// camera list without finishing this activity; any other page just finishes.
			if (mPage.equals(CONNECT_TO_ICE)) {
				Log.d(TAG, "To go to account page!");
				sideDrawer.toggleLeftDrawer();
			} else if (mPage.equals(ADD_DEVICE_STEP_1)
					|| mPage.equals(ADD_DEVICE_STEP_3)) {

				Intent intent = new Intent();
				intent.setClass(AddICEActivity.this, MainList.class);
				startActivity(intent);

			} else {
				finish();
			}
			break;
		case R.id.btn_title_right:
			// The page changes in place, with no new activity, so later clicks follow step 1
			// rules.
			mPage = ADD_DEVICE_STEP_1;
			selectFragment(mPage);
			break;
		}
	}

	/**
	 * Adds the fragment through the support fragment manager; commit is asynchronous, so the
	 * fragment is attached later on the main thread.
	 */
	private void setFragment(int id, Fragment fragment) {

		Log.d(TAG, "setFragment :" + mPage);
		FragmentManager mFragmentManager = getSupportFragmentManager();
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		mFragmentTransaction.add(id, fragment);
		mFragmentTransaction.commit();

	}

	/**
	 * Opens the system Wi-Fi settings.
	 */
	private void startWifiSettings() {
		Log.d(TAG, "startWifiSettings");
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/**
	 * Checks Wi-Fi and either asks to turn it on or moves on to the camera
	 * search.
	 */
	private void checkWifi() {
		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Log.d(TAG, "checkWifi :");

		if (!Utility.isWifiAvailable(mWifiManager)) {// wifi is closed! pop a
														// dialog as notice.
			Log.d(TAG, "The wifi can not work!!!");

			// Allow opens the system Wi-Fi settings and both buttons dismiss the dialog.
			final AlertInfoDialog wifiInfoDialog = new AlertInfoDialog(
					AddICEActivity.this);
			wifiInfoDialog.setOnBtnAllowClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startWifiSettings();
					wifiInfoDialog.dismiss();
				}
			});
			wifiInfoDialog.setOnBtnDenyClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					wifiInfoDialog.dismiss();
				}
			});
			wifiInfoDialog.show();

		} else {// wifi is opened! jump to next activity.
			Log.d(TAG, "The wifi is work!!!");
			Intent i = new Intent();
			// Search runs in a new activity with PAGE set to step 2, and this activity stays on
			// the back stack.
			i.setClass(AddICEActivity.this, AutoSearchCameraV2.class);
			i.putExtra(PAGE, ADD_DEVICE_STEP_2);
			startActivity(i);

		}
	}

	private void isConnectedICE() {

		Log.d(TAG, " isConnectedICE()");

		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		Log.d(TAG, " SSID : " + WifiUtility.getCurrentSSID(mWifiManager));
		// Wi-Fi off leads to CannotFindICE and a failed SSID check to UnableToConnectICEActivity,
		// both finishing this screen; a passing check opens the Wi-Fi list and keeps this screen.
		if (Utility.isWifiAvailable(mWifiManager)) {

			if (Utility.checkSSID(mWifiManager)) {
				startAvailableWifiActivity();
			} else {
				startActivity(new Intent(this,
						UnableToConnectICEActivity.class));
				finish();
			}

		} else {
			startActivity(new Intent(this, CannotFindICE.class));
			finish();
		}

	}

	private void startAvailableWifiActivity() {
		Log.d(TAG, "startAvailableWifiActivity()");

		Intent intent = new Intent();

		String connectCameraSSID = "";

		if (TextUtils.isEmpty(Utility.getCurrentSSID(this))) {
			Toast.makeText(
					this,
					this.getResources().getString(
							R.string.noNetworkConnectivity), Toast.LENGTH_LONG)
					.show();
			finish();
		} else
			connectCameraSSID = Utility.getCurrentSSID(this).replace("\"", "");

		Bundle bundle = new Bundle();

		// Null becomes empty so the bundle always carries a string.
		if (mLastSSID == null)
			mLastSSID = "";

		Log.d(TAG, "LastSSID : " + mLastSSID + ",CurrentSSID: "
				+ connectCameraSSID);

		// The camera address passed on is the fixed local server constant.
		final String ip = ICEManager.LOCAL_SERVER;

		bundle.putString("last_ssid", mLastSSID);
		bundle.putString("change_wifi_camera_ip", ip);
		bundle.putString("change_wifi_camera_connect_ssid", connectCameraSSID);
		intent.putExtras(bundle);
		intent.setClass(this, AvailableWifi.class);
		startActivity(intent);
	}

	private void initSideDrawer() {
		sideDrawer = new SimpleSideDrawer(this);
		sideDrawer.setLeftBehindContentView(R.layout.account_settings);

		View v = findViewById(R.id.iconbtn_signout);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				easyTracker.send(MapBuilder.createEvent(
						TrackConstant.EventCategory.camera_list_action
								.toString(),
						TrackConstant.EventAction.button_press.toString(),
						TrackConstant.EventLabel.sign_out.toString(), null)
						.build());
				// MQTT is stopped and the token cleared before going back to the login panel, so the new screen
				// starts signed out.
				PahoMQTTService.stopMQTT();
				Utility.clearClientToken(AddICEActivity.this);
				Intent iLogin = new Intent();
				iLogin.setClass(AddICEActivity.this, Welcome.class);
				iLogin.putExtra("show login", true);
				startActivity(iLogin);
				AddICEActivity.this.finish();
			}
		});

		TextView name = (TextView) findViewById(R.id.txt_username);
		name.setText(Utility.getUserName(this));

		TextView email = (TextView) findViewById(R.id.txt_email);
		email.setText(Utility.getUserEmail(this));

		// The verify-email link appears only while the email is unverified; its click is handled
		// by the txt_verify_email case in onClick.
		if (!Utility.getEmailVerified(this)) {
			TextView verifyEmail = (TextView) findViewById(R.id.txt_verify_email);
			SpannableString content = new SpannableString(
					"("
							+ this.getResources().getString(
									R.string.verify_email_address) + ")");
			// The underline runs from index 1 to length minus 1, leaving the parentheses plain;
			// for "(Verify)" of length 8 it covers indexes 1 to 6, the word only.
			content.setSpan(new UnderlineSpan(), 1, content.length() - 1, 0);
			verifyEmail.setText(content);

			verifyEmail.setVisibility(View.VISIBLE);
			verifyEmail.setOnClickListener(this);
		}

		TextView ver = (TextView) findViewById(R.id.txt_version);
		ver.setText(this.getResources().getString(R.string.version)
				+ Utility.getAppVersion(this));

		ListView lv = (ListView) findViewById(R.id.account_list);
		String[] accountContent = getResources().getStringArray(
				R.array.account_content);
		// Labels come from a string array, so it may have more rows than accountListUrl has links.
		AccountAdapter accountAdapter = new AccountAdapter(
				this, accountContent, accountListUrl);
		lv.setAdapter(accountAdapter);
		lv.setOnItemClickListener(this);

		ImageView logo = (ImageView) findViewById(R.id.eltera_logo);
		logo.setOnLongClickListener(this);
	}

	/**
	 * Opens the link in whatever app handles ACTION_VIEW; the two-argument overload below uses the
	 * in-app WebActivity instead.
	 */
	private void startWebBrowser(String link) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(browserIntent);
	}

	private void startWebBrowser(String link, CharSequence title) {
		Intent i = new Intent();
		Bundle bundle = new Bundle();
		i.setClass(this, WebActivity.class);
		bundle.putString("web_url", link);
		bundle.putCharSequence("web_title", title);
		i.putExtras(bundle);
		startActivity(i);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "Account click position is " + position);

		// Guards the bounds: positions 4 and higher do nothing.
		if (position < accountListUrl.length)
			startWebBrowser(accountListUrl[position]);
	}

	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.eltera_logo:
			Log.d(TAG, "eltera logo long click");
			Toast.makeText(
					this,
					this.getResources().getString(R.string.showEventIcon),
					Toast.LENGTH_SHORT).show();
			break;
		}
		// Returning false leaves the long click unconsumed.
		return false;
	}

}
