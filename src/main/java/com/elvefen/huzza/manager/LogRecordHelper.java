/*
 * Appends timestamped lines to a ".log" file named by the caller, or deletes that file, inside an
 * "EasyHuzzaManager" folder at the root of external storage. Both public methods delegate to
 * private helpers that rebuild the same path after checking that storage is mounted. If storage is
 * not mounted, or any exception is thrown, they log an error and return, so callers never see a
 * failure. Writing creates the folder when it is absent, and deleting leaves the folder in place.
 */
package com.elvefen.huzza.manager;

import android.os.Environment;

import com.elvefen.huzza.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogRecordHelper {
    private static final String LOG_TAG = "EasyHuzzaManager-" + "LogRecordHelper";
    private static final String FOLDER_NAME = "EasyHuzzaManager";

    public static void clear(String fileName) {
        delete(fileName);
    }

    public static void write(String fileName, String msg) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Gives local time down to the millisecond, with a hyphen before the milliseconds; this
        // string starts each log entry.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss-SSS");
        String time = dataFormat.format(cal.getTime());
        write(fileName, msg, time);
    }

    private static void delete(String fileName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String sdCardPath = Environment.getExternalStorageDirectory().getPath();

                String dirName = sdCardPath + File.separator + FOLDER_NAME + File.separator;
                // A fileName of "app" maps to "app.log" in the folder. The private write helper
                // builds the path the same way, so change both together.
                String saveFile = new String(fileName + ".log");

                File dir = new File(dirName);
                if (dir.exists()) {
                    File file = new File(dir, saveFile);

                    if (file.exists()) {
                        file.delete();

                        Log.d(LOG_TAG, "file deleted");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Can't delete file!");
            }
        } else {
            Log.e(LOG_TAG, "Can't find storage!");
        }
    }

    private static void write(String fileName, String msg, String time) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String sdCardPath = Environment.getExternalStorageDirectory().getPath();

                String dirName = sdCardPath + File.separator + FOLDER_NAME + File.separator;
                String saveFile = new String(fileName + ".log");

                File dir = new File(dirName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(dir, saveFile);

                // The second argument opens the file in append mode, so earlier entries are kept.
                // Each entry is the time, a space, the message and CRLF, encoded with the platform
                // default charset.
                FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                fileOutputStream.write(time.getBytes());
                fileOutputStream.write(" ".getBytes());
                fileOutputStream.write(msg.getBytes());
                fileOutputStream.write("\r\n".getBytes());
                fileOutputStream.flush();
                fileOutputStream.close();

                Log.d(LOG_TAG, "file write");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Can't write file!");
            }
        } else {
            Log.e(LOG_TAG, "Can't find storage!");
        }
    }
}
