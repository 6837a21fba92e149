/*
 * Decodes H.264 frames in software through the ffmpeg wrapper and draws each picture with a
 * SurfaceDisplayer. putData, the updateParameter overloads and stop post messages to a private
 * HandlerThread. That thread takes frames from a FrameDecodingQueue, decodes them into one shared
 * pixel buffer, and keeps a reference to the latest picture for getData. initialize must run
 * first, because the handler uses the codec it creates. Received and displayed frames are counted
 * and logged as a ratio on stop.
 */
package com.elvefen.rtspplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.FFmpeg.ffmpeg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class H264SoftwareDecoder {
    private static final String LOG_TAG = "RtspPlayer-H264SoftwareDecoder";
    private static final int MESSAGE_DECODE_FRAME = 0;
    private static final int MESSAGE_UPDATE_SPS = 1;
    private static final int MESSAGE_UPDATE_PPS = 2;
    private static final int MESSAGE_STOP = 4;
    private int mWidth;
    private int mHeight;
    private byte[] mSPS;
    private byte[] mPPS;
    private byte[] mImagePixel;
    private ffmpeg mH264Codec;
    private FrameDecodingQueue mFrameDecodingQueue;
    /**
     * Holds at most one array, the latest decoded picture; storeData and getData guard it with
     * this object's lock.
     */
    private List<byte[]> mDecodeList;
    private SurfaceDisplayer mSurfaceDisplayer;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Frames accepted by putData, including ones the queue later drops; mDisplayedImage counts
     * frames the displayer reports as shown. Both are read only by showDisplayedRate.
     */
    private int mReceivedFrame = 0;
    private int mDisplayedImage = 0;
    private boolean mGotFirstIDR = false;
    private DecoderListener mDecoderListener;

    public H264SoftwareDecoder(DecoderListener decoderListener, int width, int height, Surface surface,
            int frameRate) {
        mDecoderListener = decoderListener;
        mWidth = width;
        mHeight = height;
        // Two bytes per pixel, so 640x480 needs 614,400 bytes. This one array receives every
        // decoded frame.
        mImagePixel = new byte[mWidth * mHeight * 2];
        mFrameDecodingQueue = new FrameDecodingQueue(frameRate);
        mDecodeList = new ArrayList<byte[]>();
        mSurfaceDisplayer = new SurfaceDisplayer(width, height, surface);

        mThread = new HandlerThread("H264Decoder");
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                byte[] frameData = null;
                switch (msg.what) {
                // Runs on the HandlerThread, one message at a time.
                case MESSAGE_DECODE_FRAME:
                    frameData = mFrameDecodingQueue.get();
                    if (frameData != null)
                        decodeData(frameData);
                    break;

                case MESSAGE_UPDATE_SPS:
                    updateSPS((byte[]) (msg.obj), msg.arg1, msg.arg2);
                    break;

                case MESSAGE_UPDATE_PPS:
                    updatePPS((byte[]) (msg.obj));
                    break;

                case MESSAGE_STOP:
                    // Quitting the looper first means nothing queued after this message is
                    // handled; the codec and displayer are then released on this thread.
                    mThread.quit();
                    mH264Codec.Destroy();
                    mSurfaceDisplayer.stop();
                    mSurfaceDisplayer = null;
                    showDisplayedRate();
                    break;

                default:
                    break;
                }
            }
        };
    }

    public boolean initialize(byte[] SPS, byte[] PPS) {
        boolean initializeCodecSuccess = false;
        // Called on the caller's thread before any frames. SPS then PPS are fed right after Init,
        // so the decoder holds both parameter sets before the first I-frame. Returns false when
        // Init returns -1.
        mSPS = SPS;
        mPPS = PPS;

        // initialize software codec
        mH264Codec = new ffmpeg();
        if (mH264Codec.Init(mWidth, mHeight) == -1) {
            Log.e(LOG_TAG, "Initialize ffmpeg codec failed!");
        } else {
            putMetadata(mSPS);
            putMetadata(mPPS);
            initializeCodecSuccess = true;
        }
        return initializeCodecSuccess;
    }

    public void updateParameter(byte[] SPS, int width, int height) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_UPDATE_SPS;
        msg.obj = SPS;
        msg.arg1 = width;
        msg.arg2 = height;
        mHandler.sendMessage(msg);
    }

    public void updateParameter(byte[] PPS) {
        Message msg = Message.obtain();
        msg.what = MESSAGE_UPDATE_PPS;
        msg.obj = PPS;
        mHandler.sendMessage(msg);
    }

    public void putData(byte[] boxData, int type) {
        // start decoding only once the first I-frame (type 0) arrives
        if (type == Frame.FRAME_TYPE_I)
            mGotFirstIDR = true;
        if (mGotFirstIDR) {
            mFrameDecodingQueue.put(boxData, type);
            mReceivedFrame++;

            Message msg = Message.obtain();
            msg.what = MESSAGE_DECODE_FRAME;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Wraps the latest picture without copying, so the bytes are the shared mImagePixel that the
     * next decode overwrites. Returns null until a picture has been decoded, and again once it has
     * been taken.
     */
    public synchronized ByteBuffer getData() {
        return (mDecodeList.size() > 0) ? ByteBuffer.wrap(mDecodeList.remove(0)) : null;
    }

    public void stop() {
        Message msg = Message.obtain();
        msg.what = MESSAGE_STOP;
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    private void putMetadata(byte[] metaData) {
        // Parameter sets produce no picture, so a one-byte output array is enough.
        byte[] pixels = new byte[1];

        mH264Codec.DecoderNal(metaData, metaData.length, pixels);
    }

    private void decodeData(byte[] frameData) {
        // A positive return means a full picture was written into mImagePixel.
        int getSize = mH264Codec.DecoderNal(frameData, frameData.length, mImagePixel);

        if (getSize > 0) {
            // save pixels of current frame for screenshot
            this.storeData();

            // display current frame
            boolean newImageDisplayed = mSurfaceDisplayer.display(ByteBuffer.wrap(mImagePixel));
            if (newImageDisplayed)
                mDisplayedImage++;
        }
    }

    private synchronized void storeData() {
        // Clearing first keeps only the most recent frame, so getData never returns an older one.
        mDecodeList.clear();
        mDecodeList.add(mImagePixel);
    }

    private void updateSPS(byte[] SPS, int width, int height) {
        // update SPS information
        mSPS = SPS;
        mWidth = width;
        mHeight = height;

        // update surface displayer
        mSurfaceDisplayer.updateResolution(mWidth, mHeight);

        // up-date pixel information
        mImagePixel = new byte[mWidth * mHeight * 2];

        // re-initialize software decoder
        mH264Codec.Destroy();
        mH264Codec = new ffmpeg();
        if (mH264Codec.Init(mWidth, mHeight) == -1) {
            mDecoderListener.onInitializeCodecFailed();
            Log.e(LOG_TAG, "Initialize ffmpeg codec failed!");
        } else {
            putMetadata(mSPS);
            putMetadata(mPPS);
        }
    }

    private void updatePPS(byte[] PPS) {
        // Fed to the running codec with no re-initialization, since the size is unchanged.
        mPPS = PPS;
        putMetadata(mPPS);
    }

    private void showDisplayedRate() {
        // 300 received and 270 displayed logs 0.9; with none received, the float division gives
        // NaN.
        Log.d(LOG_TAG, "frame received/displayed : " + mReceivedFrame + "/" + mDisplayedImage
                + ", displayed rate = " + (float) mDisplayedImage / mReceivedFrame);
    }
}
