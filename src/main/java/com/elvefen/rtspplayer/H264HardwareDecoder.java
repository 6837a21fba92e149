/*
 * Feeds H.264 frames to an Android MediaCodec decoder that renders straight to the given Surface.
 * putData and the putConfiguration overloads may be called from any thread; each posts a message
 * to a private HandlerThread. That thread takes frames from the FrameDecodingQueue and writes SPS,
 * PPS and frame data into codec input buffers. setConfigurations must come before initialize,
 * which creates, starts and primes the codec, while a separate caller drains output through
 * getData. stop jumps ahead of pending work, releases the codec and ends the thread.
 */
package com.elvefen.rtspplayer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;

@TargetApi(16)
class H264HardwareDecoder {

	private static final String LOG_TAG_RICK = "RtspPlayer-H264HardwareDecoder";

	private static final int MESSAGE_DECODE_FRAME = 0;
	private static final int MESSAGE_UPDATE_SPS = 1;
	private static final int MESSAGE_UPDATE_PPS = 2;
	private static final int MESSAGE_STOP = 3;

	/**
	 * MediaCodec timeouts are in microseconds: 5 s to get an input buffer for SPS/PPS, 3 s for
	 * frames and end of stream, and 10 ms when polling output.
	 */
	private static final long INPUT_QUEUE_CONFIG_WAITING_TIME = 5000000;
	private static final long INPUT_QUEUE_WAITING_TIME = 3000000;
	private static final long OUTPUT_QUEUE_WAITING_TIME = 10000;

	private FrameDecodingQueue mFrameDecodingQueue;

	private HandlerThread mThread;
	private Handler mHandler;
	private DecoderListener mDecoderListener;
	private MediaCodec codec;
	private ByteBuffer[] codecInputBuffers;
	private ByteBuffer[] codecOutputBuffers;
	private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	/**
	 * Never advanced in this code, so every frame and the end-of-stream marker is queued with
	 * timestamp 0.
	 */
	private long presentationTimeUs = 0;
	/**
	 * Set by putData on the caller's thread; frames that arrive before the first I-frame are
	 * dropped.
	 */
	private boolean mGotFirstIDR = false;
	private int mWidth;
	private int mHeight;
	private byte[] mSPS;
	private byte[] mPPS;
	private Surface mSurface;

	public H264HardwareDecoder(DecoderListener decoderListener,
			Surface surface, int frameRate) {
		mDecoderListener = decoderListener;
		mSurface = surface;
		mFrameDecodingQueue = new FrameDecodingQueue(frameRate);

		mThread = new HandlerThread("FrameDispatcher");
		mThread.start();
		// Runs on the HandlerThread's looper, so decoding, parameter updates and stop are
		// processed one at a time, in message order.
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				byte[] frameData = null;
				switch (msg.what) {
				case MESSAGE_DECODE_FRAME:
					// One message is posted per accepted frame, but a later I-frame or an overflow
					// may have cleared the queue, so this can find nothing and skip.
					frameData = mFrameDecodingQueue.get();
					if (frameData != null)
						_putData(frameData);
					break;

				case MESSAGE_UPDATE_SPS:
					// Replacing the stored SPS and size means a later _reset re-initializes the
					// codec with the new values; the bytes are also fed to the running codec as
					// config data.
					mSPS = (byte[]) (msg.obj);
					mWidth = msg.arg1;
					mHeight = msg.arg2;
					_putConfiguration(mSPS);
					break;

				case MESSAGE_UPDATE_PPS:
					mPPS = (byte[]) (msg.obj);
					_putConfiguration(mPPS);
					break;

				case MESSAGE_STOP:
					// Releases the codec and quits the looper, so messages still queued behind
					// this one are not handled.
					_stop();
					_destroy();
					break;

				default:
					break;
				}
			}
		};
	}

	/*
	 * set SPS and PPS to enable media codec
	 */
	public void setConfigurations(byte[] SPS, byte[] PPS, int width, int height) {
		// Only stores the values; initialize reads them, so this must run first.
		mSPS = SPS;
		mPPS = PPS;
		mWidth = width;
		mHeight = height;
	}

	/*
	 * initialize media codec
	 */
	public boolean initialize() {
		// Also called from _reset on the HandlerThread, using the latest stored SPS, PPS and size.
		// On failure the codec is released and the thread quit, so this decoder cannot be used
		// again.
		boolean initializeCodecSuccess = false;

		try {
			// initialize media codec
			MediaFormat format = MediaFormat.createVideoFormat(
					MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
			String mime = format.getString(MediaFormat.KEY_MIME);
			Log.d(LOG_TAG_RICK, "mime = " + mime + ", width = " + mWidth
					+ ", height = " + mHeight);
			codec = MediaCodec.createDecoderByType(mime);
			// Passing mSurface makes the codec draw decoded pictures onto it; this class never
			// reads pixel data from output buffers.
			codec.configure(format, mSurface, null, 0);
			codec.start();

			// get input buffers and output buffers
			codecInputBuffers = codec.getInputBuffers();
			codecOutputBuffers = codec.getOutputBuffers();

			// put SPS and PPS
			_putConfiguration(mSPS);
			_putConfiguration(mPPS);
			initializeCodecSuccess = true;
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Initialize media codec failed!");
			_stop();
			_destroy();
		}

		return initializeCodecSuccess;
	}

	/**
	 * Posted rather than applied at once, so the update keeps its order with frames already
	 * waiting on the HandlerThread.
	 */
	public void putConfiguration(byte[] SPS, int width, int height) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_SPS;
		msg.obj = SPS;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}

	public void putConfiguration(byte[] PPS) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_PPS;
		msg.obj = PPS;
		mHandler.sendMessage(msg);
	}

	public void putData(byte[] boxData, int type) {
		// start decoding only once the first I-frame (type 0) arrives
		if (type == Frame.FRAME_TYPE_I)
			mGotFirstIDR = true;
		// Each accepted frame posts one decode message: an I-frame followed by two P-frames gives
		// three queued frames and three messages, handled in that order.
		if (mGotFirstIDR) {
			mFrameDecodingQueue.put(boxData, type);
			
			Message msg = Message.obtain();
			msg.what = MESSAGE_DECODE_FRAME;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Polls for up to 10 ms and returns true only when a decoded buffer was released to the
	 * Surface, setting endOfMedia if that buffer carries the end-of-stream flag. Buffer-change and
	 * format-change notices return false.
	 */
	public boolean getData(MediaState mediaState) {
		boolean dataDecoded = false;
		int outputBufIndex = 0;
		try {
			outputBufIndex = codec.dequeueOutputBuffer(info,
					OUTPUT_QUEUE_WAITING_TIME);
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Dequeue outputBuffer failed!");
			return false;
		}

		if (outputBufIndex >= 0) {
			try {
				// Passing true renders the buffer onto the Surface given in initialize.
				codec.releaseOutputBuffer(outputBufIndex, true);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Release outputBuffer failed!");
				return false;
			}
			dataDecoded = true;

			// End of stream
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				mediaState.endOfMedia = true;
			}
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			try {
				codecOutputBuffers = codec.getOutputBuffers();
				Log.d(LOG_TAG_RICK, "output buffer length = "
						+ codecOutputBuffers.length);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Update output buffers failed!");
			}
		} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			try {
				MediaFormat format = codec.getOutputFormat();
				Log.d(LOG_TAG_RICK, "output format : " + format);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Update output format failed!");
			}
		}

		return dataDecoded;
	}

	public void stop() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP;
		// Placed at the front, so stop is handled before any frames still waiting to be decoded.
		mHandler.sendMessageAtFrontOfQueue(msg);
	}

	public void notifyEndOfStream() {
		// Runs on the caller's thread and queues an empty input buffer flagged as end of stream,
		// which getData later sees on output. If no buffer frees up within 3 s, nothing is sent.
		int inputBufIndex = codec.dequeueInputBuffer(INPUT_QUEUE_WAITING_TIME);
		if (inputBufIndex >= 0) {
			codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs,
					MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}
	}

	/**
	 * Writes one SPS or PPS into an input buffer with the codec-config flag. If no buffer frees up
	 * within 5 s, or dequeue throws, the data is skipped with only a log line.
	 */
	private void _putConfiguration(byte[] configuration) {
		int inputBufIndex = -1;

		// get input buffer
		try {
			inputBufIndex = codec.dequeueInputBuffer(INPUT_QUEUE_CONFIG_WAITING_TIME);
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Dequeue inputBuffer failed!");
		}

		// put data
		if (inputBufIndex >= 0) {
			ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
			inputBuf.clear();
			inputBuf.put(configuration);

			int sampleSize = configuration.length;
			try {
				codec.queueInputBuffer(inputBufIndex, 0, sampleSize, 0,
						MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Queue inputBuffer failed!");
			}
		}
	}

	private void _putData(byte[] frameData) {
		_putData(frameData, 0, frameData.length);
	}

	private void _putData(byte[] frameData, int offset, int length) {
		int inputBufIndex = -1;

		// get input buffer
		try {
			inputBufIndex = codec.dequeueInputBuffer(INPUT_QUEUE_WAITING_TIME);
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Dequeue inputBuffer failed!");
			// inputBufIndex stays -1 after this, so the current frame is dropped while the codec
			// is rebuilt.
			_reset();
		}

		// put data
		if (inputBufIndex >= 0) {
			ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
			inputBuf.clear();
			inputBuf.put(frameData, offset, length);

			// Equal to length for the only caller, which passes the whole array from offset 0.
			int sampleSize = frameData.length;
			try {
				codec.queueInputBuffer(inputBufIndex, 0, sampleSize,
						presentationTimeUs, 0);
			} catch (Exception e) {
				Log.e(LOG_TAG_RICK, "Queue inputBuffer failed!");
			}
		}
	}

	private void _stop() {
		try {
			codec.stop();
			codec.release();
		} catch (Exception e) {
			Log.e(LOG_TAG_RICK, "Stop media codec failed!");
		}
	}

	private void _destroy() {
		mThread.quit();
	}
	
	/**
	 * Runs only on the HandlerThread, so removing decode messages cannot race with their handling.
	 * Frames already in mFrameDecodingQueue stay there and are taken by later decode messages. The
	 * listener hears only of a failed re-initialization.
	 */
	private void _reset() {
		// remove pending decode messages and stop codec
		mHandler.removeMessages(MESSAGE_DECODE_FRAME);
		_stop();

		// re-initialize H264 hardware decoder
		boolean initializeSuccess = initialize();
		if (!initializeSuccess)
			mDecoderListener.onInitializeCodecFailed();
	}
}
