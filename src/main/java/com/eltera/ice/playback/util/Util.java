/*
 * Static helpers for playback screens: converting dp to pixels, fetching a live or event stream
 * URI and posting it to a Handler, checking camera status and opening the error screen on
 * disconnect, and push-to-talk audio. Push-to-talk runs in a fixed order. startTalk fills the
 * shared recorder, encoder and file stream fields, then starts RecordPlayThread. That thread
 * captures the recorder when it is built, sends encoded frames over P2P and saves the raw samples
 * to a file on external storage. play later reads that same file back through an AudioTrack, and
 * buildPacket frames a payload behind a 16-byte header.
 */
package com.eltera.ice.playback.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.eltera.ice.ErrorInfo;
import com.eltera.ice.R;
import com.eltera.ice.p2p.util.P2PManager;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.util.ElteraJson;
import com.eltera.ice.util.ICEManager;
import com.elvefen.rtspplayer.AudioEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	private static final String TAG = "PlaybackUtil";
	/**
	 * First header byte written by buildPacket.
	 */
	private static final int MAGIC_NUMBER = 0x24;
	/**
	 * Set by startTalk; RecordPlayThread copies it when it is constructed, so later changes to
	 * this field do not reach a running thread.
	 */
	private static AudioRecord mAudioRecorder;
	private static AudioEncoder mAudioEncoder;
	/**
	 * Counted in samples, not bytes: 1000 shorts at 8000 Hz is 125 ms of audio per loop in
	 * RecordPlayThread.
	 */
	private final static int AUDIO_BUFFER_SIZE = 1000;
	/**
	 * Filled by startTalk with the minimum size for 8000 Hz mono 16-bit, but it is only logged;
	 * the recorder is built with 5000 bytes.
	 */
	private static int bufferSize = 0;
	/**
	 * Opened by startTalk, then written and closed by RecordPlayThread; DataOutputStream writes
	 * each short high byte first, which is the order play's readShort expects.
	 */
	private static DataOutputStream dos;
	private static final String JSONOBJ_URI = "uri";
	private static final String JSONOBJ_CAM_STATUS = "status";
	/**
	 * applyDimension with COMPLEX_UNIT_DIP multiplies by the display density, so 10 dp on a
	 * 2.0-density screen gives 20 px.
	 */
	public static float convertDpToPx(float dp, Context context) {
		// We get metrics object
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Then we apply the function
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics);
		return px;
	}

	/**
	 * Returns the height the layout has at call time. The listener added here only removes itself
	 * on the next layout pass, so a layout that has not been measured yet gives 0.
	 */
	public static int getLayoutHeight(final RelativeLayout layout) {
		ViewTreeObserver observer = layout.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		Log.d(TAG, "The layout height is: " + layout.getHeight());
		return layout.getHeight();
	}

	/**
	 * Live requests pass a null time to getEventRTSPLink and playback requests pass timeStamp. The
	 * result, which may be null, travels as msg.obj with what set to URI, so the handler's own
	 * thread receives it.
	 */
	public static void getUri(Handler handler, ICEManager GM, String uuid,
			String timeStamp, boolean isLive) {
		String uri = "";
		if (isLive) {
			uri = GM.getEventRTSPLink(GM.getToken(), uuid, null);
		} else {
			uri = GM.getEventRTSPLink(GM.getToken(), uuid, timeStamp);
		}
		Log.d(TAG, "uri : " + uri);
		Message msg = new Message();
		msg.obj = uri;
		msg.what = Constants.JsonApiMessage.URI;
		handler.sendMessage(msg);
	}
	
	public static void getCameraStatus (Context context,ICEManager GM, String uuid,String cameraName, String devType) {
		String status = null;
		// Only a status of "disconn" acts: the calling activity finishes and ErrorInfo opens with
		// the camera name, device type and disconnected message. A missing key only logs, and a
		// JSON error only prints its trace.
		ElteraJson elteraJson = GM.getCameraStatus(uuid, GM.getToken());
		if (elteraJson != null) {
			if (elteraJson.getJsonObj() instanceof JSONObject) {
				JSONObject obj = (JSONObject) elteraJson.getJsonObj();
				if (obj.has(JSONOBJ_CAM_STATUS)) {
					try {
						status = obj.getString(JSONOBJ_CAM_STATUS);
						if (status.equals("disconn")) {
							((Activity) context).finish();
							Intent errorInfo = new Intent();
							Bundle bundle = new Bundle();
							errorInfo.setClass(context, ErrorInfo.class);
							bundle.putString("camera_name", cameraName);
							bundle.putString("devType", devType);
							bundle.putString("error_message",context.getResources().getString(R.string.cameraIsDisconnected));
							errorInfo.putExtras(bundle);
							context.startActivity(errorInfo);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "!obj.has("+JSONOBJ_CAM_STATUS+")");
				}
			}
		}
		Log.d(TAG, "camera status : " + status);
	}
	

	/**
	 * Clears only the static field; a running RecordPlayThread holds its own reference to the
	 * recorder.
	 */
	public static void stopTalk() {
		Log.d(TAG, "stopTalk");
		if( mAudioRecorder != null) {
			mAudioRecorder = null;
		}

	}

	public static void startTalk(Context context) {
		Log.d(TAG, "startTalk");
		// PCMU encoder fed 16-bit mono samples at 8000 Hz, matching the recorder below.
		mAudioEncoder = AudioEncoder.getInstance("PCMU");
		final int frequency = 8000;
		final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		// Any earlier recording is deleted so each session starts with an empty file; if creation
		// fails, the session aborts with IllegalStateException before any recorder exists.
		File pcmFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pushtalkrecord.pcm");
		if (pcmFile.exists()) {
			pcmFile.delete();
		}
		try {
			pcmFile.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create " + pcmFile.toString());
		}

		try {
			OutputStream os = new FileOutputStream(pcmFile);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		bufferSize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		Log.d(TAG, "bufferSize  :" + bufferSize);
		// Must be assigned before the thread is built, because RecordPlayThread copies
		// mAudioRecorder in its field initializer.
		mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				frequency, channelConfiguration, audioEncoding, 5000);
		RecordPlayThread rpt = new RecordPlayThread();
		rpt.start();
	}

	/**
	 * Runs until DataProcess.isPushTalk turns false; the thread keeps its own recorder and releases
	 * it after the loop ends with stop() and close().
	 */
	public static class RecordPlayThread extends Thread {
		private final AudioRecord recorder = mAudioRecorder;
		public void run() {
			try {
				short[] lpcmBuffer = new short[AUDIO_BUFFER_SIZE];
				recorder.startRecording();
				while (DataProcess.isPushTalk) {
					// The full 1000-sample buffer goes to the encoder, but only the first readSize
					// samples are written to the file; a negative readSize writes none.
					int readSize =recorder.read(lpcmBuffer, 0, AUDIO_BUFFER_SIZE);
					mAudioEncoder.put(lpcmBuffer);
					byte[] pcmuBuffer  = mAudioEncoder.get();
					// Each encoded frame goes over P2P to the current camera id.
					P2PManager.huzza.sendData(DataProcess.cameraId, pcmuBuffer);
					for (int i = 0; i < readSize; i++) {
						dos.writeShort(lpcmBuffer[i]);
					}
				}
				// Reached only on a normal loop exit. Any Throwable skips stop and close, but the
				// finally block still releases the recorder.
				recorder.stop();
				dos.close();
			} catch (Throwable t) {
				Log.d(TAG, "Recording Failed");
			} finally {
				if (recorder != null) {
					recorder.release();
				}
			}
		}
	}

	/**
	 * The header is 16 bytes: MAGIC_NUMBER, the channel, a two-byte big-endian length of dataLen +
	 * 12, then twelve 0xFF bytes. For dataLen 160 the length is 172, written as 0x00 0xAC, and the
	 * result is 176 bytes. Lengths above 0xFFFF keep only their low 16 bits, and data shorter than
	 * dataLen makes arraycopy throw.
	 */
	public static byte[] buildPacket(int channel, byte[] data, int dataLen) {
		final int packetLength = 12;
		byte[] packets = new byte[16 + dataLen];
		byte[] packet;

		byte[] temp = { MAGIC_NUMBER, (byte) channel,
		// int change to byte array,because the int length maybe is beyond.
				(byte) (((dataLen + packetLength) >>> 8)),
				(byte) (dataLen + packetLength), (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
				(byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

		packet = temp;

		// combine the head and the data
		System.arraycopy(packet, 0, packets, 0, 16);
		System.arraycopy(data, 0, packets, 16, dataLen);
		return packets;
	}

	public static void play(Context context) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/pushtalkrecord.pcm");
		// Two bytes per sample, so bufferSizeInBytes holds a sample count: a 16000-byte file gives
		// 8000 shorts, one second at 8000 Hz.
		int shortSizeInBytes = Short.SIZE / Byte.SIZE;
		int bufferSizeInBytes = (int) (file.length() / shortSizeInBytes);
		short[] audioData = new short[bufferSizeInBytes];

		try {
			InputStream inputStream = new FileInputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					inputStream);
			DataInputStream dataInputStream = new DataInputStream(
					bufferedInputStream);

			int i = 0;
			// Reads big-endian shorts, matching RecordPlayThread's writeShort, until the buffered
			// stream reports nothing left.
			while (dataInputStream.available() > 0) {
				audioData[i] = dataInputStream.readShort();
				i++;
			}

			dataInputStream.close();

			// Stream mode with a buffer sized for the whole clip. write blocks until all samples
			// are queued, and stop then lets the queued audio finish.
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes * shortSizeInBytes, AudioTrack.MODE_STREAM);
			audioTrack.play();
			audioTrack.write(audioData, 0, bufferSizeInBytes);
			audioTrack.stop();
		} catch (Throwable t) {
			Log.d(TAG, "Playback Failed");
			Toast.makeText(context, "Playback Failed", Toast.LENGTH_SHORT).show();
		}
	}


}
