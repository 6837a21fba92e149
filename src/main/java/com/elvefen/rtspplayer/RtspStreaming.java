/*
 * Drives one RTSP session: start() opens the Rtspclient connection, and when the client reports
 * success a LanVideoPlay decoder is built from its transport, parameter-set strings and media
 * descriptor, then started on the stored surface. Screenshot, recording, mute and info calls go to
 * the decoder when it exists and otherwise do nothing or return an empty value. Client and decoder
 * failures become RtspPlayer ERROR_* codes and are reported upward at most once, guarded by
 * mIsStopped, which stop() and thumbnailAndStop() also set so that errors after a requested stop
 * stay silent.
 */
package com.elvefen.rtspplayer;

import android.view.Surface;

import br.com.elvodor.rtspclient.concepts.Transport;

class RtspStreaming implements LanVideoPlay.VideoPlayListener, Rtspclient.RtspclientListener
{

	private static final String LOG_TAG = "RtspPlayer-RtspStreaming";

	private RtspStreamingListener mListener;
	private Rtspclient mRtspClient;
	private LanVideoPlay mVideoPlayer;
	private RtspPlayer.Config mConfig;

	private Surface mSurface;

	private boolean mIsStopped = false;
	/**
	 * Kept so a mute requested before the decoder exists is applied when it is created.
	 */
	private boolean mIsMute = false;

	public interface RtspStreamingListener
	{

		public void onForceStop(int errorCode);

		public void onScreenshotDone();

		public void onThumbnailDone();

		public void onStartPlaying(int width, int height);
	}

	public RtspStreaming(RtspStreamingListener listener, String url, Surface surface, RtspPlayer.Config config)
	{

		mListener = listener;

		mSurface = surface;

		mConfig = config;

		mRtspClient = new Rtspclient(this, url, config);
	}

	public void start()
	{

		mRtspClient.startConnection();
	}

	/**
	 * The decoder thread is stopped before the connection is closed, and dropping the decoder
	 * turns later control calls into no-ops.
	 */
	public void stop()
	{
		mIsStopped = true;
		
		if (mVideoPlayer != null)
		{
			mVideoPlayer.stopThread();
			mVideoPlayer = null;
		}
		
		mRtspClient.stopConnection();
	}

	public int getCurrentPosition(){
		
		return mVideoPlayer == null ? 0 : mVideoPlayer.getCurrentPosition();
	}
	
	/**
	 * Marks the session stopped first, so errors raised during the capture are not reported; with
	 * a decoder the real stop happens in onThumbnailSuccess or onThumbnailFailed, otherwise it
	 * stops at once.
	 */
	public void thumbnailAndStop(){
		
		mIsStopped = true;
		
		if(mVideoPlayer != null){
			mVideoPlayer.getThumbnail();
		}
		else
		{
			stop();
		}
	}
	
	public void screenshot()
	{

		if (mVideoPlayer != null)
		{
			mVideoPlayer.takeScreenshot();
		}
	}

	public void startRecording()
	{

		if (mVideoPlayer != null)
		{
			mVideoPlayer.startRecording();
		}
	}

	public void stopRecording()
	{

		if (mVideoPlayer != null)
		{
			mVideoPlayer.stopRecording();
		}
	}

	public String getRecordMoviePath()
	{

		if (mVideoPlayer != null)
		{

			return mVideoPlayer.getRecordMoviePath();
		}

		return "";
	}

	public void mute(boolean isMute)
	{

		mIsMute = isMute;

		if (mVideoPlayer != null)
		{

			mVideoPlayer.mute(isMute);
		}
	}

	public RtspPlayer.RecentVideoInfo getRecentVideoInfo()
	{

		if (mVideoPlayer != null)
		{

			return mVideoPlayer.getRecentVideoInfo();

		}

		return null;
	}

	/**
	 * Example: if the connection fails and a socket timeout follows, only ERROR_CONNECTION_FAILED
	 * reaches the listener.
	 */
	private void sendError(int errorCode)
	{

		if (!mIsStopped)
		{
			mIsStopped = true;
			mListener.onForceStop(errorCode);
		}
	}

	@Override
	public void onStartPlaying(int width, int height)
	{
		mListener.onStartPlaying(width, height);
	}

	@Override
	public void onInitializeCodecFailed()
	{
		Log.e(LOG_TAG, "receive error : initialize codec failed");

		sendError(RtspPlayer.ERROR_PLAY_VIDEO_FAILED);
		mRtspClient.stopConnection();
	}

	/**
	 * Unknown causes are ignored; a timeout also closes the connection, while the exception and
	 * closed-socket causes only report ERROR_DISCONNECTED.
	 */
	@Override
	public void onStoppedUnexpectedly(int cause)
	{
		// 2: socket timeout
		if (cause == LanVideoPlay.STOP_CAUSE_SOCKET_TIMEOUT)
		{
			Log.w(LOG_TAG, "receive error : socket timeout");

			sendError(RtspPlayer.ERROR_TIMEOUT);
			mRtspClient.stopConnection();

		}
		// 3: socket exception
		else if (cause == LanVideoPlay.STOP_CAUSE_SOCKET_EXCEPTION)
		{
			Log.w(LOG_TAG, "receive error : socket exception (force closed)");

			sendError(RtspPlayer.ERROR_DISCONNECTED);

		}
		// 1: socket disconnected
		else if (cause == LanVideoPlay.STOP_CAUSE_SOCKET_CLOSED)
		{
			Log.w(LOG_TAG, "receive error : socket disconnected or closed");

			sendError(RtspPlayer.ERROR_DISCONNECTED);

		}
	}

	@Override
	public void onConnectionFailed()
	{
		Log.e(LOG_TAG, "receive error : connection failed");

		sendError(RtspPlayer.ERROR_CONNECTION_FAILED);
	}

	@Override
	public void onAuthenticationFailed()
	{
		Log.e(LOG_TAG, "receive error : authentication failed");

		sendError(RtspPlayer.ERROR_AUTHENTICATION_FAILED);
	}

	@Override
	public void onCodecNotSupported()
	{
		Log.e(LOG_TAG, "receive error : codec not supported");

		sendError(RtspPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT);
	}

	@Override
	public void onConnectionEstablished(Transport transport, String spsPPS, String ppsPPS, MediaDescriptor mediaDescriptor)
	{
		mVideoPlayer = new LanVideoPlay(this, transport, spsPPS, ppsPPS, mediaDescriptor, mSurface, mConfig);

		// The saved mute flag is applied before start(), so audio begins in the requested state.
		mVideoPlayer.mute(mIsMute);
		mVideoPlayer.start();

	}


	@Override
	public void onScreenshotDone()
	{
		mListener.onScreenshotDone();
	}

	@Override
	public void onThumbnailSuccess(){
		// Stopping before notifying means RtspPlayer's waiting worker resumes only after the
		// decoder and connection are shut down.
		stop();
		mListener.onThumbnailDone();
	}
	
	@Override
	public void onThumbnailFailed(){
		stop();
		mListener.onThumbnailDone();
	}
}
