/*
 * Builds a horizontal row from two text views made in code: a title sized to its content and a
 * value view that fills the remaining width, aligned to the end. The title comes from android:text
 * in the XML attributes and can be replaced with setTitle; setContent sets the value.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

/**
 * One row of the network info page: a label on the left (android:text in the layout) and its
 * value on the right, set with {@link #setContent(String)}.
 */
public class NetInfoItemView extends LinearLayout {
    private final TextView mTitleView;
    private final TextView mContentView;

    public NetInfoItemView(Context context) {
        this(context, null);
    }

    public NetInfoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetInfoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        CharSequence title = null;
        if (attrs != null) {
            // Reads android:text from this row's own attributes; when it is absent, or no
            // attributes are given, the title stays empty.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            title = a.getText(0);
            a.recycle();
        }

        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitleView.setTextColor(ContextCompat.getColor(context, R.color.black_90));
        mTitleView.setText(title);
        addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mContentView = new TextView(context);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mContentView.setTextColor(ContextCompat.getColor(context, R.color.black_40));
        mContentView.setGravity(Gravity.END);
        mContentView.setSingleLine(true);
        mContentView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 gives the value all the space left after the title, so a long
        // value is shortened in the middle rather than pushing the title out.
        LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        // Keeps a 16 dp gap between label and value.
        lp.setMarginStart((int) (16 * getResources().getDisplayMetrics().density));
        addView(mContentView, lp);
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setContent(String content) {
        mContentView.setText(content);
    }
}
