package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Records H.264 frames and audio into a container file; every write and the final stop run in
 * order on one HandlerThread, so callers never block on file I/O.
 */
class VideoRecorder {
	
	private static final String LOG_TAG = "RtspPlayer-VideoRecorder";
	private static final String SDCARD_FOLDER_NAME = "videos";
	
	private static final int MESSAGE_RECORD_VIDEO = 0;
	private static final int MESSAGE_RECORD_AUDIO = 1;
	private static final int MESSAGE_STOP_RECORDING = 2;
	
	private String mVideoName;
	private String mThumbnailName;
	private FileOutputStream mRecordingStream;
	private VideoContainer mVideoContainer;
	
	private boolean mGotFirstIDR = false;
	
	private HandlerThread mThread = new HandlerThread("VideoRecorder");
	private Handler mHandler;
	
	/**
	 * 
	 * Constructor.
	 * 
	 * The constructor creates and initializes the instance of
	 * VideoContainer. What container instance (eg. MP4Container
	 * for MP4 file / AVIContainer for AVI file) it will create
	 * depends on the recordingPreference. After that prepareStorage
	 * is called and, if it succeeds, the initial file header is
	 * written.
	 * 
	 * @param width
	 * 		actual decoded video width
	 * @param height	
	 * 		actual decoded video height
	 * @param SPS H.264 SPS data, without any prefix E.g. 0x00000001, 0x0001 or etc.
	 * @param PPS H.264 PPS data, without any prefix E.g. 0x00000001, 0x0001 or etc.
	 * @param audio MediaDescriptor.AudioDescriptor object, containing audio setting information for RTSP
	 * @param uid
	 * 		current user id
	 * @param gid
	 * 		currnet Unit GID
	 * @param recordingPreference
	 * 		recording file format, either in AVI or MP4
	 */
	public VideoRecorder(int width,
						 int height,
						 byte[] SPS,
						 byte[] PPS,
						 MediaDescriptor.AudioDescriptor audio,
						 String uid,
						 String gid,
						 int recordingPreference) {
		// The thread must be started before getLooper() is used, or the handler has no looper to
		// attach to.
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MESSAGE_RECORD_VIDEO:
						_recordVideo((byte[]) msg.obj, msg.arg1);
						break;
					case MESSAGE_RECORD_AUDIO:
						_recordAudio((byte[]) msg.obj);
						break;
					case MESSAGE_STOP_RECORDING:
						_stop();
						break;
				}
			}
		};
		// The container must exist before prepareStorage, which picks the .mp4 or .avi extension
		// from its concrete type.
		mVideoContainer = VideoContainer.getInstance(width,
													 height,
													 SPS,
													 PPS,
													 audio,
													 recordingPreference);
		if (prepareStorage(uid, gid)) {
			try {
				mVideoContainer.writeFileHeader(mRecordingStream);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Can't write data to file!");
			}
		} else {
			// When storage fails the thread quits, so later record and stop messages are sent to a
			// dead looper and nothing is written.
			mThread.quit();
		}
	}
	
	/**
	 * 
	 * @param frame
	 * 		a com.elvefen.rtspplayer.Frame object
	 */
	public void record(Frame frame) {
		// The payload is copied because it is written later on the recorder thread while the
		// caller may reuse the frame buffer.
		byte[] data = frame.data.clone();
		int frameType = frame.type;
		// type 0 is an IDR frame, type 1 any other video frame
		if (frameType == Frame.FRAME_TYPE_I || frameType == Frame.FRAME_TYPE_P) {
			// Video is dropped until the first IDR frame, so the file always starts on a frame
			// that decodes without earlier frames.
			if (frameType == Frame.FRAME_TYPE_I) {
				mGotFirstIDR = true;
			}
			if (mGotFirstIDR) recordVideo(data, frameType);
		}
	}
	
	/**
	 * 
	 * @param audio
	 * 		a com.elvefen.rtspplayer.AudioUnit object
	 */
	public void record(AudioUnit audio) {
		byte[] data = audio.data.clone();
		// Audio before the first IDR is dropped too, so both tracks start from the same point.
		if (mGotFirstIDR) recordAudio(data);
	}
	
	/**
	 * 
	 * Stop recording and do whatever necessary to
	 * complete the recorded file.
	 */
	public void stop() {
		// Stop is queued behind earlier write messages, so every frame already sent is written
		// before the file is closed.
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP_RECORDING;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 
	 * Get the recorded video path.
	 * 
	 * @return video file name
	 */
	public String getRecordMoviePath() {
		return mVideoName;
	}
	
	/*
	 * Put the record video command to message Queue
	 */
	private void recordVideo(byte[] frame, int frameType) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_RECORD_VIDEO;
		msg.obj = frame;
		msg.arg1 = frameType;
		mHandler.sendMessage(msg);
	}
	
	/*
	 * Put the record audio command to message Queue
	 */
	private void recordAudio(byte[] audio) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_RECORD_AUDIO;
		msg.obj = audio;
		mHandler.sendMessage(msg);
	}
	
	/*
	 * Actually record video frame
	 */
	private void _recordVideo(byte[] frame, int frameType) {
		try {
			// The third argument marks a video sample; the fourth marks a key frame, which is true
			// only for type 0.
			mVideoContainer.writeSample(mRecordingStream, frame, true, frameType == Frame.FRAME_TYPE_I);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't write data to file!");
		}
	}
	
	/*
	 * Actually record audio frame
	 */
	private void _recordAudio(byte[] audio) {		
		try {
			// Audio samples are always passed as key frames.
			mVideoContainer.writeSample(mRecordingStream, audio, false, true);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't write data to file!");
		}
	}
	
	/*
	 * Actually stopping recording
	 */
	private void _stop() {
		// quit() drops any message still queued after this one; the rest of this method still runs
		// on this thread.
		mThread.quit();
		try {
			// The sequential stream is closed first so its data is on disk before the trailer is
			// appended and the header is patched through random access.
			mRecordingStream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't close file!");
		}
		
		try {
			// Two handles are opened on the same file: one appends the trailer, and one can
			// rewrite earlier bytes such as sizes in the header.
			FileOutputStream appendingStream = new FileOutputStream(mVideoName, true);
			RandomAccessFile readWriteAccess = new RandomAccessFile(mVideoName, "rw");
			mVideoContainer.writeFileTrailer(appendingStream, readWriteAccess);
			appendingStream.close();
			readWriteAccess.close();
			mVideoContainer.showLog();
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Can't find file!");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can't append data to file!");
		}
		
		// The thumbnail is made from the finished file, so it must follow the trailer; any
		// failure, including a null bitmap, is only logged.
		try {
			Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(mVideoName,
																		MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
			FileOutputStream thumbnailStream = new FileOutputStream(mThumbnailName);
			// The JPEG is saved at quality 50.
			videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 50, thumbnailStream);
			thumbnailStream.flush();
			thumbnailStream.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't save video thumbnail!");
		}
	}
	
	/*
	 * Create file for recording and open an FileOutputStream to record
	 */
	private boolean prepareStorage(String uid, String gid) {
		boolean ret = false;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File SDcardDirectory = Environment.getExternalStorageDirectory();
			// Path is <external storage>/<RtspPlayer.FOLDER_NAME>/videos/<uid>.
			String folderName = SDcardDirectory.getAbsolutePath() +
								File.separator +
								RtspPlayer.FOLDER_NAME +
								File.separator +
								SDCARD_FOLDER_NAME +
								File.separator +
								uid;
			File recordingDir = new File(folderName);
			
			if (!recordingDir.exists()) {
				recordingDir.mkdirs();
			}
			Calendar c = Calendar.getInstance();
			SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// Example: video_20240131235959_<gid>, with a timestamp that has one-second
			// resolution, so two recordings of the same gid started in the same second share a
			// name.
			String videoName = folderName + File.separator + "video_" + dataFormat.format(c.getTime()) + "_" + gid;
			
			if (mVideoContainer instanceof MP4Container) {
				mVideoName = videoName + ".mp4";
			} else {
				mVideoName = videoName + ".avi";
			}
			// The thumbnail uses the same base name as the video, with .jpg in place of the video
			// extension.
			mThumbnailName = videoName + ".jpg";
			
			try {
				// This creates or truncates the file; true is returned only when it opens.
				mRecordingStream = new FileOutputStream(mVideoName);
				ret = true;
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "Can't find file!");
			}
		} else {
			Log.e(LOG_TAG, "Can't find SDcard!");
		}
		
		return ret;
	}
}
