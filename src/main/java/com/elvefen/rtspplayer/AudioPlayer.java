/*
 * Plays decoded audio through an AudioTrack on its own HandlerThread. configure must succeed
 * before put or stop do anything. It creates and initialises the decoder, opens a stream track
 * with twice the minimum buffer, and starts the handler and position threads. put and stop only
 * post messages, so decoding, writing and teardown all run in order on the handler thread.
 * Position is a seconds counter that grows once for each second in which at least one unit was
 * handled.
 */
package com.elvefen.rtspplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

class AudioPlayer {

	private static final String LOG_TAG = "RtspPlayer-AudioPlayer";
	private static final int MESSAGE_DECODE_AUDIO = 0;
	private static final int MESSAGE_STOP = 1;
	private HandlerThread mThread;
	private Handler mHandler;
	private boolean mConfigureSuccessfully = false;
	private AudioDecoder mAudioDecoder;
	private AudioTrack mAudioTrack;
	
	// Playback position tracking

	private CurrentPositionThread mCPT;
	/**
	 * Count of handled units. The position thread only compares it with its last seen value.
	 */
	private int mRunTime = 1;
	private int mCurrentPosition = 0;

	public boolean configure(MediaDescriptor.AudioDescriptor descriptor) {
		int sampleRate = descriptor.sampleRate;
		// Stays -1 for channel counts other than mono and stereo, which is not a valid output mask
		// for the track.
		int channel = -1;

		if(descriptor.audioChannel == MediaDescriptor.AUDIO_CHANNEL_MONO)
			channel = AudioFormat.CHANNEL_OUT_MONO;
		else if(descriptor.audioChannel == MediaDescriptor.AUDIO_CHANNEL_STEREO)
			channel = AudioFormat.CHANNEL_OUT_STEREO;

		mAudioDecoder = AudioDecoder.getInstance(descriptor);
		if(mAudioDecoder == null) {
			Log.e(LOG_TAG, "Unsupported audio format!");
			return false;
		} else {
			mAudioDecoder.init();
		}

		try {
			int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, minBufferSize*2, AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		} catch(IllegalArgumentException | IllegalStateException e) {
			Log.e(LOG_TAG, "Initialize audio track failed!");
			// The decoder was already initialised above, so it is released when the track cannot
			// be set up.
			mAudioDecoder.stop();
			return false;
		}
		
		mThread = new HandlerThread("AudioPlayer");
		mCPT = new CurrentPositionThread();
		mThread.start();
		mCPT.start();

		// Use handler to receive message in the thread
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case MESSAGE_DECODE_AUDIO:
						_put((AudioUnit) msg.obj);
						break;
					case MESSAGE_STOP:
						_stop();
						break;
					default:
						break;
				}
			}
		};

		mConfigureSuccessfully = true;
		return true;
	}

	public void put(AudioUnit audio) {
		if(!mConfigureSuccessfully)
			return;

		// Send message to queue & handle in the thread
		Message msg = Message.obtain();
		msg.what = MESSAGE_DECODE_AUDIO;
		msg.obj = audio;
		mHandler.sendMessage(msg);
	}

	public void stop() {
		if(!mConfigureSuccessfully)
			return;

		// Send message to front of queue & handle in the thread
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP;
		// Jumps ahead of queued units so teardown runs next. Quitting the looper then drops the
		// units still waiting.
		mHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	private void _put(AudioUnit audio) {
		short[] decodedAudio = mAudioDecoder.decode(audio.data);

		// Counted before the null check, so units that fail to decode still advance the position.
		mRunTime++;
		
		if(decodedAudio == null)
			return;

		mAudioTrack.write(decodedAudio, 0, decodedAudio.length);
	}

	private void _stop() {
		mThread.quit();
		mAudioDecoder.stop();
		// Resets the counters so getCurrentPosition returns 0 after stopping.
		mCPT.stopThread();

		try {
			mAudioTrack.stop();
			mAudioTrack.release();
		} catch(IllegalStateException e) {
			Log.e(LOG_TAG, "Stop audio track failed!");
		}
	}
	
	private class CurrentPositionThread extends Thread {

		private boolean isRunning = true;
		private int timeTemp = 0;

		@Override
		public void run() {
			while(isRunning) {
				SystemClock.sleep(1000);
				// Advances at most once per sleep, however many units arrived during that second.
				if(mRunTime>timeTemp) {
					timeTemp = mRunTime;
					mCurrentPosition++;
				}
			}
		}
		
		public void stopThread() {
			isRunning = false;
			this.interrupt();
			mRunTime = 0;
			timeTemp = 0;
			mCurrentPosition = 0;
		}
	}
}
