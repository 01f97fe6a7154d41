// Stand-in for the Flyme text input layout (com.meizu.textinputlayout.TextInputLayout), a vendor library
// that no registry serves: a vertical layout around an EditText, with the field's hint as a label above
// it (unless the label is turned off) and an error line below it that shows only non-empty errors.
package com.meizu.textinputlayout;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {

    private final TextView mLabel;
    private final TextView mError;
    private boolean mLabelEnabled = true;

    public TextInputLayout(Context context) {
        this(context, null);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mLabel = new TextView(context);
        mLabel.setVisibility(GONE);
        mError = new TextView(context);
        mError.setTextColor(Color.RED);
        mError.setVisibility(GONE);
        super.addView(mLabel, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        super.addView(mError, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // fields from the layout go between the label and the error line
        super.addView(child, indexOfChild(mError), params);
        if (child instanceof EditText) {
            mLabel.setText(((EditText) child).getHint());
            updateLabel();
        }
    }

    public void setLabelEnable(boolean enabled) {
        mLabelEnabled = enabled;
        updateLabel();
    }

    private void updateLabel() {
        mLabel.setVisibility(mLabelEnabled && !TextUtils.isEmpty(mLabel.getText()) ? VISIBLE : GONE);
    }

    public void setError(CharSequence error) {
        mError.setText(error);
        mError.setVisibility(TextUtils.isEmpty(error) ? GONE : VISIBLE);
    }
}
