/*
 * Shrinks and shifts a title view and slides a bar view as content scrolls. The title's target
 * scale and offsets are read from resources once at construction, and animTitle interpolates
 * toward them by scroll progress; reset restores views to their unscaled, untranslated state.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.view.View;

import com.meizu.smarthome.R;

public class ScrollTitleAnim {
    private final float mTitleScaledSize;
    private final int mTitleTransX;
    private final int mTitleTransY;

    public ScrollTitleAnim(Context context) {
        // The integer resource is a percentage, so a value of 80 gives a scale of 0.8.
        mTitleScaledSize = context.getResources().getInteger(R.integer.titled_anim_scale) / 100f;
        mTitleTransX = context.getResources().getDimensionPixelSize(R.dimen.titled_anim_trans_x);
        mTitleTransY = context.getResources().getDimensionPixelSize(R.dimen.titled_anim_trans_y);
    }

    public static void reset(View... views) {
        for (View view : views) {
            view.setScaleX(1f);
            view.setScaleY(1f);
            view.setTranslationX(0);
            view.setTranslationY(0);
        }
    }

    public void animBar(View bar, int scrolled, int appbarTotalRange) {
        // The bar moves up one pixel per scrolled pixel, without clamping.
        bar.setTranslationY(-scrolled);
    }

    public void animTitle(View title, int scrolled, int appbarTotalRange) {
        // Scroll progress clamped to [0, 1]
        float progress = Math.max(0f, Math.min(1f, (float) scrolled / (float) appbarTotalRange));

        // With a target scale of 0.8 and progress 0.5, the scale is 1 + 0.5 × (0.8 − 1) = 0.9.
        float scale = 1 + progress * (mTitleScaledSize - 1);
        // A top-left pivot keeps the title anchored while it shrinks, so only the translations
        // move it.
        title.setPivotX(0);
        title.setPivotY(0);
        title.setScaleX(scale);
        title.setScaleY(scale);

        float translationX = mTitleTransX * progress;
        float translationY = mTitleTransY * progress;

        title.setTranslationX(translationX);
        title.setTranslationY(translationY);
    }

}
