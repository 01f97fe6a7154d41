/*
 * Builds a full-screen popup that darkens a given screen bitmap and centres a panel holding a
 * large value label and a slider. The starting brightness is turned into a slider position by
 * toPosition. Each slider move is turned back into a value by toBrightness and shown by showValue,
 * and only onStopTrackingTouch hands the value to the listener. Tapping the root dismisses the
 * window, while the clickable panel keeps its own taps.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.meizu.smarthome.R;

/**
 * Full-screen fine-dimming window, opened over a snapshot of the screen. Its slider goes from
 * 0.1 to 0.9 in tenths, then from 1 to 100 in whole steps; the value picked is reported when the
 * finger lifts. A tap beside the panel closes the window.
 */
public class BrightnessSettingWindow extends PopupWindow {
    /** Slider positions 0..8 are 0.1..0.9, positions 9..108 are 1..100. */
    private static final int FINE_STEPS = 9;
    /**
     * The total is 108: nine fine positions plus 99 more, so the last position maps back to 100
     * (108 - 9 + 1).
     */
    private static final int MAX_POSITION = FINE_STEPS + 99;

    public interface OnBrightnessChangedListener {
        void onBrightnessChanged(float brightness);
    }

    private final TextView mValueView;
    private final Context mContext;
    private OnBrightnessChangedListener mListener;

    /**
     * background may be null, in which case only the dim colour is drawn; brightness outside the
     * slider's range is clamped by toPosition.
     */
    public BrightnessSettingWindow(Context context, float brightness, Bitmap background) {
        super(context);
        mContext = context;
        float density = context.getResources().getDisplayMetrics().density;

        FrameLayout root = new FrameLayout(context);
        // Black at alpha 0x99; layered above the snapshot so the snapshot shows through darkened.
        Drawable dim = new ColorDrawable(0x99000000);
        if (background != null) {
            root.setBackground(new LayerDrawable(new Drawable[]{
                    new BitmapDrawable(context.getResources(), background), dim}));
        } else {
            root.setBackground(dim);
        }
        root.setOnClickListener(v -> dismiss());

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (24 * density);
        panel.setPadding(pad, pad, pad, pad);
        // Taps on the panel itself must not close the window.
        panel.setClickable(true);

        mValueView = new TextView(context);
        mValueView.setTextColor(Color.WHITE);
        mValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        panel.addView(mValueView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(MAX_POSITION);
        seekBar.setProgress(toPosition(brightness));
        LinearLayout.LayoutParams seekLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekLp.topMargin = (int) (16 * density);
        panel.addView(seekBar, seekLp);
        // Needed because the change listener is attached only afterwards, so the setProgress above
        // shows nothing. It shows the snapped value, not the argument: 0.34 goes to position 2 and
        // is displayed as 0.3.
        showValue(toBrightness(seekBar.getProgress()));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showValue(toBrightness(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Reported only on lift, so a drag through many values sends one callback; the
                // listener is read at that moment, so setting it after construction works.
                if (mListener != null) {
                    mListener.onBrightnessChanged(toBrightness(bar.getProgress()));
                }
            }
        });

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(panel, panelLp);

        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the popup receive key input such as Back.
        setFocusable(true);
        setClippingEnabled(false);
        // Transparent, so only the root's own dim background is seen.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
        mListener = listener;
    }

    private void showValue(float brightness) {
        // Values of 1 and above are whole and drop the decimal (40.0 shows as 40); fine values
        // keep theirs (0.5).
        String text = brightness >= 1 ? String.valueOf((int) brightness) : String.valueOf(brightness);
        mValueView.setText(mContext.getString(R.string.brightness_value, text));
    }

    /**
     * Inverse of toBrightness. Below 1 the value is taken in tenths (0.5 → 5 − 1 = 4, 0.04 → −1
     * clamped to 0); otherwise it is rounded and offset past the fine positions (40 → 9 + 40 − 1 =
     * 48), capped at MAX_POSITION.
     */
    private static int toPosition(float brightness) {
        if (brightness < 1) {
            return Math.max(0, Math.round(brightness * 10) - 1);
        }
        return Math.min(MAX_POSITION, FINE_STEPS + Math.round(brightness) - 1);
    }

    /**
     * Position 4 → 5 / 10 = 0.5; position 48 → 48 − 9 + 1 = 40.
     */
    private static float toBrightness(int position) {
        if (position < FINE_STEPS) {
            return (position + 1) / 10f;
        }
        return position - FINE_STEPS + 1;
    }
}
