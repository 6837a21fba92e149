/*
 * Drives an RtspPlayer behind the PlayerCenter interface, with commands queued as Messages and run
 * on this handler's looper. The RTSP player opens a stream in a single play call with the stored
 * source and surface, so SET_SOURCE only records the string, while PREPARE and PAUSE do nothing.
 * Connection settings are built from DataProcess globals in the constructor and again on each
 * setSource. The player reports back through onForceStop and onStartPlaying, which update the UI,
 * VideoPlayback and DataProcess. getVideoInfo copies stream statistics and counts polls with no
 * frames to raise a poor-connection dialog. Release destroys the player and drops the UI
 * references.
 */
package com.eltera.ice.playback360.player;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.eltera.ice.EventList;
import com.eltera.ice.history.History;
import com.eltera.ice.playback.ui.PlaybackUi;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback360.VideoPlayback;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.playback360.surface.InfoView;
import com.elvefen.rtspplayer.Log;
import com.elvefen.rtspplayer.RtspPlayer;

public class RogerPlayerHandler extends PlayerCenter implements RtspPlayer.RtspListener {
	public static final String TAG = "RtspPlayerHandler";

	private static final int MSG_PLAYER_SET_SOURCE = 0;
	private static final int MSG_PLAYER_PREPARE = 1;
	private static final int MSG_PLAYER_PLAY = 2;
	private static final int MSG_PLAYER_SEEK = 3;
	private static final int MSG_PLAYER_PAUSE = 4;
	private static final int MSG_PLAYER_STOP = 5;
	private static final int MSG_PLAYER_RELEASE = 6;
	/**
	 * Internal code posted only by checkFrameIsNull, never by a public method.
	 */
	private static final int MSG_PLAYER_CLOSE = 7;

	private String mSource;
	private RtspPlayer mPlayer;
	private RtspPlayer.Config mConfig;
	private PlaybackUi mPlaybackLayout;
	private InfoView mInfoView;
	private ToastHandler mToastHandler;
	private Context mContext;
	private RtspPlayer.RecentVideoInfo videoInfo;
	/**
	 * Result of the last play call; onForceStop also uses it to pick the reason string passed to
	 * closePlayer.
	 */
	private boolean isCanPlay;
	/**
	 * The number of consecutive zero-frame getVideoInfo polls before the close message is posted;
	 * the wall-clock time depends on how often callers poll.
	 */
	private static final int TIME_OUT_COUNT = 60;
	private int nullFrameCount = 0;

	public RogerPlayerHandler(Context context, Looper looper, ToastHandler toastHandler) {
		super(context, looper, toastHandler);

		mContext = context;
		LogProcess.d(TAG, "new RtspPlayer");
		if (mPlayer == null) {
			// Passing this as the listener routes the player's onForceStop and onStartPlaying
			// callbacks back to this handler.
			mPlayer = new RtspPlayer(this);
		}
		mPlayer.setFolderName("ICE");
		setPlayerConfig();
		mPlayer.setLogLevel(Log.LogLevel.DEBUG);
		mToastHandler = toastHandler;
	}

	private void setPlayerConfig() {
		// A fresh Config is built on each call, so settings from an earlier source do not carry
		// over.
		mConfig = new RtspPlayer.Config();
		mConfig.audio = true;
		mConfig.auto_thumbnail = false;
		mConfig.jitter = 200;

		// SD mode never uses SSL. Otherwise, non-live playback uses SSL with the cloud user id,
		// camera id and password, and live video goes without SSL.
		if (EventList.SourceMode.SD.equals(DataProcess.sourceMode)) {
			mConfig.ssl = false;
		} else {
			if (!DataProcess.isLiveVideoUi) {
				mConfig.ssl = true;
				mConfig.user_name = DataProcess.cloudUserId;
				mConfig.device_name = DataProcess.cameraId;
				mConfig.setAuthentication(DataProcess.cloudUserId, DataProcess.cloudUserPwd);
			} else {
				mConfig.ssl = false;
			}
		}

		mPlayer.configure(mConfig);
	}

	@Override
	public void handleMessage(Message msg) {
		LogProcess.d(TAG, getMessageName(msg));
		if (mPlayer != null) {
			switch (msg.what) {
				case MSG_PLAYER_SET_SOURCE:
					try {
						// Only kept for now; the stream is opened when PLAY runs.
						mSource = msg.obj.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case MSG_PLAYER_PREPARE:
					// This player needs no separate prepare step; PAUSE below is likewise a no-op,
					// and SEEK has no case at all.
					break;
				case MSG_PLAYER_PLAY:
					if(DataProcess.mSurface == null){
						// Fetches the surface lazily and caches it in DataProcess, so later plays
						// reuse it.
						DataProcess.mSurface = VideoPlayback.mSurfaceView.getOpenGLSurface();
					}
					isCanPlay = mPlayer.play(mSource, DataProcess.mSurface);
					if (isCanPlay == false) {
						LogProcess.d(TAG, "Setup media error");
						DataProcess.isStopRuningPlayer = false;
						// Error code 0 differs from 16, so onForceStop takes its close branch, and
						// because isCanPlay is false it passes "onStop" to closePlayer.
						onForceStop(0);
					}
					break;
				case MSG_PLAYER_PAUSE:
					break;
				case MSG_PLAYER_STOP: {
					// Stop leaves the player usable; only RELEASE destroys it.
					mPlayer.stop();
					LogProcess.d(TAG, "MSG_PLAYER_STOP = Done");
					break;
				}
				case MSG_PLAYER_RELEASE:
					mPlayer.destroy();
					// resetDatas ends by nulling mPlayer, so the guard at the top of handleMessage
					// turns every later command into a no-op.
					resetDatas();
					LogProcess.d(TAG, "MSG_PLAYER_RELEASE = Done");
					break;
				case MSG_PLAYER_CLOSE:
					// The flag is set before the dialog is shown.
					DataProcess.isPoorConnectionQuality = true;
					VideoPlayback.showPoorConnectionQualityDialog();
					LogProcess.d(TAG, "MSG_PLAYER_CLOSE = Done");
					break;
			}
		}
	}

	@Override
	public String getMessageName(Message message) {
		LogProcess.d(TAG, "getMessageName()");
		String result;
		switch (message.what) {
			case MSG_PLAYER_SET_SOURCE: {
				result = ">>>>>>>>>> SET SOURCE";
				break;
			}
			case MSG_PLAYER_PREPARE: {
				result = ">>>>>>>>>> PREPARE";
				break;
			}
			case MSG_PLAYER_PLAY: {
				result = ">>>>>>>>>> PLAY";
				break;
			}
			case MSG_PLAYER_SEEK: {
				result = ">>>>>>>>>> SEEK TO " + message.arg1;
				break;
			}
			case MSG_PLAYER_PAUSE: {
				result = ">>>>>>>>>> PAUSE";
				break;
			}
			case MSG_PLAYER_STOP: {
				result = ">>>>>>>>>> STOP";
				break;
			}
			case MSG_PLAYER_RELEASE: {
				result = ">>>>>>>>>> RELEASE";
				break;
			}
			case MSG_PLAYER_CLOSE: {
				result = ">>>>>>>>>> CLOSE PLAYER";
				break;
			}
			default: {
				result = super.getMessageName(message);
			}
		}
		return result;
	}

	@Override
	public void onForceStop(int error) {
		LogProcess.e(TAG, "onForceStop.");

		// The error code is recorded globally before choosing a toast; ERROR_DISCONNECTED shows
		// MEDIA_DISCONNECTED, every other code shows MEDIA_ERROR.
		if (mToastHandler != null) {
			DataProcess.playerErrStatus = error;
			switch (error) {
				case RtspPlayer.ERROR_CONNECTION_FAILED:
					mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_ERROR);
					LogProcess.e(TAG, "Connection failed.");
					break;
				case RtspPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT:
					mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_ERROR);
					LogProcess.e(TAG, "Codec not support.");
					break;
				case RtspPlayer.ERROR_DISCONNECTED:
					mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_DISCONNECTED);
					LogProcess.e(TAG, "Disconnected.");
					break;
				case RtspPlayer.ERROR_TIMEOUT:
					mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_ERROR);
					LogProcess.e(TAG, "Time Out.");
					break;
				default:
					mToastHandler.sendEmptyMessage(ToastHandler.MPlayerMsg.MEDIA_ERROR);
					LogProcess.e(TAG, "Cannot play video.");
					break;
			}
		}

		// A disconnect during history playback moves on to the next clip
		if (DataProcess.isLiveVideo || error != 16 || History.isFinalClip) {
			if (mPlaybackLayout != null) {
				mPlaybackLayout.notifyMediaPlayerError();
			}
			
			if (isCanPlay) {
				VideoPlayback.closePlayer("RogerPlayerHandler:onForceStop");
			} else {
				VideoPlayback.closePlayer("onStop");
			}
		} else {
			LogProcess.e(TAG, "Disconnection failed..........");
			History.playNextClip();
		}
	}

	@Override
	public void onStartPlaying(int width, int height) {
		LogProcess.d(TAG, "onStartPlaying()");

		if (mPlaybackLayout != null) {
			mPlaybackLayout.notifyMediaPlayerPrepared();
		}

		// Non-positive sizes are ignored, so the earlier values stay: for example, (0, 1080)
		// updates only the height.
		if (width > 0) {
			DataProcess.video_Width = width;
		}
		if (height > 0) {
			DataProcess.video_Height = height;
		}
	}

	@Override
	public void setOnAllMediaListener() {
	}

	@Override
	public void setSurface() {
		// The surface is handed to the player in the PLAY case instead, so nothing is applied
		// here.
		if (mPlayer == null) {
			return;
		}
	}

	@Override
	public void setUI(PlaybackUi uiLayer, InfoView infoView) {
		mPlaybackLayout = uiLayer;
		mInfoView = infoView;
	}

	public RtspPlayer getPlayer() {
		return mPlayer;
	}

	@Override
	public void setSource(Uri uri) {
		// Rebuilds the config on the calling thread before queueing the source, so mode or
		// credential changes made since construction take effect.
		setPlayerConfig();
		sendMessage(obtainMessage(MSG_PLAYER_SET_SOURCE, uri));
	}

	@Override
	public void prepare() {
		sendEmptyMessage(MSG_PLAYER_PREPARE);
	}

	@Override
	public void play() {
		sendEmptyMessage(MSG_PLAYER_PLAY);
	}

	public void seekTo(int msec) {
		// Queued, but handleMessage has no SEEK case, so the position is not changed.
		sendMessage(obtainMessage(MSG_PLAYER_SEEK, msec, 0));
	}

	public void pause() {
		sendEmptyMessage(MSG_PLAYER_PAUSE);
	}

	@Override
	public void stop() {
		sendEmptyMessage(MSG_PLAYER_STOP);
	}

	@Override
	public void release() {
		sendEmptyMessage(MSG_PLAYER_RELEASE);
	}

	public int getDuration() {
		// No duration is available from this player; -1 is returned.
		return -1;
	}

	@Override
	public int getCurrentPosition() {
		// The player's value is scaled by 1000, so 12 becomes 12000; it returns 0 once the player
		// has been released.
		return (mPlayer != null ? mPlayer.getCurrentPosition() * 1000 : 0);
	}

	@Override
	public void getVideoInfo() {
		if (mPlayer != null) {
			videoInfo = mPlayer.getRecentVideoInfo();
			if (videoInfo != null) {
				DataProcess.frameCount = videoInfo.frameCount;
				// The 8L makes the product a long, so it cannot overflow an int, and the integer
				// division truncates: 1000 gives 8000 / 1024 = 7.
				DataProcess.bitCount = videoInfo.dataCount * 8L / 1024L;
				DataProcess.lostPacketCount = videoInfo.lostPacketCount;

				checkFrameIsNull();
			}
		}
	}

	@Override
	public boolean isPlaying() {
		// True only when the player state equals 1; this dereferences mPlayer, so it needs a
		// player that has not been released.
		return mPlayer.getState() == 1;
	}

	@Override
	public void screenshot() {
		// These recording calls also need a live player; their success flags are only logged and
		// never returned to the caller.
		boolean result = mPlayer.screenshot();
		LogProcess.d(TAG, "screenshot = " + result);
	}

	@Override
	public void startRecording() {
		boolean result = mPlayer.startRecording();
		LogProcess.d(TAG, "startRecording = " + result);
	}

	@Override
	public void stopRecording() {
		boolean result = mPlayer.stopRecording();
		LogProcess.d(TAG, "stopRecording = " + result);
	}

	@Override
	public String getRecordMoviePath() {
		String result = mPlayer.getRecordVideoPath();
		LogProcess.d(TAG, "getRecordVideoPath = " + result);
		return result;
	}

	private void checkFrameIsNull() {
		// If no frames arrive for a while, show a warning dialog to inform the user.
		if (DataProcess.frameCount == 0 && nullFrameCount <= TIME_OUT_COUNT) {
			nullFrameCount++;
			LogProcess.d(TAG, "RtspPlayer ==== 0 Frame Count: " + nullFrameCount);
		} else {
			nullFrameCount = 0;
		}

		if (nullFrameCount == TIME_OUT_COUNT) {
			LogProcess.d(TAG, "RtspPlayer Show finish dialog");

			// Posted to this handler's own queue, so the flag and the dialog are handled on the
			// looper thread.
			sendEmptyMessage(MSG_PLAYER_CLOSE);
		}
	}

	private void resetDatas() {
		// Drops the UI references after detaching their background drawable callbacks and freeing
		// their drawing caches.
		if (videoInfo != null) {
			videoInfo = null;
		}
		if (mInfoView != null) {
			if (mInfoView.getBackground() != null) {
				mInfoView.getBackground().setCallback(null);
			}
			mInfoView.destroyDrawingCache();
			mInfoView = null;
		}

		if (mPlaybackLayout != null) {
			if (mPlaybackLayout.getBackground() != null) {
				mPlaybackLayout.getBackground().setCallback(null);
			}
			mPlaybackLayout.destroyDrawingCache();
			mPlaybackLayout = null;
		}

		// Blocks this handler's looper thread for 350 ms, delaying any queued message.
		SystemClock.sleep(350);

		if (mPlayer != null) {
			// With the player nulled, getCurrentPosition returns 0 and handleMessage ignores
			// further commands.
			mPlayer = null;
		}
	}
}
