/*
 * Shown when the app cannot reach the camera. It plays a looping picture guide to resetting the
 * camera with a pin. The layout is chosen by whether the SSID stored in GlobalValue contains
 * "MINI_"; both branches bind the same four image roles, so the animation code works with either.
 * OK returns to MainList, and Help opens a help page in a browser, with a separate URL when the
 * locale's country is JP. moveToRight drives the loop, and each cycle schedules the next.
 */
package com.eltera.ice.addcamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.MainList;
import com.eltera.ice.R;
import com.eltera.ice.playback360.view.BaseActivity;
import com.eltera.ice.util.GlobalValue;

public class UnableToConnectICEActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    private ImageView ivLed;
    private ImageView ivResetSmall;
    private ImageView ivResetBig;
    private ImageView ivPin;
    private String helpURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalValue global = (GlobalValue) getApplicationContext();
        Log.d(TAG, "ADD device connected ssid: " + global.getCameraSSID());

        // The match is on "contains", not a prefix, so "MINI_" anywhere in the SSID picks the mini
        // layout.
        if (global.getCameraSSID().contains("MINI_")) {
            setContentView(R.layout.unable_to_connect_camera_mini);
            ivLed = (ImageView) findViewById(R.id.ivMiniLed);
            ivResetSmall = (ImageView) findViewById(R.id.ivMiniResetSmall);
            ivResetBig = (ImageView) findViewById(R.id.ivMiniResetBig);
            ivPin = (ImageView) findViewById(R.id.ivMiniPin);
        } else {
            setContentView(R.layout.unable_to_connect_camera);
            ivLed = (ImageView) findViewById(R.id.iv360Led);
            ivResetSmall = (ImageView) findViewById(R.id.iv360ResetSmall);
            ivResetBig = (ImageView) findViewById(R.id.iv360ResetBig);
            ivPin = (ImageView) findViewById(R.id.iv360Pin);

        }
        initActionBar();
        moveToRight();

    }

    private void initActionBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getResources().getString(R.string.addCamera));
        // The side icons are hidden, so OK and Help are the only actions offered.
        findViewById(R.id.ivLeft).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivRight).setVisibility(View.INVISIBLE);

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                startActivity(new Intent(this, MainList.class));
                finish();
                break;

            case R.id.btnHelp:
                // Only the region code is compared; for example, ja_JP yields the JP URL, while
                // plain "ja" with no country falls back to the default.
                if (getResources().getConfiguration().locale.getCountry().equals("JP")) {
                    helpURL = getResources().getString(R.string.help_url_for_jp);
                } else {
                    helpURL = getResources().getString(R.string.help_url);
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpURL)));
                break;

        }

    }

    /**
     * One cycle: LED on and small circle while the pin slides in for 1.5 s; big circle at the end;
     * LED off 4 s later; a new cycle 1.5 s after that, or about 7 s per round.
     */
    public void moveToRight() {
        Log.d(TAG, "moveToRight()");
        showLed(true);
        showBigResetCircle(false);

        // slide the pin in from the left toward the reset hole
        Animation pinAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.6f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // The pin starts 0.6 of its own width left of its laid-out spot and ends on it, with Y
        // fixed; for example, a 100 px pin starts 60 px left.
        long duration = 1500L;
        pinAnimation.setDuration(duration);
        // Fill-after holds the pin at its end offset, which is zero, so clearing the animation
        // later causes no visible jump.
        pinAnimation.setFillAfter(true);
        pinAnimation.setFillEnabled(true);
        ivPin.startAnimation(pinAnimation);
        // The listener is attached right after the start, yet it still gets the end event, which
        // fires on a later frame.
        pinAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                ivPin.clearAnimation();
                showBigResetCircle(true);
                // These Handlers are created on the UI thread, so the delayed steps run there and
                // may touch the views.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showLed(false);
                        Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                moveToRight();
                            }
                        }, 1500L);
                    }
                }, 4000L);

            }
        });

    }

    /**
     * Exactly one of the two circles is visible at any time: the small one during the slide and
     * the big one after it.
     */
    private void showBigResetCircle(boolean isShowBig) {
        ivResetSmall.setVisibility(isShowBig ? View.INVISIBLE : View.VISIBLE);
        ivResetBig.setVisibility(isShowBig ? View.VISIBLE : View.INVISIBLE);
    }

    private void showLed(boolean isShowLed) {
        ivLed.setVisibility(isShowLed ? View.VISIBLE : View.INVISIBLE);
    }
}
