package com.meizu.smarthome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

/**
 * A settings entry whose title is drawn in a warning colour, for destructive entries such as
 * "delete device". Otherwise the same as SmPreferenceScreen.
 */
public class ColorPreferenceScreen extends SmPreferenceScreen {

    public ColorPreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = view.findViewById(android.R.id.title);
        if (title != null) {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
        }
    }
}
