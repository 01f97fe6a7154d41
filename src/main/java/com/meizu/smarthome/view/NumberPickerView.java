/*
 * Extends the platform number wheel so that, once the wheel has drawn, a hint text is painted just
 * right of the selected value, centred on the view's vertical middle. The constructor builds the
 * hint paint from density-scaled defaults and the wheel's own text color, then lets layout
 * attributes replace them and set the range and wrapping. Each dispatchDraw measures the selected
 * value's text at the wheel's text size, so the hint moves with the value's width.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.meizu.smarthome.R;

/**
 * A wheel picker (min/max value, optional displayed values, value-change listener) that can draw
 * a hint, for example a unit such as "%" or "min", to the right of the selected value. The npv_*
 * attributes set the hint, range and wrapping from a layout.
 */
public class NumberPickerView extends NumberPicker {
    private final Paint mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mHintMargin;
    private String mHintText;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.numberPickerStyle);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // A 6 dp gap between value and hint, which is 18 px at density 3.
        mHintMargin = 6 * density;
        mHintPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mHintPaint.setTextAlign(Paint.Align.LEFT);
        mHintPaint.setColor(getTextColor());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView);
            mHintText = a.getString(R.styleable.NumberPickerView_npv_HintText);
            if (a.hasValue(R.styleable.NumberPickerView_npv_TextSizeHint)) {
                mHintPaint.setTextSize(a.getDimension(R.styleable.NumberPickerView_npv_TextSizeHint, 0));
            }
            if (a.hasValue(R.styleable.NumberPickerView_npv_TextColorHint)) {
                mHintPaint.setColor(a.getColor(R.styleable.NumberPickerView_npv_TextColorHint, 0));
            }
            if (a.hasValue(R.styleable.NumberPickerView_npv_MaxValue)) {
                setMaxValue(a.getInteger(R.styleable.NumberPickerView_npv_MaxValue, 0));
            }
            if (a.hasValue(R.styleable.NumberPickerView_npv_MinValue)) {
                setMinValue(a.getInteger(R.styleable.NumberPickerView_npv_MinValue, 0));
            }
            setWrapSelectorWheel(a.getBoolean(R.styleable.NumberPickerView_npv_WrapSelectorWheel, true));
            a.recycle();
        }
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    /** The hint drawn after the selected value; null or empty draws none. */
    public void setHintText(String hintText) {
        mHintText = hintText;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHintText == null || mHintText.isEmpty()) {
            return;
        }
        String[] displayed = getDisplayedValues();
        // Displayed labels are indexed from the minimum: with min 1 and value 3 the label is
        // displayed[2]; with no label at that index the number itself is used.
        int index = getValue() - getMinValue();
        String selected = displayed != null && index >= 0 && index < displayed.length
                ? displayed[index] : String.valueOf(getValue());
        float selectedWidth = getTextSize() > 0 ? measureSelected(selected) : 0;
        // Left edge of the left-aligned hint: with width 300, a value 40 px wide and an 18 px
        // margin it is 150 + 20 + 18 = 188; a text size of 0 counts the value as 0 wide.
        float x = getWidth() / 2f + selectedWidth / 2f + mHintMargin;
        Paint.FontMetrics fm = mHintPaint.getFontMetrics();
        // Ascent is negative, so with ascent -30 and descent 8 the baseline sits 11 px below the
        // middle, which centres the glyphs.
        float y = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(mHintText, x, y, mHintPaint);
    }

    private float measureSelected(String text) {
        Paint p = new Paint(mHintPaint);
        p.setTextSize(getTextSize());
        return p.measureText(text);
    }
}
