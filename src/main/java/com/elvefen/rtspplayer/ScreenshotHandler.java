/*
 * Hands a bitmap to a new ScreenshotThread, so that encoding and file writing run off the caller's
 * thread.
 */
package com.elvefen.rtspplayer;

import android.graphics.Bitmap;

class ScreenshotHandler {

    static void screenshot(Bitmap bitmap, boolean isThumbnail, String gid, String uid) {
        ScreenshotThread thread = new ScreenshotThread(bitmap, isThumbnail, gid, uid);
        thread.start();
    }
}
