/*
 * Runs one RTSP video session from an app while keeping all streaming work off the calling thread.
 * Public methods check and update mState on the calling thread, then post a message to a private
 * HandlerThread, whose handler calls the matching underscore method, so work on mRtspStreaming
 * happens in the order it was requested. The RtspStreaming built for PLAY reports back through the
 * RtspStreamingListener callbacks, which move mState to playing or stop and pass events on to the
 * app's RtspListener. After destroy() sets mDestroyed, play, stop, screenshot, recording, mute and
 * destroy calls are refused.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

public class RtspPlayer implements RtspStreaming.RtspStreamingListener
{
	/**
	 * Settings handed to RtspStreaming when a PLAY message is handled. The no-argument constructor
	 * gives user name "user", device name "camera", audio on, MP4 recording preference, zero
	 * jitter and timeout, and no SSL, and the authentication fields stay null until
	 * setAuthentication is called.
	 */
	public static class Config{

		public static final int RECORDING_PREFER_AVI = 0;
		public static final int RECORDING_PREFER_MP4 = 1;
		
		public String authentication_password;
		public String authentication_username;
		public String user_name;
		public String device_name;
		public boolean audio;
		public boolean auto_thumbnail;
		public boolean force_software_decode;
		public int recording_preference;
		public int jitter;
		public int timeout;
		public boolean ssl;
		
		public Config()
		{
			this("user", "camera", true, false, false,
					RECORDING_PREFER_MP4, 0, 0, false);
		}
		
		public Config(String user_name, String device_name, boolean audio, boolean auto_thumbnail, boolean force_software_decode,
				int recording_preference, int jitter, int timeout, boolean ssl)
		{
			this.user_name = user_name;
			this.device_name = device_name;
			this.audio = audio;
			this.auto_thumbnail = auto_thumbnail;
			this.force_software_decode = force_software_decode;
			this.recording_preference = recording_preference;
			this.jitter = jitter;
			this.timeout = timeout;
			this.ssl = ssl;
		}

		public void setAuthentication(String username, String password)
		{
			authentication_username = username;
			authentication_password = password;
		}
	}

	/**
	 * Plain holder of counters returned by getRecentVideoInfo(); its constructor is
	 * package-private, so only code in this package creates one.
	 */
	public static class RecentVideoInfo
	{
		public int frameCount = 0;
		public long dataCount = 0;
		public int lostPacketCount = 0;

		RecentVideoInfo(int frameCount, long dataCount, int lostPacketCount)
		{
			this.frameCount = frameCount;
			this.dataCount = dataCount;
			this.lostPacketCount = lostPacketCount;
		}
	};

	// video state
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_CONNECTING = 2;

	// error codes passed to onForceStop
	public static final int ERROR_CONNECTION_FAILED = 0;
	public static final int ERROR_AUTHENTICATION_FAILED = 1;
	public static final int ERROR_VIDEO_CODEC_NOT_SUPPORT = 2;
	public static final int ERROR_DISCONNECTED = 16; // 0x0010
	public static final int ERROR_TIMEOUT = 17; // 0x0011
	public static final int ERROR_PLAY_VIDEO_FAILED = 32; // 0x0020

	// message what
	private static final int PLAY = 0;
	private static final int STOP = 1;
	private static final int SCREENSHOT = 2;
	private static final int START_RECORDING = 3;
	private static final int STOP_RECORDING = 4;
	private static final int MUTE = 5;
	private static final int THUMBNAIL = 6;
	private static final int DESTROY = 7;

	private static final String LOG_TAG = "RtspPlayer";

	/**
	 * Static and package-visible, so setFolderName on any player changes it for every player in
	 * the process.
	 */
	static String FOLDER_NAME = "RtspPlayer";

	private RtspListener mListener;
	private RtspStreaming mRtspStreaming;
	private Config mConfig;
	private Handler mHandler;
	private Surface mSurface;
	private TextureView mTextureView;
	private HandlerThread mThread;
	/**
	 * Lock used only for the thumbnail handshake between _thumbnail on the worker thread and
	 * onThumbnailDone.
	 */
	private Object mutex;
	private volatile boolean mThumbnailDone;

	private int mState;

	/**
	 * Stops a second decoder-based screenshot while one is pending; onScreenshotDone or
	 * setState(STATE_STOP) clears it.
	 */
	private boolean mIsTakingScreenshot;
	/**
	 * Reflects the last start or stop recording request, not a confirmed recording;
	 * setState(STATE_STOP) also clears it.
	 */
	private boolean mIsRecording;
	private boolean mDestroyed;

	/**
	 * The worker thread starts at once, so mHandler exists before any public method can post to
	 * it; defaults come from new Config() until configure() is called.
	 */
	public RtspPlayer(RtspListener listener)
	{

		mState = STATE_STOP;
		mIsPlayerStop = false;

		mIsTakingScreenshot = false;
		mIsRecording = false;
		mDestroyed = false;

		mutex = new Object();

		Log.i(LOG_TAG, "[Create]");

		mListener = listener;
		mConfig = new Config();

		startThread();
	}

	private boolean mIsPlayerStop;

	public int getCurrentPosition()
	{
		return mRtspStreaming == null ? 0 : mRtspStreaming.getCurrentPosition();
	}

	/**
	 * Checks that the surface is valid before connecting.
	 */
	public boolean play(String url, Surface surface)
	{
		return play(url, surface, true);
	}

	// playing is refused while already connecting or playing
	public boolean play(String url, Surface surface, boolean doSurfaceChecking)
	{

		// mSurface is assigned before the checks, so even a refused call replaces the surface that
		// a later PLAY message would use.
		mSurface = surface;

		if (url == null)
		{

			Log.e(LOG_TAG, "[Play] URI is null!");
			return false;

		}
		else if (doSurfaceChecking && !surface.isValid())
		{

			Log.e(LOG_TAG, "[Play] Surface is not available!");
			return false;

		}
		else if (mDestroyed)
		{

			Log.w(LOG_TAG, "[Play] RtspPlayer is destroyed.");
			return false;

		}
		else if (mState == STATE_CONNECTING || mState == STATE_PLAYING)
		{

			Log.w(LOG_TAG, "[Play] RtspPlayer is already playing.");
			return false;

		}

		Log.i(LOG_TAG, "[Play]" + (mConfig.ssl ? " [SSL] " : "") + url);

		// The state becomes connecting here, before the worker runs, so a second play() made in
		// the meantime is refused by the check above; it becomes playing only when the stream
		// calls onStartPlaying.
		setState(STATE_CONNECTING);

		Message msg = Message.obtain();
		msg.what = PLAY;
		// The URL travels in msg.obj and is cast back to String by the handler.
		msg.obj = url;

		mHandler.sendMessage(msg);

		return true;
	}

	/**
	 * Returns false when already stopped or destroyed; otherwise the stop state is set at once and
	 * the teardown is queued.
	 */
	public boolean stop()
	{

		if (mDestroyed)
		{

			Log.w(LOG_TAG, "[Stop] RtspPlayer is destroyed.");
			return false;

		}
		else if (mState == STATE_PLAYING)
		{

			Log.i(LOG_TAG, "[Stop]");

			setState(STATE_STOP);

			// With auto_thumbnail a last frame is kept before teardown: read here from the
			// TextureView when one is set, otherwise captured by the decoder through the THUMBNAIL
			// message.
			if (mConfig.auto_thumbnail)
			{
				if (mTextureView != null)
				{

					Bitmap bitmap = mTextureView.getBitmap();
					// An empty or zero-sized bitmap is skipped, but the STOP message is still
					// sent.
					if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
					{
						ScreenshotHandler.screenshot(bitmap, true, mConfig.device_name, mConfig.user_name);
					}

					Message msg = Message.obtain();
					msg.what = STOP;

					mHandler.sendMessage(msg);
				}
				else
				{

					// THUMBNAIL both captures the frame and stops the stream, so no STOP is posted
					// in this branch.
					Message msg = Message.obtain();
					msg.what = THUMBNAIL;

					mHandler.sendMessage(msg);
				}
			}
			else
			{

				Message msg = Message.obtain();
				msg.what = STOP;

				mHandler.sendMessage(msg);
			}

		}
		else if (mState == STATE_CONNECTING)
		{

			// While connecting there is no picture yet, so auto_thumbnail is not applied.
			Log.i(LOG_TAG, "[Stop]");

			setState(STATE_STOP);

			Message msg = Message.obtain();
			msg.what = STOP;

			mHandler.sendMessage(msg);
		}
		else
		{

			Log.w(LOG_TAG, "[Stop] RtspPlayer is already stopped.");
			return false;

		}

		return true;
	}

	public boolean screenshot()
	{
		return screenshot(false);
	}

	/**
	 * With a TextureView the bitmap is read on the calling thread and the result is final; without
	 * one the request is queued, true is returned, and the capture finishes later in the stream.
	 * isThumbnail reaches only the TextureView path.
	 */
	public boolean screenshot(boolean isThumbnail)
	{

		if (mDestroyed)
		{

			Log.w(LOG_TAG, "[Screenshot] RtspPlayer is destroyed.");
			return false;

		}
		else if (mState != STATE_PLAYING)
		{

			Log.w(LOG_TAG, "[Screenshot] RtspPlayer is not playing.");
			return false;

		}

		if (mTextureView != null)
		{

			Bitmap bitmap = mTextureView.getBitmap();

			if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
			{
				Log.w(LOG_TAG, "[Screenshot-T] RtspPlayer screenshot failed.");
				return false;
			}

			Log.i(LOG_TAG, "[Screenshot-T]" + (isThumbnail ? " [Thumbnail]" : ""));
			ScreenshotHandler.screenshot(bitmap, isThumbnail, mConfig.device_name, mConfig.user_name);

		}
		else if (!mIsTakingScreenshot)
		{

			Log.i(LOG_TAG, "[Screenshot-F]");

			// Set before posting, so a second call made before onScreenshotDone returns false.
			mIsTakingScreenshot = true;

			Message msg = Message.obtain();
			msg.what = SCREENSHOT;

			mHandler.sendMessage(msg);

		}
		else
		{

			Log.w(LOG_TAG, "[Screenshot-F] RtspPlayer cannot screenshot yet.");
			return false;

		}

		return true;
	}

	public boolean startRecording()
	{

		if (mDestroyed)
		{

			Log.w(LOG_TAG, "[Start Recording] RtspPlayer is destroyed.");
			return false;

		}
		else if (mState != STATE_PLAYING)
		{

			Log.w(LOG_TAG, "[Start Recording] RtspPlayer is not playing.");
			return false;

		}
		else if (mIsRecording)
		{

			Log.w(LOG_TAG, "[Start Recording] RtspPlayer is already recording.");
			return false;

		}

		Log.i(LOG_TAG, "[Start Recording]");

		mIsRecording = true;

		Message msg = Message.obtain();
		msg.what = START_RECORDING;

		mHandler.sendMessage(msg);

		return true;
	}

	public boolean stopRecording()
	{

		if (mDestroyed)
		{

			Log.w(LOG_TAG, "[Stop Recording] RtspPlayer is destroyed.");
			return false;

		}
		else if (mState != STATE_PLAYING)
		{

			Log.w(LOG_TAG, "[Stop Recording] RtspPlayer is not playing.");
			return false;

		}
		else if (!mIsRecording)
		{

			Log.w(LOG_TAG, "[Stop Recording] RtspPlayer is already not recording.");
			return false;

		}

		Log.i(LOG_TAG, "[Stop Recording]");

		mIsRecording = false;

		Message msg = Message.obtain();
		msg.what = STOP_RECORDING;

		mHandler.sendMessage(msg);

		return true;
	}

	/**
	 * Allowed while connecting as well as playing; the stream keeps the flag and applies it once
	 * its decoder is created.
	 */
	public boolean mute(boolean isMute)
	{

		boolean returnValue = false;

		if (mDestroyed)
		{

			Log.w(LOG_TAG, "[Mute] RtspPlayer is destroyed.");

		}
		else if (mState != STATE_STOP)
		{
			Log.i(LOG_TAG, "[Mute] " + isMute);

			Message msg = Message.obtain();
			msg.what = MUTE;
			msg.arg1 = isMute ? 1 : 0;

			mHandler.sendMessage(msg);

			returnValue = true;

		}
		else
		{

			Log.w(LOG_TAG, "[Mute] RtspPlayer is not playing or connecting.");

		}

		return returnValue;

	}

	/**
	 * stop() runs first so its STOP or THUMBNAIL message is queued ahead of DESTROY; the looper
	 * handles them in order, and quitting it on DESTROY ends the worker thread.
	 */
	public void destroy()
	{

		if (mDestroyed)
		{
			Log.w(LOG_TAG, "[Destroy] RtspPlayer is destroyed.");
			return;
		}
		else if (mState != STATE_STOP)
		{
			this.stop();
		}

		mDestroyed = true;

		Log.i(LOG_TAG, "[Destroy]");

		Message msg = Message.obtain();
		msg.what = DESTROY;

		mHandler.sendMessage(msg);
	}

	public int getState()
	{
		return mState;
	}

	public void setFolderName(String folderName)
	{
		// A null folderName throws NullPointerException from the String constructor.
		FOLDER_NAME = new String(folderName);
	}

	public void setLogLevel(Log.LogLevel logLevel)
	{
		Log.setLogLevel(logLevel);
	}

	/**
	 * Once a view is set, screenshot() and the auto-thumbnail in stop() read bitmaps from it
	 * instead of asking the decoder.
	 */
	public void setTextureView(TextureView tv)
	{

		mTextureView = tv;
	}
	
	/**
	 * Takes effect on the next PLAY message handled; a stream already built keeps the Config
	 * object it was given.
	 */
	public void configure(Config config){
		mConfig = config;
	}
	
	public Config getConfigure(){
		return mConfig;
	}

	/**
	 * Returns null when there is no stream, and also when the stream has no decoder yet.
	 */
	public RecentVideoInfo getRecentVideoInfo()
	{

		if (mRtspStreaming != null)
		{

			return mRtspStreaming.getRecentVideoInfo();

		}

		return null;
	}

	public String getRecordVideoPath()
	{
		return Define.VERSION;
	}

	/**
	 * Returns an empty string, not null, when there is no stream or no decoder.
	 */
	public String getRecordMoviePath()
	{

		if (mRtspStreaming != null)
		{

			return mRtspStreaming.getRecordMoviePath();
		}

		return "";
	}

	/**
	 * Runs on the worker thread, so the stream is built with the surface and config current when
	 * the message is handled, not when play() was called.
	 */
	private void _play(String url)
	{

		mRtspStreaming = new RtspStreaming(this, url, mSurface, mConfig);

		mRtspStreaming.start();
	}

	/**
	 * Clearing mRtspStreaming turns later screenshot, recording and mute messages into no-ops
	 * until the next PLAY.
	 */
	private void _stop()
	{

		if (mRtspStreaming != null)
		{

			mRtspStreaming.stop();
			mRtspStreaming = null;
		}
	}

	private void _screenshot()
	{

		if (mRtspStreaming != null)
		{

			mRtspStreaming.screenshot();
		}
	}

	private void _start_recording()
	{
		if (mRtspStreaming != null)
		{

			mRtspStreaming.startRecording();
		}
	}

	private void _stop_recording()
	{
		if (mRtspStreaming != null)
		{

			mRtspStreaming.stopRecording();
		}
	}

	private void _mute(boolean isMute)
	{
		if (mRtspStreaming != null)
		{
			mRtspStreaming.mute(isMute);
		}
	}

	/**
	 * Blocks the worker thread until onThumbnailDone, so messages queued behind THUMBNAIL, such as
	 * a following PLAY or DESTROY, wait until the thumbnail finishes.
	 */
	private void _thumbnail()
	{

		if (mRtspStreaming != null)
		{

			// The stream calls onThumbnailDone after it stops. This thread waits for that notify.
			// A notify that comes before wait() is reached is kept in mThumbnailDone.
			mThumbnailDone = false;
			mRtspStreaming.thumbnailAndStop();
			mRtspStreaming = null;

			// block until onThumbnailDone notifies
			try
			{

				// The loop also absorbs spurious wakeups; an exception here is only logged and the
				// worker carries on.
				synchronized (mutex)
				{
					while (!mThumbnailDone) mutex.wait();
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(LOG_TAG, e.getMessage());
			}
		}
	}

	private void _destroy()
	{
		mThread.quit();
	}

	private void startThread()
	{
		mThread = new HandlerThread(LOG_TAG);
		mThread.start();
		// Each message runs to completion before the next, so the underscore methods never run at
		// the same time as each other.
		mHandler = new Handler(mThread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case PLAY:
					RtspPlayer.this._play((String)msg.obj);
					break;
				case STOP:
					RtspPlayer.this._stop();
					break;
				case SCREENSHOT:
					RtspPlayer.this._screenshot();
					break;
				case START_RECORDING:
					RtspPlayer.this._start_recording();
					break;
				case STOP_RECORDING:
					RtspPlayer.this._stop_recording();
					break;
				case MUTE:
					RtspPlayer.this._mute(msg.arg1 == 1 ? true : false);
					break;
				case THUMBNAIL:
					RtspPlayer.this._thumbnail();
					break;
				case DESTROY:
					RtspPlayer.this._destroy();
					break;
				}
			}
		};
	};

	/**
	 * onForceStop receives one of the ERROR_* codes; onStartPlaying gives the image width and
	 * height reported by the stream.
	 */
	public interface RtspListener
	{
		public void onStartPlaying(int imageWidth, int imageHeight);

		public void onForceStop(int errorCode);
	}

	/**
	 * Entering STATE_STOP also clears the pending-screenshot and recording flags, so the next
	 * session starts without leftover guards.
	 */
	private void setState(int state)
	{

		switch (state)
		{
		case STATE_CONNECTING:
			Log.i(LOG_TAG, "RtspPlayer state : connecting");
			break;
		case STATE_PLAYING:
			Log.i(LOG_TAG, "RtspPlayer state : playing");
			break;
		case STATE_STOP:
			Log.i(LOG_TAG, "RtspPlayer state : stop");
			mIsTakingScreenshot = false;
			mIsRecording = false;
			break;
		}

		mState = state;
	}

	@Override
	public void onForceStop(int errorCode)
	{
		// The state is reset before the app is told, so its onForceStop already sees STATE_STOP
		// and may call play() again.
		setState(STATE_STOP);

		mListener.onForceStop(errorCode);
	}

	@Override
	public void onStartPlaying(int width, int height)
	{
		setState(STATE_PLAYING);

		mListener.onStartPlaying(width, height);
	}

	@Override
	public void onScreenshotDone()
	{
		mIsTakingScreenshot = false;
	}

	@Override
	public void onThumbnailDone()
	{
		synchronized (mutex)
		{
			mThumbnailDone = true;
			mutex.notify();
		}
	}
}
