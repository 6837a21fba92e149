/*
 * Saves a Bitmap as a JPEG on external storage from its own thread. run calls save, which builds
 * the target folder and file name and creates the folder if it does not exist. save then
 * optionally shrinks the image through compressBitmap, writes it at full JPEG quality and recycles
 * the bitmap. Failures are only logged, and no caller is told the result.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class ScreenshotThread extends Thread {

    private static final String LOG_TAG = "RtspPlayer-ScreenshotThread";

    private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
    private static final String FOLDER_NAME_SCREENSHOT = "images";

    private Bitmap mBitmap;
    private boolean mIsThumbnail;
    private String mDeviceName;
    private String mUserName;

    /**
     * gid names the file, and uid names the screenshot subfolder.
     */
    public ScreenshotThread(Bitmap bitmap, boolean isThumbnail, String gid, String uid) {
        setName("ScreenshotThread");
        mBitmap = bitmap;
        mIsThumbnail = isThumbnail;
        mDeviceName = gid;
        mUserName = uid;
    }

    @Override
    public void run() {
        save();
    }

    private void save() {
        // Without mounted external storage nothing is written, and only a log line is left.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                String SDcardPath = Environment.getExternalStorageDirectory()
                        .getAbsolutePath();
                String folderName;
                String fileName;
                if (mIsThumbnail) {
                    folderName = new StringBuilder(SDcardPath)
                            .append(File.separator)
                            .append(RtspPlayer.FOLDER_NAME)
                            .append(File.separator)
                            .append(FOLDER_NAME_THUMBNAIL).toString();
                    // A thumbnail is named only by its device, so a new thumbnail for the same
                    // device replaces the old file.
                    fileName = new String(new StringBuilder(String.valueOf(mDeviceName))
                            .append(".jpg").toString());
                } else {
                    folderName = new StringBuilder(SDcardPath)
                            .append(File.separator)
                            .append(RtspPlayer.FOLDER_NAME)
                            .append(File.separator)
                            .append(FOLDER_NAME_SCREENSHOT)
                            .append(File.separator)
                            .append(mUserName).toString();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dataFormat = new SimpleDateFormat(
                            "yyyyMMddHHmmss");
                    // Names carry the time to the second. Two screenshots of one device in the
                    // same second therefore share a name, and the later one overwrites the
                    // earlier.
                    fileName = new String("pic_"
                            + dataFormat.format(calendar.getTime()) + "_"
                            + mDeviceName + ".jpg");
                }

                File folder = new File(folderName);
                if (!folder.exists()) {
                    // mkdirs also creates parent folders. If it fails, opening the stream below
                    // throws and the error is logged.
                    folder.mkdirs();
                }
                File file = new File(folder, fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                if (mIsThumbnail) {
                    compressBitmap();
                }
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                // In the screenshot case, mBitmap is the caller's own bitmap, so the caller must
                // not draw or reuse it after passing it in.
                mBitmap.recycle();

                fileOutputStream.flush();
                fileOutputStream.close();
                Log.d(LOG_TAG, "file saved at: " + folderName + File.separator + fileName);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Can't store screenshot!");
            }
        } else {
            Log.e(LOG_TAG, "Can't find SDcard!");
        }
    }

    private void compressBitmap() {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // The width picks the scale: images 1280 or wider are cut to a quarter, 640 to 1279 to a
        // half, and smaller images stay as they are. For example, 1920x1080 becomes 480x270.
        if (width >= 1280) {
            width /= 4;
            height /= 4;
            mBitmap = ThumbnailUtils.extractThumbnail(mBitmap, width, height);
        } else if (width >= 640) {
            width /= 2;
            height /= 2;
            mBitmap = ThumbnailUtils.extractThumbnail(mBitmap, width, height);
        }
    }
}
