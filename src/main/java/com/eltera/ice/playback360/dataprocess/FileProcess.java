package com.eltera.ice.playback360.dataprocess;

import java.io.File;

/**
 * For process file.
 * 
 */
public class FileProcess {

	private static final String TAG = "360Player-FileProcess";

	/**
	 * Clear file by the assign path.
	 *  
	 * @param Path file path.
	 */
	public static void delFile(String Path) {
		LogProcess.d(TAG, "delFile(get path):" + Path);
		try {
			// The result of delete() is not checked, so the "Del done" log line appears even when
			// deletion fails.
			File myFile = new File(Path);
			if (myFile.exists()) {
				myFile.delete();
				LogProcess.d(TAG, "delFile:" + myFile.toString() + " @@@ Del done!!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
