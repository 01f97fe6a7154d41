package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text ("Loading", from the layout) followed by one to three dots that cycle while the view is
 * shown. The dots take a fixed width, so the text does not shift.
 */
public class LoadingTextView extends AppCompatTextView {
    private static final long STEP_MS = 400;
    private static final int MAX_DOTS = 3;

    private CharSequence mBaseText;
    private int mDots;
    private boolean mRunning;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            mDots = (mDots + 1) % (MAX_DOTS + 1);
            showDots();
            postDelayed(this, STEP_MS);
        }
    };

    public LoadingTextView(Context context) {
        this(context, null);
    }

    public LoadingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public LoadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBaseText = getText();
    }

    /** Sets the text shown before the dots. */
    public void setLoadingText(CharSequence text) {
        mBaseText = text;
        showDots();
    }

    private void showDots() {
        StringBuilder sb = new StringBuilder(mBaseText == null ? "" : mBaseText);
        for (int i = 0; i < MAX_DOTS; i++) {
            // Hidden dots are spaces of the same count, keeping the width steady.
            sb.append(i < mDots ? '.' : ' ');
        }
        setText(sb);
    }

    private void updateRunning() {
        boolean run = isAttachedToWindow() && isShown();
        if (run == mRunning) {
            return;
        }
        mRunning = run;
        removeCallbacks(mStep);
        if (run) {
            mDots = 0;
            showDots();
            postDelayed(mStep, STEP_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRunning = false;
        removeCallbacks(mStep);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (mBaseText != null) {
            updateRunning();
        }
    }
}
