/*
 * Writes recording logs as appended UTF-8 text files in an ICE/.Log folder on external storage.
 * createDirAndFile makes a timestamped file and returns its path, which callers pass to writingLog
 * or writingSingleLineLog. writingLog starts a thread that writes a header line and then, each
 * second, any player error line plus a bit rate, frame rate and lost-packet line read from
 * DataProcess, until stopRunWritingLog clears the shared isRunWritingLog flag. Every write goes
 * through writeString, which on failure ends recording through RecordingLogProcess and stops both
 * writer threads.
 */
package com.eltera.ice.recording.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.elvefen.rtspplayer.RtspPlayer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileProcess {
	private static final String TAG = "LogFileProcess";

	// Log format Line
	public static final String LOG_STYLE = "========================";

	// Writing time interval
	private static final int WRITING_THREAD_SLEEP_TIME_FIRST = 1000;

	private static Thread runWritingSingleLineLogThread;
	private static Thread runWritingLogThread;

	private static boolean isRunWritingLog = false;
	private static String tempLoopTimes;

	private static final String SD_CARD_PATH = (Environment
			.getExternalStorageDirectory().toString()) + "/";
	private static final String SAVE_FILE_DIR = "ICE";
	private static final String SAVE_FILE_ROOT_DIR = (SD_CARD_PATH + SAVE_FILE_DIR);

	/**
	 * File names are this path plus "/" and a timestamp, so the final path has a double slash
	 * before the timestamp.
	 */
	private static final String SAVE_FILE_PATH = (SAVE_FILE_ROOT_DIR + "/.Log/");

	public static void writingSingleLineLog(final Context context,
			final String msg, final String path) {
		// One-shot thread that stamps msg with MM-dd HH:mm:ss and appends it; a second call before
		// it ends replaces the static handle, so stop reaches only the latest thread.
		runWritingSingleLineLogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String logMsg = "[ " + getDateTime(false) + " ]; " + msg
							+ "\n";
					writeString(context, logMsg, path);
				} catch (Exception e) {
					LogProcess.e(TAG, "writingSingleLineLog() Err: " + e);
				}
				stopRunWritingSingleLineLog();
			}
		});

		runWritingSingleLineLogThread.start();
	}

	/**
	 * Start write log
	 * 
	 * @param context
	 * @param loopTimes
	 * @param msg
	 *            - string msg
	 * @param path
	 *            - save file path
	 */
	public static void writingLog(final Context context, String loopTimes,
			String msg, String cameraId, String cameraName, final String path) {
		isRunWritingLog = true;
		
		// Blocks the calling thread for 500 ms before the writer thread is created.
		SystemClock.sleep(500);
		
		tempLoopTimes = loopTimes;
		// Example: loopTimes "3" gives the header prefix "(Run 3)", while "0" gives no prefix; a
		// null loopTimes throws here.
		if (loopTimes.equals("0")) {
			tempLoopTimes = "";
		} else {
			tempLoopTimes = "(Run " +loopTimes+ ")";
		}
		
		final String tempCameraId = cameraId;
		final String tempCameraName = cameraName;
		
		
		runWritingLogThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LogProcess.d(TAG, "writingLogLog[ "+tempCameraId+" ("+tempCameraName+") ]: Start");
					
					// Example with id 1 and name Front: "(Run 3)======================== 1 (Front
					// ) ========================".
					String logTitle = tempLoopTimes + LOG_STYLE + " " + tempCameraId+" (" +tempCameraName+" )"+" " + LOG_STYLE + "\n";
					writeString(context, logTitle, path);
					
					// The flag is checked only after each sleep-and-write round, so after
					// stopRunWritingLog one more status line can still be written before the
					// closing blank line.
					while (isRunWritingLog) {
						SystemClock.sleep(WRITING_THREAD_SLEEP_TIME_FIRST);
						writingErrorMsg(context, path);

						// Line form: [ MM-dd HH:mm:ss ]; ["Bit Rate", "512 Kbps"]; ["Frame Rate",
						// "30"]; ["LostPacketCount", "0"];
						String dataCount = "[ " + getDateTime(false) + " ]; "
								+ "[\"Bit Rate\", \"" + DataProcess.bitCount+ " Kbps\"]; "
								+ "[\"Frame Rate\", \"" + DataProcess.frameCount+ "\"]; "
								+ "[\"LostPacketCount\", \"" + DataProcess.lostPacketCount+ "\"];\n";

						writeString(context, dataCount, path);
					}
					
					// A blank line separates this run's block from the next header appended to the
					// same file.
					String logDoneTitle = "\n";
					writeString(context, logDoneTitle, path);
					
					LogProcess.d(TAG, "writingLogLog[ "+tempCameraId+" ("+tempCameraName+") ]: Done");
				} catch (Exception e) {
					LogProcess.e(TAG, "writingLog() Err: " + e);
				}

			}
		});

		runWritingLogThread.start();
	}

	private static void writingErrorMsg(Context context, String path) {
		// -1 means no error; any other value adds one error line per loop round while it stays
		// set, and codes without a case get the generic Cannot play video line.
		if (DataProcess.playerErrStatus != -1) {
			switch (DataProcess.playerErrStatus) {
			case RtspPlayer.ERROR_CONNECTION_FAILED:
				LogProcess.d(TAG, "writingErrorMsg Err ==> Connection failed");
				writeString(context, "Connection failed()\n", path);
				break;
			case RtspPlayer.ERROR_TIMEOUT:
				LogProcess.d(TAG, "writingErrorMsg Err ==> Time Out");
				writeString(context, "Time Out()\n", path);
				break;
			case RtspPlayer.ERROR_DISCONNECTED:
				// A disconnect is not written to the log
				break;
			case RtspPlayer.ERROR_VIDEO_CODEC_NOT_SUPPORT:
				LogProcess.d(TAG, "writingErrorMsg Err ==> Codec not support");
				writeString(context, "Codec not support()\n", path);
				break;
			case CameraStatusDataProcess.CANNOT_CONNECT_IPCAM:
				LogProcess
						.d(TAG, "writingErrorMsg Err ==> Connect to ipcam fail");
				writeString(context, "Connect to ipcam fail()\n", path);
				break;
			default:
				LogProcess.d(TAG, "writingErrorMsg Err ==> Cannot play video");
				writeString(context, "Cannot play video()\n", path);
				break;
			}
		}
	}

	/**
	 * Create folder and file
	 * 
	 * @return Returns path
	 */
	public static String createDirAndFile() {
		// Returns an empty string if the file already existed or creation failed;
		// writeStringProcess refuses an empty path, so later writes fail and trigger writeString's
		// shutdown.
		String logPath = SAVE_FILE_PATH + getDateTime() + ".txt";
		String re = "";
		try {
			// The root must exist before .Log because mkdir makes only the last directory; a
			// failed mkdir shows up as an IOException from createNewFile.
			File saveRootPath = new File(SAVE_FILE_ROOT_DIR);
			if (!saveRootPath.exists()) {
				LogProcess
						.d(TAG, "createDir: " + saveRootPath.toString());
				saveRootPath.mkdir();
			}

			File savePath = new File(SAVE_FILE_PATH);
			if (!savePath.exists()) {
				LogProcess.d(TAG, "createDir: " + savePath.toString());
				savePath.mkdir();
			}

			File lofFile = new File(logPath);
			if (!lofFile.exists()) {
				LogProcess.d(TAG, "createFile");
				lofFile.createNewFile();
				LogProcess.d(TAG,	"createDirAndFile() ==> Log Path: " + lofFile.toString());
				re = logPath.toString();
			}
		} catch (IOException e) {
			LogProcess.e(TAG, "createDirAndFile() Err: " + e);
		}
		return re;
	}

	/**
	 * Write in to file
	 * 
	 * @param context
	 * 
	 * @param strWrite
	 *            - write string
	 * @param path
	 *            - save file path
	 */
	private static void writeString(Context context, String strWrite,
			String path) {
		// On failure: end the recording log, stop the single-line thread, then clear the loop flag
		// and handle; the sleeps hold the writer thread that hit the error for about 1.1 s in
		// total.
		if (!writeStringProcess(strWrite, path, "utf8", true)) {

			RecordingLogProcess.EndRecordingLogByIoErr("");

			SystemClock.sleep(50);

			stopRunWritingSingleLineLog();

			SystemClock.sleep(50);

			stopRunWritingLog();

			LogProcess.e(TAG, "writeString() File Err: ");
			
			SystemClock.sleep(1000);
		}
	}

	/**
	 * Write string in file
	 * 
	 * @param strWrite
	 *            - write string
	 * @param path
	 *            - save folder path and file name
	 * @param charsetName
	 *            - english: "utf8" <br>
	 *            chinese: "big5", "gb2312"
	 * @param isAppend
	 *            - contine last string
	 * @return - is save success
	 */
	private static boolean writeStringProcess(String strWrite, String path,
			String charsetName, boolean isAppend) {
		// Returns false without writing for empty text or path, and also when the file does not
		// exist, since this method never creates it; isAppend true keeps earlier lines.
		if (strWrite.equals("") || path.equals(""))
			return false;

		BufferedWriter buffWrite = null;
		boolean isPass = false;

		File appFile = new File(path);
		try {
			if (appFile.exists()) {
				buffWrite = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(appFile, isAppend), charsetName));
				buffWrite.write(strWrite);
				buffWrite.close();
				isPass = true;
			}
		} catch (IOException e) {
			// The writer is closed if it was opened before the error; false is returned either
			// way.
			if (buffWrite != null) {
				try {
					buffWrite.close();
					buffWrite = null;
				} catch (IOException e2) {
					LogProcess.e(TAG, "writeStringProcess() Err: " + e2);
					e2.printStackTrace();
				}
			} else {
				LogProcess.e(TAG, "writeStringProcess() Err: " + e);
			}
			isPass = false;
		}

		return isPass;
	}

	@SuppressLint("SimpleDateFormat")
	private static String getDateTime() {
		return getDateTime(true);
	}

	/**
	 * @param isEnableFolderSign
	 *            - add "/" before time string for folder
	 */
	@SuppressLint("SimpleDateFormat")
	private static String getDateTime(boolean isEnableFolderSign) {
		// true gives "/" plus yy_MM_dd_HH-mm-ss for file names, false gives MM-dd HH:mm:ss for
		// line stamps, both in the default time zone; a new formatter per call means the two
		// writer threads never share one.
		String DateTimeFormat;
		if (isEnableFolderSign) {
			DateTimeFormat = "yy_MM_dd_HH-mm-ss";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					DateTimeFormat);
			String date = simpleDateFormat.format(new Date());
			return "/" + date;
		} else {
			DateTimeFormat = "MM-dd HH:mm:ss";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					DateTimeFormat);
			return simpleDateFormat.format(new Date());
		}
	}

	public static void stopRunWritingSingleLineLog() {
		if (runWritingSingleLineLogThread != null) {
			// SystemClock.sleep ignores interrupts, so this mainly drops the handle to the current
			// single-line thread.
			runWritingSingleLineLogThread.interrupt();
			runWritingSingleLineLogThread = null;
		}
	}

	public static void stopRunWritingLog() {
		if (runWritingLogThread != null) {
			// The flag is cleared before the interrupt so the loop exits at its next check, and
			// the handle is nulled so a repeated call does nothing.
			isRunWritingLog = false;
			runWritingLogThread.interrupt();
			runWritingLogThread = null;
		}
	}
}
