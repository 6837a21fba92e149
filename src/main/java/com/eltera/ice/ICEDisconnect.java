/*
 * Plays a looping animated hint on a device illustration, using one of two layouts picked by the
 * "devType" extra. onCreate binds the four animated image views to ids from the chosen layout,
 * sets the title from "camera_name" and starts moveToRight. Each cycle shows the LED and the small
 * circle and slides the pin in over 1500 ms. At the end of the slide it shows the big circle,
 * hides the LED 4000 ms later and restarts after another 1500 ms, so one loop lasts about 7000 ms.
 */
package com.eltera.ice;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 接線提醒
 */
public class ICEDisconnect extends BasicActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * These are bound to different ids per layout, but the animation methods use them without
     * knowing which layout is shown.
     */
    private ImageView ivLed, ivResetSmall, ivResetBig, ivPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Java assertions are off unless enabled at runtime, so a missing extras bundle fails at
        // the next line instead.
        assert bundle != null;
        String deviceType = bundle.getString("devType");
        String title = bundle.getString("camera_name");

        // Calling equals on the literal means a null device type does not throw, and any value
        // other than "ice-mini" gets the 360 layout.
        if("ice-mini".equals(deviceType)) {
            setContentView(R.layout.camera_disconnect_mini);
            ivLed = (ImageView) findViewById(R.id.ivMiniLed);
            ivResetSmall = (ImageView) findViewById(R.id.ivMiniResetSmall);
            ivResetBig = (ImageView) findViewById(R.id.ivMiniResetBig);
            ivPin = (ImageView) findViewById(R.id.ivMiniPin);
        } else {
            setContentView(R.layout.camera_disconnect_360);
            ivLed = (ImageView) findViewById(R.id.iv360Led);
            ivResetSmall = (ImageView) findViewById(R.id.iv360ResetSmall);
            ivResetBig = (ImageView) findViewById(R.id.iv360ResetBig);
            ivPin = (ImageView) findViewById(R.id.iv360Pin);
        }

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);

        ImageView ivLeft = (ImageView) findViewById(R.id.ivLeft);
        ivLeft.setImageDrawable(getResources().getDrawable(R.drawable.btn_back_selector));
        ivLeft.setOnClickListener(this);
        // INVISIBLE rather than GONE, so the hidden button still takes its space in the title bar.
        findViewById(R.id.ivRight).setVisibility(View.INVISIBLE);

        moveToRight();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivLeft:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it never reaches the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void moveToRight() {
        Log.d(TAG, "moveToRight");
        showLed(true);
        showBigResetCircle(false);

        // X starts at -0.6 of the pin's own width, i.e. shifted left by 60 percent, and ends at
        // its layout position, with no vertical movement.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.6f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(1500);//设置动画持续时间
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        ivPin.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing removes the filled end state, but the pin stays put because that state
                // is its layout position.
                ivPin.clearAnimation();
                showBigResetCircle(true);
                // This Handler is created in a main-thread callback, so both delayed steps run on
                // the UI thread.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showLed(false);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                moveToRight();
                            }
                        }, 1500);
                    }
                }, 4000);
            }
        });

    }

    private void showBigResetCircle(boolean isShowBig) {
        ivResetSmall.setVisibility(isShowBig ? View.INVISIBLE : View.VISIBLE);
        ivResetBig.setVisibility(isShowBig ? View.VISIBLE : View.INVISIBLE);
    }

    private void showLed(boolean isShowLed) {
        ivLed.setVisibility(isShowLed ? View.VISIBLE : View.INVISIBLE);
    }
}
