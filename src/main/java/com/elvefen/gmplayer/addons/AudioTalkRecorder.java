/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM on a worker thread. When a volume factor
 * above 1 is set, each chunk is amplified first. Chunks are encoded to μ-law by PCMUAudioEncoder
 * and sent with EasyHuzzaManager.sendData under mGid. configure() starts recording and the thread.
 * stop() ends the loop, after which the thread sends a fixed 4-byte marker and releases the
 * recorder and encoder itself.
 */
package com.elvefen.gmplayer.addons;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.utility.Log;

public class AudioTalkRecorder {
    private static final String LOG_TAG = "AudioTalkRecorder";
    /**
     * Samples per read: 1000 samples at 8000 Hz is 125 ms of audio per packet.
     */
    private static int AUDIO_BUFFER_SIZE = 1000;
    private final PCMUAudioEncoder mAudioEncoder;
    private final String mGid;
    private final int mVolumeFactor;
    private AudioRecord mAudioRecorder;
    private boolean mConfigureSuccessfully = false;
    private volatile boolean mStopThread = false;
    private Thread mThread;

    public AudioTalkRecorder(String gid, int volumeFactor) {
        mGid = gid;
        mVolumeFactor = volumeFactor;
        mAudioEncoder = new PCMUAudioEncoder();
    }

    public AudioTalkRecorder(String gid) {
        this(gid, 1);
    }

    public boolean configure() {
        int sampleRateInHz = 8000;
        int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        try {
            int minimumBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfiguration, audioFormat);
            // The recording buffer is five times the platform minimum.
            mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfiguration, audioFormat, minimumBufferSize * 5);
            mAudioRecorder.startRecording();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Initialize audio recorder failed!");
            e.printStackTrace();
            // On failure mConfigureSuccessfully stays false, so a later stop() does nothing.
            mAudioEncoder.stop();
            return false;
        } catch (IllegalStateException ex) {
            Log.e(LOG_TAG, "Initialize audio recorder failed!");
            ex.printStackTrace();
            mAudioEncoder.stop();
            return false;
        }
        mThread = new Thread(LOG_TAG) {
            @Override
            public void run() {
                threadLoop();
            }
        };
        mThread.start();
        mConfigureSuccessfully = true;
        return true;
    }

    /**
     * Only signals the worker; stopping and releasing the recorder happen on that thread once the
     * loop exits.
     */
    public void stop() {
        if (mConfigureSuccessfully) {
            mStopThread = true;
            mThread.interrupt();
        }
    }

    private void threadLoop() {
        short[] audioBuffer = new short[AUDIO_BUFFER_SIZE];
        while (!mStopThread) {
            // A read may return fewer than 1000 samples; only the first readSize samples are
            // encoded and sent.
            int readSize = mAudioRecorder.read(audioBuffer, 0, AUDIO_BUFFER_SIZE);
            if (readSize > 0) {
                if (mVolumeFactor > 1) {
                    // Scales all 1000 entries, including any beyond readSize, which are then not
                    // encoded.
                    adjustVolume(audioBuffer);
                }
                byte[] encodedBuffer = mAudioEncoder.encode(audioBuffer, readSize);
                EasyHuzzaManager.sendData(mGid, encodedBuffer, readSize);
            }
        }
        // Sent once after the loop ends, before the recorder is released.
        EasyHuzzaManager.sendData(mGid, new byte[] { (byte) 69, (byte) 79, (byte) 70, (byte) 0 });
        release();
    }

    private void adjustVolume(short[] audioBuffer) {
        int factoredValue;
        for (int i = 0; i < audioBuffer.length; i++) {
            // The product is computed as an int and clamped to the 16-bit range. For example,
            // 20000 times 2 is 40000, which is stored as 32767.
            factoredValue = audioBuffer[i] * mVolumeFactor;
            if (factoredValue > 32767) {
                factoredValue = 32767;
            } else if (factoredValue < -32768) {
                factoredValue = -32768;
            }
            audioBuffer[i] = (short) factoredValue;
        }

    }

    private void release() {
        mAudioEncoder.stop();
        mAudioRecorder.stop();
        mAudioRecorder.release();
    }
}
