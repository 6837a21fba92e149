/*
 * Runs the final add-camera step: it asks the camera service whether registration succeeded and
 * then opens the naming screen or the failure screen. onResume posts CHECK_NETWORK to ApiHandler,
 * which runs on its own HandlerThread. ApiHandler marks the check as done and queues message 5,
 * which calls iceManager.isRegisterSuccessful with the current progress and progressHandler. A
 * status of 0 makes uiHandler start InputName with the timing and SSID extras; a status of 1 makes
 * it start UnableToConnectICEActivity. The isNetworkChecked and isResetReminderLayoutShowing flags
 * stop onResume from starting a second check.
 */
package com.eltera.ice.addcamera;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

public class FinishRegistration extends BasicActivity implements View.OnClickListener {

	private final static String TAG = "FinishRegistration";
	/**
	 * Message code that starts the ApiHandler sequence; ApiHandler then sends itself message 5 to
	 * fetch the registration state.
	 */
	private static final int CHECK_NETWORK = 99;
	private static final int FIVE_SEC = 5 * 1000;
	
	private LinearLayout mainLayout;
	private ImageView okImg;
	private LinearLayout finishRegistrationLayout;
	private ImageView stepImg;
	private ImageView stepNumber;
	private ImageView indicatorImg;
	private String helpURL;

	private Dialog errorDialog;
	private ICEManager iceManager = new ICEManager(this);
	private long startTime;
	private String cameraConnectSSID;
	private ProgressBar progressBar;
	private int progress;

	private boolean isDialogShowing = false;
	private boolean isActivityPause = false;
	/**
	 * Written on the api thread when CHECK_NETWORK is handled. Once it is true, later onResume
	 * calls do not post another check.
	 */
	private boolean isNetworkChecked = false;
	/**
	 * True from the moment the failure screen is launched, so coming back from that screen does
	 * not restart the check.
	 */
	private boolean isResetReminderLayoutShowing = false;
	// Sync Thread
	public static ApiHandler apiHandler;
	private HandlerThread apiThread;

	/**
	 * Built without a Looper argument while the activity is constructed on the main thread, so its
	 * messages run where views may be touched. Code 1 means registration succeeded and code 7
	 * means it failed.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Log.d(TAG, "SHOW_UI");
				okImg.setVisibility(View.INVISIBLE);
				finishRegistrationLayout.setVisibility(View.VISIBLE);
				isResetReminderLayoutShowing = false;

				Intent intent = new Intent();
				// Seconds since the epoch, from milliseconds divided by 1000; for example
				// 1,700,000,000,123 ms becomes 1,700,000,000.
				long endTime = System.currentTimeMillis() / 1000;
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				intent.putExtra("change_wifi_camera_connect_ssid",
						cameraConnectSSID);

				intent.setClass(FinishRegistration.this, InputName.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving InputName does not
				// come back here and trigger another check.
				finish();
				break;
			case 7:
				Log.d(TAG, "NORMAL_ERROR");

				// Set before the failure screen opens so that the onResume following its return
				// skips the check.
				isResetReminderLayoutShowing = true;
				startActivity(new Intent(FinishRegistration.this,
						UnableToConnectICEActivity.class));

				break;

			default:
				break;
			}
		};
	};

	/**
	 * msg.what holds the progress value itself, as passed to sendEmptyMessage, rather than a
	 * command code. The null check matters because onDestroy nulls progressBar while messages can
	 * still be queued.
	 */
	Handler progressHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			Log.d(TAG, "Now progress = " + msg.what);
			if (progressBar != null) {
				progressBar.setProgress(msg.what);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.add_camera_finish_registration);
		findViews();

		// Sync Thread
		apiThread = new HandlerThread("apiThread");
		apiThread.start();

		apiHandler = new ApiHandler(apiThread.getLooper());
		this.progress = 0;
		// Starts the bar at 0 before any check runs.
		progressHandler.sendEmptyMessage(progress);

	}

	private void getBundle() {
		this.startTime = getIntent().getLongExtra("startTime", 0);
		this.cameraConnectSSID = getIntent().getStringExtra(
				"change_wifi_camera_connect_ssid");
		Log.d(TAG, "camera connect ssid " + cameraConnectSSID);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		isActivityPause = false;
		// Skips the check when returning from the failure screen or when a check has already been
		// handled. Otherwise it posts the check and reloads the extras.
		if (!this.isResetReminderLayoutShowing && !this.isNetworkChecked) {
			apiHandler.sendEmptyMessage(CHECK_NETWORK);
			getBundle();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		isActivityPause = true;
		// Dismissing on pause keeps the dialog window from staying attached to a paused activity
		// and clears the showing flag.
		if (errorDialog != null) {
			isDialogShowing = false;
			errorDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		// The worker thread is stopped before the view fields are released by
		// resetViewsBackground.
		stopApiHandler();
		resetViewsBackground();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming the back key keeps the user on this screen until a result arrives.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findViews() {
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.addCamera));

		okImg = (ImageView) findViewById(R.id.btn_title_right);
		okImg.setOnClickListener(this);
		okImg.setImageResource(R.drawable.btn_ok_selector);
		// The OK button stays hidden; the result message moves the user on instead.
		okImg.setVisibility(View.INVISIBLE);

		mainLayout = (LinearLayout) findViewById(R.id.add_camera_finish_registration_main_layout);
		stepImg = (ImageView) findViewById(R.id.add_camera_finish_registration_step_icon);
		stepNumber = (ImageView) findViewById(R.id.add_camera_finish_registration_step_number);
		indicatorImg = (ImageView) findViewById(R.id.add_camera_finish_registration_indicator_picture);
		finishRegistrationLayout = (LinearLayout) findViewById(R.id.add_camera_finish_registration_layout);
		finishRegistrationLayout.setVisibility(View.VISIBLE);
		progressBar = (ProgressBar) findViewById(R.id.finish_registration_progress_bar);
	}

	private boolean checkNetwork() {
		for (int count = 0; count < 9; count++) {
			if (!isActivityPause) {
				if (Utility.isConnectGoogle()) {
					Log.d(TAG, "connect google...");
					if (count == 0) {
						progress = progress + 20;
					} else {
						progress = progress + 10;
					}
					if (progressHandler != null) {
						progressHandler.sendEmptyMessage(progress);
					}
					return true;
				} else {
					try {
						Thread.sleep(FIVE_SEC);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (count == 0) {
						progress = progress + 20;
					} else {
						progress = progress + 10;
					}
					if (progressHandler != null) {
						progressHandler.sendEmptyMessage(progress);
					}
				}
			}
		}
		return false;
	}

	private void showAlertDialog() {
		isDialogShowing = true;
		errorDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.warning))
				.setMessage(
						getResources()
								.getString(R.string.noNetworkConnectivity))
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						initDialog();
						uiHandler.sendEmptyMessage(7);
					}
				})
				.setPositiveButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								initDialog();
								uiHandler
										.sendEmptyMessage(7);
							}
						})
				.setNegativeButton(getResources().getString(R.string.retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								initDialog();
								apiHandler.sendEmptyMessage(CHECK_NETWORK);
							}
						}).show();
	}

	private void initDialog() {
		isDialogShowing = false;
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
	}

	/**
	 * Clears each drawable's callback so it no longer refers to its view, then nulls the field. A
	 * field is nulled only when its view had a background, so a view without one keeps its
	 * reference.
	 */
	private void resetViewsBackground() {
		if (okImg != null && okImg.getBackground() != null) {
			okImg.getBackground().setCallback(null);
			okImg = null;
		}
		if (mainLayout != null && mainLayout.getBackground() != null) {
			mainLayout.getBackground().setCallback(null);
			mainLayout = null;
		}
		if (stepImg != null && stepImg.getBackground() != null) {
			stepImg.getBackground().setCallback(null);
			stepImg = null;
		}
		if (stepNumber != null && stepNumber.getBackground() != null) {
			stepNumber.getBackground().setCallback(null);
			stepNumber = null;
		}
		if (indicatorImg != null && indicatorImg.getBackground() != null) {
			indicatorImg.getBackground().setCallback(null);
			indicatorImg = null;
		}
		if (progressBar != null && progressBar.getBackground() != null) {
			progressBar.getBackground().setCallback(null);
			// The progress bar draws its fill with a separate drawable, so that drawable is
			// detached as well.
			progressBar.getProgressDrawable().setCallback(null);
			progressBar = null;
		}
	}

	private void startMainList() {
		Intent intent = new Intent();
		intent.setClass(this, MainList.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_help:
			// Devices whose locale country is JP get the Japanese help page; every other locale
			// gets the default help URL.
			if (getResources().getConfiguration().locale.getCountry().equals(
					"JP")) {
				helpURL = getResources().getString(R.string.help_url_for_jp);
			} else {
				helpURL = getResources().getString(R.string.help_url);
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL));
			startActivity(i);
			break;
		case R.id.btn_title_right:
			// The OK button leaves the flow for the main list and closes this screen.
			startMainList();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on apiThread's Looper, so both messages are handled one after another off the main
	 * thread.
	 */
	public class ApiHandler extends Handler {

		public ApiHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_NETWORK:
				Log.d(TAG, "CHECK_NETWORK == :Activity state isActivityPause: "
						+ isActivityPause);
				// Set before the state request is queued, so a resume that happens while the
				// request is pending does not post a duplicate.
				isNetworkChecked = true;
				// Request the register state
				apiHandler.sendEmptyMessage(5);
				break;
			case 5:
				Log.d(TAG, "ApiHandler GET_REGISTER_STATE");
				// Get register state
				int registerStatus = iceManager.isRegisterSuccessful(
						progress, progressHandler);
				Log.d(TAG, "registerStatus == " + registerStatus);
				switch (registerStatus) {
				case 0:
					uiHandler.sendEmptyMessage(1);
					break;
				case 1:
					uiHandler.sendEmptyMessage(7);
					break;
				// For any status other than 0 or 1, nothing is posted and the screen stays as it
				// is.
				default:
					break;
				}
				break;
			default:
				break;
			}
		};
	}

	/**
	 * Quitting the Looper ends the thread's message loop and drops any messages still pending, so
	 * nothing reaches the handlers after destruction.
	 */
	private void stopApiHandler() {
		if (apiHandler != null) {
			apiHandler.removeCallbacks(apiThread);
		}
		if (apiThread != null) {
			apiThread.getLooper().quit();
			apiThread.quit();
			apiThread.interrupt();
		}
	}
}
