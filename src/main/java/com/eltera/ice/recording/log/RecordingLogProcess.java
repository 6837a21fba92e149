/*
 * Runs an unattended test cycle that opens each camera in a list as a live video in the playback
 * screen, waits, closes it, and repeats for a configured number of passes, writing progress to a
 * log file. The enabled flag, pass count and wait length are kept in the private "ICE_DATA"
 * preferences, and the enabled flag is re-read before each camera. All state is static and shared
 * by the worker thread that startRecordingLog starts, the end and reset methods, and a Handler
 * that shows toasts and the completion dialog. For each camera the steps run in this order: launch
 * the player, wait for playback, close the player, wait until it has closed, then pause 5 s.
 */
package com.eltera.ice.recording.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.eltera.ice.R;
import com.eltera.ice.list.util.MainThumbnail;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.elvefen.rtspplayer.RtspPlayer;

import java.util.ArrayList;
import java.util.List;

public class RecordingLogProcess {
	private static final String TAG = "RecordingLogProcess";

	/**
	 * Set by the worker thread and used by the Handler, the end methods and the log writes; while
	 * it is null the Handler drops every message.
	 */
	private static Context mContext;
	// SharedPreferences
	private static final String PREF_NAME = "ICE_DATA";
	private static SharedPreferences mSharedPreferences = null;
	// SharedPreferences data
	private static final int             DEFAULT_LOOP_COUNT                 = 0;  //Default loop count
	/**
	 * Used as the count of one-second polls in waitingPlayering, so the default of 60 gives a wait
	 * of about 60 s.
	 */
	private static final int             RECORDING_THREAD_SLEEP_TIME_FIRST  = 60; //Default 1 mins (60Second)
	/**
	 * Milliseconds, used both for the delay at start and for the pause after each camera.
	 */
	private static final int             RECORDING_THREAD_SLEEP_TIME_SECOND = 5000;
	/**
	 * Poll interval in milliseconds for waitingPlayerClose.
	 */
	private static final int             WATTING_PLAYER_SLEEP_TIME          = 600;
	private static       String          mCameraID                          = "";
	private static       String          mCameraName                        = "";
	private static       String          mCameraTimeZone                    = "";
	private static       String          mCameraCity                        = "";
	private static       String          getNewFilePath                     = "";
	private static       String          mCameraDevConntTyp                 = "";
	private static       Thread          runRecordingLogThread              = null;
	/**
	 * Number of one-second polls for the current run, loaded from preferences when a run starts.
	 */
	private static       int             playerWattingTime                  = 0;                     //For Player waitting time
	/**
	 * Index of the current camera, counted down from the list size; after a full pass it ends at
	 * -1.
	 */
	public static        int             mAllDeviceCount                    = 0;                 //For Runging Device
	/**
	 * -2 after a reset, -1 while looping without end, otherwise the number of passes still to run.
	 */
	public static        int             mLoopTimes                         = -2;
	/**
	 * Number of the current pass, written into each log entry; resetData sets it back to 0.
	 */
	private static       int             mLoopCount                         = DEFAULT_LOOP_COUNT;    //For Loop count
	private static       List<MainThumbnail> mCameraList                    = new ArrayList<>();     //For Camera list

	public static boolean isRecordingLogProcessRuning = false;
	// SharedPreferences keys
	private static final String PREF_IS_RECORDING_LOG             = "IS_RECORDING_LOG";
	private static final String PREF_RECORDING_LOG_TIMES          = "RECORDING_LOG_TIMES";
	private static final String PREF_RECORDING_LOG_WATTING_TIMES  = "RECORDING_LOG_WATTING_TIMES";
	// AlertDialog
	private static       AlertDialog mAlertDialog   = null;
	// SHOW TOAST or SHOW Dialog
	private static final int SHOW_TOAST = 0;
	private static final int SHOW_DIALOG = 1;
	private static final int SHOW_TOAST_FILE_ERR = 2;
	// HANDLER
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext == null) {
				return;
			}

			switch (msg.what) {
				case SHOW_TOAST:
					Toast.makeText(mContext, "RecordingLog ==> Camera Id: " + mCameraID, Toast.LENGTH_SHORT).show();
					break;
				case SHOW_DIALOG:
					showAlertDialog(mContext);
					break;
				case SHOW_TOAST_FILE_ERR:
					Toast.makeText(mContext, "ERR: Log file not exists", Toast.LENGTH_SHORT).show();
					showAlertDialog(mContext);
					break;
			}
		}
	};

	/* **********SharedPreferences************* */
	public static boolean getRecordingLogStatus(Context context) {
		// Defaults to false, so a run is possible only after setRecordingLogStatus(context, true)
		// has been stored.
		mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return mSharedPreferences.getBoolean(PREF_IS_RECORDING_LOG, false);   //PREF_IS_RECORDING_LOG is the key
	}

	public static void setRecordingLogStatus(Context context, boolean value) {
		LogProcess.d(TAG, "setRecordingLogStatus():" + value);

		mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// commit() writes before it returns, so a later read on the worker thread sees the new
		// value.
		mSharedPreferences.edit().putBoolean(PREF_IS_RECORDING_LOG, value).commit();
	}

	public static int getRecordingLogTimes(Context context) {
		mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// A stored 0 (the default) is turned into an endless run by the worker.
		return mSharedPreferences.getInt(PREF_RECORDING_LOG_TIMES, DEFAULT_LOOP_COUNT);
	}

	public static void setRecordingLogTimes(Context context, int value) {
		LogProcess.d(TAG, "setRecordingLogTimes():" + value);

		mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mSharedPreferences.edit().putInt(PREF_RECORDING_LOG_TIMES, value).commit();
	}

	public static int getRecordingLogWattingTime(Context context) {
		mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return mSharedPreferences.getInt(PREF_RECORDING_LOG_WATTING_TIMES, RECORDING_THREAD_SLEEP_TIME_FIRST);
	}

	public static void setRecordingLogWattingTime(Context context, int value) {
		LogProcess.d(TAG, "setWattingTimeEditText():" + value);

		mSharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mSharedPreferences.edit().putInt(PREF_RECORDING_LOG_WATTING_TIMES, value).commit();
	}

	/* **********RecordingLog************* */

	/**
	 * Start RecordingLog
	 *
	 * @param context
	 * @param cameraList
	 */
	public static void startRecordingLog(final Context context, final List<MainThumbnail> cameraList) {
		// The whole run happens on this thread so that the sleeps and waits do not block the
		// caller.
		runRecordingLogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (context == null || cameraList == null) {
						LogProcess.e(TAG, "startRecordingLog(): Value null");
						return;
					}

					// Disabled in preferences: the call does nothing, and mContext and the running
					// flag stay as they were.
					if (!getRecordingLogStatus(context.getApplicationContext())) {
						LogProcess.d(TAG, "startRecordingLog(): getRecordingLogStatus: " + getRecordingLogStatus(context));
						return;
					}
					mContext = context;

					// Only one run at a time. The flag is checked and set together, so a later call
					// returns here while it is still true.
					synchronized (RecordingLogProcess.class) {
						if (isRecordingLogProcessRuning) {
							LogProcess.d(TAG, "startRecordingLog(): isRecordingLogProcessRuning " + isRecordingLogProcessRuning);
							return;
						}
						isRecordingLogProcessRuning = true;
					}

					LogProcess.d(TAG, "startRecordingLog() ==> watting  " + RECORDING_THREAD_SLEEP_TIME_SECOND + " ms");
					// Waits 5 s before reading the list. The running flag is already set, so a
					// second call inside that window stops at the check above.
					SystemClock.sleep(RECORDING_THREAD_SLEEP_TIME_SECOND);

					// An empty list ends the run through the error path, which also resets the
					// shared state.
					if (cameraList.isEmpty()) {
						EndRecordingLogByIoErr( "");
						LogProcess.e(TAG, "startRecordingLog(): cameraList.isEmpty(): " + cameraList.isEmpty());
						return;
					}
					isRecordingLogProcessRuning = true;
					mCameraList = cameraList;
					// An empty path means the log file could not be created, and the check below
					// ends the run.
					getNewFilePath = LogFileProcess.createDirAndFile();

					if (getNewFilePath.equals("")) {
						EndRecordingLogByIoErr("");
						mHandler.sendEmptyMessage(SHOW_TOAST_FILE_ERR);
						return;
					}

					// Both settings are read once per run, so changes apply from the next run.
					mLoopTimes = getRecordingLogTimes(context.getApplicationContext());
					playerWattingTime = getRecordingLogWattingTime(context.getApplicationContext());

					LogProcess.d(TAG, "=================START RECORDING LOG=================");
					LogProcess.d(TAG, "============LoopTimes " + mLoopTimes + "============");
					LogProcess.d(TAG, "mCameraList.size: " + mCameraList.size());

					//If set 0 ==> infinity loop
					if (mLoopTimes == DEFAULT_LOOP_COUNT) {
						mLoopTimes = -1;
					}

					// With a count of 2 the value becomes 1 and then 0, giving two passes; -1 is
					// never decremented, so it loops until mLoopTimes is changed elsewhere.
					while (mLoopTimes > 0 || mLoopTimes == -1) {

						if (mLoopTimes > 0) {
							mLoopTimes--;
						}

						mAllDeviceCount = mCameraList.size();

						mLoopCount++;
						LogProcess.d(TAG, "============Run " + mLoopCount + "============");

						// Cameras are visited from the last to the first; with 3 entries the
						// indexes are 2, 1, 0.
						while (--mAllDeviceCount >= 0) {
							// When the flag has been turned off, this clears the running flag and
							// leaves the current pass.
							if (!getRecordingLogStatus(context.getApplicationContext())) {
								isRecordingLogProcessRuning = false;
								break;
							}

							LogProcess.d(TAG, "Device = " + (mAllDeviceCount + 1));
							mCameraID = mCameraList.get(mAllDeviceCount).getCameraID();
							mCameraName = mCameraList.get(mAllDeviceCount).getName();
							mCameraTimeZone = mCameraList.get(mAllDeviceCount).getTimeZone();
							mCameraCity = mCameraList.get(mAllDeviceCount).getCity();
							mCameraDevConntTyp = mCameraList.get(mAllDeviceCount).getDevConntType();
							mHandler.sendEmptyMessage(SHOW_TOAST);
							LogProcess.d(TAG, "startRecordingLog() ==> mCameraID: " + mCameraID + " mCameraName: " + mCameraName);

							// Always opens live video, with the timestamp "0".
							startRecordingLog(context.getApplicationContext(), mCameraID, mCameraName, mCameraTimeZone, mCameraCity, "0", mCameraDevConntTyp, true);
							// The player is closed only after the wait, and the next camera starts
							// only once waitingPlayerClose has returned.
							waitingPlayering();
							VideoPlayback.closePlayer("RecordingLogProcess: startRecordingLog()");
							waitingPlayerClose();

							SystemClock.sleep(RECORDING_THREAD_SLEEP_TIME_SECOND);
							LogProcess.d(TAG, "startRecordingLog() ==> watting main list.");
						}
					}
					// Reached after the last pass; writes the end marker and shows the done
					// dialog.
					EndRecordingLog();

				} catch (Exception e) {
					// Any exception is only logged, and the thread ends.
					e.printStackTrace();
					LogProcess.d(TAG, "startRecordingLog() Err: " + e);
				}
			}
		});
		runRecordingLogThread.start();
	}

	/**
	 * Stops both log writers, stores the disabled flag, closes the player, waits for it to close
	 * and resets state; the file-error toast and dialog are queued in every case.
	 */
	public static void EndRecordingLogByIoErr(String lastErr) {
		LogFileProcess.stopRunWritingLog();
		LogFileProcess.stopRunWritingSingleLineLog();
		if (mContext != null) {
			setRecordingLogStatus(mContext, false);
			VideoPlayback.closePlayer("EndRecordingLogByIoErr()");
			waitingPlayerClose();
			resetData(mContext);
		}
		mHandler.sendEmptyMessage(SHOW_TOAST_FILE_ERR);
		LogProcess.d(TAG, "EndRecordingLogByIoErr(): RecordingLog Done");
	}

	public static void EndRecordingLog() {
		if (mContext != null) {
			setRecordingLogStatus(mContext, false);
		}

		// An end marker is written only when a log file was created in this run.
		if(!getNewFilePath.equals("")){
			LogFileProcess.writingSingleLineLog(mContext, "========================( END )========================", getNewFilePath);
			LogFileProcess.stopRunWritingLog();
		}
		resetData(mContext);
		// The dialog is shown through the Handler because this method runs on the worker thread.
		mHandler.sendEmptyMessage(SHOW_DIALOG);
		LogProcess.d(TAG, "EndRecordingLog(): RecordingLog Done");
	}

	/**
	 * Writes a marker into the current log file using the stored context, then resets state using
	 * the context passed in.
	 */
	public static void userRunResetData(Context context){
		LogProcess.d(TAG, "userRunResetData(): (User Changed RecordingLog Status!!)");
		LogFileProcess.writingSingleLineLog(mContext, "========================(User Desable RecordingLog)========================", getNewFilePath);
		LogFileProcess.stopRunWritingLog();
		resetData(context);
	}

	/**
	 * Returns all shared state to idle, so a later startRecordingLog can pass the running check.
	 */
	private static void resetData(Context context){
		mLoopTimes = -2;
		mAllDeviceCount = 0;
		isRecordingLogProcessRuning = false;
		mLoopCount = DEFAULT_LOOP_COUNT;
		getNewFilePath = "";
		//stop thread
		if (runRecordingLogThread != null) {
			// interrupt() only sets the thread's interrupt flag; the loop itself watches the
			// stored enabled flag.
			runRecordingLogThread.interrupt();
			runRecordingLogThread = null;
		}
		//data
		mCameraID = "";
		mCameraName = "";
		mCameraTimeZone = "";
		mCameraCity = "";
		mCameraDevConntTyp = "";
	}

	/**
	 * Start player
	 *
	 * @param context
	 */
	private static void startRecordingLog(Context context, String cameraId, String cameraName, String cameraTimezone, String cameraCity, String cameraTimeStamp, String deviceConntType, boolean isLiveVideo) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(context, VideoPlayback.class);
		// Needed because the caller passes the application context, and starting an activity from
		// a context that is not an Activity requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		//Set Player Type
		bundle.putInt("GL_SURFACEVIEW_TYPE", DataProcess.getVideoViewType(context, cameraId));
		bundle.putInt("PLAYER_TYPE", DataProcess.playerType);

		bundle.putString("camera_id", cameraId);
		bundle.putString("camera_name", cameraName);
		bundle.putString("camera_timezone", cameraTimezone);
		bundle.putString("camera_city", cameraCity);
		bundle.putString("camera_timeStamp", cameraTimeStamp);
		bundle.putString("device_conntType", deviceConntType);
		bundle.putBoolean("live_video", isLiveVideo);

		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/*
	* WATTING PLAYER READY
	* */
	private static void waitingPlayering() {
		int count = 0;
		int i = 0;
		// Opens a log entry for this camera and pass before the wait starts.
		LogFileProcess.writingLog(mContext, String.valueOf(mLoopCount), "", mCameraID, mCameraName, getNewFilePath);
		count = playerWattingTime;

		LogProcess.d(TAG, "waitingPlayering() ==> watting  " + playerWattingTime + " ms");
		// With playerWattingTime 60 the body runs at most 60 times, one second each.
		while (count-- > i) {
			SystemClock.sleep(1000);

			// Leaves early once the player reports a status other than -1 or a disconnect. Those two
			// values keep the wait going.
			if(DataProcess.playerErrStatus != -1 && DataProcess.playerErrStatus != RtspPlayer.ERROR_DISCONNECTED){
				break;
			}
		}
		// Stops the log writer whether the loop timed out or ended early.
		LogFileProcess.stopRunWritingLog();
		LogProcess.d(TAG, "waitingPlayering() ==> closePlayer " + mCameraID);
	}

	private static void waitingPlayerClose(){
		LogProcess.d(TAG, "startRecordingLog ==> watting player close");
		// Returns as soon as the flag is false, checking it every 600 ms.
		while (DataProcess.isStopRuningPlayer){
			SystemClock.sleep(WATTING_PLAYER_SLEEP_TIME);
		}
		LogProcess.d(TAG, "waitingPlayerClose() ==> watting player close ==> done");
	}

	/* **********AlertDialog************* */
	public static void showAlertDialog(Context mContext) {
		// Any dialog already showing is closed first, so the check below only fails when the
		// context is null.
		dismissAlertDialog();
		if (mContext == null || isShowAlertDialog()) {
			return;
		}

		mAlertDialog = new AlertDialog.Builder(mContext).setIcon(null)
				.setPositiveButton(mContext.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						LogProcess.d(TAG, "======ClickPositiveButton======");
						dismissAlertDialog();
					}
				}).create();
		mAlertDialog.setCancelable(false);
		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.setTitle("RecordingLog Done !!");

		// HOME and BACK both close the dialog and are consumed; any other key goes to default
		// handling.
		mAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean flag = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_HOME:
						LogProcess.d(TAG, "mAlertDialogKeyEvent:KEYCODE_HOME==========");
						flag = true;
						dismissAlertDialog();
						break;

					case KeyEvent.KEYCODE_BACK:
						LogProcess.d(TAG, "mAlertDialogKeyEvent:KEYCODE_BACK==========");
						flag = true;
						dismissAlertDialog();
						break;
				}
				return flag;
			}
		});

		mAlertDialog.show();
		// getButton is called after show() because the dialog's buttons exist only once it has
		// been created.
		mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
	}

	private static boolean isShowAlertDialog() {
		return (mAlertDialog != null && mAlertDialog.isShowing());
	}

	/**
	 * Dismisses the dialog, detaches its listener and drops the reference so that
	 * isShowAlertDialog returns false afterwards; exceptions are printed and then ignored.
	 */
	private static void dismissAlertDialog() {
		try {
			if (isShowAlertDialog()) {
				mAlertDialog.dismiss();
				mAlertDialog.setOnKeyListener(null);
				mAlertDialog.setView(null);
				mAlertDialog = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
