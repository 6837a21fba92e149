/*
 * Saves a captured frame as a JPEG on external storage, either as a user photo or as a small
 * per-camera thumbnail. getBitmap() arms a capture by storing the context, the toast handler and
 * the mode in static fields and raising isScreenshot. setPix() later reads the public mBt buffer
 * at mWidth×mHeight, reorders the pixels into mBt2 on a new thread and hands the resulting bitmap
 * to SavePNG(), which resizes, writes, reports and recycles. isScreenshotRuning spans the whole
 * sequence: getBitmap() sets it and the worker thread clears it.
 */
package com.eltera.ice.playback360.process;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.eltera.ice.R;
import com.eltera.ice.playback.util.ToastHandler;
import com.eltera.ice.playback360.dataprocess.CameraStatusDataProcess;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.FileProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;
import com.eltera.ice.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveImage {

    private static final String TAG = "360Player-SaveImage";
    private static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().toString() + "/";
    public static final String SAVE_FILE_DIR = "ICE";
    private static final String SAVE_FILE_PATH_BY_USE = SD_CARD_PATH + SAVE_FILE_DIR;
    /**
     * Thumbnails go into a hidden folder below the user folder, with one subfolder per user id.
     */
    public static final String SAVE_FILE_PATH_BY_SYSTEM = SD_CARD_PATH + SAVE_FILE_DIR + "/.thumnail/";
    /**
     * Row-major ARGB buffers of mWidth*mHeight entries: mBt is the source and mBt2 the
     * destination; setPix() uses both without checking their lengths.
     */
    public static int[] mBt, mBt2;
    public static int mWidth = 0, mHeight = 0;
    private static Bitmap inBitmap;
    private static Context mContext;
    /**
     * userUse picks photo or thumbnail mode and also gates toasts; isSaveDone carries SavePNG's
     * success from the try block to the reporting step.
     */
    private static boolean userUse, isSaveDone = false;
    private static ToastHandler mToastHandler;
    /**
     * While true, getBitmap() ignores new requests; every exit path of the setPix() worker clears
     * it.
     */
    public static boolean isScreenshotRuning = false;
    public static final boolean isUserUse = true;
    public static boolean isScreenshot = false;

    /**
     * Fixed output sizes; SavePNG scales each axis separately to reach them, so aspect ratio is
     * not kept.
     */
    private static final int ICE_MINI_HEIGH_SIZE = 720;
    private static final int ICE_MINI_WIDTH_SIZE = 1280;
    private static final int ICE_HEIGH_SIZE = 640;
    private static final int ICE_WIDTH_SIZE = 1280;
    private static final int DEFAULT_THUMBNAIL_HEIGH_SIZE = 187;
    private static final int DEFAULT_THUMBNAIL_WIDTH_SIZE = 320;

    /**
     * The isUserUse parameter hides the constant field of the same name.
     */
    public static void getBitmap(Context context, ToastHandler toastHandler, boolean isUserUse) {

        LogProcess.i(TAG, "getBitmap()");
        if (!SaveImage.isScreenshotRuning) {
            SaveImage.isScreenshotRuning = true;
            SaveImage.mContext = context;
            // Has to come after mContext is set, because createDir() reads the user id from it.
            SaveImage.createDir();
            SaveImage.userUse = isUserUse;
            SaveImage.mToastHandler = toastHandler;
            isScreenshot = true;
        } else
            LogProcess.i(TAG, "isScreenshotRuning" + SaveImage.isScreenshotRuning + "(try again)");
    }

    /**
     * mkdir() creates one level only, so the folders are made parent first; a failed mkdir() is
     * not checked.
     */
    private static void createDir() {
        File f = new File(SAVE_FILE_PATH_BY_USE);
        if (!f.exists()) {
            LogProcess.d(TAG, "SAVE_FILE_PATH_BY_USE" + "createDir");
            f.mkdir();
        }
        File f2 = new File(SAVE_FILE_PATH_BY_SYSTEM);
        if (!f2.exists()) {
            LogProcess.d(TAG, "SAVE_FILE_PATH_BY_SYSTEM" + "createDir");
            f2.mkdir();
        }
        File f3 = new File(SAVE_FILE_PATH_BY_SYSTEM + Utility.getUserId(mContext) + "/");
        if (!f3.exists()) {
            LogProcess.d(TAG, "createDir" + f3);
            f3.mkdir();
        }
    }

    /**
     * Sizes the bitmap to a fixed target per mode, e.g. a 1920×1080 frame becomes 1280×720 on
     * "ice-mini" (both factors 0.667), 1280×640 otherwise (factors 0.667 and 0.593), and a 320×187
     * thumbnail in system mode.
     */
    private static void SavePNG(Bitmap mBit) {

        String savePath = "";
        Bitmap resizedBitmap = mBit;
        try {
            if (userUse) {
                // getDateTime() starts with "/", which separates the folder from the file name.
                savePath = SAVE_FILE_PATH_BY_USE + getDateTime() + ".jpg";
                int width = mBit.getWidth();
                int height = mBit.getHeight();
                float scaleWidth = 0;
                float scaleHeight = 0;
                if(DataProcess.deviceType.equals("ice-mini")) {
                    scaleWidth = (float) ICE_MINI_WIDTH_SIZE / width;
                    scaleHeight = (float) ICE_MINI_HEIGH_SIZE / height;
                }else{
                    scaleWidth = (float) ICE_WIDTH_SIZE / width;
                    scaleHeight = (float) ICE_HEIGH_SIZE / height;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(mBit, 0, 0, width, height, matrix, true);
            } else {
                savePath = SAVE_FILE_PATH_BY_SYSTEM + Utility.getUserId(mContext) + "/" + DataProcess.cameraId;
                // Removes the _180 and _0 files for this camera before the new file name gets the
                // current angle.
                delThumbnail(savePath);
                savePath = savePath + "_" + CameraStatusDataProcess.getCameraAngle() + ".jpg";
                int width = mBit.getWidth();
                int height = mBit.getHeight();
                float scaleWidth = (float) DEFAULT_THUMBNAIL_WIDTH_SIZE / width;
                float scaleHeight = (float) DEFAULT_THUMBNAIL_HEIGH_SIZE / height;
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                resizedBitmap = Bitmap.createBitmap(mBit, 0, 0, width, height, matrix, true);
            }
            Log.d(TAG, "width : " + resizedBitmap.getWidth() + ", height : " + resizedBitmap.getHeight());
            SystemClock.sleep(400);
            FileOutputStream out = new FileOutputStream(savePath);
            // Written as JPEG at quality 80.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            isSaveDone = true;
        } catch (Exception e) {
            isSaveDone = false;
            e.printStackTrace();
            sendToast(mContext.getString(R.string.player_screenshot_save_fail) + savePath);
        } catch (OutOfMemoryError e) {
            isSaveDone = false;
            e.printStackTrace();
            sendToast(mContext.getString(R.string.player_screenshot_save_fail) + savePath);
        }

        // Only user photos are sent to the media scanner; the flag is reset so the next save
        // starts false.
        if (isSaveDone) {
            if (userUse) {
                reScanMedia(savePath);
            }
            isSaveDone = false;
            sendToast(mContext.getString(R.string.player_screenshot_save_done) + savePath);
        }
        // When called from setPix(), inBitmap and mBit are the same object, and createBitmap can
        // return its source unchanged; the isRecycled() checks keep any object from being recycled
        // twice.
        if (inBitmap != null && !inBitmap.isRecycled()) {
            inBitmap.recycle();
            LogProcess.d(TAG, "inBitmap" + "inBitmap.isRecycled() = " + inBitmap.isRecycled());
            inBitmap = null;
            LogProcess.d(TAG, "inBitmap" + " = " + inBitmap);
        }
        if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
            resizedBitmap.recycle();
            LogProcess.d(TAG, "bmpTemp" + "bmpTemp.isRecycled() = " + resizedBitmap.isRecycled());
            resizedBitmap = null;
            LogProcess.d(TAG, "bmpTemp" + " = " + resizedBitmap);
        }
        if (mBit != null && !mBit.isRecycled()) {
            mBit.recycle();
            LogProcess.d(TAG, "bmp" + "bmp.isRecycled() = " + mBit.isRecycled());
            mBit = null;
            LogProcess.d(TAG, "bmp" + " = " + mBit);
        }

    }

    /**
     * Builds the same base path as the thumbnail branch of SavePNG; a null context does nothing.
     */
    public static void delThumbnail(Context context, String cameraID) {
        if (context != null) {
            delThumbnail(SAVE_FILE_PATH_BY_SYSTEM + Utility.getUserId(context) + "/" + cameraID);
        }
    }

    private static void delThumbnail(String path) {
        LogProcess.i(TAG, "delThumbnail(get path):" + path);
        String check = path + "_180.jpg";
        FileProcess.delFile(check);
        LogProcess.i(TAG, "delThumbnail:" + check);
        check = path + "_0.jpg";
        FileProcess.delFile(check);
        LogProcess.i(TAG, "delThumbnail:" + check);
    }

    /**
     * Nothing runs unless both dimensions are positive, and in that case isScreenshotRuning is
     * left as it is.
     */
    public static void setPix(Context context) {
        mContext = context;
        if (context != null && mWidth > 0 && mHeight > 0) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Missing buffers end the capture at once, so that getBitmap() can arm a
                        // new one.
                        if (mBt != null && mBt2 != null) {
                            // swap the channels in bits 0-7 and 16-23 and flip the rows vertically
                            for (int y = 0; y < mHeight; y++) {
                                for (int x = 0; x < mWidth; x++) {
                                    // E.g. pixel 0xFF112233 gives r 0x11 and b 0x330000 and
                                    // becomes 0xFF332211; with mHeight 4, source row 0 goes to row
                                    // 3.
                                    int pix = mBt[mWidth * y + x];
                                    int r = (pix >> 16) & 0xff;
                                    int b = (pix << 16) & 0xff0000;
                                    pix = (pix & 0xff00ff00) | r | b;
                                    mBt2[mWidth * (mHeight - y - 1) + x] = pix;
                                }
                            }
                            inBitmap = null;
                            // RGB_565 drops alpha and keeps 5/6/5 bits per channel.
                            inBitmap = Bitmap.createBitmap(mBt2, mWidth, mHeight, Bitmap.Config.RGB_565);
                            SavePNG(inBitmap);

                            SystemClock.sleep(300);
                            mBt = null;
                            mBt2 = null;
                            // Buffers are released and the flag is cleared only after the save has
                            // finished.
                            isScreenshotRuning = false;
                        } else {
                            isScreenshotRuning = false;
                        }
                    } catch (Exception e) {
                        mBt = null;
                        mBt2 = null;
                        if (inBitmap != null) {
                            if (!inBitmap.isRecycled()) {
                                inBitmap.recycle();
                                inBitmap = null;
                            }
                        }
                        isScreenshotRuning = false;
                        e.printStackTrace();
                    }
                }

            });
            thread.start();

        }
    }

    /**
     * Posts the text under the "getStatus" key; thumbnail saves and a missing handler post
     * nothing.
     */
    private static void sendToast(String save) {
        if (mToastHandler != null) {
            if (userUse) {
                Message msg = mToastHandler.obtainMessage();
                Bundle b = new Bundle();
                String Status = save;
                b.putString("getStatus", Status);
                msg.setData(b);
                mToastHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Two-digit year, month and day, then 24-hour time to the second; two captures in the same
     * second get the same name, and the later one overwrites the earlier.
     */
    private static String getDateTime() {
        String result;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss");
        Date date = new Date();
        result = sdf.format(date);
        return "/" + result;
    }

    private static void reScanMedia(String path) {
        File file = new File(path);
        IntentFilter localIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        localIntentFilter.addDataScheme("file");
        if (path != null) {
            Uri localUri = Uri.fromFile(file);
            // The scan broadcast for the file Uri makes the new image visible to media apps.
            Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            localIntent.setData(localUri);
            mContext.sendBroadcast(localIntent);
        }
    }

}
