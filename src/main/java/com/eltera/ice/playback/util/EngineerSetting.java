/*
 * Hosts a settings screen that launches the VideoPlayback activity with one of six player/surface
 * combinations, flips several DataProcess flags from checkboxes, starts or stops a recording log
 * run, and edits a camera's brightness. Camera details arrive in the launching intent and are
 * passed on to the player unchanged. Settings traffic runs on a background HandlerThread through
 * ApiHandler: GET_SETTINGS loads the camera settings into settingsState and brightnessValue, then
 * UiHandler pushes the brightness to the seek bar on the main thread. SET_SETTINGS sends those
 * settings back with the brightness chosen on the seek bar. The recording log helpers and the
 * confirmation dialog are static and reach the views through static fields set in onCreate.
 */
package com.eltera.ice.playback.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;
import com.eltera.ice.playback360.ConstantsFor360;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.recording.log.RecordingLogProcess;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ConstantValue;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * The activity is its own click and seek-bar listener, so one onClick switch on the view id serves
 * every button and checkbox.
 */
public class EngineerSetting extends BasicActivity implements View.OnClickListener,  SeekBar.OnSeekBarChangeListener{
	private static final String TAG = "EngineerSetting";
    private Button mBtn1;
    private Button mBtn2;
    private Button mBtn3;
    private Button mBtn4;
    private Button mBtn5;
    private Button mBtn6;
    private Button mPlayRecord;
    private CheckBox playback360VideoInfoCheckbox;
    private CheckBox p2pmanagerLogSwitch;
    private CheckBox mute_background_volume_checkbox;
    private CheckBox local_lan_playback;
    private CheckBox auto_revolving;

    /**
     * These six codes only select a case in startVideoPlayer, which maps each to a PLAYER_TYPE and
     * GL_SURFACEVIEW_TYPE pair; the codes themselves are never put in the intent.
     */
    private final static int IJK_NORMAL = 0;
    private final static int IJK_360_BALL_TYPE = 1;
    private final static int IJK_360_CYLINDER_TYPE = 2;
    private final static int RTSP_NORMAL = 3;
    private final static int RTSP_360_BALL_TYPE = 4;
    private final static int RTSP_360_CYLINDER_TYPE = 5;
    
    /**
     * Filled by getBundleData from the launching intent and copied unchanged into the player
     * intent; cameraId is also the camera whose settings GET_SETTINGS loads and SET_SETTINGS
     * writes.
     */
    private boolean isLiveVideo;
    private String cameraId;
    private String cameraName;
    private String cameraTimezone;
	private String cameraTimeStamp;
    private String cameraCity;
    private String deviceConntType;
    
    /**
     * Static so that the static recording log helpers and the dialog callbacks can reach them;
     * findViews reassigns them each time the activity is created.
     */
    private static Button auto_run_recording_log;
    private static EditText autoRunRecordingLogEditText;
    private static EditText autoRunRecordingLogWattingTimeEditText;
    
    /**
     * Set in onCreate; the static helpers do nothing while it is null, and the dialog's positive
     * button casts it to Activity to finish it.
     */
    private static Context mContext;
    /**
     * Holds the single tracked dialog, or null once dismissAlertDialog has run.
     */
    private static AlertDialog mAlertDialog = null;
    
    private ICEManager iceManager = new ICEManager(this);
	private ElteraJson elteraJson;
	private SettingsState settingsState;
	
	private SeekBar brightnessSeekbar;
	private TextView brightnessValueTxt;
	private Button brightnessBtn;
	/**
	 * Written on the api thread by GET_SETTINGS and on the main thread by onStopTrackingTouch;
	 * read by setBrightnessUI and by SET_SETTINGS.
	 */
	private int brightnessValue;
	
    /**
     * apiHandler runs its messages on the HandlerThread's looper, so the settings calls stay off
     * the main thread; uiHandler carries results back.
     */
    private static ApiHandler apiHandler;
    private UiHandler uiHandler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_engineer);
		mContext = this;
		getBundleData();
		
		// Built here on the main thread, so it takes the main looper and setBrightnessUI runs
		// where views may be touched.
		uiHandler = new UiHandler(EngineerSetting.this);
		
		HandlerThread apiThread = new HandlerThread("apiThread");
		apiThread.start();
		// Created before findViews, so GET_SETTINGS can finish before the views exist; its result
		// only reaches the views through uiHandler on the main thread.
		apiHandler = new ApiHandler(EngineerSetting.this, apiThread.getLooper());
		
		// Load the camera settings
		apiHandler.sendEmptyMessage(ConstantValue.Api.GET_SETTINGS);

		findViews();
	}

	@Override
	public void onClick(View v) {
		// Each checkbox case flips the stored flag from its own getter rather than reading
		// isChecked; for example, a getter returning true leads to the setter being called with
		// false. The widget toggles its own check mark on click, and getCheckBoxStatus starts both
		// in step.
		switch (v.getId()) {
		case R.id.btn1:
			startVideoPlayer(IJK_NORMAL);
			break;
		case R.id.btn2:
			startVideoPlayer(IJK_360_BALL_TYPE);
			break;
		case R.id.btn3:
			startVideoPlayer(IJK_360_CYLINDER_TYPE);
			break;
		case R.id.btn4:
			startVideoPlayer(RTSP_NORMAL);
			break;
		case R.id.btn5:
			startVideoPlayer(RTSP_360_BALL_TYPE);
			break;
		case R.id.btn6:
			startVideoPlayer(RTSP_360_CYLINDER_TYPE);
			break;
		case R.id.play_record_btn:
			Util.play(mContext);
			break;
		case R.id.playback360_video_info_checkbox:
			DataProcess.setShowVideoInfoStatus(mContext ,(DataProcess.getShowVideoInfoStatus(mContext)? false : true));
			break;
		case R.id.p2pmanager_log_switch_checkbox:
			DataProcess.setP2pManagerLogStatus(mContext, (DataProcess.getP2pManagerLogStatus(mContext)? false : true));
			break;
		case R.id.local_lan_playback_checkbox:
			DataProcess.setLocalLanPlayback(mContext, (DataProcess.getLocalLanPlayback(mContext)? false : true));
			break;
		case R.id.mute_background_volume_checkbox:
			DataProcess.setBackgroundVolumeIsMute(mContext, (DataProcess.getBackgroundVolumeIsMute(mContext)? false : true));
			break;
		case R.id.auto_run_recording_log_btn:
			checkRecordingLogStatus();
			break;
		case R.id.auto_revolving_checkbox:
			DataProcess.setAutoRevolvingStatus(mContext, (DataProcess.getAutoRevolvingStatus(mContext)? false : true));
			break;
		// A brightness change is sent only here; moving the seek bar alone only updates
		// brightnessValue.
		case R.id.brightness_setting_btn:
			// Save the camera settings with the chosen brightness
			apiHandler.sendEmptyMessage(ConstantValue.Api.SET_SETTINGS);			
			break;
		}
	}

	/**
	 * Needs setContentView to have run. The widgets are filled from stored values before any
	 * listener is attached.
	 */
	private void findViews() {
		auto_run_recording_log = (Button) findViewById(R.id.auto_run_recording_log_btn);
		autoRunRecordingLogEditText = (EditText) findViewById(R.id.auto_run_recording_log_edittext);
		autoRunRecordingLogWattingTimeEditText = (EditText) findViewById(R.id.auto_run_recording_log_time_edittext);
		mBtn1 = (Button) findViewById(R.id.btn1);
		mBtn2 = (Button) findViewById(R.id.btn2);
        mBtn3 = (Button) findViewById(R.id.btn3);
        mBtn4 = (Button) findViewById(R.id.btn4);
        mBtn5 = (Button) findViewById(R.id.btn5);
        mBtn6 = (Button) findViewById(R.id.btn6);
        mPlayRecord = (Button) findViewById(R.id.play_record_btn);
        playback360VideoInfoCheckbox = (CheckBox) findViewById(R.id.playback360_video_info_checkbox);
        p2pmanagerLogSwitch = (CheckBox) findViewById(R.id.p2pmanager_log_switch_checkbox);
        mute_background_volume_checkbox = (CheckBox) findViewById(R.id.mute_background_volume_checkbox);
        local_lan_playback  = (CheckBox) findViewById(R.id.local_lan_playback_checkbox);
        auto_revolving  = (CheckBox) findViewById(R.id.auto_revolving_checkbox);

        brightnessSeekbar = (SeekBar) findViewById(R.id.brightness_seekbar);
        brightnessValueTxt = (TextView) findViewById(R.id.brightness_value_txt);
        brightnessBtn = (Button) findViewById(R.id.brightness_setting_btn);
        
        getButtonStatus();
        getCheckBoxStatus();
        setClickListener();
        setSeekBarChangeListener();
	}
	
	private void getButtonStatus() {
		getRecordingLogButtonStatus();	
	}

	private void getCheckBoxStatus() {
		playback360VideoInfoCheckbox.setChecked(DataProcess.getShowVideoInfoStatus(this));
		p2pmanagerLogSwitch.setChecked(DataProcess.getP2pManagerLogStatus(this));
		mute_background_volume_checkbox.setChecked(DataProcess.getBackgroundVolumeIsMute(this));
		local_lan_playback.setChecked(DataProcess.getLocalLanPlayback(this));
		auto_revolving.setChecked(DataProcess.getAutoRevolvingStatus(this));
	}

	private void setClickListener() {
		mBtn1.setOnClickListener(this);
		mBtn2.setOnClickListener(this);
		mBtn3.setOnClickListener(this);
		mBtn4.setOnClickListener(this);
		mBtn5.setOnClickListener(this);
		mBtn6.setOnClickListener(this);
		mPlayRecord.setOnClickListener(this);
		playback360VideoInfoCheckbox.setOnClickListener(this);
		p2pmanagerLogSwitch.setOnClickListener(this);
		mute_background_volume_checkbox.setOnClickListener(this);
		local_lan_playback.setOnClickListener(this);
		auto_revolving.setOnClickListener(this);
		auto_run_recording_log.setOnClickListener(this);
		brightnessBtn.setOnClickListener(this);
	}
	
	private void setSeekBarChangeListener(){
		brightnessSeekbar.setOnSeekBarChangeListener(this);
	}
	
    /**
     * With no extras, the camera fields stay null and isLiveVideo stays false; startVideoPlayer
     * forwards those defaults, and GET_SETTINGS uses the null cameraId.
     */
    private void getBundleData() {
    	Bundle mbundle = new Bundle();
		Intent mIntent = getIntent();
		mbundle = mIntent.getExtras();
		if (mbundle != null) {
			isLiveVideo = mbundle.getBoolean("live_video");
			cameraId = mbundle.getString("camera_id");
			cameraName = mbundle.getString("camera_name");
			cameraTimezone = mbundle.getString("camera_timezone");
			cameraTimeStamp = mbundle.getString("camera_timeStamp");
			cameraCity = mbundle.getString("camera_city");
			deviceConntType = mbundle.getString("device_conntType");
			LogProcess.d(TAG, "getBundle() cameraId: " + cameraId + " ; cameraName: " + cameraName + " ; cameraTimezone: " + cameraTimezone 
			        + " ; cameraTimeStamp: "+ cameraTimeStamp + " ; cameraCity: "+ cameraCity + " ; isLiveVideo: "+isLiveVideo 
			        + " ; deviceConntType: "+deviceConntType);
		}
    }
    
    // PLAYER_TYPE: 1 = IJK, 0 = RTSP; GL_SURFACEVIEW_TYPE: 0 = normal, 1 = 360 ball, 2 = 360 cylinder
    private void startVideoPlayer(int playerType) {
		// Example: RTSP_360_BALL_TYPE (4) sets PLAYER_TYPE_RTSPLAYER and GL_SURFACEVIEW_TYPE_BALL;
		// every listed case targets VideoPlayback.
		Intent mIntent = new Intent();
		Bundle mbundle = new Bundle();
		switch (playerType) {
		case IJK_NORMAL:
			mIntent.setClass(EngineerSetting.this, VideoPlayback.class);
			mbundle.putInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL);
			mbundle.putInt("PLAYER_TYPE", ConstantsFor360.PLAYER_TYPE_IJKPLAYER);
			break;
			
		case IJK_360_BALL_TYPE:
			mIntent.setClass(EngineerSetting.this, VideoPlayback.class);
			mbundle.putInt("PLAYER_TYPE", ConstantsFor360.PLAYER_TYPE_IJKPLAYER);
			mbundle.putInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_BALL);
			break;
			
		case IJK_360_CYLINDER_TYPE:
			mIntent.setClass(EngineerSetting.this, VideoPlayback.class);
			mbundle.putInt("PLAYER_TYPE", ConstantsFor360.PLAYER_TYPE_IJKPLAYER);
			mbundle.putInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_CYLINDER);
			break;
			
		case RTSP_NORMAL:
			mIntent.setClass(EngineerSetting.this, VideoPlayback.class);
			mbundle.putInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL);
			mbundle.putInt("PLAYER_TYPE", ConstantsFor360.PLAYER_TYPE_RTSPLAYER);
			break;
			
		case RTSP_360_BALL_TYPE:
			mIntent.setClass(EngineerSetting.this, VideoPlayback.class);
			mbundle.putInt("PLAYER_TYPE", ConstantsFor360.PLAYER_TYPE_RTSPLAYER);
			mbundle.putInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_BALL);
			break;
			
		case RTSP_360_CYLINDER_TYPE:
			mIntent.setClass(EngineerSetting.this, VideoPlayback.class);
			mbundle.putInt("PLAYER_TYPE", ConstantsFor360.PLAYER_TYPE_RTSPLAYER);
			mbundle.putInt("GL_SURFACEVIEW_TYPE", ConstantsFor360.GL_SURFACEVIEW_TYPE_CYLINDER);
			break;
		}
		// Uses the same keys that getBundleData reads, so the player receives exactly the camera
		// data this screen received.
		mbundle.putString("camera_id", cameraId);
		mbundle.putString("camera_name", cameraName);
		mbundle.putString("camera_timeStamp", cameraTimeStamp);
		mbundle.putString("camera_timezone", cameraTimezone);
		mbundle.putString("camera_city", cameraCity);
		mbundle.putString("device_conntType", deviceConntType);
		mbundle.putBoolean("live_video", isLiveVideo);
		
		mIntent.putExtras(mbundle);
		startActivity(mIntent);
		// Closes this screen once the player starts, so it is not left on the back stack beneath
		// the player.
		finish();
	}
    
    /**
     * A stopped log asks for confirmation through the dialog first; a running log is stopped at
     * once without asking.
     */
    private static void checkRecordingLogStatus() {
    	if(mContext != null) {
        	if(!RecordingLogProcess.getRecordingLogStatus(mContext)) {
        		EngineerSetting.showAlertDialog(mContext);
        	}else {
        		runRecordingLog();
        	}
    	}
	}

	/**
	 * Shows the stored run count and waiting time in the two fields and styles the button red
	 * "Running" or grey "Stop". It runs from findViews and again after every toggle in
	 * runRecordingLog.
	 */
	private static void getRecordingLogButtonStatus() {
		if(mContext != null) {
			String text;
			String buttonBackgroundColor;
			boolean isStartRecordingLog = RecordingLogProcess.getRecordingLogStatus(mContext);
			if(isStartRecordingLog) {
				text = "Recording Log: Running";
				buttonBackgroundColor = "#FF0000";
			}else {
				text = " Recording Log: Stop";
				buttonBackgroundColor = "#999999";
			}
			autoRunRecordingLogEditText.setText(String.valueOf(RecordingLogProcess.getRecordingLogTimes(mContext)));
			autoRunRecordingLogWattingTimeEditText.setText(String.valueOf(RecordingLogProcess.getRecordingLogWattingTime(mContext)));
			auto_run_recording_log.setText(text);
			auto_run_recording_log.setBackgroundColor(Color.parseColor(buttonBackgroundColor));
		}
	}

	/**
	 * Toggles the recording log run. When it is running, userRunResetData runs first; the field
	 * values are then saved and the status flipped. Example: stopped, with fields "5" and "30",
	 * gives times 5, waiting time 30, status true and a red "Running" button. Non-empty fields
	 * must hold integers, or Integer.valueOf throws NumberFormatException.
	 */
	private static void runRecordingLog() {
		if(mContext != null) {
        	if(RecordingLogProcess.getRecordingLogStatus(mContext)) {
        		RecordingLogProcess.userRunResetData(mContext);
        	}
        	// An empty field keeps the stored value, which getRecordingLogButtonStatus shows again.
        	if (autoRunRecordingLogEditText.length() > 0) {
        		RecordingLogProcess.setRecordingLogTimes(mContext, Integer.valueOf(autoRunRecordingLogEditText.getText().toString()));
        	}
        	if (autoRunRecordingLogWattingTimeEditText.length() > 0) {
        		RecordingLogProcess.setRecordingLogWattingTime(mContext, Integer.valueOf(autoRunRecordingLogWattingTimeEditText.getText().toString()));
        	}
        	// The flip reads the status again after the reset and saves, so a stopped log becomes
        	// running and a running one becomes stopped.
        	RecordingLogProcess.setRecordingLogStatus(mContext, (RecordingLogProcess.getRecordingLogStatus(mContext)? false : true));
        	getRecordingLogButtonStatus();
    	}
	}
	
	/**
	 * Any dialog already shown is dismissed first, so at most one exists. Yes runs
	 * runRecordingLog, which starts the log because this dialog is only reached while it is
	 * stopped, then finishes the Activity. Cancel, Back and Home only dismiss it. Outside touches
	 * and ordinary cancel are turned off.
	 */
	public static void showAlertDialog(final Context mContext) {
    	dismissAlertDialog();
    	if(mContext != null) {
    		if (!isShowAlertDialog()) {
    			mAlertDialog = new AlertDialog.Builder(mContext)
    			.setIcon(null)
    			.setPositiveButton(mContext.getResources().getString(R.string.yes),
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialoginterface, int i) {
    							LogProcess.d(TAG, "======ClickPositiveButton======");
    							runRecordingLog();
    							// Blocks the calling thread for 500 ms between starting the log
    							// and finishing the activity.
    							SystemClock.sleep(500);
    							((Activity) mContext).finish();
    						}
    					})
    					.setNegativeButton(mContext.getResources().getString(R.string.cancel),
    							new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int which) {
    									LogProcess.d(TAG, "======ClickNegativeButton======");
    									dismissAlertDialog();
    								}
    							}).create();
    			mAlertDialog.setCancelable(false);
    			mAlertDialog.setCanceledOnTouchOutside(false);
    			mAlertDialog.setTitle("RUN ?");

    		
    			// Back and Home are consumed by returning true after dismissing; any other key
    			// returns false and gets the dialog's default handling.
    			mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    				@Override
    				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    					switch (keyCode) {
    					case KeyEvent.KEYCODE_BACK:
    						LogProcess.d(TAG, "mAlertDialogKeyEvent:KEYCODE_BACK==========");
    						dismissAlertDialog();
    						return true;
    					case KeyEvent.KEYCODE_HOME:
    						LogProcess.d(TAG, "mAlertDialogKeyEvent:KEYCODE_HOME==========");
    						dismissAlertDialog();
    						return true;
    					}
    					return false;
    				}
    			});
    			mAlertDialog.show();
    			// Moves focus to the Yes button so that key navigation starts there.
    			mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
    		}
    	}
    }

    private static boolean isShowAlertDialog() {
    	if (mAlertDialog != null && mAlertDialog.isShowing()) {
    		return true;
    	}else {
    		return false;
    	}
    }

    /**
     * Removes the key listener and view and drops the reference, so the next showAlertDialog
     * builds a fresh dialog. A dialog that is not showing is left as is, and any exception is
     * printed rather than thrown.
     */
    private static void dismissAlertDialog() {
    	try {
    		if (isShowAlertDialog()) {
    			mAlertDialog.dismiss();
    			mAlertDialog.setOnKeyListener(null);
    			mAlertDialog.setView(null);
    			mAlertDialog = null;
    		}
    	} catch (Exception mException) {
    		mException.printStackTrace();
    	}
    }
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {		
		brightnessValueTxt.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is committed only when the drag ends, and it is sent only when the brightness
		// button is pressed.
		brightnessValue = seekBar.getProgress();
		brightnessValueTxt.setText(String.valueOf(brightnessValue));			
	}
	
	/**
	 * Runs on the main thread through UiHandler once GET_SETTINGS has stored brightnessValue.
	 */
	private void setBrightnessUI(){
		brightnessSeekbar.setProgress(brightnessValue);
		brightnessValueTxt.setText(String.valueOf(brightnessValue));
	}
	
	/**
	 * Inner, non-static handler bound to the api thread's looper; it reads and writes the
	 * activity's fields (elteraJson, settingsState, brightnessValue) directly.
	 */
	private class ApiHandler extends Handler {
		
		private Context context;
		
		public ApiHandler(Context context, Looper looper) {
			super(looper);
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			// Checked for every message: when offline, neither GET_SETTINGS nor SET_SETTINGS runs,
			// and only the warning is shown.
			if (!Utility.isInternetAvailable(context)) {  // ===== If no network connection, pop up alert dialog =====
				Utility.showAlertDialog(EngineerSetting.this, getResources().getString(R.string.warning),
						getResources().getString(R.string.noNetworkConnectivity));
			} else {
				switch (msg.what) {
					case ConstantValue.Api.GET_SETTINGS:
					
						// A blocking call on the api thread; the result stays in elteraJson, which
						// SET_SETTINGS later logs.
						elteraJson = iceManager.getCameraSettings(cameraId, iceManager.getToken());

						// Only a JSONObject payload builds settingsState; otherwise it stays null,
						// no UI update is sent, and a later SET_SETTINGS does nothing.
						if ((elteraJson != null) && (elteraJson.getJsonObj() instanceof JSONObject)) {
							JSONObject settingsObj = (JSONObject) elteraJson.getJsonObj();
							settingsState = new SettingsState(context, settingsObj, cameraId);

							brightnessValue = settingsState.getBrightness();		
							// UiHandler ignores what, so 0 carries no meaning beyond triggering
							// setBrightnessUI.
							uiHandler.sendEmptyMessage(0);
						}
	
						break;
					case ConstantValue.Api.SET_SETTINGS:						
						if(settingsState != null) {
							String cityIndex = settingsState.getCity();
	
							// The timezone is derived from the stored city index, and both are
							// sent.
							String city_timezone = Utility.getCityTimezone(cityIndex);
							
							// Sends back every value from settingsState as loaded; only the
							// brightness is replaced, with brightnessValue from the seek bar.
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
										settingsState.has3DViewEnabled(),
										settingsState.getName(),
										settingsState.hasSpeakerEnabled(),
										settingsState.getSpeakerVolume(),
										settingsState.hasMicrophoneEnabled(),
										settingsState.getMicSensitivity(),
										settingsState.hasStatusLightEnabled(), 
										settingsState.hasRotateEnabled(), 
										city_timezone,
										cityIndex,
										cameraId,
										iceManager.getToken(),
										false,
										settingsState.getNightVision(),
										brightnessValue,
										settingsState.isLoopRecording());
							
							// The update call's return value is not kept, so this logs the
							// elteraJson stored by the last GET_SETTINGS.
							LogProcess.d(TAG, "ConstantValue.Api.SET_SETTINGS elteraJson === "+ String.valueOf(elteraJson));
						}			
						break;
				}
			}
		}
	}
	
	/**
	 * Static with a WeakReference so that a queued message does not keep the activity reachable;
	 * once it has been collected, the message is dropped.
	 */
	static class UiHandler extends Handler {
		WeakReference<EngineerSetting> mActivity;

		UiHandler(EngineerSetting activity) {
			mActivity = new WeakReference<EngineerSetting>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EngineerSetting activity = mActivity.get();
			if (activity != null) {
				activity.setBrightnessUI();
			}
		}
	
	}
	
}
