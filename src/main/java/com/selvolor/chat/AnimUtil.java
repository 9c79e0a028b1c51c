/*
 * Slides a view vertically to show or hide it. exit moves the view down by its own height and sets
 * it GONE when the animation ends. enter moves it back to its laid-out place and makes it VISIBLE
 * when the animation starts. init hides a view instantly once it has been measured, so it starts
 * out hidden and enter can show it later.
 */
package com.selvolor.chat;

import android.animation.Animator;
import android.view.View;
import android.view.ViewTreeObserver;

public class AnimUtil {

    public static void init(final View v) {
        v.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Before layout the height is 0 and exit would slide by 0, so it keeps
                        // waiting and lets the frame draw.
                        if (v.getHeight() < 1) {
                            return true;
                        }
                        // Removed before exit is called, so the hide runs only once for each init
                        // call.
                        v.getViewTreeObserver().removeOnPreDrawListener(this);
                        AnimUtil.exit(v, 0);
                        return true;
                    }
                });
    }

    /**
     * Each call replaces the listener set by an earlier enter or exit on the same view.
     */
    public static void enter(final View v, long duration) {
        v.animate()
                .translationY(0)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        v.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    public static void exit(final View v, long duration) {
        v.animate()
                .translationY(v.getHeight())
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }
}
