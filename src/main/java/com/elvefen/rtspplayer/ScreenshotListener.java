/*
 * Callbacks for thumbnail and screenshot outcomes, invoked on the saving thread.
 */
package com.elvefen.rtspplayer;

interface ScreenshotListener {
    // For thumbnail
    void onSDcardNotMounted();
    void onThumbnailSuccess();
    void onThumbnailFailed();

    // For screenshot
    void onScreenshotDone();
}
