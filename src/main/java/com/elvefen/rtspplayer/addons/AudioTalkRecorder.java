/*
 * Captures microphone audio as 16-bit mono PCM at 8000 Hz, encodes it with PCMUAudioEncoder and
 * sends each encoded block to EasyHuzzaManager for the gid. configure() opens and starts the
 * AudioRecord, then starts a worker thread that reads, optionally amplifies, encodes and sends
 * until stop() sets the stop flag. When the loop ends, the worker thread sends an end marker and
 * releases the encoder and recorder itself, so stop() only signals and does not wait.
 */
package com.elvefen.rtspplayer.addons;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvefen.gmplayer.addons.PCMUAudioEncoder;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.utility.Log;

public class AudioTalkRecorder {
    
    private static final String LOG_TAG = "AudioTalkRecorder";

    /**
     * Number of 16-bit samples read per loop pass, which is 125 ms of audio at 8000 Hz.
     */
    private static int AUDIO_BUFFER_SIZE = 1000;
     
    private boolean mConfigureSuccessfully = false;
    /**
     * Volatile because stop() writes it from the caller's thread while threadLoop reads it on the
     * worker thread.
     */
    private volatile boolean mStopThread = false;
    private final String mGid;
    /**
     * Integer gain applied to every sample; values of 1 or less skip adjustVolume entirely.
     */
    private final int mVolumeFactor;
    private Thread mThread;
    private AudioRecord mAudioRecorder;
    private final PCMUAudioEncoder mAudioEncoder;
    
    public AudioTalkRecorder(String gid, int volumeFactor) {
        mGid = gid;
        mVolumeFactor = volumeFactor;
        mAudioEncoder = new PCMUAudioEncoder();
    }
    
    public AudioTalkRecorder(String gid) {
        this(gid, 1);
    }
    
    @SuppressWarnings("deprecation")
    public boolean configure() {
        int sampleHz = 8000;
        int channelSetting = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minBufferSize;
        // Waring: The minBufferSize maybe is an ERROR CODE actually
        try {
            minBufferSize = AudioRecord.getMinBufferSize(sampleHz, channelSetting, audioFormat);
            // The recorder's internal buffer is five times the reported minimum.
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                             sampleHz,
                                             channelSetting,
                                             audioFormat,
                                             minBufferSize * 5);
            mAudioRecorder.startRecording();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Initialize audio recorder failed!");
            e.printStackTrace();
            // The encoder is stopped here because no worker thread is started to release it later.
            mAudioEncoder.stop();
            return false;
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Initialize audio recorder failed!");
            e.printStackTrace();
            mAudioEncoder.stop();
            return false;
        }
        mThread = new Thread("AudioTalkRecorder") {
            
            @Override
            public void run() {
                threadLoop();
            }
        };
        mThread.start();
        // stop() checks this flag, so calling stop() before a successful configure() does nothing.
        mConfigureSuccessfully = true;
        return true;
    }
    
    public void stop() {
        if (mConfigureSuccessfully) {
            mStopThread = true;
            // The loop sees the flag once the current read returns, then finishes the
            // end-of-stream and release steps.
            mThread.interrupt();
        }
    }
    
    private void threadLoop() {
        short[] lpcmAudioData = new short[AUDIO_BUFFER_SIZE];
        while (!mStopThread) {
            int readSize = mAudioRecorder.read(lpcmAudioData, 0, AUDIO_BUFFER_SIZE);
            if (readSize > 0) {
                if (this.mVolumeFactor > 1) adjustVolume(lpcmAudioData);
                // Only the first readSize samples are encoded, and readSize is passed on as the
                // length.
                byte[] pcmuBuffer = mAudioEncoder.encode(lpcmAudioData, readSize);
                EasyHuzzaManager.sendData(mGid, pcmuBuffer, readSize);
            }
        }
        // A four-byte 'E','O','F',0 marker tells the receiver the talk stream has ended.
        EasyHuzzaManager.sendData(mGid, new byte[] { 'E', 'O', 'F', 0 });
        release();
    }
    
    private void adjustVolume(short[] lpcmAudioData) {
        for (int i=0; i < lpcmAudioData.length; i++) {
            // The product is computed in int so it can be clamped; with gain 4, 10000 becomes
            // 40000 and is clamped to 32767, and -9000 becomes -36000 and is clamped to -32768.
            int temp = (int) lpcmAudioData[i];
            temp *= mVolumeFactor;
            if (temp > Short.MAX_VALUE) {
                temp = Short.MAX_VALUE;
            } else if (temp < Short.MIN_VALUE) {
                temp = Short.MIN_VALUE;
            }
            lpcmAudioData[i] = (short)temp;
        }
    }

    private void release() {
        mAudioEncoder.stop();
        mAudioRecorder.stop();
        mAudioRecorder.release();
    }
}
