/*
 * Loads one camera's settings from the server, shows them as a grid of switches and dialogs, and
 * sends every edit back as one full settings update. onResume posts GET_SETTINGS to ApiHandler on
 * a background HandlerThread. ApiHandler builds settingsState plus an originalState snapshot, then
 * asks UiHandler on the main thread to build the grid. Grid taps reach gridItemClickEvent, which
 * either flips a value in settingsState and schedules a save, or opens a SettingsDialog whose OK
 * button ends in doneAction. Saves post SET_SETTINGS back to ApiHandler, and the two handlers
 * share settingsState, originalState, mHaveHDChanged and progressStatus across threads.
 */
package com.eltera.ice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltera.ice.adapter.SettingsAdapter;
import com.eltera.ice.addcamera.AvailableWifi;
import com.eltera.ice.addcamera.CannotFindICE;
import com.eltera.ice.addcamera.util.WifiUtility;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.settings.util.OnSettingItemClickedListener;
import com.eltera.ice.settings.util.SettingsDialog;
import com.eltera.ice.settings.util.SettingsGridView;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ConstantValue;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.TrackConstant;
import com.eltera.ice.util.Utility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One object receives three kinds of callbacks: grid item toggles arrive in OnSettingItemClicked,
 * taps on buttons and dialog icons in onClick, and row picks in the time zone and night vision
 * list dialogs in onItemClick.
 */
public class Settings extends BasicActivity implements OnSettingItemClickedListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * TAG for Log calls from every method here, including those on the background API thread.
	 */
	private static final String TAG = "ICESettings";
	/**
	 * UiHandler message codes for the loading dialog. They must stay distinct from UiHandler's own
	 * codes (1, 2, 3, 99) and from Api.GET_SETTINGS (7), which UiHandler also accepts.
	 */
	private static final int SHOW_LOADING_BAR = 998;
	private static final int UPDATE_LOADING_BAR = 997;
	private static final int CLOSE_LOADING_BAR = 999;

	// Setting event types, as mapped by ConstantValue.ICE_MINI_SETTING_ARRAY / ICE_360_SETTING_ARRAY
	private static final int EVENT_TYPE_CAMERA = 0;
	/**
	 * These values are what the per-device arrays return for a grid position. doneAction also uses
	 * them as bit numbers in mHaveDataChanged through 1 << eventType.
	 */
	private static final int EVENT_TYPE_MOTION = 1;
	private static final int EVENT_TYPE_AVAILABLE_WIFI = 2;
	private static final int EVENT_TYPE_HD = 3;
	private static final int EVENT_TYPE_3D_VIEWER = 4;
	private static final int EVENT_TYPE_NAME = 5;
	private static final int EVENT_TYPE_SPEAKER = 6;
	private static final int EVENT_TYPE_REBOOT = 7;
	private static final int EVENT_TYPE_STATUS_LIGHT = 8;
	private static final int EVENT_TYPE_VIDEO_ROTATION = 9;
	/**
	 * EVENT_TYPE_TIME_ZONE and EVENT_TYPE_INFO also serve as dialogID values, so
	 * SettingsDialogAdapter and onItemClick can tell which list dialog is open.
	 */
	private static final int EVENT_TYPE_TIME_ZONE = 10;
	private static final int EVENT_TYPE_INFO = 11;
	private static final int EVENT_TYPE_LOOP_RECORD = 12;
	private static final int EVENT_TYPE_NIGHT_VISION = 13;

	// Dialog id used by the night vision list dialog
	private static final int DIALOG_NIGHT_VISION = 4;

	/**
	 * apiHandler runs on its own looper thread, so the blocking ICEManager calls stay off the main
	 * thread. uiHandler runs on the main looper and is the only path that touches views after a
	 * request.
	 */
	private ApiHandler apiHandler;
	private UiHandler uiHandler;
	private String cameraID;
	private String deviceType;
	private String youtubeStatus;
	private SettingsGridView settingsGridView;
	private SettingsAdapter settingsAdapter;
	/**
	 * saveTask and apiTimer always belong to the latest startSaveTimer call. Earlier ones are
	 * cancelled before new ones are made.
	 */
	private SaveTask saveTask;
	private Timer apiTimer;
	/**
	 * With a delay of 0 the save runs as soon as the Timer thread picks it up. The Timer mostly
	 * serves to cancel any earlier pending save.
	 */
	private static final int DELAY_TIME = 0;
	/**
	 * Static, so the static UiHandler can test and dismiss it without an activity reference.
	 * onPause dismisses it and sets it to null.
	 */
	private static Dialog mDialog;
	/**
	 * Set by showLoadingBarDialog and advanced by UPDATE_LOADING_BAR. It points at the bar inside
	 * the current mDialog.
	 */
	private static ProgressBar progressBar;

	/**
	 * settingsState is the live copy that grid toggles and dialogs change and that SET_SETTINGS
	 * sends. originalState is the snapshot from the last GET_SETTINGS; switches compare against
	 * it, and SAVE_BACK_DIALOG restores from it.
	 */
	private SettingsState settingsState;
	private SettingsState originalState;
	private ElteraJson elteraJson;
	/**
	 * Grid labels. Their order must match the grid positions, because dialogs take their title
	 * from items.get(selectPos).
	 */
	private List<String> items;
	private SettingsDialog settingsDialog;
	private Button errorCancelBtn;
	private SettingsDialogAdapter settingsDialogAdapter;
	private ListView dialogListView;

	private ImageView saveIcon;
	private ImageView cancelIcon;

	private LinearLayout secondBackground;
	private RelativeLayout deactivateLayout;
	private LinearLayout errorLayout;

	/**
	 * Tells onItemClick and the adapter which list dialog is showing. DIALOG_NIGHT_VISION has the
	 * value 4, the same as EVENT_TYPE_3D_VIEWER, so a night vision change sets bit 1 << 4 = 16,
	 * the same bit as the 3D switch.
	 */
	private int dialogID = -1;

	private String[] dialogItems;

	private TextView cameraNameMessageView;
	private EditText cameraNameField;
	private ImageView alertDialogMotionSwitcherImg;
	private ImageView alertDialogSoundSwitcherImg;
	private ImageView alertDialogOfflineSwitcherImg;
	private ImageView alertDialogEmailSwitcherImg;
	private ImageView muteDialogSwitcherImg;
	private ImageView muteDialogImg;

	/**
	 * Set to true when the email checkbox is tapped before the email is verified. While it is
	 * true, onPause leaves the settings dialog open, so the alert dialog is still on screen on
	 * return.
	 */
	private boolean isGoToEmailVerify = false;

	/**
	 * volumeProgress ranges 0..100. motionProgress and soundProgress are slider positions 0..2 for
	 * sensitivities 1, 3 and 5, converted with (s - 1) / 2 on the way in and p * 2 + 1 on the way
	 * out.
	 */
	private int volumeProgress = 0;
	private int motionProgress = 0;
	private int soundProgress = 0;

	private SeekBar volumeDialogSeekBar;
	private SeekBar alertDialogMotionSeekBar;
	private SeekBar alertDialogSoundSeekBar;

	/**
	 * selectPos is the grid position of the last tapped item and eventType is its mapped type. The
	 * dialog builders, doneAction, increaseAction, decreaseAction and switchAction all branch on
	 * eventType, so it must still hold the value from the tap that opened the dialog.
	 */
	private int selectPos = -1;
	private int eventType = -1;

	/**
	 * Draft values edited inside dialogs. They are copied into settingsState only in doneAction,
	 * so Cancel discards them.
	 */
	private boolean isMicrophoneEnable = false;
	private boolean isAlertMotionEnable = false;
	private boolean isAlertSoundEnable = false;
	private boolean isAlertOfflineEnable = false;
	private boolean isAlertEmailEnable = false;
	private boolean isSpeakerEnable = false;
	/**
	 * Keeps its last value between opens of the info dialog, because it changes only when a status
	 * reply carries an sdcard object.
	 */
	private boolean hasSdCard = false;

	/**
	 * Tick count for the loading bar. It is incremented on the main thread by UPDATE_LOADING_BAR
	 * and read by the startLoadingBar thread as its stop condition (8).
	 */
	private int progressStatus = 0;
	private ICEManager iceManager = new ICEManager(this);
	private EasyTracker easyTracker;

	/**
	 * One bit per changed item. Grid toggles use bit 1 << position and dialogs use 1 << eventType
	 * or 1 << dialogID. BM_ITEM_ALL keeps bits 0..11, so for example a status light change at bit
	 * 8 gives 256 & 0x0FFF = 256 > 0, which counts as a change.
	 */
	private int mHaveDataChanged = 0;
	private static int BM_ITEM_ALL = 0x0FFF;
	/**
	 * 1 while an HD change is being saved. SET_SETTINGS then shows the timed loading bar, and
	 * DISMISS_DIALOG or CLOSE_LOADING_BAR reset it to 0.
	 */
	private int mHaveHDChanged = 0;
	/**
	 * Set on grid toggles and read by SET_SETTINGS to choose which analytics events to send.
	 */
	private boolean isCamSwitchChanged = false;
	private boolean isViewerSwitchChanged = false;
	/**
	 * Built on first use and then reused, so repeated taps on reboot show the same dialog instead
	 * of stacking new ones.
	 */
	private Dialog rebootConfirmDialog;
	private boolean isEnableLoopRecording = false;

	// Messages handled by ApiHandler
	private static final class Api {
		/**
		 * Message codes for apiHandler. GET_SETTINGS is also posted to uiHandler to mean the load
		 * failed, and UiHandler then shows the error layout.
		 */
		static final int GET_SETTINGS = 7;
		static final int SET_SETTINGS = 8;
		static final int REMOVE_DEVICE = 9;
		static final int SET_REBOOT_SETTINGS = 13;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getBundle must run before anything reads cameraID or deviceType. findViews wires the
		// title bar and error views, which stay hidden until data arrives.
		setContentView(R.layout.activity_settings);
		getBundle();
		findViews();

		uiHandler = new UiHandler(this);

		// The thread is started before getLooper, which waits until the looper exists. ApiHandler
		// then runs every request on this thread in the order they are posted.
		HandlerThread apiThread = new HandlerThread("apiThread");
		apiThread.start();
		apiHandler = new ApiHandler(this, apiThread.getLooper());
	}

	@Override
	public void onStart() {
		super.onStart();

		// Fetched here rather than in onCreate. SET_SETTINGS takes the SAVE_BACK_DIALOG path if it
		// is still null.
		easyTracker = EasyTracker.getInstance(getBaseContext());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Everything is hidden until GET_SETTINGS answers. The load is repeated on every resume,
		// so values changed on the Wi-Fi or email screens are shown again.
		setAllInvisible();
		registerReceiver();
		apiHandler.sendEmptyMessage(Api.GET_SETTINGS);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");

		// Pairs with registerReceiver in onResume. Each resume registers once and each pause
		// unregisters once.
		unregisterReceiver(cameraStatusReceiver);

		// Dismisses the open dialog unless the user left to verify the email, so the window does
		// not outlive the visible activity.
		if (settingsDialog != null && settingsDialog.isShowing() && !isGoToEmailVerify) {
			settingsDialog.dismiss();
		}

		// The adapter and items are rebuilt by setItems on the next HAS_GET_DATA, so only
		// references are dropped here.
		if (settingsAdapter != null) {
			settingsAdapter = null;
		}

		if (items != null) {
			items.clear();
		}

		if (elteraJson != null) {
			elteraJson = null;
		}

		// Dismisses the loading dialog before the activity goes to the background. The field is
		// static, so it is also cleared here.
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");

		// Detaches drawable callbacks and drops view references before the API thread is stopped.
		resetDrawable();
		// Quits after the requests already queued, so a save sent just before leaving still runs.
		apiHandler.getLooper().quitSafely();
	}

	/**
	 * Listens for the "ice_camera_unbind" broadcast. cameraStatusReceiver closes this screen when
	 * it arrives.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ice_camera_unbind");
		registerReceiver(cameraStatusReceiver, filter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key closes the screen with no save prompt. The event is still passed to the
			// base class afterwards.
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void findViews() {
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getResources().getString(R.string.settings));

		// The save icon starts transparent and disabled. updateToolbarButtons switches it to the
		// save image and enables it once mHaveDataChanged has bits set.
		saveIcon = (ImageView) findViewById(R.id.btn_title_right);
		saveIcon.setOnClickListener(this);
		saveIcon.setImageResource(android.R.color.transparent);
		saveIcon.setEnabled(false);
		saveIcon.setVisibility(View.VISIBLE);
		cancelIcon = (ImageView) findViewById(R.id.btn_title_left);
		cancelIcon.setOnClickListener(this);
		cancelIcon.setImageResource(R.drawable.btn_back_selector);
		cancelIcon.setVisibility(View.VISIBLE);

		secondBackground = (LinearLayout) findViewById(R.id.seond_background);

		settingsGridView = (SettingsGridView) findViewById(R.id.settings_grid);
		deactivateLayout = (RelativeLayout) findViewById(R.id.settings_deactivate_layout);
		deactivateLayout.setOnClickListener(this);

		errorLayout = (LinearLayout) findViewById(R.id.settings_error_layout);
		errorCancelBtn = (Button) findViewById(R.id.settings_error_btn);
		errorCancelBtn.setOnClickListener(this);
		errorLayout.setVisibility(View.INVISIBLE);

	}

	/**
	 * Expects the launching intent to carry extras with camera_id, device_type and youtube_status.
	 * deviceType decides the grid layout and which mapping array is used.
	 */
	private void getBundle() {
		Bundle bundle = getIntent().getExtras();
		cameraID = bundle.getString("camera_id");
		deviceType = bundle.getString("device_type");
		youtubeStatus = bundle.getString("youtube_status");
		Log.d(TAG, "cameraID === " + cameraID + " deviceType === " + deviceType);
	}

	/**
	 * When isCorrect is true, builds the grid from the settings_item array. For the ice-mini
	 * device type it removes the entry at index 4 and appends night vision and loop recording, so
	 * an array of n labels becomes n + 1 items. When isCorrect is false, it shows the error
	 * layout.
	 */
	private void setItems(boolean isCorrect) {
		if (isCorrect) {
			setNormalLayoutVisible();
			String[] items = getResources().getStringArray(R.array.settings_item);
			this.items = new LinkedList<String>(Arrays.asList(items));
			if ("ice-mini".equals(deviceType)) {
				this.items.remove(4);
				this.items.add(getString(R.string.nightVision));
				this.items.add(getString(R.string.label_loop_recording_setting));
			}
			// The adapter gets the same settingsState object the activity edits, so
			// notifyDataSetChanged calls show edits without building a new adapter.
			settingsAdapter = new SettingsAdapter(this, this.items, settingsState, cameraID, deviceType, youtubeStatus);
			settingsGridView.setAdapter(settingsAdapter);
			settingsAdapter.setOnSettingItemClickedListener(this);
		} else {
			setErrorLayoutVisible();
		}
	}

	/**
	 * Shows the grid and save icon and hides the error view, the state after a successful load.
	 */
	private void setNormalLayoutVisible() {
		if (errorLayout != null) {
			errorLayout.setVisibility(View.INVISIBLE);
		}
		if (saveIcon != null) {
			saveIcon.setVisibility(View.VISIBLE);
		}
		if (secondBackground != null) {
			secondBackground.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the error view and hides the grid and save icon, the state after a failed or offline
	 * load.
	 */
	private void setErrorLayoutVisible() {

		if (errorLayout != null) {
			errorLayout.setVisibility(View.VISIBLE);
		}

		if (saveIcon != null) {
			saveIcon.setVisibility(View.INVISIBLE);
		}

		if (secondBackground != null) {
			secondBackground.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hides all three while a load is pending.
	 */
	private void setAllInvisible() {
		if (errorLayout != null) {
			errorLayout.setVisibility(View.INVISIBLE);
		}
		if (saveIcon != null) {
			saveIcon.setVisibility(View.INVISIBLE);
		}
		if (secondBackground != null) {
			secondBackground.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Accepts positions 0..12 and maps each to an event type through the device's array, so two
	 * devices can put the same setting at different positions. itemFlag marks the position, for
	 * example position 3 gives 1 << 3 = 8. Switches set or clear that bit depending on whether the
	 * new value differs from originalState, so switching back clears the mark.
	 */
	private void gridItemClickEvent(View view, int position, boolean isChecked) {
		if (position < 0 || position > 12)
			return;
		selectPos = position;
		int itemFlag = 1 << position;
		if (deviceType.equals("ice-mini")) {
			eventType = ConstantValue.ICE_MINI_SETTING_ARRAY[position];
		} else {
			eventType = ConstantValue.ICE_360_SETTING_ARRAY[position];
		}
		switch (eventType) {
		case EVENT_TYPE_CAMERA:
			Log.d(TAG, "Change setting camera :" + isChecked);
			if (originalState.hasCameraEnabled() != isChecked) {
				isCamSwitchChanged = true;
				mHaveDataChanged |= itemFlag;
			} else {
				isCamSwitchChanged = false;
				mHaveDataChanged &= ~itemFlag;
			}
			settingsState.setCameraEnabled(isChecked);
			Log.d(TAG, "Change setting camera :" + isChecked);
			// Switch changes are saved at once through the timer, which drops any save still
			// pending.
			startSaveTimer(Api.SET_SETTINGS);
			break;

		case EVENT_TYPE_MOTION:
			showAlertDialog();
			break;

		case EVENT_TYPE_AVAILABLE_WIFI:
			Log.d(TAG, "To change WiFi!!!");
			startChangeWifi();
			break;

		case EVENT_TYPE_HD:
			// The HD change goes through saveSettings directly and sets no bit in
			// mHaveDataChanged. mHaveHDChanged makes SET_SETTINGS show the timed loading bar.
			mHaveHDChanged = 1;
			settingsState.setHDVideoEnabled(isChecked);
			saveSettings();
			break;

		case EVENT_TYPE_3D_VIEWER:
			if (originalState.has3DViewEnabled() != isChecked) {
				isViewerSwitchChanged = true;
				mHaveDataChanged |= itemFlag;
			} else {
				isViewerSwitchChanged = false;
				mHaveDataChanged &= ~itemFlag;
			}
			settingsState.set3DViewEnabled(isChecked);
			startSaveTimer(Api.SET_SETTINGS);
			break;

		case EVENT_TYPE_NAME:
			showRenameDialog();
			break;

		case EVENT_TYPE_SPEAKER:
			showVolumeDialog();
			break;

		case EVENT_TYPE_REBOOT:
			showRebootConfirmDailog();
			break;

		case EVENT_TYPE_STATUS_LIGHT:
			if (originalState.hasStatusLightEnabled() != isChecked) {
				mHaveDataChanged |= itemFlag;
			} else {
				mHaveDataChanged &= ~itemFlag;
			}
			settingsState.setStatusLightEnabled(isChecked);
			startSaveTimer(Api.SET_SETTINGS);
			break;

		case EVENT_TYPE_VIDEO_ROTATION:
			if (originalState.hasRotateEnabled() != isChecked) {
				mHaveDataChanged |= itemFlag;
			} else {
				mHaveDataChanged &= ~itemFlag;
			}
			settingsState.setRotateEnabled(isChecked);
			startSaveTimer(Api.SET_SETTINGS);
			break;

		case EVENT_TYPE_TIME_ZONE:
			showTimeZoneDialog();
			break;

		case EVENT_TYPE_INFO:
			showSettingsInfoDialog();
			break;

		case EVENT_TYPE_NIGHT_VISION:
			showNightVisionDialog();
			break;
		case EVENT_TYPE_LOOP_RECORD:
			showLoopRecordingDialog();
			break;

		default:
			break;
		}

	}

	/**
	 * Opens only when no settings dialog is showing. The OK button is wired to this activity, so
	 * the tap reaches onClick, and from there doneAction stores isEnableLoopRecording.
	 */
	private void showLoopRecordingDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitle(items.get(selectPos));
			settingsDialog.setPositiveButton(R.string.btn_ok, this);
			settingsDialog.setNegativeButton(R.string.cancel);
			settingsDialog.setTitleIcon(R.drawable.ico_submenu_loop_recording);

			View loopRecordView = LayoutInflater.from(this).inflate(R.layout.loop_recording_setting, null);
			CheckBox mLoopRecordingToggle = (CheckBox) loopRecordView.findViewById(R.id.toggle_loop_recording);
			mLoopRecordingToggle.setChecked(settingsState.isLoopRecording());
			((TextView) loopRecordView.findViewById(R.id.lr_title)).setText(R.string.on_loop_recording);
			final TextView mLoopRecordingDes = (TextView) loopRecordView.findViewById(R.id.lr_des);
			// The draft starts from the stored value. The toggle listener changes only the draft
			// and the description text, not settingsState.
			isEnableLoopRecording = mLoopRecordingToggle.isChecked();
			if (isEnableLoopRecording) {
				mLoopRecordingDes.setText(R.string.on_loop_recording_description);
				mLoopRecordingDes.setTextColor(getResources().getColor(R.color.msg_color));
			} else {
				mLoopRecordingDes.setText(R.string.off_loop_recording_description);
				mLoopRecordingDes.setTextColor(getResources().getColor(R.color.txt_info_press));
			}
			mLoopRecordingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isEnableLoopRecording = isChecked;
					if (isChecked) {
						mLoopRecordingDes.setText(R.string.on_loop_recording_description);
						mLoopRecordingDes.setTextColor(getResources().getColor(R.color.msg_color));
					} else {
						mLoopRecordingDes.setText(R.string.off_loop_recording_description);
						mLoopRecordingDes.setTextColor(getResources().getColor(R.color.txt_info_press));
					}

				}
			});
			settingsDialog.setContentView(loopRecordView);
			settingsDialog.show();
		}
	}

	/**
	 * Turns the title buttons into save and cancel when any bit in BM_ITEM_ALL is set, and back
	 * into a transparent save and a back arrow otherwise. The save icon is enabled only in the
	 * first case.
	 */
	private void updateToolbarButtons() {
		boolean hadChange = false;

		if ((mHaveDataChanged & BM_ITEM_ALL) > 0) {
			hadChange = true;
		}

		if (hadChange) {
			if (saveIcon != null) {
				// Each old background has its drawable callback cleared before the image is
				// swapped, so no drawable keeps a reference to the view.
				if (saveIcon.getBackground() != null) {
					saveIcon.getBackground().setCallback(null);
				}
				saveIcon.setImageResource(R.drawable.btn_save_selector);
			}
			if (cancelIcon != null) {
				if (cancelIcon.getBackground() != null) {
					cancelIcon.getBackground().setCallback(null);
				}
				cancelIcon.setImageResource(R.drawable.btn_cancel_selector);
			}
		} else {
			if (saveIcon != null) {
				if (saveIcon.getBackground() != null) {
					saveIcon.getBackground().setCallback(null);
				}
				saveIcon.setImageResource(android.R.color.transparent);
			}
			if (cancelIcon != null) {
				if (cancelIcon.getBackground() != null) {
					cancelIcon.getBackground().setCallback(null);
				}
				cancelIcon.setImageResource(R.drawable.btn_back_selector);
			}
		}

		if (saveIcon != null) {
			saveIcon.setEnabled(hadChange);
		}
	}

	/**
	 * Makes a new non-cancelable loading dialog every time and stores it in the static mDialog and
	 * progressBar. progressStatus is reset to 0, so the startLoadingBar loop counts its 8 ticks
	 * from the start.
	 */
	private void showLoadingBarDialog() {
		mDialog = new Dialog(Settings.this, R.style.settingDialogStyle);
		mDialog.setContentView(R.layout.dialog_loading_bar_view);
		mDialog.setCancelable(false);
		mDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		progressBar = (ProgressBar) mDialog.findViewById(R.id.loading_bar);
		progressStatus = 0;

		Window dialogWindow = mDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.alpha = 0.7f; // 透明度
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * Auto-dismiss on OK is off, so doneAction can keep the dialog open and show a message when
	 * the new name is rejected.
	 */
	private void showRenameDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitleIcon(R.drawable.ico_rename);
			settingsDialog.setTitle(items.get(selectPos));
			settingsDialog.setPositiveButton(R.string.ok, this);
			settingsDialog.setNegativeButton(R.string.cancel);
			settingsDialog.setAutoDismissOnClickPositiveButton(false);

			View renameLayout = LayoutInflater.from(this).inflate(R.layout.settings_dialog_rename_layout, null);
			cameraNameField = (EditText) renameLayout.findViewById(R.id.rename_edittext);
			cameraNameField.setText(settingsState.getName());
			cameraNameMessageView = (TextView) renameLayout.findViewById(R.id.rename_textView);

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			renameLayout.setLayoutParams(params);
			settingsDialog.setContentView(renameLayout);
			settingsDialog.show();
		}
	}

	/**
	 * Shows the motion, sound, offline and email alert controls. The stored sensitivities become
	 * slider positions, for example 3 becomes (3 - 1) / 2 = 1. Changes stay in draft fields until
	 * OK reaches doneAction.
	 */
	private void showAlertDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitle(items.get(selectPos));
			settingsDialog.setPositiveButton(R.string.ok, this);
			settingsDialog.setNegativeButton(R.string.cancel);

			View volumeLayout = LayoutInflater.from(this).inflate(R.layout.settings_dialog_alert_layout, null);

			alertDialogMotionSeekBar = (SeekBar) volumeLayout.findViewById(R.id.motion_seekbar);
			alertDialogMotionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.d(TAG, "progress == " + progress + " fromUser " + fromUser);
					// The motion draft follows the slider. increaseAction and decreaseAction
					// change the same draft from the plus and minus icons.
					motionProgress = progress;
					if (alertDialogMotionSeekBar != null) {
						alertDialogMotionSeekBar.setProgress(motionProgress);
					}
				}
			});

			alertDialogSoundSeekBar = (SeekBar) volumeLayout.findViewById(R.id.sound_seekbar);
			alertDialogSoundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.d(TAG, "progress == " + progress + " fromUser " + fromUser);
					soundProgress = progress;
					alertDialogSoundSeekBar.setProgress(soundProgress);
				}
			});

			ImageView motionIncreaseImg = (ImageView) volumeLayout.findViewById(R.id.motion_seek_increase);
			motionIncreaseImg.setOnClickListener(this);

			ImageView motionDecreaseImg = (ImageView) volumeLayout.findViewById(R.id.motion_seek_decrease);
			motionDecreaseImg.setOnClickListener(this);

			ImageView soundIncreaseImg = (ImageView) volumeLayout.findViewById(R.id.sound_seek_increase);
			soundIncreaseImg.setOnClickListener(this);

			ImageView soundDecreaseImg = (ImageView) volumeLayout.findViewById(R.id.sound_seek_decrease);
			soundDecreaseImg.setOnClickListener(this);

			alertDialogMotionSwitcherImg = (ImageView) volumeLayout.findViewById(R.id.motion_switch);
			alertDialogMotionSwitcherImg.setOnClickListener(this);

			alertDialogSoundSwitcherImg = (ImageView) volumeLayout.findViewById(R.id.sound_switch);
			alertDialogSoundSwitcherImg.setOnClickListener(this);

			alertDialogOfflineSwitcherImg = (ImageView) volumeLayout.findViewById(R.id.offline_switch);
			alertDialogOfflineSwitcherImg.setOnClickListener(this);

			if (settingsDialog != null) {
				alertDialogEmailSwitcherImg = (ImageView) volumeLayout.findViewById(R.id.dialog_check_button_icon);
				alertDialogEmailSwitcherImg.setOnClickListener(this);

				settingsDialog.setTitleIcon(R.drawable.ico_alerts);
			}

			// The drafts are seeded from settingsState each time the dialog opens, so values left
			// from a cancelled earlier open are overwritten.
			isAlertMotionEnable = settingsState.hasAlertMotionEnabled();
			motionProgress = settingsState.getAlertMotionSensitivity();

			motionProgress = (motionProgress - 1) / 2;

			isAlertSoundEnable = settingsState.hasAlertSoundEnabled();
			soundProgress = settingsState.getAlertSoundSensitivity();

			soundProgress = (soundProgress - 1) / 2;

			isAlertOfflineEnable = settingsState.hasAlertOfflineEnabled();
			isAlertEmailEnable = settingsState.hasAlertEmailEnabled();
			Log.d(TAG, "isAlertMotionEnable == " + isAlertMotionEnable + " motionProgress == " + motionProgress);
			Log.d(TAG, "isAlertSoundEnable == " + isAlertSoundEnable + " soundProgress == " + soundProgress);
			Log.d(TAG, "isAlertOfflineEnable == " + isAlertOfflineEnable);
			Log.d(TAG, "isAlertEmailEnable == " + isAlertEmailEnable);

			if (isAlertMotionEnable) {
				alertDialogMotionSwitcherImg.setImageResource(R.drawable.btn_switch_off);
			} else {
				alertDialogMotionSwitcherImg.setImageResource(R.drawable.btn_switch_on);
			}

			if (isAlertSoundEnable) {
				alertDialogSoundSwitcherImg.setImageResource(R.drawable.btn_switch_off);
			} else {
				alertDialogSoundSwitcherImg.setImageResource(R.drawable.btn_switch_on);
			}
			if (isAlertOfflineEnable) {
				alertDialogOfflineSwitcherImg.setImageResource(R.drawable.btn_switch_off);
			} else {
				alertDialogOfflineSwitcherImg.setImageResource(R.drawable.btn_switch_on);
			}

			if (isAlertEmailEnable) {
				alertDialogEmailSwitcherImg.setImageResource(R.drawable.btn_checkbox_p);
			} else {
				alertDialogEmailSwitcherImg.setImageResource(R.drawable.btn_checkbox_n);
			}

			// Each slider is enabled only while its alert switch is on. switchAction keeps the two
			// in step afterwards.
			alertDialogMotionSeekBar.setEnabled(isAlertMotionEnable);
			alertDialogMotionSeekBar.setProgress(motionProgress);
			alertDialogSoundSeekBar.setEnabled(isAlertSoundEnable);
			alertDialogSoundSeekBar.setProgress(soundProgress);
			if (settingsDialog != null) {
				settingsDialog.setContentView(volumeLayout);
				settingsDialog.show();
			}

		}
	}

	/**
	 * Builds the volume dialog. Values are filled in only when eventType is EVENT_TYPE_SPEAKER,
	 * the one caller shown. The slider writes volumeProgress, which doneAction compares with
	 * settingsState on OK.
	 */
	private void showVolumeDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitle(items.get(selectPos));
			settingsDialog.setPositiveButton(R.string.ok, this);
			settingsDialog.setNegativeButton(R.string.cancel);

			View volumeLayout = LayoutInflater.from(this).inflate(R.layout.settings_dialog_volume_layout, null);

			volumeDialogSeekBar = (SeekBar) volumeLayout.findViewById(R.id.dialog_volume_seekbar);
			volumeDialogSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					Log.d(TAG, "progress == " + progress + " fromUser " + fromUser);
					volumeProgress = progress;
				}
			});

			ImageView increaseImg = (ImageView) volumeLayout.findViewById(R.id.dialog_volume_seek_increase);
			increaseImg.setOnClickListener(this);
			ImageView decreaseImg = (ImageView) volumeLayout.findViewById(R.id.dialog_volume_seek_decrease);
			decreaseImg.setOnClickListener(this);

			TextView volumeText = (TextView) volumeLayout.findViewById(R.id.volume_text);

			if (eventType == EVENT_TYPE_SPEAKER) {
				settingsDialog.setTitleIcon(R.drawable.ico_volume);
				volumeText.setText(R.string.speakerVolume);
				isSpeakerEnable = settingsState.hasSpeakerEnabled();
				volumeProgress = settingsState.getSpeakerVolume();
				Log.d(TAG, "isSpeakerEnable == " + isSpeakerEnable + " volumeProgress == " + volumeProgress);
				volumeDialogSeekBar.setProgress(volumeProgress);
				volumeDialogSeekBar.setEnabled(isSpeakerEnable);
			}
			settingsDialog.setContentView(volumeLayout);
			settingsDialog.show();

		}
	}

	/**
	 * The list position is the city index. A stored city of null or the text "null" means none is
	 * set yet, so the selection is taken from the phone's default time zone instead.
	 */
	private void showTimeZoneDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitleIcon(R.drawable.ico_submenu_time_zone);
			settingsDialog.setTitle(R.string.timeZone);
			settingsDialog.setPositiveButton(R.string.cancel);

			dialogItems = getResources().getStringArray(R.array.settings_time_zone);
			String item = settingsState.getCity();
			dialogID = EVENT_TYPE_TIME_ZONE;
			settingsDialogAdapter = new SettingsDialogAdapter(this, dialogItems, item, dialogID);
			dialogListView = SettingsDialog.generateListViewOfDialog(this, settingsDialogAdapter);
			dialogListView.setOnItemClickListener(this);
			dialogListView.setBackgroundColor(getResources().getColor(R.color.black));
			if (item == null || item.equals("null")) {
				TimeZone time = TimeZone.getDefault();
				// The raw offset in milliseconds becomes minutes, and timeZone / 60 gives whole
				// hours. For example +05:30 gives 19800000 / 1000 / 60 = 330 minutes and 330 / 60
				// = 5 hours, so half hours are dropped before the lookup.
				int timeZone = (time.getRawOffset()) / 1000 / 60; // in minutes
				// Takes the text after the first "/" of the zone ID, so "Asia/Taipei" becomes
				// "Taipei".
				String city = time.getID().substring(time.getID().indexOf("/") + 1);
				// The returned index must parse as an integer, because Integer.valueOf turns it
				// into the list selection.
				String cityIndex = Utility.getCityIndex(city, timeZone / 60);
				dialogListView.setSelection(Integer.valueOf(cityIndex));
			} else {
				dialogListView.setSelection(Integer.valueOf(item));
			}

			settingsDialog.setContentView(dialogListView);
			settingsDialog.show();
		}
	}

	/**
	 * Lists the night vision modes. The adapter marks the row at getNightVisionPos of the stored
	 * value, and onItemClick saves the choice as soon as a row is tapped.
	 */
	private void showNightVisionDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitleIcon(R.drawable.ico_submenu_night_vision);
			settingsDialog.setTitle(R.string.nightVision);
			settingsDialog.setPositiveButton(R.string.cancel);

			dialogItems = getResources().getStringArray(R.array.settings_night_vision);
			String item = String.valueOf(SettingsState.getNightVisionPos(settingsState.getNightVision()));
			dialogID = DIALOG_NIGHT_VISION;
			settingsDialogAdapter = new SettingsDialogAdapter(this, dialogItems, item, dialogID);
			dialogListView = SettingsDialog.generateListViewOfDialog(this, settingsDialogAdapter);
			dialogListView.setOnItemClickListener(this);
			dialogListView.setBackgroundColor(getResources().getColor(R.color.black));
			Log.d(TAG, "settingsState.getNightVision() === " + settingsState.getNightVision());
			dialogListView.setSelection(settingsState.getNightVision());

			settingsDialog.setContentView(dialogListView);
			settingsDialog.show();
		}
	}

	/**
	 * Builds read-only rows from settingsState and cameraID. For the ice-mini device type it also
	 * requests camera status here, in the tap path, and reads sdcard.status to add an SD card row.
	 */
	private void showSettingsInfoDialog() {
		if (settingsDialog == null || !settingsDialog.isShowing()) {
			settingsDialog = new SettingsDialog(this);
			settingsDialog.setTitleIcon(R.drawable.ico_camera_info);
			settingsDialog.setTitle(R.string.info);
			settingsDialog.setPositiveButton(R.string.ok);

			List<String> data = new ArrayList<String>();
			data.add(getResources().getString(R.string.cameraFW) + "\n" + settingsState.getCamFW());
			data.add(getResources().getString(R.string.ssidTitle) + "\n" + settingsState.getSSID());
			data.add(getResources().getString(R.string.macTitle) + "\n" + settingsState.getMac());
			data.add(getResources().getString(R.string.ip_address) + "\n" + settingsState.getIPAddr());
			data.add(getResources().getString(R.string.cameraId) + "\n" + cameraID);
			data.add(getResources().getString(R.string.snTitle) + "\n" + settingsState.getSerialNumber());
			if ("ice-mini".equals(deviceType)) {
				ElteraJson elteraJson = iceManager.getCameraStatus(cameraID, iceManager.getToken());
				if (elteraJson != null) {
					if (elteraJson.getJsonObj() instanceof JSONObject) {
						JSONObject jsonObj = (JSONObject) elteraJson.getJsonObj();
						try {
							JSONObject sdcardObj = jsonObj.optJSONObject("sdcard");
							if (sdcardObj != null) {
								// If the sdcard object is missing, hasSdCard keeps its value from
								// an earlier open, false the first time.
								hasSdCard = sdcardObj.optBoolean("status", false);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				Log.d(TAG, "has SD card " + hasSdCard);
				if (hasSdCard) {
					data.add(getResources().getString(R.string.sdcardTitle) + "\n"
							+ getResources().getString(R.string.sdcardReady));
				} else {
					data.add(getResources().getString(R.string.sdcardTitle) + "\n"
							+ getResources().getString(R.string.sdcardNotAvailable));
				}
			}

			String[] dialogItems = new String[data.size()];
			dialogItems = data.toArray(dialogItems);
			// The info adapter branch never marks a selected row, so an empty item is enough here.
			String item = "";
			dialogID = EVENT_TYPE_INFO;
			settingsDialogAdapter = new SettingsDialogAdapter(this, dialogItems, item, dialogID);
			dialogListView = SettingsDialog.generateListViewOfInfoDialog(this, settingsDialogAdapter);

			settingsDialog.setContentView(dialogListView);
			settingsDialog.show();
		}
	}

	/**
	 * Closes this screen when the camera is unbound, since every request here uses cameraID.
	 */
	private BroadcastReceiver cameraStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ice_camera_unbind")) {
				finish();
			}
		}
	};

	/**
	 * Case-insensitive comparison. originalString must not be null, because equalsIgnoreCase is
	 * called on it. For example "3" and "3" give false, so onItemClick skips the save.
	 */
	private boolean hasSelectionChange(String originalString, String nowString) {
		if (!originalString.equalsIgnoreCase(nowString)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Save posts SET_SETTINGS and writes rotation, HD and 3D to local storage at once. Don't Save
	 * closes the screen.
	 */
	private void saveSettingsDailog() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.warning))
				.setMessage(getResources().getString(R.string.doYouWantToSaveChanges))
				.setPositiveButton(getResources().getString(R.string.save),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								apiHandler.sendEmptyMessage(Api.SET_SETTINGS);
								DataProcess.setReverse(getApplicationContext(),
										settingsState.hasRotateEnabled(), cameraID);
								DataProcess.setVideoQuality(getApplicationContext(),
										settingsState.hasHDVideoEnabled(), cameraID);
								DataProcess.setVideoType(getApplicationContext(),
										settingsState.has3DViewEnabled(), cameraID);
							}
						})
				.setNegativeButton(getResources().getString(R.string.doNotSave),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						}).show();
	}

	/**
	 * Yes clears this camera's local rotation, video type and thumbnail before asking the server
	 * to remove it. The screen closes only if removeDevice returns a response.
	 */
	private void showDeactivateDailog() {
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.warning))
				.setMessage(getResources().getString(R.string.areYouSureToDeactivate))
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								DataProcess.setReverse(getApplicationContext(), false, cameraID);
								DataProcess.clearVideoType(getApplicationContext(), cameraID);
								SaveImage.delThumbnail(getApplicationContext(), cameraID);
								apiHandler.sendEmptyMessage(Api.REMOVE_DEVICE);
							}
						}).setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).show();
	}

	/**
	 * Reuses the dialog once it exists and shows it only when it is not already up. Yes posts
	 * SET_REBOOT_SETTINGS straight to apiHandler.
	 */
	private void showRebootConfirmDailog() {
		if (rebootConfirmDialog != null && !rebootConfirmDialog.isShowing()) {
			rebootConfirmDialog.show();
		} else if (rebootConfirmDialog == null) {
			rebootConfirmDialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.warning))
					.setMessage(getResources().getString(R.string.rebootCameraAfterSaved))
					.setPositiveButton(getResources().getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									apiHandler.sendEmptyMessage(Api.SET_REBOOT_SETTINGS);
								}
							}).setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).show();
		}
	}

	/**
	 * Shows a message only when ICEManager holds an error code from its last call.
	 */
	private void showError() {
		if (ICEManager.getCode() != null) {
			ApiMessage.showDialog(this, ICEManager.getCode(), false);
		}
	}

	private void startChangeWifi() {
		Message msg = new Message();
		// show the progress dialog
		msg.what = 0;
		msg.obj = this;
		iceManager.dialogHandler.sendMessage(msg);
		// The one-second delay lets the progress dialog appear before startAvailableWifiActivity
		// hides it and opens the Wi-Fi list.
		uiHandler.sendEmptyMessageDelayed(UiHandler.SWITCH_TO_ACTIVITY, 1000);
	}

	private void startFailedInfo(String info, int statusOne, int statusTwo) {
		// Opens the CannotFindICE screen and closes this one.
		Intent intent = new Intent(Settings.this, CannotFindICE.class);

		startActivity(intent);
		finish();

	}

	/**
	 * Gives AvailableWifi the phone's current SSID as last_ssid, a change-Wi-Fi flag, and the
	 * camera address built as HTTP + ip + PORT from the loaded profile. The address needs a prior
	 * successful GET_SETTINGS, because settingsState supplies the IP.
	 */
	private void startAvailableWifiActivity() {
		// dismiss the progress dialog
		iceManager.dialogHandler.sendEmptyMessage(1);
		String ip = settingsState.getProfile().getIPAddr();
		String ssid = settingsState.getProfile().getSSID();

		Log.d(TAG, "ip is " + ip + " ssid is " + ssid);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("last_ssid", WifiUtility.getCurrentSSID((WifiManager) getSystemService(Context.WIFI_SERVICE)));
		bundle.putBoolean("change_wifi_action", true);
		bundle.putString("change_wifi_camera_ip", ICEManager.HTTP + ip + ICEManager.PORT);
		bundle.putString("change_wifi_camera_connect_ssid", ssid);
		intent.putExtras(bundle);
		intent.setClass(Settings.this, AvailableWifi.class);
		startActivity(intent);
	}

	/**
	 * Runs every server request on apiThread, one message at a time, so a queued save waits for an
	 * earlier load or save to finish.
	 */
	private class ApiHandler extends Handler {
		private Context context;

		public ApiHandler(Context context, Looper looper) {
			super(looper);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Without a network only GET_SETTINGS gets an answer, and it switches the UI to the
			// error layout. Save, remove and reboot requests are dropped after the warning.
			if (!Utility.isInternetAvailable(context)) {
				Utility.showAlertDialog(Settings.this,
						getResources().getString(R.string.warning),
						getResources().getString(R.string.noNetworkConnectivity));
				Log.d(TAG, "No network and msg.what is " + msg.what);
				switch (msg.what) {
				case Api.GET_SETTINGS:
					uiHandler.sendEmptyMessage(Api.GET_SETTINGS);
					break;

				default:
					break;
				}
			} else {
				switch (msg.what) {
				case Api.GET_SETTINGS:
					// The response is stored in the shared elteraJson field, which onPause may
					// null from the main thread.
					elteraJson = iceManager.getCameraSettings(cameraID, iceManager.getToken());
					if (elteraJson != null) {
						if (elteraJson.getJsonObj() instanceof JSONObject) {
							JSONObject settingsObj = (JSONObject) elteraJson.getJsonObj();
							// originalState is a separate object built from getters, so setter
							// calls on settingsState leave its scalar fields alone. The schedule
							// list, alerts and profile are passed as the getters return them.
							settingsState = new SettingsState(context, settingsObj, cameraID);
							Log.d(TAG,
									"GET_SETTINGS settingsState === "
											+ settingsState.toString());

							// Keep the original data.
							originalState = new SettingsState(settingsState.hasCameraEnabled(),
									settingsState.hasStatusLightEnabled(),
									settingsState.hasHDVideoEnabled(),
									settingsState.getNightVision(),
									settingsState.hasMicrophoneEnabled(),
									settingsState.getMicSensitivity(),
									settingsState.hasSpeakerEnabled(),
									settingsState.getSpeakerVolume(),
									settingsState.hasScheduleEnabled(),
									settingsState.getScheduleList(),
									settingsState.hasAlertMotionDetected(),
									settingsState.getAlertMotionSensitivity(),
									settingsState.hasAlertSoundDetected(),
									settingsState.getAlertSoundSensitivity(),
									settingsState.getZoomValue(),
									settingsState.hasRotateEnabled(),
									settingsState.has3DViewEnabled(), settingsState.isReboot(),
									settingsState.isLoopRecording(), settingsState
											.getAlerts(), settingsState.getProfile());
						}
						// HAS_GET_DATA is posted for any non-null response. A null response posts
						// GET_SETTINGS to uiHandler, which shows the error layout.
						uiHandler.sendEmptyMessage(UiHandler.HAS_GET_DATA);
					} else {
						uiHandler.sendEmptyMessage(Api.GET_SETTINGS);
					}
					break;

				case Api.REMOVE_DEVICE:
					elteraJson = iceManager.removeDevice(cameraID, iceManager.getToken());
					if (elteraJson != null) {
						finish();
					} else {
						showError();
					}
					break;

				// Sends the full settingsState in one call, not only the marked items. When
				// settingsState or the tracker is missing, it posts SAVE_BACK_DIALOG instead,
				// which restores originalState.
				case Api.SET_SETTINGS:
					Log.d(TAG, "SET_SETTINGS settingsState === "
							+ settingsState.toString());
					Log.d(TAG,
							"city : " + settingsState.getCity() + " name : "
									+ settingsState.getName() + " timezone : "
									+ settingsState.getTimeZone());

					if (settingsState == null || easyTracker == null) {
						uiHandler.sendEmptyMessage(UiHandler.SAVE_BACK_DIALOG);
						break;
					}
					boolean isShowLoadingDialog = true;
					String cityIndex = settingsState.getCity();
					// The server gets both the stored city index and the zone that
					// Utility.getCityTimezone derives from it.
					String timeZone = Utility.getCityTimezone(cityIndex);
					int brightness = settingsState.getBrightness();
					Log.d(TAG, "getNightVision() === " + settingsState.getNightVision());
					// For an HD change this screen shows its own timed loading bar, so it passes
					// false as isShowLoadingDialog to the settings call.
					if (mHaveHDChanged == 1) {
						uiHandler.sendEmptyMessage(SHOW_LOADING_BAR);
						isShowLoadingDialog = false;
					}
					iceManager.updateCameraSettingsNoAck(
							settingsState.hasCameraEnabled(),
							settingsState.hasAlertEnabled(),
							settingsState.hasAlertMotionEnabled(),
							settingsState.getAlertMotionSensitivity(),
							settingsState.hasAlertSoundEnabled(),
							settingsState.getAlertSoundSensitivity(),
							settingsState.hasAlertOfflineEnabled(),
							settingsState.hasAlertEmailEnabled(),
							settingsState.hasHDVideoEnabled(),
							settingsState.has3DViewEnabled(), settingsState.getName(),
							settingsState.hasSpeakerEnabled(),
							settingsState.getSpeakerVolume(),
							settingsState.hasMicrophoneEnabled(),
							settingsState.getMicSensitivity(),
							settingsState.hasStatusLightEnabled(),
							settingsState.hasRotateEnabled(), timeZone, cityIndex, cameraID,
							iceManager.getToken(), isShowLoadingDialog,
							settingsState.getNightVision(), brightness,
							settingsState.isLoopRecording());

					Log.d(TAG, "ConstantValue.Api.SET_SETTINGS easyTracker === "
							+ String.valueOf(easyTracker));
					// Analytics events go out after the update call. The viewer change sends a
					// second event when the 3D view ends up enabled.
					if (isCamSwitchChanged) {
						// analyse on/off of camera
						easyTracker.send(MapBuilder.createEvent(
								TrackConstant.EventCategory.settings_action.toString(),
								TrackConstant.EventAction.change_status.toString(),
								TrackConstant.EventLabel.settings_camera_on_off.toString(), null)
								.build());
					}
					if (isViewerSwitchChanged) {
						// analyse 360/3D viewer
						easyTracker.send(MapBuilder.createEvent(
								TrackConstant.EventCategory.settings_action.toString(),
								TrackConstant.EventAction.change_status.toString(),
								TrackConstant.EventLabel.settings_change_viewer.toString(), null)
								.build());
						if (settingsState.has3DViewEnabled()) {
							easyTracker.send(MapBuilder
									.createEvent(
											TrackConstant.EventCategory.settings_action
													.toString(),
											TrackConstant.EventAction.change_status
													.toString(),
											TrackConstant.EventLabel.settings_3d_viewer.toString(),
											null).build());
						}
					}

					// The HD path waits for the loading bar count, which later posts
					// DISMISS_DIALOG. Other saves post DISMISS_DIALOG right away.
					if (mHaveHDChanged == 1) {
						startLoadingBar();
					} else {
						uiHandler.sendEmptyMessage(UiHandler.DISMISS_DIALOG);
					}
					break;
				// SHOW_LOADING_BAR is queued on the main thread before startLoadingBar begins
				// posting ticks. When the count ends, DISMISS_DIALOG finds the loading dialog
				// showing and closes the screen, because mHaveHDChanged is 0.
				case Api.SET_REBOOT_SETTINGS:
					Log.d(TAG, "SET_REBOOT_SETTINGS settingsState === ");
					easyTracker.send(MapBuilder
							.createEvent(
									TrackConstant.EventCategory.settings_action.toString(),
									TrackConstant.EventAction.change_status.toString(),
									TrackConstant.EventLabel.settings_reboot.toString(), null)
							.build());
					uiHandler.sendEmptyMessage(SHOW_LOADING_BAR);
					iceManager.updateRebootSettingsNoAck(true, cameraID, iceManager.getToken());
					startLoadingBar();
					break;

				default:
					break;
				}
			}
		}

	}

	/**
	 * Static, holding only a WeakReference, so messages still queued after the activity is gone do
	 * nothing instead of keeping it alive.
	 */
	static class UiHandler extends Handler {
		static final int HAS_GET_DATA = 1;
		static final int DISMISS_DIALOG = 2;
		static final int SAVE_BACK_DIALOG = 3;
		static final int SWITCH_TO_ACTIVITY = 99;

		WeakReference<Settings> mActivity;

		UiHandler(Settings activity) {
			mActivity = new WeakReference<Settings>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Settings activity = mActivity.get();
			if (msg == null || activity == null) {
				return;
			}
			switch (msg.what) {
			case HAS_GET_DATA:
				activity.setItems(true);
				break;

			case SWITCH_TO_ACTIVITY:
				activity.startAvailableWifiActivity();
				break;

			// Reuses the Api.GET_SETTINGS code to mean the load failed.
			case Api.GET_SETTINGS:
				activity.setItems(false);
				break;

			// After an HD save this closes only the loading bar and the screen stays. Otherwise
			// the screen closes only if a loading dialog is showing, so a plain switch save leaves
			// it open.
			case DISMISS_DIALOG:
				if (mActivity.get().mHaveHDChanged == 1) {
					activity.uiHandler.sendEmptyMessage(CLOSE_LOADING_BAR);
				} else {
					if (mDialog != null) {
						if (mDialog.isShowing()) {
							activity.finish();
						}
					}
				}
				activity.mHaveHDChanged = 0;
				break;

			// mHaveHDChanged is only ever 0 or 1, so the mask test is true only during an HD save.
			// The local rotation, HD and 3D values and the fields listed below are copied back
			// from originalState, the grid is refreshed, and the server error is shown.
			case SAVE_BACK_DIALOG:
				if ((mActivity.get().mHaveHDChanged & BM_ITEM_ALL) > 0) {
					activity.uiHandler.sendEmptyMessage(CLOSE_LOADING_BAR);
				}
				DataProcess.setReverse(activity.getApplicationContext(),
						activity.originalState.hasRotateEnabled(), activity.cameraID);
				DataProcess.setVideoQuality(activity.getApplicationContext(),
						activity.originalState.hasHDVideoEnabled(), activity.cameraID);
				DataProcess.setVideoType(activity.getApplicationContext(),
						activity.originalState.has3DViewEnabled(), activity.cameraID);
				activity.settingsState.setCameraEnabled(activity.originalState.hasCameraEnabled());
				activity.settingsState.setAlertEnabled(activity.originalState.hasAlertEnabled());
				activity.settingsState.setStatusLightEnabled(activity.originalState
						.hasStatusLightEnabled());
				activity.settingsState.setNightVision(activity.originalState.getNightVision());
				activity.settingsState.setRotateEnabled(activity.originalState.hasRotateEnabled());
				activity.settingsState.set3DViewEnabled(activity.originalState.has3DViewEnabled());
				activity.settingsState.setMicrophoneEnabled(activity.originalState
						.hasMicrophoneEnabled());
				activity.settingsState
						.setMicSensitivity(activity.originalState.getMicSensitivity());
				activity.settingsState.setSpeakerEnabled(activity.originalState.hasSpeakerEnabled());
				activity.settingsState.setSpeakerVolumeValue(activity.originalState
						.getSpeakerVolume());
				activity.settingsState.setHDVideoEnabled(activity.originalState.hasHDVideoEnabled());
				activity.settingsState.setCity(activity.originalState.getCity());
				if (activity.settingsAdapter != null) {
					activity.settingsAdapter.notifyDataSetChanged();
				}
				activity.showError();
				break;

			// Creates the dialog only when none is showing, so a repeated request does not stack a
			// second one.
			case SHOW_LOADING_BAR:
				if (mDialog != null) {
					if (!mDialog.isShowing()) {
						activity.showLoadingBarDialog();
					}
				} else {
					activity.showLoadingBarDialog();
				}
				break;

			case UPDATE_LOADING_BAR:
				// Counts ticks on the main thread, and the startLoadingBar thread stops once the
				// count reaches 8.
				activity.progressStatus++;
				if (progressBar != null) {
					progressBar.setProgress(activity.progressStatus);
				}
				break;

			// Closes the loading dialog and ends the HD phase.
			case CLOSE_LOADING_BAR:
				if (mDialog != null) {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
				activity.mHaveHDChanged = 0;
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void OnSettingItemClicked(View view, int position, boolean isChecked) {
		Log.d(TAG, "OnSettingItemClicked(), position: " + position + ", isChecked: " + isChecked);
		gridItemClickEvent(view, position, isChecked);
	}

	/**
	 * Backs the list dialogs. id picks the cell layout (info cells for EVENT_TYPE_INFO, plain
	 * cells otherwise). item is the selected row index as text.
	 */
	private class SettingsDialogAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] dialogList;
		private String item;
		private Context context;
		private int id;

		public SettingsDialogAdapter(Context context, String[] dialogList, String item, int id) {
			inflater = LayoutInflater.from(context);
			this.dialogList = dialogList;
			this.context = context;
			this.item = item;
			this.id = id;
		}

		@Override
		public int getCount() {
			return dialogList.length;
		}

		@Override
		public Object getItem(int position) {
			return dialogList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (id == EVENT_TYPE_INFO) {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.cell_of_settings_info_dialog, parent,
							false);
					holder.infoTextLayout = (LinearLayout) convertView
							.findViewById(R.id.settings_info_dialog_item_text_layout);
					holder.textview = (TextView) convertView
							.findViewById(R.id.settings_info_dialog_item_text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				holder.textview.setText(dialogList[position]);

				// Recycled rows may come from any position, so the background is set on both
				// branches: the first row gets submenu_content_01 and every other row
				// submenu_content_02.
				if (position == 0) {
					if (holder.infoTextLayout != null) {
						if (holder.infoTextLayout.getBackground() != null) {
							holder.infoTextLayout.getBackground().setCallback(null);
						}
						holder.infoTextLayout
								.setBackgroundResource(R.drawable.submenu_content_01);
					}
				} else {
					if (holder.infoTextLayout != null) {
						if (holder.infoTextLayout.getBackground() != null) {
							holder.infoTextLayout.getBackground().setCallback(null);
						}
						holder.infoTextLayout
								.setBackgroundResource(R.drawable.submenu_content_02);
					}
				}
				holder.textview.setClickable(false);
				holder.textview.setEnabled(false);
			} else {
				ViewHolder holder;
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.cell_of_settings_dialog, parent, false);
					holder.textview = (TextView) convertView
							.findViewById(R.id.settings_dialog_item_text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.textview.setText(dialogList[position]);
				if (position == 0) {
					if (holder.textview != null) {
						if (holder.textview.getBackground() != null) {
							holder.textview.getBackground().setCallback(null);
						}
						holder.textview.setBackgroundResource(R.drawable.submenu_content_01);
					}
				} else {
					if (holder.textview != null) {
						if (holder.textview.getBackground() != null) {
							holder.textview.getBackground().setCallback(null);
						}
						holder.textview.setBackgroundResource(R.drawable.submenu_content_02);
					}
				}
				Log.d(TAG, "item === " + item);
				// Only the time zone list and the ice-mini night vision list mark a selected row.
				if (id == EVENT_TYPE_NAME) {
					setTextViewSelected(position, holder.textview);
				} else if (id == EVENT_TYPE_TIME_ZONE) {
					setTextViewSelected(position, holder.textview);
				} else if (id == DIALOG_NIGHT_VISION
						&& "ice-mini".equals(deviceType)) {
					setTextViewSelected(position, holder.textview);
				}
			}
			return convertView;
		}

		private void setTextViewSelected(int position, TextView textview) {

			// A null item or the text "null" marks an unset selection, and no row is marked. Any
			// other value must parse as an integer.
			if (item != null && !item.equals("null")) {
				// Both states are set because a recycled row may still be marked from its old
				// position. For example, item "5" marks only the row at position 5.
				if (Integer.valueOf(item) == position) {
					textview.setSelected(true);
				} else {
					textview.setSelected(false);
				}
			}
		}

		private class ViewHolder {
			LinearLayout infoTextLayout;
			TextView textview;
		}

	}

	/**
	 * Handles a tap in the time zone or night vision list. A different choice is stored and saved
	 * at once, then the dialog closes. Tapping the current row only closes it.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "dialogItems[" + position + "] === " + dialogItems[position]);

		if (dialogID == EVENT_TYPE_TIME_ZONE) {
			Log.d(TAG, "settingsState.getCity() === " + settingsState.getCity());
			// The row position is the city index, stored as text. Tapping row 12 stores "12" and
			// sets bit 1 << 10 = 1024.
			String newCity = String.valueOf(position);
			if (hasSelectionChange(settingsState.getCity(), newCity)) {
				settingsState.setCity(newCity);
				mHaveDataChanged |= (1 << dialogID);
				saveSettings();
			}
			if (settingsDialog != null) {
				settingsDialog.dismiss();
			}
		} else if (dialogID == DIALOG_NIGHT_VISION) {
			Log.d(TAG, "settingsState.getNightVision() === " + settingsState.getNightVision());
			// Compares the label of the current mode with the tapped label, then stores the mode
			// value that getNightVisionValue maps from the row position.
			String newValue = dialogItems[position];
			if (hasSelectionChange(
					dialogItems[SettingsState.getNightVisionPos(settingsState.getNightVision())],
					newValue)) {
				settingsState.setNightVision(SettingsState.getNightVisionValue(position));
				mHaveDataChanged |= (1 << dialogID);
				saveSettings();
				settingsAdapter.notifyDataSetChanged();
			}
			if (settingsDialog != null) {
				settingsDialog.dismiss();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Routes every click to one handler: error and deactivate views, the alert and volume
		// dialog icons, the dialog OK button, and the two title icons.
		switch (v.getId()) {

		case R.id.settings_error_btn:
			finish();
			break;

		case R.id.settings_deactivate_layout:
			showDeactivateDailog();
			break;
		case R.id.motion_switch:
		case R.id.sound_switch:
		case R.id.offline_switch:
			switchAction(v);
			break;

		case R.id.motion_seek_decrease:
		case R.id.sound_seek_decrease:
		case R.id.dialog_volume_seek_decrease:
			decreaseAction(v);
			break;

		case R.id.motion_seek_increase:
		case R.id.sound_seek_increase:
		case R.id.dialog_volume_seek_increase:
			increaseAction(v);
			break;
		case R.id.dialog_check_button_icon:
			// The email alert checkbox changes only for a verified address. Otherwise a resend
			// dialog is shown and the settings dialog stays open across onPause.
			if (Utility.getEmailVerified(this)) {
				switchAction(v);
			} else {
				isGoToEmailVerify = true;
				Utility.showResendDialog(this, Utility.getUserEmail(this));
			}
			break;
		case R.id.dialog_btn_positive:
			doneAction();
			break;

		case R.id.btn_title_left:
			backToMainList();
			break;

		case R.id.btn_title_right:
			// The save icon goes through the timer, so any save already pending is replaced by
			// this one.
			startSaveTimer(Api.SET_SETTINGS);
			break;

		default:
			break;
		}
	}

	/**
	 * Queues the server update and writes rotation, 3D and HD to local storage at once, before any
	 * answer. If the save takes the SAVE_BACK_DIALOG path, those local values are written back
	 * from originalState.
	 */
	private void saveSettings() {
		Log.d(TAG, "save data!");
		apiHandler.sendEmptyMessage(Api.SET_SETTINGS);
		DataProcess.setReverse(getApplicationContext(), settingsState.hasRotateEnabled(), cameraID);
		DataProcess.setVideoType(getApplicationContext(), settingsState.has3DViewEnabled(),
				cameraID);
		DataProcess.setVideoQuality(getApplicationContext(), settingsState.hasHDVideoEnabled(),
				cameraID);
	}

	private void backToMainList() {
		Log.d(TAG, "To go back main page!");
		finish();
	}

	private void doneAction() {
		// The bit comes from eventType, not the grid position, for example the name gives 1 << 5 =
		// 32.
		int itemFlag = 1 << eventType;

		if (eventType == EVENT_TYPE_NAME) {
			String newName = cameraNameField.getText().toString();
			// An unchanged name just closes the dialog. A changed name must pass the 2..20 length
			// check and the character check, otherwise the message is shown and the dialog stays
			// open.
			if (!settingsState.getName().equals(newName)) {
				if (!Utility.isNameLengthValid(newName, 2, 20)) {
					cameraNameMessageView.setText(R.string.notValidCameraNameLength);
					cameraNameField.requestFocus();
					return;
				}
				if (!Utility.isCameraNameValid(newName)) {
					cameraNameMessageView.setText(R.string.notValidCameraName);
					cameraNameField.requestFocus();
					return;
				}
				settingsState.setName(newName);
				mHaveDataChanged |= itemFlag;
				saveSettings();
			}

			if (settingsDialog != null) {
				settingsDialog.dismiss();
			}
		} else if (eventType == EVENT_TYPE_SPEAKER) {
			// The speaker volume is stored only while the speaker is on, so turning it off keeps
			// the last volume.
			if (isSpeakerEnable != settingsState.hasSpeakerEnabled()
					|| volumeProgress != settingsState.getSpeakerVolume()) {
				settingsState.setSpeakerEnabled(isSpeakerEnable);
				if (isSpeakerEnable) {
					settingsState.setSpeakerVolumeValue(volumeProgress);
				}
				if (settingsAdapter != null) {
					settingsAdapter.notifyDataSetChanged();
				}
				mHaveDataChanged |= itemFlag;
				saveSettings();
			}
		} else if (eventType == EVENT_TYPE_MOTION) {
			// Slider positions become stored sensitivities, 0, 1 and 2 giving 1, 3 and 5. Each
			// alert part is copied only when it differs, but the save runs for this dialog even
			// when nothing changed.
			if (isAlertMotionEnable != settingsState.hasAlertMotionEnabled()
					|| motionProgress != (settingsState.getAlertMotionSensitivity() - 1) / 2) {
				settingsState.setAlertMotionEnabled(isAlertMotionEnable);
				settingsState.setAlertMotionSensitivity(motionProgress * 2 + 1);
				if (settingsAdapter != null) {
					settingsAdapter.notifyDataSetChanged();
				}
				mHaveDataChanged |= itemFlag;
			}
			if (isAlertSoundEnable != settingsState.hasAlertSoundEnabled()
					|| soundProgress != (settingsState.getAlertSoundSensitivity() - 1) / 2) {
				settingsState.setAlertSoundEnabled(isAlertSoundEnable);
				settingsState.setAlertSoundSensitivity(soundProgress * 2 + 1);
				if (settingsAdapter != null) {
					settingsAdapter.notifyDataSetChanged();
				}
				mHaveDataChanged |= itemFlag;
			}

			if (isAlertOfflineEnable != settingsState.hasAlertOfflineEnabled()) {
				settingsState.setAlertOfflineEnabled(isAlertOfflineEnable);
				if (settingsAdapter != null) {
					settingsAdapter.notifyDataSetChanged();
				}
				mHaveDataChanged |= itemFlag;
			}

			if (isAlertEmailEnable != settingsState.hasAlertEmailEnabled()) {
				settingsState.setAlertEmailEnabled(isAlertEmailEnable);
				if (settingsAdapter != null) {
					settingsAdapter.notifyDataSetChanged();
				}
				mHaveDataChanged |= itemFlag;
			}
			saveSettings();
		} else if (eventType == EVENT_TYPE_LOOP_RECORD) {
			// The loop recording value is always marked and saved, without comparing it to the old
			// value.
			mHaveDataChanged |= itemFlag;
			settingsState.setLoopRecording(isEnableLoopRecording);
			if (settingsAdapter != null) {
				settingsAdapter.notifyDataSetChanged();
			}
			saveSettings();
		}
	}

	/**
	 * Steps the draft up by one for the matching slider: volume up to 100, alert sensitivity up to
	 * position 2. Taps do nothing while the matching switch is off.
	 */
	private void increaseAction(View v) {
		Log.d(TAG, "To increase volume!");

		if (eventType == EVENT_TYPE_SPEAKER) {
			if (isSpeakerEnable) {
				if (volumeProgress < 100) {
					volumeProgress++;
					if (volumeDialogSeekBar != null) {
						volumeDialogSeekBar.setProgress(volumeProgress);
					}
				}
			}
		} else if (eventType == EVENT_TYPE_MOTION) {
			if (v.getId() == R.id.motion_seek_increase) {
				if (isAlertMotionEnable) {
					if (motionProgress < 2) {
						motionProgress++;
						if (alertDialogMotionSeekBar != null) {
							alertDialogMotionSeekBar.setProgress(motionProgress);
						}
					}
				}
			} else if (v.getId() == R.id.sound_seek_increase) {
				if (isAlertSoundEnable) {
					if (soundProgress < 2) {
						soundProgress++;
						if (alertDialogSoundSeekBar != null) {
							alertDialogSoundSeekBar.setProgress(soundProgress);
						}
					}
				}
			}
		}
	}

	/**
	 * Steps the draft down by one, never below 0. Like increaseAction, it does nothing while the
	 * matching switch is off.
	 */
	private void decreaseAction(View v) {
		Log.d(TAG, "To decrease volume!");

		if (eventType == EVENT_TYPE_SPEAKER) {
			if (isSpeakerEnable) {
				if (volumeProgress > 0) {
					volumeProgress--;
					if (volumeDialogSeekBar != null) {
						volumeDialogSeekBar.setProgress(volumeProgress);
					}
				}
			}
		} else if (eventType == EVENT_TYPE_MOTION) {
			if (v.getId() == R.id.motion_seek_decrease) {
				if (isAlertMotionEnable) {
					if (motionProgress > 0) {
						motionProgress--;
						if (alertDialogMotionSeekBar != null) {
							alertDialogMotionSeekBar.setProgress(motionProgress);
						}
					}
				}
			} else if (v.getId() == R.id.sound_seek_decrease) {
				if (isAlertSoundEnable) {
					if (soundProgress > 0) {
						soundProgress--;
						if (alertDialogSoundSeekBar != null) {
							alertDialogSoundSeekBar.setProgress(soundProgress);
						}
					}
				}
			}
		}
	}

	/**
	 * Flips the draft switch for the tapped control and swaps its image. The matching slider is
	 * enabled or disabled to match, and settingsState is left unchanged until doneAction.
	 */
	private void switchAction(View v) {
		Log.d(TAG, "To control switch, isSpeakerEnable : " + isSpeakerEnable + " eventType : "
				+ eventType);

		if (eventType == EVENT_TYPE_SPEAKER) {
			if (isSpeakerEnable) {
				isSpeakerEnable = false;
				if (muteDialogSwitcherImg != null) {
					if (muteDialogSwitcherImg.getBackground() != null) {
						muteDialogSwitcherImg.getBackground().setCallback(null);
					}
					muteDialogSwitcherImg.setImageResource(R.drawable.btn_mic_off);
				}

				if (muteDialogImg != null) {
					if (muteDialogImg.getBackground() != null) {
						muteDialogImg.getBackground().setCallback(null);
					}
					muteDialogImg.setImageResource(R.drawable.camera_mic_off);
				}

			} else {
				isSpeakerEnable = true;
				if (muteDialogSwitcherImg != null) {
					if (muteDialogSwitcherImg.getBackground() != null) {
						muteDialogSwitcherImg.getBackground().setCallback(null);
					}
					muteDialogSwitcherImg.setImageResource(R.drawable.btn_mic_on);
				}

				if (muteDialogImg != null) {
					if (muteDialogImg.getBackground() != null) {
						muteDialogImg.getBackground().setCallback(null);
					}
					muteDialogImg.setImageResource(R.drawable.camera_mic_on);
				}
			}
			// The slider is reset to the draft volume, so turning the speaker back on shows the
			// last value.
			if (volumeDialogSeekBar != null) {
				volumeDialogSeekBar.setProgress(volumeProgress);
				volumeDialogSeekBar.setEnabled(isSpeakerEnable);
			}
		} else if (eventType == EVENT_TYPE_MOTION) {
			if (v.getId() == R.id.motion_switch) {
				if (alertDialogMotionSwitcherImg != null) {
					if (alertDialogMotionSwitcherImg.getBackground() != null) {
						alertDialogMotionSwitcherImg.getBackground().setCallback(null);
					}
					if (isAlertMotionEnable) {
						isAlertMotionEnable = false;
						alertDialogMotionSwitcherImg.setImageResource(R.drawable.btn_switch_on);
					} else {
						isAlertMotionEnable = true;
						alertDialogMotionSwitcherImg.setImageResource(R.drawable.btn_switch_off);
					}
				}
				if (alertDialogMotionSeekBar != null) {
					alertDialogMotionSeekBar.setProgress(motionProgress);
					alertDialogMotionSeekBar.setEnabled(isAlertMotionEnable);
				}
			} else if (v.getId() == R.id.sound_switch) {
				if (alertDialogSoundSwitcherImg != null) {
					if (alertDialogSoundSwitcherImg.getBackground() != null) {
						alertDialogSoundSwitcherImg.getBackground().setCallback(null);
					}
					if (isAlertSoundEnable) {
						isAlertSoundEnable = false;
						alertDialogSoundSwitcherImg.setImageResource(R.drawable.btn_switch_on);
					} else {
						isAlertSoundEnable = true;
						alertDialogSoundSwitcherImg.setImageResource(R.drawable.btn_switch_off);
					}
				}
				if (alertDialogSoundSeekBar != null) {
					alertDialogSoundSeekBar.setProgress(soundProgress);
					alertDialogSoundSeekBar.setEnabled(isAlertSoundEnable);
				}
			} else if (v.getId() == R.id.offline_switch) {
				if (alertDialogOfflineSwitcherImg != null) {
					if (alertDialogOfflineSwitcherImg.getBackground() != null) {
						alertDialogOfflineSwitcherImg.getBackground().setCallback(null);
					}
					if (isAlertOfflineEnable) {
						isAlertOfflineEnable = false;
						alertDialogOfflineSwitcherImg.setImageResource(R.drawable.btn_switch_on);
					} else {
						isAlertOfflineEnable = true;
						alertDialogOfflineSwitcherImg.setImageResource(R.drawable.btn_switch_off);
					}
				}
			} else if (v.getId() == R.id.dialog_check_button_icon) {
				if (alertDialogEmailSwitcherImg != null) {
					if (alertDialogEmailSwitcherImg.getBackground() != null) {
						alertDialogEmailSwitcherImg.getBackground().setCallback(null);
					}
					if (isAlertEmailEnable) {
						isAlertEmailEnable = false;
						alertDialogEmailSwitcherImg.setImageResource(R.drawable.btn_checkbox_n);
					} else {
						isAlertEmailEnable = true;
						alertDialogEmailSwitcherImg.setImageResource(R.drawable.btn_checkbox_p);
					}
				}
			}

		}
	}

	/**
	 * Called from onDestroy. Clears drawable and window callbacks on every cached view and then
	 * drops the references, so none of them keeps this activity reachable.
	 */
	private void resetDrawable() {
		if (saveIcon != null) {
			if (saveIcon.getBackground() != null) {
				saveIcon.getBackground().setCallback(null);
			}
		}
		if (cancelIcon != null) {
			if (cancelIcon.getBackground() != null) {
				cancelIcon.getBackground().setCallback(null);
			}
		}
		if (settingsDialog != null) {
			if (settingsDialog.getWindow() != null) {
				settingsDialog.getWindow().setCallback(null);
			}
		}
		if (alertDialogMotionSwitcherImg != null) {
			if (alertDialogMotionSwitcherImg.getBackground() != null) {
				alertDialogMotionSwitcherImg.getBackground().setCallback(null);
			}
		}
		if (alertDialogSoundSwitcherImg != null) {
			if (alertDialogSoundSwitcherImg.getBackground() != null) {
				alertDialogSoundSwitcherImg.getBackground().setCallback(null);
			}
		}
		if (alertDialogOfflineSwitcherImg != null) {
			if (alertDialogOfflineSwitcherImg.getBackground() != null) {
				alertDialogOfflineSwitcherImg.getBackground().setCallback(null);
			}
		}
		if (alertDialogEmailSwitcherImg != null) {
			if (alertDialogEmailSwitcherImg.getBackground() != null) {
				alertDialogEmailSwitcherImg.getBackground().setCallback(null);
			}
		}
		if (alertDialogMotionSeekBar != null) {
			if (alertDialogMotionSeekBar.getBackground() != null) {
				alertDialogMotionSeekBar.getBackground().setCallback(null);
			}
		}
		if (alertDialogSoundSeekBar != null) {
			if (alertDialogSoundSeekBar.getBackground() != null) {
				alertDialogSoundSeekBar.getBackground().setCallback(null);
			}
		}
		if (muteDialogSwitcherImg != null) {
			if (muteDialogSwitcherImg.getBackground() != null) {
				muteDialogSwitcherImg.getBackground().setCallback(null);
			}
		}
		if (muteDialogImg != null) {
			if (muteDialogImg.getBackground() != null) {
				muteDialogImg.getBackground().setCallback(null);
			}
		}
		saveIcon = null;
		cancelIcon = null;
		settingsDialog = null;
		alertDialogMotionSwitcherImg = null;
		alertDialogSoundSwitcherImg = null;
		alertDialogOfflineSwitcherImg = null;
		alertDialogEmailSwitcherImg = null;
		alertDialogMotionSeekBar = null;
		alertDialogSoundSeekBar = null;
		muteDialogSwitcherImg = null;
		muteDialogImg = null;

		clearListOfDialog();
		clearSettingsAdapter();
	}

	/**
	 * getChildAt indexes only the rows on screen, so the loop runs to the item count but skips the
	 * null entries past the visible rows.
	 */
	private void clearListOfDialog() {
		if (settingsDialogAdapter != null) {
			if (dialogListView != null) {
				if (dialogItems != null) {
					for (int i = 0; i < dialogItems.length; i++) {
						if (dialogListView.getChildAt(i) != null) {
							if (dialogListView.getChildAt(i).findViewById(
									R.id.settings_info_dialog_item_text_layout) != null) {
								if (dialogListView
										.getChildAt(i)
										.findViewById(
												R.id.settings_info_dialog_item_text_layout)
										.getBackground() != null) {
									dialogListView
											.getChildAt(i)
											.findViewById(
													R.id.settings_info_dialog_item_text_layout)
											.getBackground().setCallback(null);
								}
							}
						}
					}
				}
				dialogListView = null;
			}
			settingsDialogAdapter = null;
		}
	}

	/**
	 * Clears checkbox background callbacks only for grid cells that currently exist as child
	 * views.
	 */
	private void clearSettingsAdapter() {
		if (settingsGridView != null) {
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					if (i < settingsGridView.getCount()) {
						if (settingsGridView.getChildAt(i) != null) {
							if (settingsGridView.getChildAt(i).findViewById(
									R.id.settings_item_checkbox) != null) {
								if (settingsGridView
										.getChildAt(i)
										.findViewById(R.id.settings_item_checkbox)
										.getBackground() != null) {
									settingsGridView.getChildAt(i)
											.findViewById(R.id.settings_item_checkbox)
											.getBackground().setCallback(null);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Posts one tick about every second from a new thread until progressStatus reaches 8, roughly
	 * eight seconds, then posts DISMISS_DIALOG. The count is raised on the main thread, so the
	 * loop may post a tick or two extra before it sees 8.
	 */
	private void startLoadingBar() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (progressStatus < 8) {
					try {
						uiHandler.sendEmptyMessage(UPDATE_LOADING_BAR);
						Thread.sleep(1000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				uiHandler.sendEmptyMessage(UiHandler.DISMISS_DIALOG);
			}
		}).start();
	}

	/**
	 * Runs on the Timer's own thread. For SET_SETTINGS it calls saveSettings, which posts to
	 * apiHandler and writes the local values, and it posts other actions directly.
	 */
	private class SaveTask extends TimerTask {
		int action = 0;

		public SaveTask(int action) {
			this.action = action;
		}

		@Override
		public void run() {
			if (action == Api.SET_SETTINGS) {
				saveSettings();
			} else if (action == Api.SET_REBOOT_SETTINGS) {
				apiHandler.sendEmptyMessage(action);
			}
		}
	}

	/**
	 * A cancelled java.util.Timer cannot schedule again, so a new Timer is made each time.
	 * Removing queued SET_SETTINGS and SET_REBOOT_SETTINGS messages first means only the newest
	 * request runs, for example after two quick switch taps.
	 */
	private void startSaveTimer(int value) {
		if (apiTimer != null) {
			apiTimer.cancel();
			apiTimer.purge();
		}
		if (saveTask != null) {
			saveTask.cancel();
		}
		apiHandler.removeMessages(Api.SET_SETTINGS);
		apiHandler.removeMessages(Api.SET_REBOOT_SETTINGS);
		saveTask = new SaveTask(value);
		apiTimer = new Timer();
		apiTimer.schedule(saveTask, DELAY_TIME);
	}
}
