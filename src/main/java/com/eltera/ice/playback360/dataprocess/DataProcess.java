package com.eltera.ice.playback360.dataprocess;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;

import com.eltera.ice.EventList;
import com.eltera.ice.playback360.ConstantsFor360;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.process.SaveImage;
import com.eltera.ice.playback360.view.ShowDialog;
import com.eltera.ice.recording.log.RecordingLogProcess;
import com.eltera.ice.util.GlobalValue;

import java.io.File;
import java.util.Locale;

/**
 * For global value initial.
 *
 */
public class DataProcess {

	private static final String TAG = "360Player-DataProcess";

	/** Preferences file Name. */
	public static final String PREF_NAME = "ICE_DATA";

	/** Setting : Video Quality High/Low. */
	public static final String PREF_SETTING_VIDEO_QUALITY = "VIDEO_QUALITY";
	
	/** Setting : Video Type 2D/3D. */
	public static final String PREF_SETTING_VIDEO_TYPE = "IS_3D_TYPE";
	
	/** Setting : P2P Manager Log show. */
	public static final String PREF_P2P_MANAGER_SHOW = "IS_SHOW_P2P_LOG";
	
	/** Setting : Background Volume isMute. */
	public static final String PREF_IS_MUTE_BACKGROUND = "IS_MUTE_BACKGROUND";
	
	/** Setting : Video Info Show. */
	public static final String PREF_SETTING_SHOW = "IS_SHOW";
	
	/** Setting : use LAN playback. */
	public static final String PREF_IS_LOCAL_LAN_PLAYBACK = "IS_LOCAL_LAN_PLAYBACK";
	
	/** Setting : Youtube on line. */
	public static final String PREF_IS_YOUTUBE_ON_LINE = "IS_YOUTUBE_ON_LINE";
	
	/** Setting : AutoRevolving. */
	public static final String PREF_IS_AUTO_REVOLVING = "IS_AUTO_REVOLVING";
	
	/** Camera : Enabled CVR. */
	public static final String PREF_IS_ENABLE_CVR = "IS_ENABLE_CVR";
	
	/** Camera : Fw Version. */
	public static final String PREF_FW_VERSION = "FW_VERSION";
	
	/** Camera : should Fw Reminding. */
	public static final String PREF_FW_REMINDING = "FW_MINDING";
	
	/** Camera : device type. */
	public static final String PREF_DEVICE_TYPE = "DEVICE_TYPE";
	
	/** Camera : device timezone. */
	public static final String PREF_DEVICE_TIMEZONE = "DEVICE_TIMEZONE";
	
	/** Camera : reverse. */
	public static final String PREF_SETTING_REVERSE = "IS_REVERSE";

	/** IntentBundle name : video file path. */
	public static final String BUNDLE_NAME_VIDEO_PATH = "video_path";
	
	/** Check if Show Retry Dialog. */
	public static final boolean isShowRetryDialog = true;

	// message flag
	public static EventList.SourceMode sourceMode;
	public static long msecTimeStamp = 0;
	public static boolean isMute = false;
	public static boolean isLiveVideo = false;
	public static boolean isLiveVideoUi = false;
	public static boolean isLiveToHistory = false;  // @true: live to History UI.
	public static boolean isPushTalk = false;
	public static boolean isRecording = false;
	public static boolean isSurfaceCreated = false;  // Check surface created.
	public static boolean isPoorConnectionQuality = false;
	
	// intent bundle
	public static int playerType = ConstantsFor360.PLAYER_TYPE_RTSPLAYER;
	public static String cameraId = "";
	public static String cameraName = "";
	public static String cameraTimezone = "";
	public static String cameraTimeStamp = "";
	public static String cameraCity = "";
	public static String videoPath = "";
	public static String deviceConntType = "";
	public static String connectionType = "";
	public static String uploadMovieFilePath = "";
	public static String eventType = "";
	public static String eventRecordTime = "";
	public static String deviceType = "";
	
	public static boolean isStopRuningPlayer = false;
	
	// for Ui show
	public static int video_Width = 1280;
	public static int video_Height = 640;
	public static int screenWidth = 1280;
	public static int screenHeight = 640;
	public static int videoType = ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL;
	public static int frameCount = 0;
	public static long bitCount = 0;
	public static int lostPacketCount = 0;
	
	// information
	public static Surface mSurface = null;
	public static String cloudUserId = "";
	public static String cloudUserPwd = "";
	public static int playerErrStatus = -1;
	
	// Preferences
	private static SharedPreferences mSharedPreferences = null;

	// YouTube
	public static boolean isYoutubeLive = false;

	// check is video time line touch up
	public static boolean isTimeLineUp = false;

	// checked is run retry playback
	public static boolean isRunRetry = false;

	// checked if auto running ReTryPlay or Switch2D3DView
	public static boolean isRunSwitch2D3DView = false;
	private static final int THREAD_SLEEP_TIME = 3000;
	private static Thread runSwitch2D3DVieThread = null;

	/**
	 * Reset all global value.
	 */
	public static void resetData() {
		
		// A retry relaunches playback with the same camera and mode, so these fields survive while
		// isRunRetry is set; retryPlayVideo reads them to rebuild the intent.
		if (!isRunRetry) {
			
			playerType = ConstantsFor360.PLAYER_TYPE_RTSPLAYER;
			isLiveVideo = false;
			isLiveVideoUi = false;
			isLiveToHistory = false;
			
			cameraName = "";
			cameraTimezone = "";
			cameraTimeStamp = "";
			cameraCity = "";
			deviceConntType = "";
			videoType = ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL;
		}
		
		// Stops a pending 2D/3D switch or retry thread during its sleep so it does not start a new
		// player after the session was reset. Only a live thread is interrupted and cleared; a
		// finished one stays referenced.
		if (runSwitch2D3DVieThread != null && runSwitch2D3DVieThread.isAlive()) {
			runSwitch2D3DVieThread.interrupt();
			runSwitch2D3DVieThread = null;
		}
		isTimeLineUp = false;
		msecTimeStamp = 0;
		
		videoPath = "";
		connectionType = "";
		uploadMovieFilePath = "";

		isPoorConnectionQuality = false;
		isSurfaceCreated = false;
		isPushTalk = false;
		isRecording = false;
		isMute = false;

		// Restores the default size used before the stream reports its own, a 2:1 frame such as
		// 1280 x 640.
		video_Width = 1280;
		video_Height = 640;
		screenWidth = 1280;
		screenHeight = 640;
		frameCount = 0;
		bitCount = 0;
		lostPacketCount = 0;
		playerErrStatus = -1;
		
		// The surface is released before the reference is dropped, and mSurface is null after
		// reset, so later code must check for null before using it.
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		
		deviceType = "";
	}
	
	/**
	 * Get cameram thumnail path by userid and cameraid.
	 * 
	 * @param userId user id.
	 * @param cameraId camera id.
	 * @return image path.
	 */
	public static String getCameraThumnail (String userId, String cameraId) {
		
		String Path = "";
		
		// Only an empty id returns early with an empty path. A null id goes on and becomes the
		// text "null" in the file name.
		if (cameraId != null && cameraId.equals("")) {
			return Path;
		}

		// Looks for a cached thumbnail under the user folder, e.g. user "u1" and camera "c9" give
		// ".../u1/c9_180.jpg". The _180 image is preferred and _0 is the fallback; an empty string
		// means neither exists.
		String FileName = SaveImage.SAVE_FILE_PATH_BY_SYSTEM + userId + "/" + cameraId;

		File file = new File(FileName + "_180.jpg");
		if (file.exists()) {
			
			Path = FileName + "_180.jpg";
			
		} else {
			
			File file2 = new File(FileName+ "_0.jpg");	
			if (file2.exists()) {
				
				Path = FileName + "_0.jpg";
				
			}
		}
		
		return Path;
	}
	
	/**
	 * Get video quality by camera id.
	 * 
	 * @param mContext activity
	 * @param cadmeraId camera id.
	 * @return quality is High.
	 */
	public static boolean getVideoQuality(Context mContext, String cadmeraId) {
		// Every getter reassigns the shared static field before reading; the value is not cached
		// between calls.
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		// Quality is stored per camera as "VIDEO_QUALITY_<cameraId>" and defaults to high (true)
		// when never set.
		return mSharedPreferences.getBoolean(PREF_SETTING_VIDEO_QUALITY + "_" + cadmeraId, true);
	}

	/**
	 * Set video quality.
	 * 
	 * @param mContext activity.
	 * @param isHigh if quality is High.
	 * @param cadmeraId camera id.
	 */
	public static void setVideoQuality(Context mContext, boolean isHigh, String cadmeraId) {
		LogProcess.d(TAG, "setVideoQuality() High:" + isHigh);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		// commit() writes synchronously, so the value is on disk before the method returns.
		mSharedPreferences.edit().putBoolean(PREF_SETTING_VIDEO_QUALITY + "_" + cadmeraId, isHigh)
		.commit();
	}
	
	/**
	 * Get reverse by camera id.
	 * 
	 * @param mContext activity
	 * @param cadmeraId camera id.
	 * @return isReverse.
	 */
	public static boolean getReverse(Context mContext, String cadmeraId) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_SETTING_REVERSE + "_" + cadmeraId, false);  // default value is false.
	}

	/**
	 * Set video reverse.
	 * 
	 * @param mContext activity.
	 * @param isReverse if reverse.
	 * @param cadmeraId camera id.
	 */
	public static void setReverse(Context mContext, boolean isReverse, String cadmeraId) {
		LogProcess.d(TAG, "setReverse():" + isReverse);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_SETTING_REVERSE + "_" + cadmeraId, isReverse)
		.commit();
	}
	
	/**
	 * Get video type. 3D view is True.
	 * 
	 * @param mContext activity
	 * @param cadmeraId camera id.
	 * @return if 3D view is enabled.
	 */
	public static boolean is3DViewType(Context mContext, String cadmeraId) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		
		// default of 3D video.
		boolean is3DView = false;
		// The first-use default depends on the device language: Japanese turns 3D on; all others
		// start in 2D.
		Locale locale = Locale.getDefault();
		// ja -> enable 3D video by default while the first time using player.
		if (locale.getLanguage().equalsIgnoreCase("ja")) {
			is3DView = true;
		} 
		LogProcess.d(TAG, "def Video Type 1:" + is3DView);
		
		// ice-mini defaults to 2D view.
		if ("ice-mini".equalsIgnoreCase(getDeviceType(mContext, cadmeraId))) {
			is3DView = false;
		}
		LogProcess.d(TAG, "def Video Type 2:" + is3DView);
		
		// The computed default only applies while no value is stored for this camera;
		// clearVideoType removes the stored value so the default is used again.
		boolean ret = mSharedPreferences.getBoolean(PREF_SETTING_VIDEO_TYPE + "_" + cadmeraId, is3DView);
		if (ret) {
			LogProcess.d(TAG, cadmeraId + ", getVideoType():3D");
			return true;
		} else {
			LogProcess.d(TAG, cadmeraId + ", getVideoType():2D");
			return false;
		}
	}
	
	/**
	 * Get video type. 1 = 3D view, 0 = 2D view.
	 * 
	 * @param mContext activity
	 * @param cadmeraId camera id.
	 * @return 1 for 3D view, 0 for 2D view.
	 */
	public static int getVideoViewType(Context mContext, String cadmeraId) {
		if (is3DViewType(mContext, cadmeraId)) {
			return ConstantsFor360.GL_SURFACEVIEW_TYPE_BALL;  // 3D view
		}
		return ConstantsFor360.GL_SURFACEVIEW_TYPE_NORMAL;  // 2D
	}

	/**
	 * Set video type.
	 * 
	 * @param mContext activity.
	 * @param is3Dview if is 3D view.
	 * @param cadmeraId camera id.
	 */
	public static void setVideoType(Context mContext, boolean is3Dview, String cadmeraId) {
		LogProcess.d(TAG, "setVideoType() 3D view:" + is3Dview);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_SETTING_VIDEO_TYPE + "_" + cadmeraId, is3Dview)
		.commit();
	}
	
	/**
	 * Clear video type.
	 * 
	 * @param mContext activity.
	 * @param cameraId camera id.
	 */
	public static void clearVideoType(Context mContext, String cameraId) {
		LogProcess.d(TAG, "clearVideoType():" + cameraId);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		// Removing only when present avoids a disk write when there is nothing to clear.
		if (mSharedPreferences.contains(PREF_SETTING_VIDEO_TYPE + "_" + cameraId)) {
			mSharedPreferences.edit().remove(PREF_SETTING_VIDEO_TYPE + "_" + cameraId).commit();
		}
	}

	/**
	 * Get p2p manager log status.
	 * 
	 * @param mContext activity
	 * @return is show.
	 */
	public static boolean getP2pManagerLogStatus(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_P2P_MANAGER_SHOW, true);
	}

	/**
	 * Show P2P Manager log.
	 * 
	 * @param mContext activity.
	 * @param isShow if set show.
	 */
	public static void setP2pManagerLogStatus(Context mContext, boolean isShow) {
		LogProcess.d(TAG, "setP2pManagerLogStatus():" + isShow);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_P2P_MANAGER_SHOW, isShow)
		.commit();
	}
	
	/**
	 * Get background volume isMute.
	 * 
	 * @param mContext activity
	 * @return is isMute.
	 */
	public static boolean getBackgroundVolumeIsMute(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_IS_MUTE_BACKGROUND, true);
	}

	/**
	 * Set Background Volume isMute.
	 * 
	 * @param mContext activity.
	 * @param isMute if set is mute.
	 */
	public static void setBackgroundVolumeIsMute(Context mContext, boolean isMute) {
		LogProcess.d(TAG, "setBackgroundVolumeIsMute():" + isMute);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_IS_MUTE_BACKGROUND, isMute)
		.commit();
	}

	/**
	 * Get show video info status.
	 * 
	 * @param mContext activity
	 * @return is show.
	 */
	public static boolean getShowVideoInfoStatus(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		
		// In debug mode the video info overlay is shown until turned off; in release builds it is
		// hidden until turned on.
		if (GlobalValue.mDebugMode) {
			return mSharedPreferences.getBoolean(PREF_SETTING_SHOW, true);
		} else {
			return mSharedPreferences.getBoolean(PREF_SETTING_SHOW, false);
		}
	}

	/**
	 * Show video info.
	 * 
	 * @param mContext activity.
	 * @param isShow if set show.
	 */
	public static void setShowVideoInfoStatus(Context mContext, boolean isShow) {
		LogProcess.d(TAG, "setShowVideoInfoStatus():" + isShow);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_SETTING_SHOW, isShow)
		.commit();
	}

	/**
	 * Get local lan playback.
	 * 
	 * @param mContext activity
	 * @return is LAN playback.
	 */
	public static boolean getLocalLanPlayback(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_IS_LOCAL_LAN_PLAYBACK, false);
	}

	/**
	 * Set local lan playback.
	 * 
	 * @param mContext activity.
	 * @param isLocalLanPlayback if use LAN playback.
	 */
	public static void setLocalLanPlayback(Context mContext, boolean isLocalLanPlayback) {
		LogProcess.d(TAG, "setLocalLanPlayback():" + isLocalLanPlayback);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_IS_LOCAL_LAN_PLAYBACK, isLocalLanPlayback)
		.commit();
	}

	/**
	 * Get youtube live status.
	 * 
	 * @param mContext activity
	 * @return is on line.
	 */
	public static boolean getYoutubeLiveStatus(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_IS_YOUTUBE_ON_LINE, false);
	}

	/**
	 * Set youtube live.
	 * 
	 * @param mContext activity.
	 * @param isYoutubeLive if on line.
	 */
	public static void setYoutubeLiveStatus(Context mContext, boolean isYoutubeLive) {
		LogProcess.d(TAG, "setYoutubeLiveStatus():" + isYoutubeLive);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_IS_YOUTUBE_ON_LINE, isYoutubeLive)
		.commit();
	}

	/**
	 * Get AutoRevolving status.
	 * 
	 * @param mContext activity
	 * @return is AutoRevolving.
	 */
	public static boolean getAutoRevolvingStatus(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_IS_AUTO_REVOLVING, false);
	}

	/**
	 * Set AutoRevolving.
	 * 
	 * @param mContext activity.
	 * @param isAutoRevolving if AutoRevolving.
	 */
	public static void setAutoRevolvingStatus(Context mContext, boolean isAutoRevolving) {
		LogProcess.d(TAG, "setAutoRevolvingStatus():" + isAutoRevolving);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_IS_AUTO_REVOLVING, isAutoRevolving)
		.commit();
	}

	/**
	 * Get if Camera enabled CVR.
	 * 
	 * @param mContext activity
	 * @param cameraId camera id.
	 * @return is CVR enabled.
	 */
	public static boolean isEnableCvr(Context mContext, String cameraId) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_IS_ENABLE_CVR + "_" + cameraId, false);
	}

	/**
	 * Set enabled CVR.
	 * 
	 * @param mContext activity.
	 * @param enabledCvr if CVR enabled.
	 * @param cameraId camera id.
	 */
	public static void setIsEnableCvr(Context mContext, boolean enabledCvr, String cameraId) {
		LogProcess.d(TAG, "setIsEnableCvr():" + enabledCvr);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_IS_ENABLE_CVR + "_" + cameraId, enabledCvr)
		.commit();
	}

	/**
	 * Get firmware version.
	 * 
	 * @param mContext activity
	 * @param cameraId camera id.
	 * @return String Firmware version.
	 */
	public static String getFwVersion(Context mContext, String cameraId) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		// Returns null when no firmware version was stored for this camera.
		return mSharedPreferences.getString(PREF_FW_VERSION + "_" + cameraId, null);
	}

	/**
	 * Set Firmware version.
	 * 
	 * @param mContext activity.
	 * @param version firmware version.
	 * @param cameraId camera id.
	 */
	public static void setFwVersion(Context mContext, String version, String cameraId) {
		LogProcess.d(TAG, "setFwVersion():" + version);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putString(PREF_FW_VERSION + "_" + cameraId,version)
		.commit();
	}

	/**
	 * Check if need Firmware Reminding.
	 * 
	 * @param mContext activity
	 * @return Booleean.
	 */
	public static boolean isFwReminding(Context mContext) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		return mSharedPreferences.getBoolean(PREF_FW_REMINDING, false);
	}

	/**
	 * Set Firmware need reminding.
	 * 
	 * @param mContext activity.
	 * @param is_reminding if need reminding.
	 */
	public static void setFwReminding(Context mContext, boolean is_reminding) {
		LogProcess.d(TAG, "setFwReminding():" + is_reminding);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putBoolean(PREF_FW_REMINDING, is_reminding)
		.commit();
	}

	/**
	 * Get device type.
	 * 
	 * @param mContext activity
	 * @param cameraId camera id.
	 * @return String device type.   
	 */
	public static String getDeviceType(Context mContext, String cameraId) {
		mSharedPreferences = mContext.getApplicationContext().getSharedPreferences(PREF_NAME, 0);
		// Returns null when the type is unknown; is3DViewType compares with the constant first so
		// null is handled.
		String ret = mSharedPreferences.getString(PREF_DEVICE_TYPE + "_" + cameraId, null); 
		LogProcess.d(TAG, cameraId + " ,getDeviceType():" + ret);
		return ret;
	}

	/**
	 * Set devcie type.
	 * 
	 * @param mContext activity.
	 * @param deviceType is device type.
	 * @param cameraId camera id.
	 */
	public static void setDeviceType(Context mContext, String deviceType, String cameraId) {
		LogProcess.d(TAG, "setDeviceType():" + deviceType);
		mSharedPreferences = mContext.getSharedPreferences(PREF_NAME, 0);
		mSharedPreferences.edit().putString(PREF_DEVICE_TYPE + "_" + cameraId, deviceType)
		.commit();
	}
	
	/**
	 * retry playback a video.
	 * 
	 * @param context activity
	 */
	public static void retryPlayVideo(Context context) {
		// Builds the launch intent from the static fields rather than the original intent, so
		// resetData must not clear them during a retry.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		
		intent.setClass(context, VideoPlayback.class);
		// The view type is read fresh from preferences, so a 2D/3D change made by setVideoType
		// takes effect on relaunch.
		bundle.putInt("GL_SURFACEVIEW_TYPE", DataProcess.getVideoViewType(context, cameraId));
		bundle.putInt("PLAYER_TYPE", playerType);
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
	
	/**
	 * Check whether to retry playback a video or switch 2D/3D view.
	 * 
	 * @param context activity
	 */
	public static void checkRunRetryPlayVideo(final Context context) {
		// While a recording log process runs, both pending flags are cleared and no relaunch or
		// dialog happens.
		if (RecordingLogProcess.isRecordingLogProcessRuning) {
			isRunRetry = false;
			isRunSwitch2D3DView = false;
		} else if (isRunSwitch2D3DView) {
			// The relaunch waits THREAD_SLEEP_TIME (3000 ms) on a background thread. resetData
			// interrupts it during the wait, but SystemClock.sleep keeps sleeping until the time
			// is up, so the relaunch can still follow.
			runSwitch2D3DVieThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SystemClock.sleep(THREAD_SLEEP_TIME);
						DataProcess.retryPlayVideo(context);
						// The flag is cleared only after the relaunch is started; if startActivity
						// throws, it stays set.
						DataProcess.isRunSwitch2D3DView = false;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			runSwitch2D3DVieThread.start();  // run ReTryPlay or Switch2D3DView automatically after 3 sec.
		} else if (isRunRetry) {
			// The retry path asks the user through a dialog instead of relaunching by itself.
			ShowDialog.showAlertDialog(context, "IS_SHOW_RETRUE_DIALOG", false);
		}
	}
}
