/*
 * Shows a help screen after a failed camera search. Two camera pictures loop a reset animation,
 * and buttons let the user go back, restart adding at "ADD_DEVICE_STEP_1", or open a help page.
 * onCreate binds the LED, reset-circle and pin images, then calls moveToRight, which starts itself
 * again through chained delayed Handler posts.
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

import com.eltera.ice.BasicActivity;
import com.eltera.ice.R;

public class CannotFindICE extends BasicActivity implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();
    private ImageView iv360Led, ivMiniLed;
    private ImageView iv360ResetBig, ivMiniResetBig;
    private ImageView iv360ResetSmall, ivMiniResetSmall;
    private ImageView iv360Pin, ivMiniPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cannot_find_ice);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.addCamera);
        ((ImageView) findViewById(R.id.ivRight)).setVisibility(View.INVISIBLE);

        iv360Led = (ImageView) findViewById(R.id.iv360Led);
        ivMiniLed = (ImageView) findViewById(R.id.ivMiniLed);
        iv360ResetSmall = (ImageView) findViewById(R.id.iv360ResetSmall);
        iv360ResetBig = (ImageView) findViewById(R.id.iv360ResetBig);
        ivMiniResetSmall = (ImageView) findViewById(R.id.ivMiniResetSmall);
        ivMiniResetBig = (ImageView) findViewById(R.id.ivMiniResetBig);
        iv360Pin = (ImageView) findViewById(R.id.iv360Pin);
        ivMiniPin = (ImageView) findViewById(R.id.ivMiniPin);

        showLed(true);
        moveToRight();

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.ivLeft).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivLeft:
                finish();
                break;
            case R.id.btnOk:
                Intent intentFindMore = new Intent();
                intentFindMore.setClass(CannotFindICE.this, AddICEActivity.class);
                // Starts the add flow again at step 1 and finishes this screen, so Back skips it.
                intentFindMore.putExtra("PAGE", "ADD_DEVICE_STEP_1");
                startActivity(intentFindMore);
                finish();
                break;

            case R.id.btnHelp:
                String url = "";
                // Country "JP" picks the Japanese help URL; any other country, including an empty
                // one, uses help_url. The page opens in whichever app handles ACTION_VIEW for that
                // URL.
                if (getResources().getConfiguration().locale.getCountry().equals("JP")) {
                    url = getResources().getString(R.string.help_url_for_jp);
                } else {
                    url = getResources().getString(R.string.help_url);
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                break;
        }
    }

    /**
     * Animates the reset pins sliding in, then shows the pressed state and
     * repeats the sequence.
     */
    public void moveToRight() {
        Log.d(TAG, "moveToRight");
        showLed(true);
        showBigResetCircle(false);
        // Each pin starts shifted left by 60% of its own width and slides to its laid-out spot
        // over 1500 ms; fillAfter keeps it there when the slide ends.
        float startX = -0.6f;
        float endX = 0f;

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF, endX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(1500);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        // One animation object drives both pins, so they move in step, and a single end callback
        // serves both.
        iv360Pin.startAnimation(animation);
        ivMiniPin.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loop timing: a 1.5 s slide, then big circles show, 4 s later the LEDs hide, and
                // 1.5 s after that moveToRight restarts with LEDs on and small circles, about 7 s
                // per loop. Each Handler is created here on the UI thread, so the posted steps run
                // there too.
                iv360Pin.clearAnimation();
                ivMiniPin.clearAnimation();
                showBigResetCircle(true);
                Handler lHanHandler = new Handler();
                lHanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLed(false);
                        Handler lHanHandler = new Handler();
                        lHanHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                moveToRight();
                            }
                        }, 1500);
                    }
                }, 4000);
            }
        });

    }

    /**
     * true swaps each small reset circle for its big one on both cameras at once; false swaps them
     * back.
     */
    private void showBigResetCircle(boolean isShowBig) {
        iv360ResetSmall.setVisibility(isShowBig ? View.INVISIBLE : View.VISIBLE);
        iv360ResetBig.setVisibility(isShowBig ? View.VISIBLE : View.INVISIBLE);
        ivMiniResetSmall.setVisibility(isShowBig ? View.INVISIBLE : View.VISIBLE);
        ivMiniResetBig.setVisibility(isShowBig ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * true shows both LEDs, false hides both.
     */
    private void showLed(boolean isShowLed) {
        iv360Led.setVisibility(isShowLed ? View.VISIBLE : View.INVISIBLE);
        ivMiniLed.setVisibility(isShowLed ? View.VISIBLE : View.INVISIBLE);
    }
}
