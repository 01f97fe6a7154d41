package com.meizu.smarthome.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

/**
 * A state text that can show a progress value with the number drawn in the theme colour, for
 * example "Opened 40%" with "40" highlighted.
 */
public class ColorTextView extends AppCompatTextView {

    public ColorTextView(Context context) {
        super(context);
    }

    public ColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the progress text for value (capped at 100) with the number highlighted. */
    public void setHighLightText(int value) {
        String number = String.valueOf(Math.min(100, value));
        String text = getContext().getString(R.string.curtain_progress_value, number);
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(number);
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_themed)),
                    start, start + number.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(span);
    }
}
