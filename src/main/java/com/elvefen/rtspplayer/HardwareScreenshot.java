/*
 * Runs on its own thread to turn one encoded frame into a JPEG on external storage. run decodes
 * the NAL data with a fresh ffmpeg instance into a two-byte-per-pixel buffer. save then wraps that
 * buffer in an RGB_565 bitmap and writes it either as a thumbnail named by gid or as a
 * time-stamped screenshot in a folder per uid. Thumbnail requests report success, failure or
 * missing storage to the ScreenshotListener, while screenshot requests get onScreenshotDone
 * whatever the outcome.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.FFmpeg.ffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class HardwareScreenshot extends Thread {
    private static final String LOG_TAG = "RtspPlayer-HardwareScreenshot";
    private static final String FOLDER_NAME_SCREENSHOT = "images";
    private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
    private byte[] mNalUnit;
    private byte[] mImagePixel;
    private int mWidth;
    private int mHeight;
    private boolean mForThumbnail;
    private ScreenshotListener mScreenshotListener;
    private ffmpeg codec;
    private String mGid;
    private String mUid;

    public HardwareScreenshot(byte[] NalUnit, int width, int height, boolean forThumbnail,
            ScreenshotListener listener, String gid, String uid) {
        setName("HardwareScreenshot");
        mNalUnit = NalUnit;
        mWidth = width;
        mHeight = height;
        mForThumbnail = forThumbnail;
        mScreenshotListener = listener;
        mGid = gid;
        mUid = uid;
    }

    @Override
    public void run() {
        // Every path through run and save makes exactly one listener callback.
        boolean decodeSuccess = this.decodeIframe();
        if (decodeSuccess) {
            this.save();
        } else {
            // send event to service
            if (mForThumbnail) {
                mScreenshotListener.onThumbnailFailed();
            } else {
                mScreenshotListener.onScreenshotDone();
            }
        }
    }

    private boolean decodeIframe() {
        // Success means Init and both DecoderNal calls finished without throwing; the count
        // returned by DecoderNal is not used.
        boolean decodeSuccess = false;
        // Two bytes per pixel matches RGB_565 in save: 1280x720 gives 1,843,200 bytes.
        mImagePixel = new byte[mWidth * mHeight * 2];

        // decode current frame
        try {
            codec = new ffmpeg();
            codec.Init(mWidth, mHeight);

            // decode twice to make sure it will get pixel data
            codec.DecoderNal(mNalUnit, mNalUnit.length, mImagePixel);
            codec.DecoderNal(mNalUnit, mNalUnit.length, mImagePixel);
            codec.Destroy();
            decodeSuccess = true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "fail to decode current frame for screenshot!");
        }
        return decodeSuccess;
    }

    private void save() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            try {
                // create bitmap
                Bitmap bitmap = Bitmap
                        .createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
                // For RGB_565, copyPixelsFromBuffer needs width*height*2 bytes, which is exactly
                // the size of mImagePixel.
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mImagePixel));

                // create folder and file
                File SDcardDirectory = Environment
                        .getExternalStorageDirectory();
                String path, fileName;
                if (mForThumbnail) {
                    // Gid g1 gives thumbnails/g1.jpg under FOLDER_NAME on external storage, so a
                    // later thumbnail for the same gid overwrites it.
                    path = new StringBuilder().append(SDcardDirectory.getAbsolutePath())
                            .append(File.separator).append(RtspPlayer.FOLDER_NAME)
                            .append(File.separator).append(FOLDER_NAME_THUMBNAIL).toString();
                    fileName = new String(mGid + ".jpg");
                } else {
                    path = new StringBuilder().append(SDcardDirectory.getAbsolutePath())
                            .append(File.separator).append(RtspPlayer.FOLDER_NAME)
                            .append(File.separator).append(FOLDER_NAME_SCREENSHOT)
                            .append(File.separator).append(mUid).toString();
                    Calendar calendar = Calendar.getInstance();
                    // The stamp has one-second resolution, so two screenshots for one gid within
                    // the same second get the same file name.
                    SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    fileName = new String("pic_" + dataFormat.format(calendar.getTime()) + "_" + mGid + ".jpg");
                }

                File folder = new File(path);
                // mkdirs also creates missing parents. If the folder still cannot be made,
                // FileOutputStream throws and the catch below reports it.
                if (!folder.exists())
                    folder.mkdirs();
                File file = new File(folder, fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);

                // compress and save as JPEG file
                if (mForThumbnail) {
                    // Both branches use quality 100; only thumbnails are scaled first.
                    bitmap = this.getThumbnails(bitmap);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                }

                // For thumbnails this frees the scaled bitmap that was written.
                bitmap.recycle();
                fileOutputStream.flush();
                fileOutputStream.close();

                // send event to service
                if (mForThumbnail) {
                    mScreenshotListener.onThumbnailSuccess();
                } else {
                    mScreenshotListener.onScreenshotDone();
                }
            } catch (Exception e) {
                // Any failure after the storage check, such as file creation or compression, lands
                // here.
                Log.e(LOG_TAG, "Can't store screenshot!");

                // send event to service
                if (mForThumbnail) {
                    mScreenshotListener.onThumbnailFailed();
                } else {
                    mScreenshotListener.onScreenshotDone();
                }
            }
        } else {
            Log.e(LOG_TAG, "Can't find SDcard!");

            // send event to service
            if (mForThumbnail) {
                mScreenshotListener.onSDcardNotMounted();
            } else {
                mScreenshotListener.onScreenshotDone();
            }
        }
    }

    private Bitmap getThumbnails(Bitmap bitmap) {
        // get width and height in order to resize thumbnail image
        int width, height;
        // 1920x1080 becomes 480x270 and 800x600 becomes 400x300; widths under 640 keep their size.
        // extractThumbnail scales and center-crops to the target size.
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
