/*
 * Slides RelativeLayouts in and out with TranslateAnimation, computing each offset from the
 * layout's current bounds and running it with a decelerating curve. When the animation ends, a
 * listener applies the lasting result, such as visibility or layout changes. Both methods write
 * the same static animation field and the shared isAnimEnable flag, so the class holds state for
 * only the most recently started slide.
 */
package com.eltera.ice.playback.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class AnimationController {

    /**
     * Direction codes: 1 to 8 are handled by startAnimation and 9 and 10 by
     * startAnimationForTimeline; NONE builds no new animation.
     */
    public class AnimAction {
        public static final int NONE = 0;
        public static final int Out_TO_TOP = 1;
        public static final int OUT_TO_BOTTOM = 2;
        public static final int OUT_TO_LEFT = 3;
        public static final int IN_FROM_TOP = 4;
        public static final int IN_FROM_BOTTOM = 5;
        public static final int IN_FROM_LEFT = 6;
        public static final int IN_FROM_RIGHT = 7;
        public static final int OUT_TO_RIGHT = 8;
        public static final int MOVE_UP = 9;
        public static final int MOVE_DOWN = 10;
    }

    /**
     * Holds the animation last built by either method, reused across calls since it is static.
     */
    private static Animation mAnimation;
    /**
     * Set true in onAnimationStart and false in onAnimationEnd, so callers can read it to tell
     * whether a slide is running.
     */
    public static boolean isAnimEnable = false;

    /**
     * Start animation to the relativeLayout
     *
     * @param relativeLayout, addAnim
     */
    public static void startAnimation(final RelativeLayout relativeLayout, final int addAnim) {
        // Offsets are in pixels, relative to the layout's own position; getBottom and getRight are
        // parent coordinates, so each distance equals the layout's far edge. For a layout whose
        // bottom is at 300 px, Out_TO_TOP moves y from 0 to -300, bringing its bottom edge up to
        // the parent's top.
        switch (addAnim) {
            case AnimAction.NONE:
                break;
            case AnimAction.Out_TO_TOP://out,top
                mAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0 - relativeLayout.getBottom());
                break;
            case AnimAction.OUT_TO_BOTTOM://out,bottom
                mAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, relativeLayout.getBottom());
                break;
            case AnimAction.OUT_TO_LEFT://out,left
                mAnimation = new TranslateAnimation(0.0f, 0 - relativeLayout.getRight(), 0.0f, 0.0f);
                break;
            case AnimAction.IN_FROM_TOP://in,top
                mAnimation = new TranslateAnimation(0.0f, 0.0f, 0 - relativeLayout.getBottom(), 0.0f);
                break;
            case AnimAction.IN_FROM_BOTTOM://in,bottom
                mAnimation = new TranslateAnimation(0.0f, 0.0f, relativeLayout.getBottom(), 0.0f);
                break;
            case AnimAction.IN_FROM_LEFT://in,left
                mAnimation = new TranslateAnimation(0 - relativeLayout.getRight(), 0.0f, 0.0f, 0.0f);
                break;
            case AnimAction.IN_FROM_RIGHT://in,right
                mAnimation = new TranslateAnimation(relativeLayout.getRight(), 0.0f, 0.0f, 0.0f);
                break;
            case AnimAction.OUT_TO_RIGHT://out,right
                mAnimation = new TranslateAnimation(0.0f, relativeLayout.getRight(), 0.0f, 0.0f);
                break;
        }
        // Nothing to run when no animation has been built yet.
        if (mAnimation == null)
            return;

        //set animation
        mAnimation.setDuration(600);
        // A factor of 0.5 gives a gentler ease-out than the default factor of 1.0.
        mAnimation.setInterpolator(new DecelerateInterpolator(0.5f));
        relativeLayout.startAnimation(mAnimation);

        //mAnimation listener
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimEnable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A translation leaves the view's real layout position unchanged, so the view
                // snaps back when it ends; out directions therefore hide it, with INVISIBLE
                // keeping its space, and in directions make it visible.
                if (addAnim == AnimAction.Out_TO_TOP || addAnim == AnimAction.OUT_TO_BOTTOM ||
                        addAnim == AnimAction.OUT_TO_LEFT || addAnim == AnimAction.OUT_TO_RIGHT)
                    relativeLayout.setVisibility(View.INVISIBLE);
                else if (addAnim == AnimAction.IN_FROM_TOP || addAnim == AnimAction.IN_FROM_BOTTOM ||
                        addAnim == AnimAction.IN_FROM_LEFT || addAnim == AnimAction.IN_FROM_RIGHT)
                    relativeLayout.setVisibility(View.VISIBLE);

                isAnimEnable = false;
            }
        });
    }

    /**
     * Start animation to layout1
     *
     * @param addAnim, layout1, layout2, layout3, layout4, layout5, layout4Params, height, isSelectedViewAt, duration
     */
    public static void startAnimationForTimeline(final int addAnim, final RelativeLayout layout1, final RelativeLayout layout2, final RelativeLayout layout3,
                                                 final RelativeLayout layout4, final RelativeLayout layout5, final RelativeLayout.LayoutParams layout4Params,
                                                 final int height, boolean isSelectedViewAt, int duration) {

        // The distance is layout2's height minus layout5's height; with 400 and 100 that gives 300
        // px, so MOVE_UP starts layout1 300 px lower and slides it up into place, while MOVE_DOWN
        // slides it 300 px down.
        switch (addAnim) {
            case AnimAction.MOVE_UP:
                mAnimation = new TranslateAnimation(0.0f, 0.0f,
                        layout2.getHeight() - layout5.getHeight(), 0.0f);
                break;

            case AnimAction.MOVE_DOWN:
                mAnimation = new TranslateAnimation(0.0f, 0.0f,
                        0.0f, layout2.getHeight() - layout5.getHeight());
                break;
        }

        mAnimation.setDuration(duration);
        mAnimation.setInterpolator(new DecelerateInterpolator(0.5f));
        layout1.startAnimation(mAnimation);

        //move, listener
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimEnable = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only MOVE_DOWN changes the real layout to match where the slide ended: it
                // applies layout4's new params and layout1's new height, and sets layout2 and
                // layout3 to GONE so they give up their space.
                if (addAnim == AnimAction.MOVE_DOWN) {
                    animation.setFillEnabled(true);
                    layout4.setLayoutParams(layout4Params);
                    layout1.getLayoutParams().height = height;
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);
                }
                // Drops the finished animation so layout1 draws at its real layout position.
                layout1.clearAnimation();
                isAnimEnable = false;
            }
        });
    }
}
