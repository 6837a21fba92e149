/*
 * Static coordinator that turns the camera fields in DataProcess into a playable stream link.
 * register must run first: it stores the context, ICEManager and player center, and starts a
 * background read of camera settings to save the HD setting. getLinkAndPlay then writes the
 * playback inputs into DataProcess and calls getCameraStatus, which picks a route. ICEp2p and
 * poCam devices get a local RTSP link from the P2P server once the display surfaces exist. Other
 * devices get a URI from ICEManager on a worker thread, and mApiHandler either plays it or shows
 * an error dialog. The file also formats the camera's date and time from the playback position and
 * toggles a live stream.
 */
package com.eltera.ice.playback360.dataprocess;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.eltera.ice.EventList;
import com.eltera.ice.R;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback.nouse.IJKVideoPlayback;
import com.eltera.ice.playback.util.Constants;
import com.eltera.ice.playback.util.Util;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.player.PlayerCenter;
import com.eltera.ice.settings.util.SettingsState;
import com.eltera.ice.util.ApiMessage;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import org.json.JSONObject;

public class CameraStatusDataProcess {
	public static final float CUSTOMIZE_DEFAULT_CAMERA_COORDINATE_X = -99.77883f;
	public static final float CUSTOMIZE_DEFAULT_CAMERA_COORDINATE_Y = 0.0f;
	public static final float CUSTOMIZE_DEFAULT_CAMERA_COORDINATE_Z = 6.6472187f;
	public static final float CUSTOMIZE_DEFAULT_CAMERA_COORDINATE_ANGLE = -86.188614f;
	public static final float CUSTOMIZE_DEFAULT_CAMERA_COORDINATE_PREVIOUS_X = 713.3597f;
	public static final float CUSTOMIZE_DEFAULT_CAMERA_COORDINATE_PREVIOUS_Y = 384.52313f;

	public static final boolean isUseCustomizeDefaultCameraCoordinate = true;

	public static final String TAG = "CameraStatusDataProcess";
	public static final String DEFAULT_STREAMING_LINK = "rtsp://127.0.0.1:%s/channel1";
	private static final String SET_YOUTUBE_STREAMING_ON = "start";
	private static final String SET_YOUTUBE_STREAMING_OFF = "stop";
	private static final String SET_YOUTUBE_STREAMING_BITRATE_240P = "240P";
	/** 無法連接 IPCam **/
	public static final int CANNOT_CONNECT_IPCAM = 99;

	/**
	 * Static state set by register and read by the other methods; a later register call replaces
	 * it.
	 */
	private static PlayerCenter mPlayerCenter;
	private static ElteraJson elteraJson = null;
	private static SettingsState settingsState = null;

	private static Context mContext = null;
	private static ICEManager mIceManager;

	private static Thread cameraStatusThread;
	private static Thread checkCameraJsonThread;
	private static Thread setYoutubeLiveStream;

	/**
	 * Filled with the port, an event type code ("1" for MD, "2" for AD, "0" otherwise), then the
	 * record time twice.
	 */
	public static final String DEFAULT_STREAMIMG_LINK_EVENT = "rtsp://127.0.0.1:%s/%s-%s-%s";

	/**
	 * Also starts a one-off thread that loads the camera settings and stores the HD setting; any
	 * exception there is printed and dropped.
	 */
	public static void register(Context context,PlayerCenter playerCenter) {
		mContext = context;
		mIceManager = new ICEManager(mContext);
		mPlayerCenter = playerCenter;
		checkCameraJsonThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					checkVideoQuality();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		checkCameraJsonThread.start();
	}

	/**
	 * Does nothing when the P2P manager is absent. A connection type of "NONE" shows a failure
	 * toast, records CANNOT_CONNECT_IPCAM as the player error and closes the player. Any other
	 * type is shown in a toast in debug mode and, for a non-empty camera id, sets forward layer
	 * parameters with 0.
	 */
	public static void  setForwardLayerParas() {
		if (P2PManager.huzza != null) {
			DataProcess.connectionType = P2PManager.huzza.getConnectionType(DataProcess.cameraId);
			LogProcess.d(TAG, "clickEvent=" + DataProcess.cameraId + ", connectionType=" + DataProcess.connectionType);
			if (DataProcess.connectionType.equals("NONE")) {
				Toast.makeText(
						mContext,
						mContext.getResources().getString(
								R.string.p2pConnectFailure), Toast.LENGTH_SHORT)
								.show();
				LogProcess.d(TAG, "connect to ipcam");
				DataProcess.playerErrStatus = CANNOT_CONNECT_IPCAM;
				VideoPlayback.closePlayer("CameraStatusDataProcess:setForwardLayerParas");
			} else {
				if (true == Utility.isDebugModeAvailable(mContext)) {
					Toast.makeText(mContext, DataProcess.connectionType, Toast.LENGTH_SHORT).show();
				}
				if (! DataProcess.cameraId.equals(""))
					P2PManager.huzza.setForwardLayerParas(DataProcess.cameraId, 0);
			}
		}
	}

	/**
	 * For P2P devices the link can only be played once both the surface and the GL surface exist
	 * (for IJKVideoPlayback, its TextureView's surface), so the check re-posts itself to the main-thread handler until they do. For other devices the
	 * URI is fetched off the main thread and delivered to mApiHandler.
	 */
	public static void getCameraStatus () {

		// ICEp2p and poCam, matched ignoring case, play through the local P2P RTSP server; any
		// other type, or null, takes the URI path below.
		if (DataProcess.deviceConntType != null &&
				(DataProcess.deviceConntType.equalsIgnoreCase("ICEp2p") || DataProcess.deviceConntType.equalsIgnoreCase("poCam"))
				) {
			Log.d(TAG,"getCameraStatus: p2p");
			// currentThreadTimeMillis counts the CPU time of the calling thread, not wall time,
			// and the retry below measures its wait from this start.
			final long startTime = SystemClock.currentThreadTimeMillis();
			Log.d(TAG, "Start time: " + SystemClock.currentThreadTimeMillis());
			mApiHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "DataProcess.isSurfaceCreated: " + DataProcess.isSurfaceCreated + ", VideoPlayback.isOpenGLSurfaceCreated(): " + VideoPlayback.isOpenGLSurfaceCreated());
					// IJKVideoPlayback needs only the surface flag; other hosts also need the GL
					// surface.
					if (DataProcess.isSurfaceCreated && (mContext instanceof IJKVideoPlayback || VideoPlayback.isOpenGLSurfaceCreated())) {
						if (EventList.SourceMode.SD.equals(DataProcess.sourceMode)){
							LogProcess.d(TAG, " Play event from SD through P2P.");
							int streamingPort = P2PManager.getHuzza().getFakeRTSPServerPort();
							DataProcess.videoPath = String.format(DEFAULT_STREAMIMG_LINK_EVENT, streamingPort, "1", DataProcess.eventRecordTime, DataProcess.eventRecordTime);
							String eventType = "0";   //other events
							if ("MD".equals(DataProcess.eventType)){//MD event
								eventType = "1";
							} else if ("AD".equals(DataProcess.eventType)){//AD event
								eventType = "2";
							}
							DataProcess.videoPath = String.format(DEFAULT_STREAMIMG_LINK_EVENT, streamingPort, eventType, DataProcess.eventRecordTime, DataProcess.eventRecordTime);
						} else {
							int streamingPort = P2PManager.getHuzza().getFakeRTSPServerPort();
							DataProcess.videoPath = String.format(DEFAULT_STREAMING_LINK, streamingPort);
						}
						LogProcess.d(TAG, "streamingLink  : " + DataProcess.videoPath);
						changeToLiveVideo(DataProcess.videoPath);
					}
					else {
						Log.d(TAG, "Try again");
						long waited = SystemClock.currentThreadTimeMillis() - startTime;
						Log.d(TAG, "Waited : " + waited);
						// Past 10000 the wait only logs; the runnable is re-posted every time, so
						// it keeps polling until both surfaces exist.
						if (waited > 10000) {
							Log.d(TAG, "can't init surfaceview");
						}
						mApiHandler.post(this);
					}
				}
			});
		} else {
			Log.d(TAG,"getCameraStatus: cvr");
			// The URI lookup and the status check run on this thread; the URI returns to
			// mApiHandler by message, and the status check runs for live video only.
			cameraStatusThread = new Thread() {
				public void run() {
					Util.getUri(mApiHandler, mIceManager,
							DataProcess.cameraId, DataProcess.cameraTimeStamp,
							DataProcess.isLiveVideo);
					if (DataProcess.isLiveVideo) {
						Util.getCameraStatus(mContext, mIceManager,
								DataProcess.cameraId, DataProcess.cameraName,
								DataProcess.deviceType);
					}
				}
			};
			cameraStatusThread.start();
		}
	}

	/**
	 * The link goes to the player that registered: IJKVideoPlayback plays on its TextureView,
	 * VideoPlayback on its GL surface.
	 */
	private static void changeToLiveVideo(String path) {
		if (mContext instanceof IJKVideoPlayback) {
			IJKVideoPlayback.changeToLiveVideo(path);
		} else {
			VideoPlayback.changeToLiveVideo(path);
		}
	}

	public static CharSequence getCameraName(){
		return DataProcess.cameraName;
	}

	public static CharSequence getCameraCity(){
		return DataProcess.cameraCity;
	}

	/**
	 * Start time plus playback position, for example 1,000,000 ms plus 5,000 ms gives 1,005,000.
	 * With no start time, or with no player center (the NullPointerException is caught), 0 is
	 * formatted.
	 */
	public static CharSequence getCameraDate(){
		long timestamp = 0;
		if (DataProcess.msecTimeStamp > 0) {
			try {
				timestamp = DataProcess.msecTimeStamp
						+ mPlayerCenter.getCurrentPosition();
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
		return Utility.getDateFormat(timestamp, DataProcess.cameraTimezone,
				DataProcess.isLiveVideo);
	}

	public static CharSequence getCameraTime(){
		return getCameraTime(null);
	}

	public static CharSequence getCameraTime(EventList.SourceMode mode){
		long timestamp = 0;
		if (DataProcess.msecTimeStamp > 0) {
			try {
				// Live video not from SD shows the fixed start time; SD playback and recordings
				// add the player position. getCameraTime() passes null, which counts as not SD.
				if (DataProcess.isLiveVideo && !EventList.SourceMode.SD.equals(mode)) {
					timestamp = DataProcess.msecTimeStamp;
				} else {
					timestamp = DataProcess.msecTimeStamp
							+ mPlayerCenter.getCurrentPosition();
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
		return Utility.getTimeFormat(timestamp, DataProcess.cameraTimezone,
				DataProcess.isLiveVideo, mode);
	}

	public static String getCameraAngle() {
		// "180" when DataProcess reports the camera as reversed, else "0".
		return DataProcess.getReverse(mContext, DataProcess.cameraId) ? "180" : "0";
	}

	/**
	 * Besides returning the result, stores it in the static settingsState, which checkVideoQuality
	 * and getCameraIp read right after the call. Returns null for a null context, a reply that is
	 * not a JSON object, or any exception, including a NullPointerException before register has
	 * set mIceManager.
	 */
	public static SettingsState getCameraJson(Context context){
		if (context != null) {
			try {
				elteraJson = mIceManager.getCameraSettings(DataProcess.cameraId,
						mIceManager.getToken(),false);
				if (elteraJson != null) {
					if (elteraJson.getJsonObj() instanceof JSONObject) {
						JSONObject cameraSettings = (JSONObject) elteraJson.getJsonObj();
						settingsState = new SettingsState(context, cameraSettings,DataProcess.cameraId);
						return settingsState;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		return null;
	}

	private static void checkVideoQuality() {
		if (getCameraJson(mContext) != null) {
			/** 從裝置取得是否HD*/
			DataProcess.setVideoQuality(mContext, settingsState.hasHDVideoEnabled(),DataProcess.cameraId);
			LogProcess.d(TAG,
					"HD-Video:" + settingsState.hasHDVideoEnabled());
			// Clears the settings stored by getCameraJson once they have been read.
			resetJsonValue();
		}
	}

	private static String getCameraIp() {
		String ip = "";
		// Returns an empty string when the settings cannot be loaded.
		if (getCameraJson(mContext) != null) {
			ip = settingsState.getIPAddr();
			LogProcess.d(TAG,
					"getCameraIp:" + settingsState.getIPAddr());
			resetJsonValue();
		}
		return ip;
	}

	private static void resetJsonValue() {
		elteraJson = null;
		settingsState = null;
	}

	/**
	 * Built with the no-argument Handler, so it runs on the Looper of the thread that first loads
	 * this class. A URI message stores the link; a null link shows the ICEManager error code
	 * dialog when a code exists, and any other link is played through changeToLiveVideo. Messages
	 * that arrive before register sets mContext are dropped.
	 */
	private static Handler mApiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mContext != null) {
				switch (msg.what) {
				case Constants.JsonApiMessage.URI:
					DataProcess.videoPath = (String) msg.obj;
					LogProcess.d(TAG, "mApiHandler streamingLink  : "
							+ DataProcess.videoPath);
					if (DataProcess.videoPath == null) {
						if (ICEManager.getCode() != null) {
							try {
								LogProcess.d(TAG, "getcode : "
										+ ICEManager.getCode());
								ApiMessage.showDialog(
										mContext,
										ICEManager.getCode(), false);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					} else {
						changeToLiveVideo(DataProcess.videoPath);
					}
					break;
				}
			}
		}
	};

	/**
	 * Toggles the stream against the stored status: when it is on, a stop request is sent, and
	 * when it is off, a start request, both at 240P.
	 */
	public static void setYoutubeLiveStream(final Context context,final ICEManager iceManager
			,final Handler handler,final String cameraIp) {
		if (context != null) {
			setYoutubeLiveStream = new Thread() {
				public void run() {
					ICEManager.YoutubeLiveStreamComponent liveStreamContent = null;
					if (DataProcess.getYoutubeLiveStatus(context)) {
						liveStreamContent = iceManager.getLiveStreamingID(
								"", SET_YOUTUBE_STREAMING_BITRATE_240P,
								SET_YOUTUBE_STREAMING_OFF,cameraIp);
					} else {
						liveStreamContent = iceManager.getLiveStreamingID(
								"", SET_YOUTUBE_STREAMING_BITRATE_240P,
								SET_YOUTUBE_STREAMING_ON,cameraIp);
					}
					LogProcess.d(
							TAG,
							"setYoutubeLiveStream:"
									+ DataProcess
									.getYoutubeLiveStatus(context));
					// double start;double stop
					if (liveStreamContent != null
							&& liveStreamContent.getMessage().equals(
									"Wrong action, double start")) {
						DataProcess.setYoutubeLiveStatus(context, true);
					} else if (liveStreamContent != null
							&& liveStreamContent.getMessage().equals(
									"Wrong action, double stop")) {
						DataProcess.setYoutubeLiveStatus(context, false);
					} else if (liveStreamContent != null&& liveStreamContent.getResult().equals("success")
							&& !DataProcess
									.getYoutubeLiveStatus(context)) {
						DataProcess.setYoutubeLiveStatus(context, true);
						Utility.openYoutube(context,
								"https://www.youtube.com/channel/YOUR_CHANNEL_ID/");
						LogProcess.d(TAG,
								"liveStreamContent.getResult():true");
					} else {
						DataProcess.setYoutubeLiveStatus(context, false);
						LogProcess.d(TAG,
								"liveStreamContent.getResult():false");
					}
					// Sent after every outcome as message 1000.
					handler.sendEmptyMessage(1000);
				}
			};
			setYoutubeLiveStream.start();
		}
	}

	/**
	 * Stores the inputs in DataProcess before getCameraStatus reads them. timeStamp must parse as
	 * a long, or NumberFormatException is thrown before any lookup. isOpenLivePlayBack sets
	 * isLiveVideo, which picks the live or timed link, while islive sets only isLiveVideoUi.
	 */
	public static void getLinkAndPlay(String deviceConntType, String timeStamp, boolean isOpenLivePlayBack,boolean islive){
		DataProcess.deviceConntType = deviceConntType;
		DataProcess.cameraTimeStamp = timeStamp;
		DataProcess.msecTimeStamp = Long.parseLong(timeStamp);
		DataProcess.isLiveVideo = isOpenLivePlayBack;
		DataProcess.isLiveVideoUi = islive;
		CameraStatusDataProcess.getCameraStatus();
	}

}
