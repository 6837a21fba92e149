/*
 * Collects static helpers shared across the app: input validation, view slides, dialogs shown on
 * the main thread, encrypted account values kept in SharedPreferences and cached in the
 * application-wide GlobalValue, city and time-zone formatting, thumbnail download and scaling,
 * Wi-Fi SSID checks, and base64 TLV message building and parsing. Account getters read the
 * GlobalValue field first; when it is empty they decrypt the stored entry and push it back through
 * the matching setter, so later calls hit the cache. Dialog helpers keep the builder, dialog and
 * context in static fields that the main-looper handler and the dismiss-check task read later.
 */
package com.eltera.ice.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.eltera.ice.EventList;
import com.eltera.ice.Information;
import com.eltera.ice.R;
import com.eltera.ice.Settings;
import com.eltera.ice.VerifyEmail;
import com.eltera.ice.addcamera.FinishRegistration;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	private static final String TAG = "Utility";
	/**
	 * alertBuilder, alertDialog and mDialogContext are shared by showAlertDialog,
	 * showResendDialog, dialogHandler and DialogCheckTask. Each new dialog call overwrites them,
	 * so the handler and check task act on the most recent dialog and context.
	 */
	private static AlertDialog.Builder alertBuilder;
	private static AlertDialog alertDialog;
	private static Context mDialogContext;
	/**
	 * Set to true by setICEAppDebugMode; nothing in this class clears it.
	 */
	public static boolean isChangeAppMode = false;

	/**
	 * The checkSSID overloads test these prefixes with contains, so they match anywhere in the
	 * SSID, including inside the quotes Android puts around SSIDs.
	 */
	public static final String WIFI_FILTER_PREFIX_MINI = "MINI_";
	public static final String WIFI_FILTER_PREFIX_ICE = "ICE_";
	/**
	 * Patterns used by the getDateFormat and getTimeFormat overloads; TIME_FORMAT also backs the
	 * shared format field that isTimeOnMinuite reads.
	 */
	public static final String DATE_FORMAT = "yyyyMMdd";
	public static final String DATE_FORMAT_SLASH = "yyyy/MM/dd";
	public static final String DATE_FORMAT_PLAYER = "MMM dd";
	public static final String TIME_FORMAT = "HHmmss";
	public static final String TIME_FORMAT_COLON = "HH:mm:ss";
	public static final String SHOW_LOGIN = "show login";
	/**
	 * getBitmapFromFile checks the thumbnail file name for this suffix to choose its rotation
	 * branch.
	 */
	private static final String REVERSE_FILE_SUFFIX = "_180.jpg";

	/**
	 * Formats in the device default zone; only isTimeOnMinuite uses this instance.
	 */
	private static final DateFormat format = new SimpleDateFormat(TIME_FORMAT,
			Locale.getDefault());
	/**
	 * isConnectGoogle stores the connection here so its worker thread can read it; a second call
	 * replaces it.
	 */
	private static HttpURLConnection mUrlConnection;

	/**
	 * Bundle keys for intent extras; showInfoScreen puts the InfoMessage ordinal under
	 * BUNDLE_MSG_ORDINAL.
	 */
	public static final String BUNDLE_MSG_ORDINAL = "msg_ordinal";
	public static final String BUNDLE_CAMERA_ID = "camera_id";
	public static final String BUNDLE_CAMERA_NAME = "camera_name";
	public static final String BUNDLE_WEB_TITLE = "web_title";
	public static final String BUNDLE_WEB_URL = "web_url";
	public static final String BUNDLE_CAMERA_TIMEZONE = "camera_timezone";
	public static final String BUNDLE_CAMERA_TIMESTAMP = "camera_timeStamp";
	public static final String BUNDLE_CAMERA_CITY = "camera_city";
	public static final String BUNDLE_EVENT_RECORD_TIME = "event_recordTime";
	public static final String BUNDLE_EVENT_SOURCE_MODE = "event_sourceMode";
	public static final String BUNDLE_EVENT_TYPE = "event_type";
	public static final String BUNDLE_LIVE_VIDEO = "live_video";
	public static final String BUNDLE_DEVICE_TYPE = "device_type";
	public static final String BUNDLE_DEVICE_CONNT_TYPE = "device_conntType";
	public static final String BUNDLE_DEVICE_LIST = "device_list";
	public static final String BUNDLE_YOUTUBE_STATUS = "youtube_status";
	public static final String DEVICE_TYPE_MINI = "ice-mini";

	private static String mWhoCloudAgentCommand;
	
	/**
	 * Written by the worker thread in isConnectGoogle and polled by the calling thread.
	 */
	private static boolean isConnectGoogle = false;
	
	/**
	 * All stored values live in one private SharedPreferences file with this name; SEED is the
	 * first argument passed to AES.encrypt and AES.decrypt for every encrypted entry.
	 */
	private static final String PREF_CATEGORY = "ice";
	private static final String SEED = "seed";
	private static final String PREF_DEBUG = "debug";
	private static final String PREF_LOGIN_ID = "loginId";
	private static final String PREF_USER_NAME = "userName";
	private static final String PREF_USER_ID = "userId";
	private static final String PREF_USER_PWD = "userPwd";
	private static final String PREF_USER_EMAIL = "userEmail";
	private static final String PREF_CLIENT_TOKEN = "clientToken";
	private static final String PREF_EMAIL_VERIFIED = "emailVerified";
	private static final String PREF_EXPIRATION = "expiration";
	private static final String PREF_UUID = "uuid";
	private static final String PREF_YOUTUBE_NAME = "youtubeName";
	private static final String PREF_YOUTUBE_MAIL = "youtubeMail";
	private static final String PREF_YOUTUBE_TOKEN = "youtubeToken";
	private static final String PREF_CURRENT_CAMERA_ID = "currentCameraId";
	private static final String PREF_EVENT_STATUS_LIST = "eventStatusList";
	
	/**
	 * replaceWifiSSID replaces each of these characters with '%' and its upper-case hex code.
	 */
	private static final char WIFI_REPLACE_PLUS_SIGN = '+';
	private static final char WIFI_REPLACE_PERCENT_SIGN = '%';
	private static final char WIFI_REPLACE_DASH = '-';
	private static final char WIFI_REPLACE_AT_SIGN = '@';
	private static final char WIFI_REPLACE_QUESTION_MARK = '?';
	private static final char WIFI_REPLACE_QUOTE = '"';
	private static final char WIFI_REPLACE_AMPERSAND = '&';
	private static final char WIFI_REPLACE_ASTERISK = '*';
	private static final char WIFI_REPLACE_CLOSE_PARENTHESIS = '(';
	private static final char WIFI_REPLACE_TILDE = '~';
	private static final char WIFI_REPLACE_DOT = '.';
	private static final char WIFI_REPLACE_LESS_THAN = '<';
	private static final char WIFI_REPLACE_GREATER_THAN = '>';
	private static final char WIFI_REPLACE_SINGLE_QUOTE = '\'';
	private static final char WIFI_REPLACE_CARET = '^';
	/**
	 * Message codes that dialogHandler switches on; showAlertDialog also sends them to the handler
	 * on ICEManager.
	 */
	private static final int CHECK_DIALOG = 1;
	private static final int SHOW_DIALOG = 0;

	/**
	 * Target thumbnail size used by resize, resizeFromFile and resizeFromResourceId; resize
	 * stretches both axes to reach it exactly.
	 */
	private static final int DEFAULT_THUMBNAIL_WIDTH_SIZE = 320;
	private static final int DEFAULT_THUMBNAIL_HEIGH_SIZE = 187;
	
	private static final int ONE_SEC = 1000;
	private static final int SIXTY_MIN = 60;
	/**
	 * Measured in seconds, because isUpgradingTimeout compares it with a difference of Unix
	 * seconds.
	 */
	private static final int FW_UPGRADING_TIME = 600; // 10 minites
	/**
	 * checkFWVersion compares these minimums only with the third dot-separated field of the
	 * version string.
	 */
	private static final int FW_MINI_MIN_VERSION = -1; // ICE-Mini
	private static final int FW_360_MIN_VERSION = 24; // ICE-360

	/**
	 * Each entry is "Name(offset)" with the offset in hours; a city index is a position in this
	 * array. Indices run from 0 to 49, and index 14, "Greenwich(0)", is the first entry without a
	 * minus sign, which is where getCityIndex starts its non-negative search.
	 */
	private static String[] cityArray = { "Eniwetok(-12)", "Midway(-11)",
		"Samoa(-11)", "Honolulu(-10)", "Anchorage(-9)", "Los_Angeles(-8)",
		"Denver(-7)", "Chicago(-6)", "New_York(-5)", "Barbados(-4)",
		"Sao_Paulo(-3)", "Godthab(-3)", "South_Georgia(-2)", "Azores(-1)",
		"Greenwich(0)", "Dublin(0)", "London(0)", "Amsterdam(1)",
		"Berlin(1)", "Paris(1)", "Cairo(2)", "Athens(2)", "Jerusalem(2)",
		"Baghdad(3)", "Moscow(3)", "Tehran(3.5)", "Abu Dhabi(4)",
		"Yerevan(4)", "Kabul(4.5)", "Karachi(5)", "Calcutta(5.5)",
		"Mumbai(5.5)", "New Delhi(5.5)", "Katmandu(5.75)", "Dhaka(6)",
		"Rangoon(6.5)", "Bangkok(7)", "Hanoi(7)", "Shanghai(8)",
		"Taipei(8)", "Tokyo(9)", "Osaka(9)", "Seoul(9)", "Brisbane(10)",
		"Guam(10)", "Sydney(10)", "Guadalcanal(11)", "Fiji(12)",
		"Majuro(12)", "Nukualofa(13)" };

	public static String getAppVersion(Context context) {
		// Stays "0.0" when the context is null or the package lookup fails.
		String app_ver = "0.0";
		if (context != null) {
			try {
				app_ver = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return app_ver;
	}

	public static int getAppVersionCode(Context context) {
		// Stays 0 when the context is null or the package lookup fails.
		int app_ver = 0;
		if (context != null) {
			try {
				app_ver = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		return app_ver;
	}

	/**
	 * Make sure that minimum API Level is 8+.
	 */
	public static void checkAndroidVersion(Context context) {
		final int currentVer = android.os.Build.VERSION.SDK_INT;

		if (currentVer < android.os.Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException(
					"Device must be at least API Level 8" + " (instead of " + currentVer + ")");
		}
	}

	/**
	 * Check Android version is Jelly Bean or not.
	 * 
	 * @return True if Android API level is 16 or newer.
	 */
	public static boolean isAndroidVersion(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Show info screen(termsOfuse or privacy)
	 * 
	 * @param InfoMessage
	 *            type, termsOfuse or privacy
	 */
	public static void showInfoScreen(Context context,
			ConstantValue.InfoMessage infoMsg) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The bundle carries the enum ordinal rather than its name, so reordering the InfoMessage
		// constants changes the number sent to Information.
		bundle.putInt(BUNDLE_MSG_ORDINAL, infoMsg.ordinal());

		intent.setClass(context, Information.class);
		intent.putExtras(bundle);

		context.startActivity(intent);
	}

	/**
	 * Slide in a view
	 * 
	 * @param view
	 *            The view that should slide
	 */
	public static void slideViewIn(View view) {
		// Moves the view from one view-width to the right back to its own position over 300 ms.
		// setFillAfter keeps the end position once the animation finishes.
		TranslateAnimation animate = new TranslateAnimation(
				view.getWidth(), 0, 0, 0);
		animate.setDuration(300);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Slide out a view
	 * 
	 * @param view
	 *            The view that should slide
	 */
	public static void slideViewOut(View view) {
		// Moves the view one view-width to the left over 300 ms; the visibility change below takes
		// effect at once, not at the end of the animation.
		TranslateAnimation animate = new TranslateAnimation(0,
				-view.getWidth(), 0, 0);
		animate.setDuration(300);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		view.setVisibility(View.GONE);
	}

	/**
	 * Check Internet Available.
	 * 
	 * @param context
	 *            Application context
	 * @return True if Internet Available.
	 */
	public static Boolean isInternetAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; a network still connecting counts as
		// available.
		NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
		if (networkinfo != null) {
			return networkinfo.isConnectedOrConnecting();
		}

		return false;
	}

	/**
	 * Validate if the email is correctly formatted.
	 * 
	 * @param email
	 *            Email string
	 * @return True if the email is correctly formatted.
	 */
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[-!#$%&'*+/0-9=?A-Z^_a-z{|}~](\\.?[-!#$%&'*+/0-9=?A-Z^_a-z{|}~])*@[A-Za-z0-9]+((\\.|-)[A-Za-z0-9]+)*\\.[A-Za-z]{2,4}$";
		CharSequence inputStr = email;

		// Pattern.matcher throws NullPointerException on a null input, so callers must pass a
		// non-null email.
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Validate if the Wi-Fi name contains no forbidden characters.
	 * 
	 * @param name
	 *            Wi-Fi name string
	 * @return True if the Wi-Fi name is valid.
	 */
	public static boolean isWifiNameValid(String name) {
		boolean isValid = true;

		// Rejects double quote, angle brackets, single quote and backslash; any other character
		// passes, and a null name throws NullPointerException.
		if (name.contains("\"") || name.contains(">") || name.contains("<")
				|| name.contains("\'") || name.contains("\\"))
			isValid = false;

		return isValid;
	}

	/**
	 * Validate if the UserName is correctly formatted.
	 * 
	 * @param name
	 *            UserName string
	 * @return True if the UserName is correctly formatted.
	 */
	public static boolean isUserNameValid(String name) {
		boolean isValid = false;

		// The '+' requires at least one character, so an empty name fails; every character must
		// fall in the bracketed class.
		String expression = "^[a-zA-Z0-9-_\\.]+$";
		CharSequence inputStr = name;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Validate if the Camera name is correctly formatted.
	 * 
	 * @param name
	 *            Camera name string
	 * @return True if the Camera name is correctly formatted.
	 */
	public static boolean isCameraNameValid(String name) {
		boolean isValid = false;

		// Also accepts whitespace and the two Unicode ranges, which join into one span from U+0800
		// to U+9FA5. The '+' makes an empty name invalid.
		String expression = "^[\\sa-zA-Z0-9-_\\.\u4e00-\u9fa5\u0800-\u4e00]+$";
		CharSequence inputStr = name;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Validate if the password is correctly formatted.
	 * 
	 * @param password
	 *            Password string
	 * @return True if the password is correctly formatted.
	 */
	public static boolean isPasswordValid(String password) {
		boolean isValid = false;

		// The '*' lets an empty string match, so "" is a valid password here; any character other
		// than a letter or digit fails.
		String expression = "^[a-zA-Z0-9]*$";
		CharSequence inputStr = password;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Validate if the name length is legal.
	 * 
	 * @param text
	 *            Name string
	 * @param min
	 *            Minimum string length
	 * @param max
	 *            Maximum string length
	 * @return True if the name length is legal
	 */
	public static boolean isNameLengthValid(String content, int min, int max) {
		boolean legal = false;
		int length = content.length();

		// Both bounds are inclusive: with min 1 and max 20, lengths 1 and 20 pass and 21 fails.
		if (length >= min && length <= max) {
			legal = true;
		}

		return legal;
	}

	/**
	 * Validate if the password length is legal.
	 * 
	 * @param text
	 *            Password string
	 * @param min
	 *            Minimum string length
	 * @param max
	 *            Maximum string length
	 * @return True if the password length is legal
	 */
	public static boolean isPasswordLengthValid(String content, int min, int max) {
		boolean legal = false;
		int length = content.length();
		Log.d(TAG, "length === " + length);
		// An empty password always passes. Otherwise min is inclusive and max exclusive: with min
		// 6 and max 12, length 11 passes and length 12 fails.
		if (length == 0 || (length >= min && length < max)) {
			legal = true;
		}

		return legal;
	}

	/**
	 * Show error alert dialog.
	 * 
	 * @param title
	 *            Alert dialog title string.
	 * @param msg
	 *            Alert dialog message string.
	 */
	public static void showAlertDialog(final Context context, String title,
			String msg) {
		// Each call creates a new ICEManager whose dialogHandler receives the progress messages
		// sent from the OK button's thread.
		final ICEManager mICEManager = new ICEManager(context);
		// Stored so the SHOW_DIALOG branch of dialogHandler and DialogCheckTask can reach this
		// context later.
		mDialogContext = context;
		alertBuilder = new AlertDialog.Builder(context);

		alertBuilder
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {// ok
							public void onClick(
									DialogInterface dialog, int which) {
								// The cast throws ClassCastException when the context is not an
								// Activity; only a FinishRegistration context does anything on OK.
								Activity mCurrentActivity = (Activity) context;
								if (mCurrentActivity instanceof FinishRegistration) {
									// Runs off the main thread because isConnectGoogle sleeps for
									// up to about five seconds while it polls.
									new Thread(new Runnable() {
										@Override
										public void run() {
											// SHOW_DIALOG before the ping and CHECK_DIALOG after
											// it go to the ICEManager handler, bracketing the
											// blocking check.
											mICEManager.dialogHandler
													.sendEmptyMessage(SHOW_DIALOG);
											boolean pingResult = isConnectGoogle();
											mICEManager.dialogHandler
													.sendEmptyMessage(CHECK_DIALOG);
											// When the ping succeeds, message 5 goes to
											// FinishRegistration.apiHandler. When it fails,
											// SHOW_DIALOG on this class's handler shows the
											// no-network warning again on mDialogContext, so
											// pressing OK repeats the check until it succeeds.
											if (pingResult) {
												FinishRegistration mRegistrationContext = (FinishRegistration) context;
												FinishRegistration.apiHandler
														.sendEmptyMessage(5);
											} else {
												dialogHandler.sendEmptyMessage(SHOW_DIALOG);
											}
										}
									}).start();
								}
							}
						});

		// Created and shown on the main thread, as callers run on their api threads too.
		final AlertDialog.Builder builder = alertBuilder;
		// The builder is copied to a local first because another dialog call may replace
		// alertBuilder before this runnable runs; the post keeps this call's builder.
		dialogHandler.post(new Runnable() {
			public void run() {
		alertDialog = builder.create();
		// create returns a dialog that is not yet showing, so this branch runs on each post.
		// CHECK_DIALOG then starts a DialogCheckTask that watches the new dialog.
		if (alertDialog.isShowing() == false) {
			alertDialog.show();
			dialogHandler.sendEmptyMessage(CHECK_DIALOG);
		}
			}
		});
	}
	
	/**
	 * Posts from background threads are routed here to reach the main thread.
	 * SHOW_DIALOG re-shows the no-network alert on the last stored context.
	 */
	private static Handler dialogHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The warning uses mDialogContext, whichever context the latest dialog call stored,
			// and calls showAlertDialog, which stores it again.
			case SHOW_DIALOG:
				showAlertDialog(
						mDialogContext,
						mDialogContext.getResources().getString(
								R.string.warning), mDialogContext
								.getResources().getString(
										R.string.noNetworkConnectivity));
				break;
			// Every CHECK_DIALOG message starts a separate task; several can run at once and all
			// read the same static alertDialog.
			case CHECK_DIALOG:
				new DialogCheckTask().execute();
				break;
			}
		}
	};
	
	/**
	 * Polls once per second while an activity of this app is on top and the dialog is still
	 * showing. When another app comes to the front, the loop ends and the dialog is dismissed, so
	 * an alert does not wait on screen after the user leaves.
	 */
	private static class DialogCheckTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			while (checkTopApp()) {
				// alertDialog is read afresh on each pass, so a newer dialog stored by another
				// call becomes the one watched.
				if (alertDialog.isShowing()) {
					try {
						Thread.sleep(ONE_SEC);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}

			return null;
		}

		/**
		 * Looks at the most recent running task only; task.get(0) throws if the list is empty.
		 */
		private boolean checkTopApp() {
			ActivityManager activityManager = (ActivityManager) mDialogContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> task = activityManager
					.getRunningTasks(1);
			ActivityManager.RunningTaskInfo runningTaskInfo = task.get(0);
			ComponentName componentInfo = runningTaskInfo.topActivity;
			// A substring test, so any package whose name contains the app's package prefix counts
			// as this app.
			return componentInfo.getPackageName().contains("com.eltera.ice");
		}
	}

	public static void setApplicationContext() {
	}

	public static void savePrivateInfo(Context context, String id, String pwd) {
	}

	public static String getLoginName(Context context) {
		// The login name is stored in plain text, unlike the account values below, and is null
		// until setLoginName runs.
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
        String name = settings.getString(PREF_LOGIN_ID, null);
        return name;
	}
	
	public static void setLoginName(Context context, String loginName) {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is on disk when this returns.
		settings.edit().putString(PREF_LOGIN_ID, loginName).commit();
	}

	public static String getUserName(Context context) {
		// Reads the cached value on GlobalValue first and, only when it is null, loads and
		// decrypts it from preferences. Load failures are printed and swallowed, so the result is
		// null when nothing is stored or decryption fails.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getName() == null) {
			try {
				loadUserName(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getName();
	}

	public static void setUserName(Context context, String name) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		// The cache is updated before encryption, so if AES.encrypt throws, GlobalValue keeps the
		// new name while preferences keep the old one.
		global.setName(name);		
		String cypherText = AES.encrypt(SEED, name);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_USER_NAME, cypherText).commit();
	}

	public static void loadUserName(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_USER_NAME, null);
		if(cypherText != null) {
			// The decrypted text goes back through setUserName, which updates the cache and
			// re-encrypts and rewrites the same entry.
			String paintText = AES.decrypt(SEED, cypherText);
			setUserName(context, paintText);
		}
	}

	public static String getUserId(Context context) {
		// Same cache-then-preferences lookup as getUserName, for the user id.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getId() == null) {
			try {
				loadUserId(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getId();
	}

	public static void setUserId(Context context, String id) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		// Cache first, then the encrypted write; an encryption failure leaves only the cache
		// changed.
		global.setId(id);
		String cypherText = AES.encrypt(SEED, id);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_USER_ID, cypherText).commit();
	}

	public static void loadUserId(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_USER_ID, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setUserId(context, paintText);
		}
	}

	public static String getUserPwd(Context context) {
		// Same lazy load as getUserName; a missing or undecryptable entry gives null.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getPwd() == null) {
			try {
				loadUserPwd(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getPwd();
	}

	public static void setUserPwd(Context context, String pwd) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		// The password is cached in GlobalValue as given and stored only in encrypted form.
		global.setPwd(pwd);
		String cypherText = AES.encrypt(SEED, pwd);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_USER_PWD, cypherText).commit();
	}

	public static void loadUserPwd(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_USER_PWD, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setUserPwd(context, paintText);
		}
	}

	public static String getUserEmail(Context context) {
		// Same lazy load as getUserName, for the email address.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getEmail() == null) {
			try {
				loadUserEmail(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getEmail();
	}

	public static void setUserEmail(Context context, String email) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setEmail(email);		
		String cypherText = AES.encrypt(SEED, email);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_USER_EMAIL, cypherText).commit();
	}

	public static void loadUserEmail(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_USER_EMAIL, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setUserEmail(context, paintText);
		}
	}
	
	public static String getClientToken(Context context) {
		// Returns null after clearClientToken until a new token is set, because loadClientToken
		// then finds no stored entry.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getToken() == null) {
			try {
				loadClientToken(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getToken();
	}

	public static void setClientToken(Context context, String token) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setToken(token);
		String cypherText = AES.encrypt(SEED, token);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_CLIENT_TOKEN, cypherText).commit();
	}

	public static void loadClientToken(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_CLIENT_TOKEN, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setClientToken(context, paintText);
		}
	}

	public static void clearClientToken(Context context) {
		// Clears both the GlobalValue cache and the stored entry; clearing only one would let the
		// getter restore or keep the old token.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setToken(null);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().remove(PREF_CLIENT_TOKEN).commit();
	}
	
	public static String getExpiration(Context context) {
		// Same lazy load pattern for the expiration text, which is stored as a string.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getExpiration() == null) {
			try {
				loadExpiration(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getExpiration();
	}

	public static void setExpiration(Context context, String expiration) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setExpiration(expiration);
		String cypherText = AES.encrypt(SEED, expiration);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_EXPIRATION, cypherText).commit();
	}

	public static void loadExpiration(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_EXPIRATION, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setExpiration(context, paintText);
		}
	}
	
	public static String getUUID(Context context) {
		// Same lazy load pattern for the UUID.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getUUID() == null) {
			try {
				loadUUID(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getUUID();
	}

	public static void setUUID(Context context, String uuid) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setUUID(uuid);		
		String cypherText = AES.encrypt(SEED, uuid);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_UUID, cypherText).commit();
	}

	public static void loadUUID(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_UUID, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setUUID(context, paintText);
		}
	}
	
	public static String getYoutubeName(Context context) {
		// Same lazy load pattern for the YouTube account name.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getYoutubeName() == null) {
			try {
				loadYoutubeName(context);
			} catch (Exception e) { 
				e.printStackTrace();
			}
		}
        return global.getYoutubeName();
	}

	public static void setYoutubeName(Context context, String youtubeName) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setYoutubeName(youtubeName);
		String cypherText = AES.encrypt(SEED, youtubeName);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_YOUTUBE_NAME, cypherText).commit();
	}

	public static void loadYoutubeName(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_YOUTUBE_NAME, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setYoutubeName(context, paintText);
		}
	}
	
	public static String getYoutubeMail(Context context) {
		// Same lazy load pattern for the YouTube account mail.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getYoutubeMail() == null) {
			try {
				loadYoutubeMail(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getYoutubeMail();
	}

	public static void setYoutubeMail(Context context, String youtubeMail) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setYoutubeMail(youtubeMail);
		String cypherText = AES.encrypt(SEED, youtubeMail);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_YOUTUBE_MAIL, cypherText).commit();
	}

	public static void loadYoutubeMail(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_YOUTUBE_MAIL, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setYoutubeMail(context, paintText);
		}
	}
	
	public static String getYoutubeToken(Context context) {
		// Same lazy load pattern for the YouTube token.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getYoutubeToken() == null) {
			try {
				loadYoutubeToken(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getYoutubeToken();
	}

	public static void setYoutubeToken(Context context, String youtubeToken) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setYoutubeToken(youtubeToken);		
		String cypherText = AES.encrypt(SEED, youtubeToken);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_YOUTUBE_TOKEN, cypherText).commit();
	}

	public static void loadYoutubeToken(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_YOUTUBE_TOKEN, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setYoutubeToken(context, paintText);
		}
	}

	public static String getCurrentCameraId(Context context) {
		// Same lazy load pattern for the current camera id.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getCurrentCameraId() == null) {
			try {
				loadCurrentCameraId(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getCurrentCameraId();
	}

	public static void setCurrentCameraId(Context context, String currentCameraId) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setCurrentCameraId(currentCameraId);
		String cypherText = AES.encrypt(SEED, currentCameraId);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_CURRENT_CAMERA_ID, cypherText).commit();
	}

	public static void loadCurrentCameraId(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_CURRENT_CAMERA_ID, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);
			setCurrentCameraId(context, paintText);
		}
	}
	
	public static JSONArray getEventStatusList(Context context) {
		// The cache holds the list as JSON text, so every call parses a new JSONArray. Changes to
		// the returned array stay local until passed to setEventStatusList.
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		if(global.getEventStatusList() == null) {
			try {
				loadEventStatusList(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		JSONArray eventStatusList = null;
		try {
			if(global.getEventStatusList() != null) {
				// A cached text that is not a JSON array is printed and leaves the result null.
				eventStatusList = new JSONArray(global.getEventStatusList());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return eventStatusList;
	}

	public static void setEventStatusList(Context context, JSONArray eventStatusList) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		// Calls toString on the list, so a null list throws NullPointerException before anything
		// is written.
		global.setEventStatusList(eventStatusList.toString());
		String cypherText = AES.encrypt(SEED, eventStatusList.toString());
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putString(PREF_EVENT_STATUS_LIST, cypherText).commit();
	}

	public static void loadEventStatusList(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		String cypherText = settings.getString(PREF_EVENT_STATUS_LIST, null);
		if(cypherText != null) {
			String paintText = AES.decrypt(SEED, cypherText);	
			JSONArray eventStatusList = null;
			try {
				// If the decrypted text is not valid JSON, the list stays null and
				// setEventStatusList throws; getEventStatusList swallows that, so the cache stays
				// empty.
				eventStatusList = new JSONArray(paintText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setEventStatusList(context, eventStatusList);
		}
	}
	
	/**
	 * Each list element is expected to be a one-key object such as {"cam1":true}. The key is cut
	 * from its text between index 2 and the character before the first colon: indexOf(":") is 7,
	 * so substring(2, 6) gives "cam1".
	 */
	public static void setEventListCameraStatus(Context context,
			String cameraId, boolean status) {
		JSONArray local_cameraStatusList = getEventStatusList(context);

		if (local_cameraStatusList != null) {
			try {
				for (int i = 0; i < local_cameraStatusList.length(); i++) {
					String temp_object = local_cameraStatusList.get(i)
							.toString();
					String cameraID = temp_object.substring(2,
							temp_object.indexOf(":") - 1);
					// A stored key matches when it contains the given id, so an id of "cam1" also
					// updates a key "cam10".
					if(cameraID.contains(cameraId)) {
						JSONObject tempJson = (JSONObject) local_cameraStatusList
								.get(i);
						tempJson.put(cameraID, status);
					}
				}
				// The whole list is saved even when no key matched; an exception earlier in the
				// loop skips the save.
				setEventStatusList(context, local_cameraStatusList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries each locally stored status into the incoming list. For every local key, any incoming
	 * element whose text contains that key gets the local boolean; incoming elements with no local
	 * match keep their own values.
	 */
	public static void compareEventStatusList(Context context,
			JSONArray cameraStatusLists) {
		JSONArray local_cameraStatusList = getEventStatusList(context);

		if (local_cameraStatusList != null) {
			try {
				for (int local_index = 0; local_index < local_cameraStatusList
						.length(); local_index++) {
					String temp_object = local_cameraStatusList.get(local_index)
							.toString();
					String cameraID = temp_object.substring(2,
							temp_object.indexOf(":") - 1);
					// getBoolean throws if the local value is not a boolean or "true"/"false"; the
					// catch then stops the loop, leaving later entries uncopied.
					boolean cameraStatus = ((JSONObject) local_cameraStatusList
							.get(local_index)).getBoolean(cameraID);

					for (int index = 0; index < cameraStatusLists.length(); index++) {
						if (cameraStatusLists.get(index).toString()
								.contains(cameraID)) {
							JSONObject tempJson = (JSONObject) cameraStatusLists
									.get(index);
							tempJson.put(cameraID, cameraStatus);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// The incoming list replaces the stored one even when no local list existed.
			setEventStatusList(context, cameraStatusLists);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Transfer city name to city index
	 * 
	 * @param city
	 * @return index String
	 */
	public static String getCityIndex(String city, int timezone) {
		String cityIndex = "50";
		for (int i = 0; i < cityArray.length; i++) {
			// The city is matched as a substring, so "Paris" gives "19", and an empty city matches
			// the first entry and gives "0".
			if (cityArray[i].contains(city)) {
				cityIndex = String.valueOf(i);
				return cityIndex;
			}
		}
		// When no name matches, timezone is treated as whole hours and searched as text inside the
		// parentheses. For -5 the first entry containing "-5" is "New_York(-5)", giving "8".
		if(timezone < 0) {
			for (int i = 0; i < cityArray.length; i++) {
				if (cityArray[i].contains(String.valueOf(timezone))) {
					cityIndex = String.valueOf(i);
					break;
				}
			}
		} else {
			// Non-negative offsets are searched from index 14, skipping the entries with a minus
			// sign; 9 first appears in "Tokyo(9)", giving "40". With no match, the default "50" is
			// returned.
			for (int i = 14; i < cityArray.length; i++) {
				if (cityArray[i].contains(String.valueOf(timezone))) {
					cityIndex = String.valueOf(i);
					break;
				}
			}
		}
		return cityIndex;
	}

	/**
	 * Get city timezone by index
	 * 
	 * @param city
	 *            index String
	 * @return city timezone String
	 */
	public static String getCityTimezone(String cityIndex) {
		String timeZone = "0";
		String city;
		// The literal text "null" gives "0". Any other value must parse as an integer index into
		// cityArray, or Integer.valueOf or the array access throws.
		if (!cityIndex.equals("null")) {
			city = cityArray[Integer.valueOf(cityIndex)];
			// The hour offset between the parentheses becomes minutes, truncated to int:
			// "Katmandu(5.75)" gives 345, "Tehran(3.5)" gives 210, and "New_York(-5)" gives -300.
			timeZone = String.valueOf((int) (Float.valueOf(city.substring(city
					.indexOf("(") + 1, city.indexOf(")"))) * 60));
		}
		return timeZone;
	}

	public static ArrayList<String> decodeBASE64(String base64str) {
		byte[] decodedata = null;
		decodedata = Base64.decode(base64str, Base64.DEFAULT);
		ArrayList<String> binarylist = new ArrayList<String>();
		for (int i = 0; i < decodedata.length; i++) {
			Log.d(TAG, "data" + decodedata[i]);
			Log.d(TAG, "byte" + Integer.toBinaryString(decodedata[i]));
			// toBinaryString works on the sign-extended int and drops leading zeros, so byte 5
			// gives "101" and byte -1 gives thirty-two ones.
			binarylist.add(Integer.toBinaryString(decodedata[i]));
		}
		return binarylist;

	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy silently, so a
	 * partial copy looks the same as a full one. Neither stream is closed here, so the caller
	 * keeps ownership of both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The three static synchronized loaders share the class lock, so downloads through them run
	 * one at a time. The image is decoded from the stream, then scaled to 320x187 and rotated 180
	 * degrees when isReverse is set.
	 */
	public static synchronized Bitmap getBitmapPosition0FromURL(String src,
			Context context, boolean isReverse, boolean isForYoutube) {
		Bitmap bmp = null;

		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setDoInput(true);
			connection.connect();

			InputStream input = connection.getInputStream();

			// decodeStream returns null for data it cannot decode; resize then returns null, so
			// this method returns null without reaching a catch block.
			bmp = BitmapFactory.decodeStream(input);
			Log.d(TAG, "Loading success");
			bmp = resize(bmp, isReverse);

		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError Loading fail");
			// YouTube callers get null on failure; other callers get the transparent placeholder
			// scaled without rotation.
			if (isForYoutube) {
				return null;
			} else {
				e.printStackTrace();
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.transparent);
				bmp = resize(bmp, false);
			}
		} catch (Exception e) {
			Log.d(TAG, "Loading fail");
			if (isForYoutube) {
				return null;
			} else {
				e.printStackTrace();
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.transparent);
				bmp = resize(bmp, false);
			}
		}
		return bmp;
	}
	
	/**
	 * Load thumbnail for camera list position 1.
	 */
	public static synchronized Bitmap getBitmapPosition1FromURL(String src,
			Context context, boolean isReverse) {
		// Same download, resize and placeholder fallback as position 0, without the null return
		// for YouTube.
		Bitmap bmp = null;
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bmp = BitmapFactory.decodeStream(input);
			Log.d(TAG, "Loading success");
			bmp = resize(bmp, isReverse);
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError Loading fail");
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.transparent);
			bmp = resize(bmp, false);
		} catch (Exception e) {
			Log.d(TAG, "Loading fail");
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.transparent);
			bmp = resize(bmp, false);
		}
		return bmp;
	}

	/**
	 * Load thumbnail for camera list position 2.
	 */
	public static synchronized Bitmap getBitmapPosition2FromURL(String src,
			Context context, boolean isReverse) {
		// Same download, resize and placeholder fallback as position 1.
		Bitmap bmp = null;

		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setReadTimeout(5000);
			connection.setConnectTimeout(5000);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			bmp = BitmapFactory.decodeStream(input);
			Log.d(TAG, "Loading success");
			bmp = resize(bmp, isReverse);
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "OutOfMemoryError Loading fail");
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.transparent);
			bmp = resize(bmp, false);
		} catch (Exception e) {
			Log.d(TAG, "Loading fail");
			e.printStackTrace();
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.transparent);
			bmp = resize(bmp, false);
		}
		return bmp;
	}

	public static Bitmap resize(Bitmap bmp, boolean isReverse) {
		Log.d(TAG, "bmp is " + bmp);
		if (bmp != null) {
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			// Each axis is scaled separately to hit 320x187 exactly, so the aspect ratio changes:
			// 640x480 gives factors 0.5 and about 0.39.
			float scaleWidth = ((float) DEFAULT_THUMBNAIL_WIDTH_SIZE) / width;
			float scaleHeight = ((float) DEFAULT_THUMBNAIL_HEIGH_SIZE) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			if (isReverse) {
				// createBitmap places the transformed bounds at the origin, so the rotated result
				// keeps the scaled size.
				matrix.postRotate(180);
			}
			bmp = Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
			return bmp;
		} else {
			return null;
		}
	}

	public static Bitmap getCustomsizeOptions(Context context, String pathName,
			int resId, int reqWidth, int reqHeight) {
		// Decodes twice: first with inJustDecodeBounds to read the size without pixels, then with
		// a sample size, and finally scales to the exact requested size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap src = null;
		// A file path takes priority over resId. An empty path with resId -1 leaves src null, and
		// createScaledBitmap then throws, which getBitmapFromFile catches.
		if (!pathName.equals("")) {
			BitmapFactory.decodeFile(pathName, options);
		} else if (resId != -1) {
			BitmapFactory.decodeResource(context.getResources(), resId, options);
		}
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		if (!pathName.equals("")) {
			src = BitmapFactory.decodeFile(pathName, options);
		} else if (resId != -1) {
			src = BitmapFactory.decodeResource(context.getResources(), resId,
					options);
		}

		return createScaleBitmap(src, reqWidth, reqHeight);
	}

	/**
	 * Finds the largest power of two that keeps both half-dimensions above the target. For
	 * 2560x1440 into 320x187: halves are 1280 and 720; at 2 they are 640 and 360, still above, so
	 * it becomes 4; at 4, 180 is not above 187, so the result is 4 and the image decodes at
	 * 640x360.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int imgHeight = options.outHeight;
		int imgWidth = options.outWidth;
		int inSampleSize = 1;

		if (imgHeight > reqHeight || imgWidth > reqWidth) {
			final int halfHeight = imgHeight / 2;
			final int halfWidth = imgWidth / 2;
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static Bitmap createScaleBitmap(Bitmap src, int dstWidth,
			int dstHeight) {
		Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
		// createScaledBitmap can return the source itself when the size already matches, and
		// recycling it then would break the returned bitmap.
		if (src != dst) {
			src.recycle();
		}
		return dst;
	}

	public static Bitmap resizeFromFile(File file) {
		// The context may be null here because a non-empty path is always used instead of a
		// resource.
		return getCustomsizeOptions(null, file.getAbsolutePath(), -1,
				DEFAULT_THUMBNAIL_WIDTH_SIZE, DEFAULT_THUMBNAIL_HEIGH_SIZE);
	}

	public static Bitmap resizeFromResourceId(Context context, int resId) {
		return getCustomsizeOptions(context, "", resId,
				DEFAULT_THUMBNAIL_WIDTH_SIZE, DEFAULT_THUMBNAIL_HEIGH_SIZE);
	}

	/**
	 * Blocks the calling thread for up to about five seconds, so it must not run on the main
	 * thread. A worker thread fetches the page and sets the shared flag, while the caller checks
	 * the flag before each one-second sleep.
	 */
	public static boolean isConnectGoogle() {
		try {
			URL url = new URL("http://www.google.com");
			mUrlConnection = (HttpURLConnection) url.openConnection();
			// The flag is reset before the worker starts, so a true value from an earlier call
			// cannot be read as this call's result.
			isConnectGoogle = false;
			new Thread() {
				@Override
				public void run() {
					try {
						mUrlConnection.getContent();
						isConnectGoogle = true;
					} catch (Exception e) {
						isConnectGoogle = false;
						e.printStackTrace();
					}
				}
			}.start();
			// Five checks at one-second steps: the first runs at once, and a reply after the last
			// check still leaves the result false.
			for (int i = 0; i < 5; i++) {
				if (isConnectGoogle) {
					return true;
				} else {
					Thread.sleep(ONE_SEC);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	public static String getCityHourGMT(String timezone) {
		float hour = 0;
		int min = 0;
		String s = "";
		try {
			// timezone is in minutes. 330 gives 5.5 hours and 30 minutes, so "GMT+5.5"; -300 gives
			// "GMT-5"; 0 gives "GMT". A non-numeric value returns "".
			hour = Integer.valueOf(timezone) / 60.0f;
			min = Integer.valueOf(timezone) % 60;
			if (hour == 0) {
				s = "GMT";
			} else if (hour > 0) {
				if (min == 0) {
					s = "GMT" + "+" + (int) hour;
				} else {
					s = "GMT" + "+" + hour;
				}
			} else {
				if (min == 0) {
					s = "GMT" + String.valueOf((int) hour);
				} else {
					s = "GMT" + String.valueOf(hour);
				}
			}
		} catch (Exception e) {
		}
		return s;
	}
	
	public static String getCityGMT(String timezone) {
		int hour = 0;
		int min = 0;
		String min_str;
		String s = "";
		try {
			// Integer division keeps whole hours: 330 gives "GMT+5:30", 345 gives "GMT+5:45" and
			// -300 gives "GMT-5:00". The result is used as a TimeZone id; TimeZone.getTimeZone
			// falls back to GMT for an id it cannot read, including "".
			hour = Integer.valueOf(timezone) / 60;
			min = Integer.valueOf(timezone) % 60;
			
			if(hour == 0) {
				s = "GMT";
			} else {
				if(min==0) min_str = "00";
				else min_str = String.valueOf(min);
				
				if (hour > 0) {
						s = "GMT" + "+" + hour + ":" + min_str;
				} else {
						s = "GMT" + String.valueOf(hour) + ":" + min_str;
				}
			}
		} catch (Exception e) {
		}
		return s;
	}

	public static String getDateFormat(long timeStamp, String timezone, boolean isLive) {
		String formatDate = "";
		if (timezone != null) {
			// Live mode ignores timeStamp and formats today's date in the camera's zone.
			if (isLive) {
				DateFormat format = new SimpleDateFormat(DATE_FORMAT_SLASH);
				format.setTimeZone(TimeZone.getTimeZone(getCityGMT(timezone)));
				formatDate = format.format(new Date());
			} else {
				if(timeStamp != 0) {
					DateFormat format = new SimpleDateFormat(DATE_FORMAT_PLAYER);
					// Non-live mode shifts timeStamp back 8 hours, adds the camera offset in
					// minutes, and formats in the device default zone. A timezone of "-300" moves
					// the time by -13 hours in total; a non-numeric timezone throws
					// NumberFormatException.
					long UTCTime = timeStamp - Utility.hourConvertToMilliSec(8);
					long milliseconds = Long.parseLong(timezone) * 60 * 1000;
					formatDate = format.format(UTCTime + milliseconds);
				}
			}
		}
		return formatDate;
	}
	
	public static String convertToDateTimeSD(long time, String timezone)
	{
		// Formats the instant in the camera's zone as fourteen digits; getDateTimeFromSD reverses
		// it with the same pattern and zone.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone(getCityGMT(timezone)));			
		return format.format(new Date(time));
	}

	public static long getDateTimeFromSD(String time, String timezone)
	{
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setTimeZone(TimeZone.getTimeZone(getCityGMT(timezone)));
		long milliseconds = 0;
		try {
			Date day  = format.parse(time);
			milliseconds = day.getTime();
		}
		catch (Exception e) {
			// A parse failure is printed and the method returns 0.
			e.printStackTrace();
		}
		return milliseconds;
	}
	
	public static String getDateFormatForEventlist(long timeStamp, String timezone) {
		String formatDate = "";
		if (timezone != null) {
			if (timeStamp != 0) {
				DateFormat format = new SimpleDateFormat(DATE_FORMAT_SLASH);
				// Unlike the non-live branch of getDateFormat, the camera zone is applied twice
				// here: once as the minute shift and once as the formatter's zone.
				format.setTimeZone(TimeZone.getTimeZone(getCityGMT(timezone)));
				long UTCTime = timeStamp - Utility.hourConvertToMilliSec(8);
				long milliseconds = Long.parseLong(timezone) * 60 * 1000;
				formatDate = format.format(UTCTime + milliseconds);
			}
		}
		return formatDate;
	}
	
	public static String getDateFormat(String dateString) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		DateFormat format = new SimpleDateFormat(DATE_FORMAT_SLASH);
		String formatDate = "";
		try {
			// Parse and format both use the device default zone, so the calendar day is unchanged;
			// a parse failure gives "".
			Date date = simpleDateFormat.parse(dateString);
			formatDate = format.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatDate;
	}

	public static String getTimeFormat(long timeStamp, String timezone,
			boolean isLive) {
		return getTimeFormat(timeStamp, timezone, isLive, null);
	}

	public static String getTimeFormat(long timeStamp, String timezone,
			boolean isLive, EventList.SourceMode source) {
		String formatTime = "";
		DateFormat format = new SimpleDateFormat(TIME_FORMAT_COLON);

		LogProcess.d(TAG, "[Format Time]"+ ((source == null)? "null": source) );
		if (timezone != null) {
			// A null source still takes the live branch when isLive is set, because
			// SD.equals(null) is false; only SD sources format the given timestamp.
			if (isLive && !EventList.SourceMode.SD.equals(source)) {
				format.setTimeZone(TimeZone.getTimeZone(getCityGMT(timezone)));
				formatTime = format.format(new Date());
			} else {
				// A zero timestamp returns "" without formatting.
				if (timeStamp == 0) {
					return formatTime;
				}
				format.setTimeZone(TimeZone.getTimeZone(getCityGMT(timezone)));
				formatTime = format.format(timeStamp);
			}
			LogProcess.d(TAG, "[Format Time]"+ formatTime );
		}
		return formatTime;
	}

	public static String getTimeFormat(String timeString) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT);
		DateFormat format = new SimpleDateFormat(TIME_FORMAT_COLON);
		String formatTime = "";
		try {
			// Reformats six digits with colons, so "093015" gives "09:30:15"; invalid input gives
			// "".
			Date time = simpleDateFormat.parse(timeString);
			formatTime = format.format(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return formatTime;
	}

	/**
	 * The minutes and seconds are formatted in GMT, so the result is a plain duration in any
	 * device zone; 90000 ms gives "01:30".
	 */
	public static String getSpeakTime(long msec) {
		DateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Calendar calendar = Calendar.getInstance();
		// Durations of an hour or more wrap, because only minutes and seconds are printed: 3690000
		// ms also gives "01:30".
		calendar.setTimeInMillis(msec);

		return (format.format(calendar.getTime()));
	}

	public static long hourConvertToMilliSec(long hour) {
		// 8 hours gives 28,800,000 ms.
		return hour * 60 * 60 * 1000;
	}

	 public static boolean isWifiAvailable(WifiManager wifiManager){
		 if (wifiManager!=null) {
			 // Reports only whether the Wi-Fi radio is enabled, not whether it is connected.
			 return wifiManager.isWifiEnabled();
		 }
		 else {
			 return false;
		 }
		 
	}
	
	 public static void showToast(Context context, String msg) {
		 Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	 }
	 
	 public static boolean checkSSID(WifiManager wifiManager) {
			Log.d(TAG, "checkSSID()");
			// Reads the connection info without checking whether Wi-Fi is connected, so the SSID
			// may be that of a network still being joined.
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				Log.d(TAG, "checkSSID() tSSID():" + wifiInfo.getSSID());

				if (wifiInfo.getSSID() != null
						&& (wifiInfo.getSSID().contains(WIFI_FILTER_PREFIX_ICE) || (wifiInfo
								.getSSID().contains(WIFI_FILTER_PREFIX_MINI)))) {
					return true;
				}
			}
			return false;
		}

		public static boolean checkSSID(Context context) {
			Log.d(TAG, "checkSSID()");
			// getCurrentSSID returns null when Wi-Fi is not connected, which the null check turns
			// into false.
			String SSID = getCurrentSSID(context);
			if (SSID != null && (SSID.contains(WIFI_FILTER_PREFIX_ICE) || SSID.contains(WIFI_FILTER_PREFIX_MINI))) {
				return true;
			}
			return false;
		}
		
		public static boolean checkSSID(WifiManager wifiManager,ConnectivityManager connManager) {
			Log.d(TAG, "checkSSID()");
			// This overload of getCurrentSSID returns "" instead of null, so contains can be
			// called directly.
			String SSID = getCurrentSSID(wifiManager,connManager);
			if (SSID.contains(WIFI_FILTER_PREFIX_ICE) || SSID.contains(WIFI_FILTER_PREFIX_MINI)) {
				return true;
			}
			return false;
		}

	/**
	 * Get current SSID
	 * 
	 * @param context
	 *            - The context
	 * @return The currently connect SSID to this android device, or null
	 *         if none is connect
	 */
	public static String getCurrentSSID(Context context) {
		String ssid = null;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// The SSID is read only when the Wi-Fi network is connected; otherwise null is returned.
		if (mWifi.isConnected()) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			WifiInfo connectionInfo = wifiManager.getConnectionInfo();

			if (connectionInfo != null
					&& !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = connectionInfo.getSSID();
			}
		}

		return ssid;
	}
	
	public static String getCurrentSSID(WifiManager wifiManager,ConnectivityManager connManager) {
		// Starts as "" so callers can call string methods on the result without a null check.
		String ssid = "";
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWifi.isConnected()) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();

			if (connectionInfo != null
					&& !TextUtils.isEmpty(connectionInfo.getSSID())) {
				ssid = connectionInfo.getSSID();
			}
		}

		return ssid;
	}

	/**
	 * 
	 * @param msg
	 *            TLV style message.
	 * @return The type TLV style message.
	 */
	public static String getTypeOfTLVMessage(String msg) {

		byte[] messageArray = Base64.decode(msg.getBytes(), Base64.DEFAULT);
		// The type is the first two decoded bytes as lower-case hex, so bytes 00 01 give "0001";
		// fewer than two bytes give "".
		byte[] type = new byte[2];
		if (messageArray.length < type.length) {
			Log.d(TAG, "format in't valid");
			return "";
		}
		System.arraycopy(messageArray, 0, type, 0, type.length);

		return bytesToHexString(type);
	}

	/**
	 * Parse TLV style message to TLVData object.
	 * 
	 * @param msg
	 *            TLV style message.
	 * @return TLVData.
	 */
	public static TLVData parseMqttMessageToTLVData(String msg) {
		TLVData data = new TLVData();
		try {
			byte[] messageArray = Base64.decode(msg.getBytes(), Base64.DEFAULT);
			Log.d(TAG, "parseMqttMessageToTLVData");
			// At least 14 bytes are needed: an 8-byte outer header, skipped unread, and a 6-byte
			// inner header whose first two bytes must be ffff. The inner length field is not read;
			// entries run from offset 14 to the end.
			if (messageArray.length < 8 + 6) {
				Log.d(TAG, "format in't valid");
				return null;
			}
			byte[] layer1ValueArray = new byte[messageArray.length - 8];
			System.arraycopy(messageArray, 8, layer1ValueArray, 0,
					layer1ValueArray.length);
			byte[] layer2TitleArray = new byte[2];
			System.arraycopy(layer1ValueArray, 0, layer2TitleArray, 0,
					layer2TitleArray.length);

			String hexString = bytesToHexString(layer2TitleArray);
			if (!hexString.equalsIgnoreCase("ffff")) {
				Log.d(TAG, "format in't valid");
				return null;
			}

			byte[] layer2ValueArray = new byte[layer1ValueArray.length - 6];
			System.arraycopy(layer1ValueArray, 6, layer2ValueArray, 0,
					layer2ValueArray.length);

			// Each entry is a 2-byte tag, a 4-byte length and that many value bytes. If nothing
			// follows the 14 header bytes, the do-while still runs once and the bounds check
			// returns null.
			int index = 0;
			int length = 0;
			do {
				byte[] titleArray = new byte[2];
				byte[] lengthArray = new byte[4];
				if (index + titleArray.length + lengthArray.length > layer2ValueArray.length) {
					Log.d(TAG, "format in't valid");
					return null;
				}
				System.arraycopy(layer2ValueArray, index, titleArray, 0,
						titleArray.length);
				String titleString = bytesToHexString(titleArray);
				System.arraycopy(layer2ValueArray, index + titleArray.length,
						lengthArray, 0, lengthArray.length);
				// The four length bytes are read as one big-endian int, matching the generator. A
				// negative value is rejected just below. For example, length bytes 00 00 00 05
				// give 5, and 00 00 00 c8 give 200.
				length = ByteBuffer.wrap(lengthArray).getInt();
				if (length < 0 || length > layer2ValueArray.length
						- (index + titleArray.length + lengthArray.length)) {
					Log.d(TAG, "format in't valid");
					return null;
				}

				// The length check above guarantees valueArray fits in the remaining bytes, so
				// this copy cannot overrun.
				byte[] valueArray = new byte[length];
				System.arraycopy(layer2ValueArray, index + titleArray.length
						+ lengthArray.length, valueArray, 0, valueArray.length);

				index = index + titleArray.length + lengthArray.length
						+ valueArray.length;

				// Tags 0000 and 0001 keep the value as hex text, 0002, 0003 and 0007 as text, and
				// 0009 as a number; tags 0004 to 0006 and 0008 are skipped, and any other tag
				// rejects the whole message.
				if (titleString.equalsIgnoreCase("0000")) {
					data.setCmdType(bytesToHexString(valueArray));
					Log.d(TAG, "CMD TYPE:" + data.getCmdType());
				} else if (titleString.equalsIgnoreCase("0001")) {
					data.setCmdClass(bytesToHexString(valueArray));
					Log.d(TAG, "CLASS:" + data.getCmdClass());
				} else if (titleString.equalsIgnoreCase("0002")) {
					data.setCmd(new String(valueArray));
					Log.d(TAG, "CMD:" + data.getCmd());
				} else if (titleString.equalsIgnoreCase("0003")) {
					data.setVal(new String(valueArray));
					Log.d(TAG, "VAL:" + data.getVal());
				} else if (titleString.equalsIgnoreCase("0004")) {

				} else if (titleString.equalsIgnoreCase("0005")) {

				} else if (titleString.equalsIgnoreCase("0006")) {

				} else if (titleString.equalsIgnoreCase("0007")) {
					data.setNonce(new String(valueArray));
					Log.d(TAG, "NONCE:" + data.getNonce());
				} else if (titleString.equalsIgnoreCase("0008")) {

				} else if (titleString.equalsIgnoreCase("0009")) {
					// The value's hex is read as base 16, so bytes 01 f4 give 500. A value wider
					// than four bytes can overflow parseInt, which the catch turns into null.
					data.setCode(Integer.parseInt(bytesToHexString(valueArray),
							16));
					Log.d(TAG, "CODE:" + data.getCode());
				} else {
					Log.d(TAG, "format in't valid");
					return null;
				}
			} while (index < layer2ValueArray.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

	/**
	 * Parse TLV style message to human recognize string.
	 * 
	 * @param msg
	 *            TLV style message.
	 * @return Human recognize string.
	 */
	public static String parseMqttMessageWithTLV(String msg) {

		byte[] messageArray = Base64.decode(msg.getBytes(), Base64.DEFAULT);
		Log.d(TAG, "parseMqttMessageWithTLV, HexString=\n"
				+ bytesToHexString(messageArray));
		// Reads the content by fixed offsets instead of walking tags: 8 outer bytes, 6 inner
		// header bytes, then 31 bytes, which equal the cmdType, class and cmd entries (8 + 8 + 9)
		// plus the 6-byte val header written by generateOtaMessageWithTLV.
		if (messageArray.length < 8 + 6 + 31) {
			Log.d(TAG, "format in't valid");
			return "";
		}

		byte[] layer1ValueArray = new byte[messageArray.length - 8];
		for (int i = 0; i < layer1ValueArray.length; i++) {
			layer1ValueArray[i] = messageArray[i + 8];
		}
		byte[] layer2ValueArray = new byte[layer1ValueArray.length - 6];
		for (int i = 0; i < layer2ValueArray.length; i++) {
			layer2ValueArray[i] = layer1ValueArray[i + 6];
		}
		byte[] contentArray = new byte[layer2ValueArray.length - 31];
		for (int i = 0; i < contentArray.length; i++) {
			contentArray[i] = layer2ValueArray[i + 31];
		}
		return new String(contentArray);
	}

	/**
	 * Generate TLV style messages.
	 * 
	 * @param content
	 *            Human recognized message.
	 * @return TLV style messages.
	 */
	public static String generateOtaMessageWithTLV(String content) {

		byte[] contentByteArray = content.getBytes();

		// New byte arrays are zero-filled, so only the nonzero tag, length and value bytes need to
		// be set below. Each entry is 2 tag bytes, 4 length bytes, then the value: cmdType and
		// class carry 2 value bytes, cmd carries 3, and val carries the content.
		byte[] cmdTypeByteArray = new byte[8];
		byte[] classByteArray = new byte[8];
		byte[] cmdByteArray = new byte[9];
		byte[] valByteArray = new byte[contentByteArray.length + 6];
		byte[] layer2ValueByteArray = new byte[cmdTypeByteArray.length
				+ classByteArray.length + cmdByteArray.length
				+ valByteArray.length];

		byte[] layer2TLVByteArray = new byte[layer2ValueByteArray.length + 6];
		byte[] layer1TLVByteArray = new byte[layer2TLVByteArray.length + 8];

		// Layer3
		cmdTypeByteArray[5] = 2; // length
		cmdTypeByteArray[7] = (byte) Integer.parseInt("33", 16);
		// Layer3
		classByteArray[1] = 1; // title
		classByteArray[5] = 2; // length
		classByteArray[7] = (byte) Integer.parseInt("0e", 16);
		// Layer3
		cmdByteArray[1] = 2; // title
		cmdByteArray[5] = 3; // length
		cmdByteArray[6] = (byte) Integer.parseInt("73", 16);
		cmdByteArray[7] = (byte) Integer.parseInt("65", 16);
		cmdByteArray[8] = (byte) Integer.parseInt("74", 16);
		// Layer3
		valByteArray[1] = 3; // title
		// Lengths are written big-endian through ByteBuffer, the order parseMqttMessageToTLVData
		// reads back.
		byte[] lengthbytes = ByteBuffer.allocate(4)
				.putInt(contentByteArray.length).array();
		System.arraycopy(lengthbytes, 0, valByteArray, 2, lengthbytes.length);
		System.arraycopy(contentByteArray, 0, valByteArray,
				2 + lengthbytes.length, contentByteArray.length);
		// Layer2
		System.arraycopy(cmdTypeByteArray, 0, layer2ValueByteArray, 0,
				cmdTypeByteArray.length);
		System.arraycopy(classByteArray, 0, layer2ValueByteArray,
				cmdTypeByteArray.length, classByteArray.length);
		System.arraycopy(cmdByteArray, 0, layer2ValueByteArray,
				cmdTypeByteArray.length + classByteArray.length,
				cmdByteArray.length);
		System.arraycopy(valByteArray, 0, layer2ValueByteArray,
				cmdTypeByteArray.length + classByteArray.length
						+ cmdByteArray.length, valByteArray.length);
		// Layer2
		layer2TLVByteArray[0] = (byte) Integer.parseInt("ff", 16);
		layer2TLVByteArray[1] = (byte) Integer.parseInt("ff", 16);
		lengthbytes = ByteBuffer.allocate(4)
				.putInt(layer2ValueByteArray.length).array();
		System.arraycopy(lengthbytes, 0, layer2TLVByteArray, 2,
				lengthbytes.length);
		System.arraycopy(layer2ValueByteArray, 0, layer2TLVByteArray,
				2 + lengthbytes.length, layer2ValueByteArray.length);

		// Layer1
		layer1TLVByteArray[1] = 1; // title
		lengthbytes = ByteBuffer.allocate(4).putInt(layer2TLVByteArray.length)
				.array();
		System.arraycopy(lengthbytes, 0, layer1TLVByteArray, 4,
				lengthbytes.length);
		System.arraycopy(layer2TLVByteArray, 0, layer1TLVByteArray,
				4 + lengthbytes.length, layer2TLVByteArray.length);

		// NO_WRAP keeps the base64 text on one line with no trailing newline.
		String base64String = new String(Base64.encode(layer1TLVByteArray,
				Base64.NO_WRAP));
		Log.d(TAG, "generateOtaMessageWithTLV, HexString=\n"
				+ bytesToHexString(layer1TLVByteArray));
		return base64String;

	}

	/**
	 * Parsing byte array to string
	 * 
	 * @param bytes
	 * @return string
	 */
	private static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) {
			// Each byte gives two lower-case hex digits; Formatter prints a negative byte as its
			// unsigned value, so -1 prints as "ff".
			formatter.format("%02x", b);
		}

		formatter.close();

		return sb.toString();
	}

	/**
	 * Decode a base64 message and URL-decode the content after its 8-byte header.
	 */
	public static String stringBase64Decode(String msg) {
		String string = "";
		byte[] messageArray = Base64.decode(msg.getBytes(), Base64.DEFAULT);
		// Fewer than 8 decoded bytes give "". The rest is URL-decoded, so '+' becomes a space and
		// "%20" a space as well.
		if (messageArray.length < 8) {
			return string;
		}
		byte[] contentArray = new byte[messageArray.length - 8];
		for (int i = 0; i < contentArray.length; i++) {
			contentArray[i] = messageArray[i + 8];
		}
		try {
			string = URLDecoder.decode(new String(contentArray), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Prefix the message with an 8-byte header and encode it as base64.
	 */
	public static String stringBase64Encode(String msg) {
		// The array is sized from the encoded byte count, which the copy below writes.
		byte[] msgByteArray = msg.getBytes();
		byte[] byteArray = new byte[msgByteArray.length + 8];
		for (int i = 0; i < 8; i++) {
			// Header byte 1 is 5 and byte 7 is the message length; all other header bytes are
			// zero.
			if (i == 1) {
				byteArray[i] = (byte) 5;
			} else if (i == 7) {
				// This stores the character count cut to 8 bits, so a 300-character message stores
				// 44. For non-ASCII text the count differs from the number of bytes that follow.
				byteArray[i] = (byte) msg.length();
			} else {
				byteArray[i] = 0;
			}
		}
		for (int i = 0; i < msgByteArray.length; i++) {
			byteArray[i + 8] = msgByteArray[i];
		}
		String base64String = new String(Base64.encode(byteArray,Base64.NO_WRAP));
		return base64String;
	}

	public static boolean hasNagivationBar(Activity activity) {
		boolean result;
		boolean hasMenuKey = ViewConfiguration.get(activity)
				.hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_BACK);
		boolean hasHomeKey = KeyCharacterMap
				.deviceHasKey(KeyEvent.KEYCODE_HOME);

		Log.d(TAG, "hasMenuKey: " + hasMenuKey);
		Log.d(TAG, "hasBackKey: " + hasBackKey);
		Log.d(TAG, "hasHomeKey: " + hasHomeKey);
		// Only the permanent menu key decides the result; the back and home key checks are logged
		// but not used.
		if (!hasMenuKey) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
	
	public static boolean isDebugModeAvailable(Context context) {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		// Reads only the GlobalValue flag; getICEAppDebugMode reads the stored preference, which
		// defaults to false.
		return global.getDebugModeAvailable();
	}
	
	public static boolean getICEAppDebugMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
        boolean isDebugMode = settings.getBoolean(PREF_DEBUG, false);
        return isDebugMode;
	}
	
	public static void setICEAppDebugMode(Context context, boolean isDebugMode) {
		isChangeAppMode = true;
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setDebugModeAvailable(isDebugMode);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putBoolean(PREF_DEBUG, isDebugMode).commit();
	}
	
	public static CharSequence setSpanBetweenTokens(CharSequence text,
			String token, CharacterStyle... cs) {
		int lenght = token.length();

		// For text "a **b** c" and token "**": the first token is at 2, so start is 4, and end is
		// 5. The span covers "b", then both tokens are removed, giving "a b c" with "b" styled.
		int start = text.toString().indexOf(token) + lenght;
		int end = text.toString().indexOf(token, start);
		if (start > -1 && end > -1) {
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			for (CharacterStyle c : cs) {
				ssb.setSpan(c, start, end, 0);
			}
			// The closing token is deleted first so the start index still points at the opening
			// token when it is deleted; the builder shifts the span with the text.
			ssb.delete(end, end + lenght);
			ssb.delete(start - lenght, start);
			text = ssb;
		}
		return text;
	}
	
	/**
	 * A file without the reverse suffix is rotated when isReverse is set; other branches give an
	 * unrotated result. Any load failure falls back to the transparent placeholder.
	 */
	public static Bitmap getBitmapFromFile(String camId,Context context,boolean isReverse) {

		// The thumbnail path is built from the stored user id and the camera id; resizeFromFile
		// already yields 320x187, and resize runs again only to apply the rotation.
		String fileName = DataProcess.getCameraThumnail(Utility.getUserId(context), camId);
		Log.d(TAG, "isReverse === "+isReverse+" fileName "+fileName);
		Bitmap photo;
		try {
			File file = new File(DataProcess.getCameraThumnail(Utility.getUserId(context), camId));
			if(fileName.contains(REVERSE_FILE_SUFFIX)) {
				if(isReverse) {
					photo = Utility.resize(Utility.resizeFromFile(file), false);
				} else {
					photo = Utility.resize(Utility.resizeFromFile(file), false);
				}
			} else {
				if(isReverse) {
					Log.d(TAG, "0 Need reverse again!!!!!!!!!!!");
					photo = Utility.resize(Utility.resizeFromFile(file), true);
				} else {
					Log.d(TAG, "0 Don't reverse again!!!!!!!!!!!");
					photo = Utility.resize(Utility.resizeFromFile(file), false);
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// A missing or unreadable file ends in a caught exception here, and the placeholder is
			// returned without rotation.
			photo = Utility.resizeFromResourceId(context, R.drawable.transparent);
		} catch (Exception e) {
			e.printStackTrace();
			photo = Utility.resizeFromResourceId(context, R.drawable.transparent);
		}
		return photo;
	}

	public static CharSequence getSpecificString(String filterWord,
			String sentence) {
		// Returns the text between the first and last occurrence of filterWord, so "#" in "a#bc#d"
		// gives "bc". With no occurrence, start exceeds end and subSequence throws.
		int start = sentence.indexOf(filterWord) + filterWord.length();
		int end = sentence.lastIndexOf(filterWord);
		return sentence.subSequence(start, end);
	}
	
	public static boolean isAppInBackground(Context context) {
		boolean is_InBackground = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			// Only the process named after this package is checked; any importance other than
			// foreground counts as background, and no matching process gives false.
			if (processInfo.processName.equals(context.getPackageName())) {
				if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Log.d(TAG, "~~~~~~~~~~~~~~~~~~f  :"+processInfo.processName);
				}
				else {
					Log.d(TAG, "~~~~~~~~~~~~~~~~~~b  :"+processInfo.processName);
					is_InBackground = true;
				}
				break;
			}
		}
		return is_InBackground;
	}
	
	private static boolean isAppInstalled(String uri, Context context)  
	{  
		boolean installed = false;
        PackageManager pm = context.getPackageManager();  
        try {  
            // NameNotFoundException means the package is not installed.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);  
            installed = true;  
        } catch (PackageManager.NameNotFoundException e) {  
            installed = false;  
        }  
        return installed;  
    }  

	public static void openYoutube(Context context, String url)
	{
		String YOUTUBE_APP_PACKAGE = "com.google.android.youtube"; 
		String OPEN_YOUTUBE_APP_PACKAGE = "com.google.android.youtube.UrlActivity"; 
		Uri linkUri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, linkUri);
		
		// The explicit component is set only when the YouTube app is installed; otherwise the
		// system resolves the view intent, for example to a browser.
		if( isAppInstalled(YOUTUBE_APP_PACKAGE, context) )
		{
			intent.setClassName(YOUTUBE_APP_PACKAGE, OPEN_YOUTUBE_APP_PACKAGE);
		}
		
		context.startActivity(intent);
	}

	public static String decodeBase64(String content) {
		byte[] data = Base64.decode(content, Base64.DEFAULT);
		String text = "";
	    try {
			// The decoded bytes are read as UTF-8, the same charset encodeBase64 uses.
			text = new String(data, "UTF-8");
			Log.d(TAG, "decode string is " +text);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return text;
	}

	public static String encodeBase64(String content) {
		byte[] data = null;
		try {
			data = content.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT wraps long output and adds a trailing newline, unlike the NO_WRAP
		// encoding used for TLV messages.
		String base64 = Base64.encodeToString(data, Base64.DEFAULT);
		Log.d(TAG, "encode string is " +base64);
		return base64;
	}
	
	public static String replaceWifiSSID(String ssid) {
		Log.d(TAG, "ssid is " + ssid);
		// '%' is replaced first, so the '%' signs added by the later replacements are not encoded
		// again. For example "a-b" becomes "a%2Db", "%" becomes "%25" and "my.wifi" becomes
		// "my%2Ewifi"; a null ssid throws NullPointerException.
		String result = ssid
				.replace(String.valueOf(WIFI_REPLACE_PERCENT_SIGN),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_PERCENT_SIGN)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_DASH),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer
										.toHexString(WIFI_REPLACE_DASH)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_CLOSE_PARENTHESIS),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(
										WIFI_REPLACE_CLOSE_PARENTHESIS)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_ASTERISK),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer
										.toHexString(WIFI_REPLACE_ASTERISK)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_AMPERSAND),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer
										.toHexString(WIFI_REPLACE_AMPERSAND)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_TILDE),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_TILDE)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_AT_SIGN),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer
										.toHexString(WIFI_REPLACE_AT_SIGN)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_DOT),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_DOT)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_LESS_THAN),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_LESS_THAN)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_QUESTION_MARK),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(
										WIFI_REPLACE_QUESTION_MARK)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_PLUS_SIGN),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_PLUS_SIGN)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_CARET),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_CARET)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_SINGLE_QUOTE),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_SINGLE_QUOTE)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_GREATER_THAN),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer
										.toHexString(WIFI_REPLACE_GREATER_THAN)
										.toUpperCase())
				.replace(String.valueOf(WIFI_REPLACE_QUOTE),
						String.valueOf(WIFI_REPLACE_PERCENT_SIGN)
								+ Integer.toHexString(WIFI_REPLACE_QUOTE)
										.toUpperCase());

		Log.d(TAG, "result is " + result);
		return result;
	}

	public static String getWhoCloudAgentCommand() {
		// Kept only in a static field for this process; it is not saved to preferences.
		return mWhoCloudAgentCommand;
	}

	public static void setWhoCloudAgentCommand(String whoCloudAgentCommand) {
		mWhoCloudAgentCommand = whoCloudAgentCommand;
	}

	public static boolean getEmailVerified(Context context) {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		// A false cache value triggers a preference read on every call; once true, the cached
		// value is returned directly.
		if(!global.getEmailVerified()) {
			try {
				loadEmailVerified(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return global.getEmailVerified();
	}

	public static void setEmailVerified(Context context, boolean email_vd) throws Exception {
		GlobalValue global = (GlobalValue) context.getApplicationContext();
		global.setEmailVerified(email_vd);
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		settings.edit().putBoolean(PREF_EMAIL_VERIFIED, email_vd).commit();
	}

	public static void loadEmailVerified(Context context) throws Exception {
		SharedPreferences settings = context.getSharedPreferences(PREF_CATEGORY, Context.MODE_PRIVATE);
		// Defaults to false when nothing is stored, and the value is written back through
		// setEmailVerified.
		boolean email_vd = settings.getBoolean(PREF_EMAIL_VERIFIED, false);
		setEmailVerified(context, email_vd);
	}
	
	public static void showResendDialog(final Context context, final String emailAdress) {
		// Uses the same static builder, dialog and context as showAlertDialog, so a resend dialog
		// replaces whichever dialog the check task was watching.
		mDialogContext = context;
		alertBuilder = new AlertDialog.Builder(context);

		// A Settings context gets the settings wording; any other context gets the login wording,
		// with the address on its own line.
		if(context instanceof Settings) { 
			alertBuilder.setMessage(context.getResources().getString(R.string.resend_message_for_settings_dialog) + "\n" + emailAdress);
		} else {
			alertBuilder.setMessage(context.getResources().getString(R.string.resend_message_for_login_dialog) + "\n" + emailAdress);
		}
				
		alertBuilder
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(null)
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.resend),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The VerifyEmail screen receives the address and a flag asking it
								// to resend the confirmation mail.
								Intent intent = new Intent(context, VerifyEmail.class);
								Bundle bundle = new Bundle();
								bundle.putString("email_adress", emailAdress);
								bundle.putBoolean("resend_confirm_mail", true);
								intent.putExtras(bundle);
								context.startActivity(intent);
							}
						})
				.setNegativeButton(context.getResources().getString(R.string.not_resend),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		final AlertDialog.Builder builder = alertBuilder;
		dialogHandler.post(new Runnable() {
			public void run() {
		alertDialog = builder.create();
		if (alertDialog.isShowing() == false) {
			alertDialog.show();
			dialogHandler.sendEmptyMessage(CHECK_DIALOG);
			// The message view exists only after show, so it is centered here rather than on the
			// builder.
			TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
			message.setGravity(Gravity.CENTER);
		}
			}
		});
	}
	
	/**
	 * Get current time stamp in Unix time format
	 * 
	 * @return time stamp in Unix time format
	 */
	public static long getCurrentUnixTime() {
		Date date = new Date();
		// Integer division drops the milliseconds, giving whole Unix seconds.
		long currentTime = date.getTime()/ONE_SEC;
		Log.d(TAG, "current unix time : " + currentTime);
		return currentTime;
	}
	
	/**
	 * Get current upgrading Time interval
	 * 
	 * @return upgrading Time interval
	 */
	public static long getUpgradingTimeInterval(long serverTimeStamp) {
		// The absolute value counts a server stamp in the future the same as one in the past.
		long interval = Math.abs(getCurrentUnixTime() - serverTimeStamp);
		return interval;
	}
	
	/**
	 * Check if the upgraded time is out of 10 minites
	 * 
	 * @return True if upgraded time is out of 10 minites
	 */
	public static boolean isUpgradingTimeout(long serverTimeStamp) {
		boolean status = false;
		// Strictly greater: a 600-second gap is not a timeout, but 601 is.
		if(getUpgradingTimeInterval(serverTimeStamp) > FW_UPGRADING_TIME){
			status = true;
		}
		return status;
	}
	
	/**
	 * Check if the time is on Minute
	 * 
	 * @return True if time is on minute
	 */
	public static boolean isTimeOnMinuite(long timeStamp) {
		// Formats the time as HHmmss in the device zone and checks the last two digits: 12:34:00
		// gives 123400, which is on the minute, while 123405 is not. Milliseconds are ignored.
		long ss = Long.valueOf(format.format(timeStamp).toString());
		return ss%100 == 0;
	}
	
	/**
	 * Check if current FW version is the latest.
	 * ICE-360: third version number must be at least 24
	 * ICE-Mini: third version number must be at least -1
	 */
	public static boolean checkFWVersion(String version, String model) {
		boolean islatest = false;
		String[] tokens = version.split("\\."); //need to escape the dot character 
		// Fewer than three dot-separated fields give false; a non-numeric field makes
		// Integer.valueOf throw NumberFormatException.
		if(tokens.length < 3) {
			Log.e(TAG, "[ERROR FW version]" + version +", "+model);
			return islatest;
		}
		int firstVer = Integer.valueOf(tokens[0]);
        int secondVer = Integer.valueOf(tokens[1]);
        int thirdVer = Integer.valueOf(tokens[2]);

        // Only the third field decides: for a non-Mini model "1.0.25" passes and "2.3.23" fails,
        // while for the Mini model any third field of -1 or more passes.
        if(model.equals(DEVICE_TYPE_MINI)) {
        	islatest = (thirdVer >= FW_MINI_MIN_VERSION) ? true : false;
        } else {
        	islatest = (thirdVer >= FW_360_MIN_VERSION) ? true : false ;
        }

		return islatest;
	}
}
