/*
 * Receives interleaved RTP packets from an RTSP TCP connection on its own thread. It rebuilds
 * H.264 frames and audio units from them and feeds a hardware or software decoder, an audio player
 * and an optional recorder. The constructor decodes the Base64 SPS/PPS and picks the decoder, and
 * run() initializes that decoder before looping on the socket until stopThread() or a socket
 * failure. When jitter is positive, packets go through a JitterBufferHandler whose callbacks do
 * the decoding and whose onStop runs free(); otherwise run() decodes inline and calls free()
 * itself. Screenshot, thumbnail, mute and recording are volatile flags set from other threads and
 * checked on the player thread as frames arrive.
 */
package com.elvefen.rtspplayer;

import android.os.Build;
import android.util.Base64;
import android.view.Surface;

import br.com.elvodor.rtspclient.concepts.Transport;
import br.com.elvodor.rtspclient.transport.PlainTCP;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Forwards screenshot and decoder callbacks to the VideoPlayListener given at construction.
 */
class LanVideoPlay extends Thread implements ScreenshotListener,
		DecoderListener {
	
	/**
	 * Stop causes reported through onStoppedUnexpectedly; free() makes no callback for
	 * STOP_CAUSE_NORMAL.
	 */
	public static final int STOP_CAUSE_NORMAL = 0;
	public static final int STOP_CAUSE_SOCKET_CLOSED = 1;
	public static final int STOP_CAUSE_SOCKET_TIMEOUT = 2;
	public static final int STOP_CAUSE_SOCKET_EXCEPTION = 3;
	
	private static final String LOG_TAG = "RtspPlayer-VideoPlayer";
	/**
	 * Annex B four-byte start code, put before SPS, PPS and screenshot bitstreams.
	 */
	private static final byte[] NAL_START_CODE = { 0, 0, 0, 1 };

	/**
	 * RTP packets with this payload type are dropped on both the video and the audio data channel.
	 */
	private static final int RCTP_PAYLOAD_TYPE = 74;

	/**
	 * Capacity handed to PacketBuffer, twice the number of bytes read per socket receive.
	 */
	private static final int RTP_BUFFER_SIZE = 4800;
	private static final int RTP_RECEIVE_SIZE = 2400;
	private static final int NAL_UNIT_BUFFER_SIZE = 200 * 1024;

	/**
	 * Raw parameter sets without start code; replaced whenever the stream carries a different one.
	 */
	private byte[] mSPS;
	private byte[] mPPS;
	private String mUid;
	private String mGid;
	
	private Timer mThumbnailTimer;
	
	private PlainTCP tcp_transport;
	
	private int mWidth;
	private int mHeight;
	
	private Surface mSurface;

	private MediaDescriptor.AudioDescriptor mAudioDescriptor;
	private MediaDescriptor.VideoDescriptor mVideoDescriptor;

	private H264HardwareDecoder h264HardwareDecoder;
	private H264SoftwareDecoder h264SoftwareDecoder;
	private AudioHandler mAudioHandler;
	private AudioPlayer mAudioPlayer;
	private VideoRecorder mVideoRecorder;
	
	private VideoPlayListener mVideoPlayListener;
	
	/**
	 * Written by caller threads or the thumbnail timer and read on the player thread, hence
	 * volatile.
	 */
	private volatile boolean mTakingScreenshot = false;
	private volatile boolean mGettingThumbnail = false;
	private volatile boolean mIsRecording = false;
	private volatile boolean mIsMute = false;
	private volatile boolean mStopThread = false;
	private volatile boolean mStartPlaying = false;
	private boolean mAudioEnabled;
	
	private boolean mForceSoftwareDecode;
	private boolean mUseHardwareDecoder = true;
	
	private int mRecordingPreference;
	
	private int mStopCause = STOP_CAUSE_NORMAL;

	/**
	 * Totals for showLossRate(); mPreviousSeq of -1 means no video packet has been seen yet.
	 */
	private long mReceivedPacket = 0;
	private long mLostPacket = 0;
	private int mPreviousSeq = -1;
	
	/**
	 * Counters since the last getRecentVideoInfo() call, which resets them.
	 */
	private volatile int mRecentFrameCount = 0;
	private volatile int mFrameTotal = 0;
	private volatile long mRecentDataCount = 0;
	private volatile int mRecentLostPacketCount = 0;
	
	private int mJitter;
	private JitterBufferHandler mJitterBufferHandler;
	
	MediaState mMediaState = new MediaState();
	/**
	 * Microsecond timestamps used only with a jitter buffer; -1 means not yet measured.
	 */
	private long audio_offset;
	private long video_start = -1;

	public LanVideoPlay(VideoPlayListener listener,
			Transport tcp_transport, String SPS, String PPS,
			MediaDescriptor mediaDescriptor, Surface surface, RtspPlayer.Config config) {
		super("VideoPlayer");
		audio_offset = -1;
		mVideoPlayListener = listener;
		mSurface = surface;
		this.tcp_transport = (PlainTCP) tcp_transport;
		this.tcp_transport.setSocketTimeout(config.timeout);
		mAudioDescriptor = mediaDescriptor.getAudio();
		mVideoDescriptor = mediaDescriptor.getVideo();
		mUid = config.user_name;
		mGid = config.device_name;
		mAudioEnabled = config.audio;
		mForceSoftwareDecode = config.force_software_decode;
		mRecordingPreference = config.recording_preference;
		mJitter = config.jitter;
		
		// Hardware decoding only when software decoding is not forced and the API level is at
		// least Jelly Bean.
		mUseHardwareDecoder = (mForceSoftwareDecode ? false : isHardwareDecoderEnabled()) ? true : false;
		
		Log.d(LOG_TAG, "use "
				+ (mUseHardwareDecoder ? "hardware" : "software") + " decoder");
		// If decoding fails, mSPS or mPPS stays null, and run() then reports a codec initialization failure.
		try {
			mSPS = Base64.decode(SPS, Base64.DEFAULT);
			mPPS = Base64.decode(PPS, Base64.DEFAULT);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Decode SPS and PPS failed!");
		}
	}

	/**
	 * The flag ends the receive loop at its next check and stops the jitter buffer callbacks from
	 * decoding.
	 */
	public void stopThread() {
		mStopThread = true;
		this.interrupt();
	}

	public void run() {
		final byte[] receive_packet = new byte[RTP_RECEIVE_SIZE];
		PacketBuffer packetBuffer = new PacketBuffer(RTP_BUFFER_SIZE,
				mVideoDescriptor, mAudioDescriptor);
		final NalBuffer nalBuffer = new NalBuffer(NAL_UNIT_BUFFER_SIZE);
		
		// With jitter > 0, decoding happens in the handler's callbacks, and its onStop runs free()
		// in place of the call at the end of run().
		if (mJitter > 0) {
			mJitterBufferHandler = new JitterBufferHandler(
					new JitterBufferHandler.Listener() {
						@Override
						public void onDispatchVideo(RtpPacket packet) {
							if (!mStopThread)
								handleVideo(nalBuffer, packet);
						}
						@Override
						public void onDispatchAudio(RtpPacket packet) {
							if (!mStopThread) handleAudio(packet);
						}
						@Override
						public void onStop() {
							free();
						}
					});
		}
		
		// Checked after the jitter handler is built, so an early return leaves it unstarted and
		// free() is not run.
		if (mSPS == null || mPPS == null) {
			mVideoPlayListener.onInitializeCodecFailed();
			return;
		}
		int[] resolution = new SPSparser().getWidthAndHeight(mSPS);
		mWidth = resolution[0];
		mHeight = resolution[1];

		Log.d(LOG_TAG, "get resolution from sps, width = " + mWidth
				+ ", height = " + mHeight);

		// The decoders are given the parameter sets with the start code in front.
		byte[] SPSwithStartCode = new byte[4 + mSPS.length];
		byte[] PPSwithStartCode = new byte[4 + mPPS.length];

		System.arraycopy(NAL_START_CODE, 0, SPSwithStartCode, 0, 4);
		System.arraycopy(mSPS, 0, SPSwithStartCode, 4, mSPS.length);

		System.arraycopy(NAL_START_CODE, 0, PPSwithStartCode, 0, 4);
		System.arraycopy(mPPS, 0, PPSwithStartCode, 4, mPPS.length);
		
		if (mUseHardwareDecoder) {
			h264HardwareDecoder = new H264HardwareDecoder(this, mSurface,
					mVideoDescriptor.frameRate);
			h264HardwareDecoder.setConfigurations(SPSwithStartCode,
					PPSwithStartCode, mWidth, mHeight);
			boolean initializeSuccess = h264HardwareDecoder.initialize();
			if (!initializeSuccess) {
				mVideoPlayListener.onInitializeCodecFailed();
				return;
			}
		} else {
			h264SoftwareDecoder = new H264SoftwareDecoder(this,
					mWidth, mHeight, mSurface, mVideoDescriptor.frameRate);
			boolean initializeSuccess = h264SoftwareDecoder.initialize(
					SPSwithStartCode, PPSwithStartCode);
			if (!initializeSuccess) {
				mVideoPlayListener.onInitializeCodecFailed();
				return;
			}
		}

		// If configure fails the player becomes null, so audio packets are later logged and
		// dropped while the handler still exists.
		if (mAudioDescriptor.matchSupportedMediaFormat() && mAudioEnabled) {
			mAudioPlayer = new AudioPlayer();
			if (!mAudioPlayer.configure(mAudioDescriptor))
				mAudioPlayer = null;
			mAudioHandler = AudioHandler.getInstance(mAudioDescriptor);
		}
		
		if (mJitterBufferHandler != null) {
			mJitterBufferHandler.setAudioEnabled(mAudioPlayer == null ? false : true);
			mJitterBufferHandler.start(mJitter,
					mVideoDescriptor.sampleRate, mAudioDescriptor.sampleRate);
		}

		// Each exit path records a stop cause and disconnects while holding the transport's lock,
		// so the connected check and the disconnect are not interleaved with other code that
		// synchronizes on it.
		while (!mStopThread) {
			int receive_length;

			try {
				receive_length = tcp_transport.receive(receive_packet);
				Log.v(LOG_TAG, "received packet : " + receive_length);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Log.w(LOG_TAG, "socket timeout");
				mStopThread = true;
				mStopCause = STOP_CAUSE_SOCKET_TIMEOUT;
				synchronized (tcp_transport) {
					if (tcp_transport.isConnected()) {
						tcp_transport.disconnect();
					}
				}
				break;
			} catch (IOException e) {
				e.printStackTrace();
				Log.w(LOG_TAG, "socket exception (force closed)");
				mStopThread = true;
				mStopCause = STOP_CAUSE_SOCKET_EXCEPTION;
				synchronized (tcp_transport) {
					if (tcp_transport.isConnected()) {
						tcp_transport.disconnect();
					}
				}
				break;
			}

			// A receive length of -1 marks a closed stream.
			if (receive_length == -1) {
				Log.w(LOG_TAG, "socket disconnected or closed");
				mStopThread = true;
				mStopCause = STOP_CAUSE_SOCKET_CLOSED;
				synchronized (tcp_transport) {
					if (tcp_transport.isConnected()) {
						tcp_transport.disconnect();
					}
				}
				break;
			}

			// Appends the read bytes, then pulls out packets until none is complete; rewind()
			// keeps any partial packet for the next read.
			packetBuffer.add(receive_packet, receive_length);
			while (true) {
				RtpPacket rtpPacket = packetBuffer.extractRtpPacket();
				if (rtpPacket == null) {
					packetBuffer.rewind();
					break;
				} else if (rtpPacket.getChannel() == mVideoDescriptor.interleavedChannel1) {
					if (rtpPacket.getPayloadType() != RCTP_PAYLOAD_TYPE) {
						if (mJitterBufferHandler != null) 
							mJitterBufferHandler.queueVideo(rtpPacket);
						else handleVideo(nalBuffer, rtpPacket);
					}
				} else if (rtpPacket.getChannel() == mVideoDescriptor.interleavedChannel2) {
					// ignored
				} else if (rtpPacket.getChannel() == mAudioDescriptor.interleavedChannel1) {
					if (rtpPacket.getPayloadType() != RCTP_PAYLOAD_TYPE) {
						// Audio is routed only when both the player and the depacketizer exist.
						if (mAudioPlayer != null && mAudioHandler != null) {
							if (mJitterBufferHandler != null) 
								mJitterBufferHandler.queueAudio(rtpPacket);
							else handleAudio(rtpPacket);
						} else {
							Log.w(LOG_TAG, "invalid cahnnel : " + rtpPacket.getChannel());
						}
					}
				} else if (rtpPacket.getChannel() == mAudioDescriptor.interleavedChannel2) {
					// ignored
				} else {
					Log.w(LOG_TAG, "undefined channel : " + rtpPacket.getChannel());
				}
			}
		}
		// Runs cleanup once, either through the jitter handler's onStop or directly.
		if (mJitterBufferHandler != null) mJitterBufferHandler.stop();
		else free();
	}

	/**
	 * Counts payload bytes for the recent stats; a sequence gap marks the frame being assembled as
	 * broken before the packet is merged, and merge returns a frame only when one is complete.
	 */
	private void handleVideo(NalBuffer nalBuffer,
			RtpPacket rtpPacket) {
		mRecentDataCount += rtpPacket.getPayloadLength();
		if (checkLostPacket(rtpPacket.getSequenceNumber()) > 0)
			nalBuffer.setFrameBroken();
		Frame frame = nalBuffer.merge(rtpPacket);
		if (frame != null) dispatchVideoFrame(frame);
	}
	
	public int getCurrentPosition() {
		// Without audio, the seconds of video taken in, at the SDP's frame rate.
		return mAudioPlayer == null ? mFrameTotal / Math.max(mVideoDescriptor.frameRate, 1) : mAudioPlayer.getCurrentPosition();
	}

	/**
	 * The recorder is read once into a local because stopRecording() can clear the field from
	 * another thread.
	 */
	private void dispatchVideoFrame(Frame frame) {
		String type;
		final VideoRecorder recorder = mVideoRecorder;
		switch (frame.type) {
		case Frame.FRAME_TYPE_I: // I frame
			++mRecentFrameCount;
			++mFrameTotal;
			type = "I";
			putDataToDecoder(frame);
			getDataAndDisplay();
			if (mIsRecording && recorder != null)
				recorder.record(frame);
			break;
		case Frame.FRAME_TYPE_P: // P frame
			++mRecentFrameCount;
			++mFrameTotal;
			type = "P";
			putDataToDecoder(frame);
			getDataAndDisplay();
			if (mIsRecording && recorder != null)
				recorder.record(frame);
			break;
		// SPS and PPS reach the decoder only when they differ from the current ones.
		case Frame.FRAME_TYPE_SPS: // SPS
			type = "SPS";
			if (updateSPS(frame)) 
				putDataToDecoder(frame);
			break;
		case Frame.FRAME_TYPE_PPS: // PPS
			type = "PPS";
			if (updatePPS(frame)) 
				putDataToDecoder(frame);
			break;
		default:
			type = "unknown";
			break;
		}
		Log.v(LOG_TAG, "dispatch frame : " + type);
	}

	private void handleAudio(RtpPacket rtpPacket) {
		AudioUnit[] audioUnits = mAudioHandler.extract(rtpPacket);
		if (audioUnits != null) {
			for (int i = 0; i < audioUnits.length; i++)
				dispatchAudioUnit(audioUnits[i]);
		}
	}

	/**
	 * Muting skips playback only; recording still receives the audio.
	 */
	private void dispatchAudioUnit(AudioUnit audioUnit) {
		if (!mIsMute) 
			mAudioPlayer.put(audioUnit);
		final VideoRecorder recorder = mVideoRecorder;
		if (mIsRecording && recorder != null)
			recorder.record(audioUnit);
		Log.v(LOG_TAG, "dispatch audio");
	}

	/**
	 * Also updates mWidth and mHeight, which putDataToDecoder then passes to the decoder with the
	 * new SPS.
	 */
	private boolean updateSPS(Frame frame) {
		byte[] newSPS = removeStartCodeFromFrame(frame.data);
		if (!Arrays.equals(newSPS, mSPS)) {
			mSPS = newSPS.clone();
			int[] resolution = new SPSparser().getWidthAndHeight(mSPS);
			mWidth = resolution[0];
			mHeight = resolution[1];
			// The log lists bytes as decimal values despite the variable name.
			String hexString = "";
			for (int j = 0; j < mSPS.length; ++j) {
				hexString += (mSPS[j] & 0xff) + " ";
			}
			Log.d(LOG_TAG, "updated SPS = " + hexString + ", width = " + mWidth + ", height = " + mHeight);
			return true;
		}
		return false;
	}

	private boolean updatePPS(Frame frame) {
		byte[] newPPS = removeStartCodeFromFrame(frame.data);
		if (!Arrays.equals(newPPS, mPPS)) {
			mPPS = newPPS.clone();
			String hexString = "";
			for (int j = 0; j < newPPS.length; ++j) {
				hexString += (newPPS[j] & 0xff) + " ";
			}
			Log.d(LOG_TAG, "updated PPS = " + hexString);
			return true;
		}
		return false;
	}

	private void putDataToDecoder(Frame frame) {
		if (mUseHardwareDecoder) {
			if (mGettingThumbnail) {
				if (frame.type == Frame.FRAME_TYPE_I) {
					byte[] bitstream = addParametersToFrame(frame.data);
					new HardwareScreenshot(bitstream, mWidth, mHeight, true,
							this, mGid, mUid).start();
					stopThread();
				}
			} else {
				if (frame.type == Frame.FRAME_TYPE_I) {
					h264HardwareDecoder.putData(frame.data, frame.type);
					if (video_start == -1 && mJitterBufferHandler != null)
						video_start = System.nanoTime() / 1000;
					if (mTakingScreenshot) {
						byte[] bitstream = addParametersToFrame(frame.data);
						new HardwareScreenshot(bitstream, mWidth, mHeight, false,
								this, mGid, mUid).start();
						mTakingScreenshot = false;
					}
				} else if (frame.type == Frame.FRAME_TYPE_P) {
					h264HardwareDecoder.putData(frame.data, frame.type);
				} else if (frame.type == Frame.FRAME_TYPE_SPS) {
					h264HardwareDecoder.putConfiguration(frame.data, mWidth,
							mHeight);
				} else if (frame.type == Frame.FRAME_TYPE_PPS) {
					h264HardwareDecoder.putConfiguration(frame.data);
				}
			}
		} else {
			if (frame.type == Frame.FRAME_TYPE_I) {
				h264SoftwareDecoder.putData(frame.data, frame.type);
			} else if (frame.type == Frame.FRAME_TYPE_P) {
				h264SoftwareDecoder.putData(frame.data, frame.type);
			} else if (frame.type == Frame.FRAME_TYPE_SPS) {
				h264SoftwareDecoder.updateParameter(frame.data, mWidth, mHeight);
			} else if (frame.type == Frame.FRAME_TYPE_PPS) {
				h264SoftwareDecoder.updateParameter(frame.data);
			}
		}
	}

	private void getDataAndDisplay() {
		if (mUseHardwareDecoder) {
			if (!mGettingThumbnail) {
				final boolean ret = h264HardwareDecoder.getData(mMediaState);
				if (!mStartPlaying && ret) {
					mStartPlaying = true;
					if (audio_offset == -1 && mJitterBufferHandler != null) {
						audio_offset = System.nanoTime() / 1000 - video_start;
						mJitterBufferHandler.setAudioOffset(audio_offset);
					}
					mVideoPlayListener.onStartPlaying(mWidth, mHeight);
				}
			}
		} else {
			ByteBuffer outputBuffer = h264SoftwareDecoder.getData();
			if (outputBuffer != null) {
				outputBuffer.rewind();
				if (!mStartPlaying) {
					mStartPlaying = true;
					mVideoPlayListener.onStartPlaying(mWidth, mHeight);
				}
				if (mGettingThumbnail) {
					new SoftwareScreenshot(outputBuffer, mWidth, mHeight, true,
							this, mGid, mUid).start();
					stopThread();
				} else {
					if (mTakingScreenshot) {
						new SoftwareScreenshot(outputBuffer, mWidth, mHeight,
								false, this, mGid, mUid).start();
						mTakingScreenshot = false;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the number of packets missing before this one, or -1 for a late or duplicate packet,
	 * handling 16-bit wrap. Previous 10 and current 13 expect 11, giving 2. Previous 65534 and
	 * current 1 give 1 - 65535 = -65534; that is below -32768, so 65536 is added, giving 2.
	 * Previous 20 and current 18 give -3, which becomes -1.
	 */
	private int checkLostPacket(int sequence) {
		int lostPacket = 0;
		if (mPreviousSeq != -1) {
			int perfectSeq = ((++mPreviousSeq) % 65536);
			lostPacket = sequence - perfectSeq;
			if (lostPacket >= 32768) {
				lostPacket = -1;
			} else if (lostPacket < 0) {
				if (lostPacket < -32768) {
					lostPacket += 65536;
				} else {
					lostPacket = -1;
				}
			}
			if (lostPacket > 0) {
				mLostPacket += lostPacket;
				mRecentLostPacketCount += lostPacket;
				Log.w(LOG_TAG, "lost packets = " + lostPacket
						+ ", exp = " + perfectSeq + ", cur = " + sequence);
			}
		}
		// Even a late packet becomes the new reference for the next expected sequence number.
		mPreviousSeq = sequence;
		++mReceivedPacket;
		return lostPacket;
	}

	/**
	 * Assumes a four-byte start code at the front; shorter input makes the array size negative and
	 * throws.
	 */
	private byte[] removeStartCodeFromFrame(byte[] nalu) {
		byte[] newNalu = new byte[nalu.length - 4];
		System.arraycopy(nalu, 4, newNalu, 0, newNalu.length);
		return newNalu;
	}

	/**
	 * Layout is start code, SPS, start code, PPS, then the NAL unit with its own start code. With
	 * a 10-byte SPS, a 4-byte PPS and a 100-byte unit, the result is 122 bytes: PPS at offset 18
	 * and the unit at 22.
	 */
	private byte[] addParametersToFrame(byte[] nalu) {
		byte[] bitstream = new byte[mSPS.length + mPPS.length + nalu.length
				+ 8];
		System.arraycopy(NAL_START_CODE, 0, bitstream, 0, 4);
		System.arraycopy(mSPS, 0, bitstream, 4, mSPS.length);
		System.arraycopy(NAL_START_CODE, 0, bitstream, mSPS.length + 4, 4);
		System.arraycopy(mPPS, 0, bitstream, mSPS.length + 8, mPPS.length);
		System.arraycopy(nalu, 0, bitstream, mSPS.length + mPPS.length + 8,
				nalu.length);
		return bitstream;
	}

	/**
	 * Stops recording before releasing the audio player and decoders, then reports an unexpected
	 * stop if one was recorded.
	 */
	private void free() {
		Log.d(LOG_TAG, "free resources");
		showLossRate();
		stopRecording();
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
			mAudioPlayer = null;
		}
		if (h264HardwareDecoder != null) {
			h264HardwareDecoder.stop();
			h264HardwareDecoder = null;
		}
		if (h264SoftwareDecoder != null) {
			h264SoftwareDecoder.stop();
			h264SoftwareDecoder = null;
		}
		if (mThumbnailTimer != null) {
			mThumbnailTimer.cancel();
			mThumbnailTimer.purge();
			mThumbnailTimer = null;
		}
		if (mStopCause != STOP_CAUSE_NORMAL)
			mVideoPlayListener.onStoppedUnexpectedly(mStopCause);
	}
	
	private boolean isHardwareDecoderEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Each call reports the counts since the previous call and starts new ones from zero.
	 */
	public RtspPlayer.RecentVideoInfo getRecentVideoInfo() {
		RtspPlayer.RecentVideoInfo info = new RtspPlayer.RecentVideoInfo(mRecentFrameCount,
				mRecentDataCount, mRecentLostPacketCount);
		mRecentFrameCount = 0;
		mRecentDataCount = 0;
		mRecentLostPacketCount = 0;
		return info;
	}

	public interface VideoPlayListener {
		public void onThumbnailSuccess();

		public void onThumbnailFailed();

		public void onScreenshotDone();

		public void onInitializeCodecFailed();
		
		public void onStoppedUnexpectedly(int cause);
		
		public void onStartPlaying(int width, int height);
	}

	/**
	 * Audio goes into the recording only if an audio player was created, and the recorder uses the
	 * current SPS, PPS and size.
	 */
	public void startRecording() {
		MediaDescriptor.AudioDescriptor aDescriptor = mAudioPlayer == null ? null : mAudioDescriptor;
		mVideoRecorder = new VideoRecorder(mWidth, mHeight, mSPS, mPPS,
				aDescriptor, mUid, mGid, mRecordingPreference);
		mIsRecording = true;
	}

	public void stopRecording() {
		mIsRecording = false;
		if (mVideoRecorder != null) {
			mVideoRecorder.stop();
			mVideoRecorder = null;
		}
	}

	/**
	 * Returns an empty string when nothing is recording.
	 */
	public String getRecordMoviePath() {
		return mVideoRecorder != null ? mVideoRecorder.getRecordMoviePath() : "";
	}

	public void takeScreenshot() {
		if (!mTakingScreenshot)
			mTakingScreenshot = true;
	}

	@Override
	public void onScreenshotDone() {
		mVideoPlayListener.onScreenshotDone();
	}

	/**
	 * Mutes the audio and allows three seconds for a frame; the timer reports failure only if the
	 * thread has not already been stopped, and free() cancels it.
	 */
	public void getThumbnail() {
		if (!mGettingThumbnail) {
			mGettingThumbnail = true;
			mIsMute = true;
			mThumbnailTimer = new Timer("ThumbnailTimer");
			mThumbnailTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!mStopThread) {
						Log.w(LOG_TAG, "time-out for getting thumbnail, stop");
						stopThread();
						mVideoPlayListener.onThumbnailFailed();
					}
				}
			}, 3 * 1000);
		}
	}

	@Override
	public void onThumbnailSuccess() {
		mVideoPlayListener.onThumbnailSuccess();
	}

	@Override
	public void onThumbnailFailed() {
		mVideoPlayListener.onThumbnailFailed();
	}
	
	/**
	 * A missing SD card is reported to the listener as a failed thumbnail.
	 */
	@Override
	public void onSDcardNotMounted() {
		mVideoPlayListener.onThumbnailFailed();
	}
	
	public void mute(boolean mute) {
		mIsMute = mute;
	}
	
	/**
	 * Decoder initialization failure also stops the player thread.
	 */
	@Override
	public void onInitializeCodecFailed() {
		mVideoPlayListener.onInitializeCodecFailed();
		stopThread();
	}
	/**
	 * With no packets received or lost the division is 0/0, which logs NaN.
	 */
	public void showLossRate() {
		Log.d(LOG_TAG, "packet total/lossed : " + (mReceivedPacket + mLostPacket)
				+ "/" + mLostPacket
				+ ", loss rate = "
				+ (float) mLostPacket / (mReceivedPacket + mLostPacket));
	}
	
}
