/*
 * Gives subclass activities a cached snapshot of the display's pixel size and orientation. The
 * ScreenInfo instance is created with the activity but is filled only when onCreate and
 * onConfigurationChanged call update. Subclasses should therefore read it through getScreenInfo
 * after onCreate; before that, its width, height and orientation are all zero.
 */
package com.eltera.ice.playback360.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.eltera.ice.playback360.dataprocess.LogProcess;

public class BaseActivity extends Activity {
    private static final String TAG = "360Player-BaseActivity";

    /**
     * Created once per activity and never replaced; only its contents change on each update.
     */
    private final ScreenInfo mScreenInfo;

    public BaseActivity() {
        mScreenInfo = new ScreenInfo();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Filled after super.onCreate, because update reads this activity's window manager and
        // resources.
        mScreenInfo.update();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the snapshot on rotation or resize so that isLandscape and the sizes follow
        // the new configuration.
        mScreenInfo.update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected ScreenInfo getScreenInfo() {
        return mScreenInfo;
    }

    protected final class ScreenInfo {
        /**
         * Index 0 holds the width and index 1 the height, in pixels, as reported by the default
         * display.
         */
        private final int mScreenSize[] = new int[2];
        private int mScreenOrientation;

        protected void update() {
            final DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            mScreenSize[0] = dm.widthPixels;
            mScreenSize[1] = dm.heightPixels;
            mScreenOrientation = getResources().getConfiguration().orientation;
            LogProcess.d(TAG, toString());
        }

        protected boolean isLandscape() {
            return mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        protected int getOrientation() {
            return mScreenOrientation;
        }

        protected int getWidth() {
            return mScreenSize[0];
        }

        protected int getHeight() {
            return mScreenSize[1];
        }

        /**
         * Builds a log line such as "ScreenInfo: ORIENTATION_LANDSCAPE, 1920x1080" for a landscape
         * display of that size.
         */
        @Override
        public String toString() {
            final String str;
            switch (mScreenOrientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    str = "ScreenInfo: ORIENTATION_PORTRAIT, " + getWidth() + "x" + getHeight();
                    break;
                }
                case Configuration.ORIENTATION_LANDSCAPE: {
                    str = "ScreenInfo: ORIENTATION_LANDSCAPE, " + getWidth() + "x" + getHeight();
                    break;
                }
                case Configuration.ORIENTATION_SQUARE: {
                    str = "ScreenInfo: ORIENTATION_SQUARE, " + getWidth() + "x" + getHeight();
                    break;
                }
                // Any other orientation value, such as 0 before the first update, prints only the
                // size, for example "ScreenInfo: 0x0".
                default: {
                    str = "ScreenInfo: " + getWidth() + "x" + getHeight();
                }
            }
            return str;
        }
    }
}
