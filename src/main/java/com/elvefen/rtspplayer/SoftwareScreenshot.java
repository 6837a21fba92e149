/*
 * Turns a decoded RGB_565 frame buffer into a JPEG on external storage, on its own thread, and
 * reports the outcome to a ScreenshotListener. save rewinds the buffer and copies it into a new
 * bitmap. It then chooses a thumbnail or screenshot path, shrinks thumbnails through
 * getThumbnails, writes at full quality and recycles the bitmap. Thumbnails get distinct success,
 * failure and no-storage callbacks, while a screenshot ends in onScreenshotDone on every path.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class SoftwareScreenshot extends Thread {

    private static final String LOG_TAG = "RtspPlayer-SoftwareScreenshot";

    private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
    private static final String FOLDER_NAME_SCREENSHOT = "images";
    /**
     * Called on every path out of save, so it must not be null. Its callbacks run on this thread,
     * not on the caller's.
     */
    private ScreenshotListener mScreenshotListener;

    /**
     * Must hold at least width * height * 2 bytes in RGB_565 order. A shorter buffer makes the
     * pixel copy throw, which is reported as a failure.
     */
    private ByteBuffer mDecodedData;
    private int mWidth;
    private int mHeight;
    private boolean mForThumbnail;

    private String mGid;
    private String mUid;

    public SoftwareScreenshot(ByteBuffer decodedData, int width, int height, boolean isThumbnail, ScreenshotListener listener, String gid, String uid) {
        setName("SoftwareScreenshot");
        mDecodedData = decodedData;
        mWidth = width;
        mHeight = height;
        mForThumbnail = isThumbnail;
        mScreenshotListener = listener;
        mGid = gid;
        mUid = uid;
    }

    @Override
    public void run() {
        save();
    }

    private void save() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Rewinding makes the copy start at the first pixel, even if an earlier read moved the
            // buffer's position.
            mDecodedData.rewind();
            try {
                Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                bitmap.copyPixelsFromBuffer(mDecodedData);
                File SDcardDirectory = Environment.getExternalStorageDirectory();
                String folderName;
                String fileName;
                if (mForThumbnail) {
                    folderName = new StringBuilder(SDcardDirectory.getAbsolutePath())
                            .append(File.separator)
                            .append(RtspPlayer.FOLDER_NAME)
                            .append(File.separator)
                            .append(FOLDER_NAME_THUMBNAIL).toString();
                    // Thumbnails are named by gid alone and replace earlier ones. Screenshots go
                    // under a uid subfolder, with a per-second timestamp in the name.
                    fileName = new String(new StringBuilder(String.valueOf(mGid))
                            .append(".jpg").toString());
                } else {
                    folderName = new StringBuilder(SDcardDirectory.getAbsolutePath())
                            .append(File.separator)
                            .append(RtspPlayer.FOLDER_NAME)
                            .append(File.separator)
                            .append(FOLDER_NAME_SCREENSHOT)
                            .append(File.separator)
                            .append(mUid).toString();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dataFormat = new SimpleDateFormat(
                            "yyyyMMddHHmmss");
                    fileName = new String("pic_"
                            + dataFormat.format(calendar.getTime()) + "_"
                            + mGid + ".jpg");
                }

                File folder = new File(folderName);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(folder, fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                if (mForThumbnail) {
                    bitmap = getThumbnails(bitmap);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }
                bitmap.recycle();
                fileOutputStream.flush();
                fileOutputStream.close();

                // A screenshot gets onScreenshotDone whether or not it was saved, so the listener
                // cannot tell success from failure there.
                if (mForThumbnail) {
                    mScreenshotListener.onThumbnailSuccess();
                } else {
                    mScreenshotListener.onScreenshotDone();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Can't store screenshot!");
                if (mForThumbnail) {
                    mScreenshotListener.onThumbnailFailed();
                } else {
                    mScreenshotListener.onScreenshotDone();
                }
            }
        } else {
            Log.e(LOG_TAG, "Can't find SDcard!");
            if (mForThumbnail) {
                mScreenshotListener.onSDcardNotMounted();
            } else {
                mScreenshotListener.onScreenshotDone();
            }
        }
    }

    private Bitmap getThumbnails(Bitmap bitmap) {
        int width;
        int height;
        // The scale follows the frame width: 1280 or wider gives a quarter size (1280x720 becomes
        // 320x180), 640 to 1279 gives half, and narrower frames keep full size.
        if (mWidth >= 1280) {
            width = mWidth / 4;
            height = mHeight / 4;
        } else if (mWidth >= 640) {
            width = mWidth / 2;
            height = mHeight / 2;
        } else {
            width = mWidth;
            height = mHeight;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }
}
