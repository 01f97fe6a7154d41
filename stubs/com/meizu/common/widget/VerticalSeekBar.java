// Stand-in for the Flyme vertical seek bar (com.meizu.common.widget.VerticalSeekBar), a vendor library
// that no registry serves: an AbsSeekBar dragged along its height that reports to an
// OnVerSeekBarChangeListener.
package com.meizu.common.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalSeekBar extends AbsSeekBar {

    public interface OnVerSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnVerSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSeekBarChangeListener(OnVerSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    void onProgressChanged(int progress, boolean fromUser) {
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    void onStartTrackingTouch() {
        if (mListener != null) {
            mListener.onStartTrackingTouch(this);
        }
    }

    @Override
    void onStopTrackingTouch() {
        if (mListener != null) {
            mListener.onStopTrackingTouch(this);
        }
    }
}
