/*
 * Inflates the video info overlay into this layout and fills its text fields. The title, scale and
 * size setters write their text directly, while setFps posts a runnable that refreshes the title,
 * FPS and size lines from DataProcess. show makes the overlay visible and schedules it to hide
 * after a delay, and hide cancels that schedule.
 */
package com.eltera.ice.playback360.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.playback360.dataprocess.LogProcess;

import java.text.DecimalFormat;

/**
 * Information display UI (Title, FPS, Scale etc.)
 *
 * It should contain the elements show on OSD.
 *
 */
public class InfoView extends RelativeLayout {

    private final String TAG = "360Player-" + this.getClass().getSimpleName();

    private TextView mTitleView;

    private TextView mFpsView;

    private TextView mScaleView;

    private TextView mSizeView;

    /**
     * Posted by show and removed by both show and hide, so at most one hide is ever pending.
     */
    private Runnable mHideInfoAction = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.INVISIBLE);
        }
    };

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    private void initLayout(Context context) {
        LogProcess.d(TAG, "init layout");
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout, so findViewById on the result
        // finds the child views.
        View v = li.inflate(R.layout.video_info_view, this);
        mTitleView = (TextView) v.findViewById(R.id.title);
        mFpsView = (TextView) v.findViewById(R.id.fps);
        mScaleView = (TextView) v.findViewById(R.id.scale);
        mSizeView = (TextView) v.findViewById(R.id.size);

        bringToFront();
        requestLayout();
        invalidate();
    }

    public void show(int millisecondInterval) {
        // Cancelling first restarts the timer: with show(3000) called twice 2 s apart, the overlay
        // stays up until 3 s after the second call.
        removeCallbacks(mHideInfoAction);
        setVisibility(View.VISIBLE);
        this.bringToFront();
        this.requestLayout();
        this.invalidate();
        postDelayed(mHideInfoAction, millisecondInterval);
    }

    public void hide() {
        removeCallbacks(mHideInfoAction);
        setVisibility(View.INVISIBLE);
    }

    public void setTitle(Context context, String uri) {
        // Shows only the text after the last slash, so a/b/clip.mp4 becomes clip.mp4; a string
        // without a slash is shown whole.
        mTitleView.setText(uri.substring(uri.lastIndexOf("/") + 1));
    }

    private UpdateFpsAction mUpdateFpsAction = new UpdateFpsAction();

    private class UpdateFpsAction implements Runnable {
        int mFps;

        public void setFps(int fps) {
            mFps = fps;
        }

        @Override
        public void run() {
            setAllInfo();
        }
    }

    public void setFps(int fps) {
        mUpdateFpsAction.setFps(fps);
        // Posted through the FPS view so the text changes on the UI thread; the same runnable
        // instance is reused for every call.
        mFpsView.post(mUpdateFpsAction);
    }

    public void setScale(float scaleFactor) {
        mScaleView.setText("Zoom: " + decimalFormat(scaleFactor) + " x");
    }

    public void setSize(int videoW, int videoH, int scaledW, int scaleH, float videoRatio) {
        mSizeView.setText("original(" + videoW + "x" + videoH + ") display("
                + scaledW + "x" + scaleH + "), W/H ratio:" + videoRatio);
    }

    public void setSize(int videoW, int videoH) {
        // Float division gives the ratio, so a height of 0 yields Infinity or NaN rather than an
        // exception.
        mSizeView.setText("Size: " + videoW + "x" + videoH + ", W/H ratio:" + (videoW / (float) videoH));
    }
    public void setAllInfo(){
        mTitleView.setText("Camera: "+DataProcess.cameraId);
        mFpsView.setText("Bit Rate: " + DataProcess.bitCount + " Kbps  Frame Rate: " + DataProcess.frameCount);
        mSizeView.setText("LostPacketCount: "+DataProcess.lostPacketCount+"  Screen Size: " +DataProcess.screenWidth+" x "+DataProcess.screenHeight +"  Video Size: "+ DataProcess.video_Width + " x " + DataProcess.video_Height);
    }

    /**
     * Rounds to at most one decimal by formatting and reparsing, so 2.46 becomes 2.5, and 2 prints
     * as 2.0 through float's toString.
     */
    private static float decimalFormat(float input) {
        DecimalFormat floatFormat;
        floatFormat = new DecimalFormat("#.#");
        return Float.parseFloat(floatFormat.format(input));
    }
}
