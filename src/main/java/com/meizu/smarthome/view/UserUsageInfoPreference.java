/*
 * A preference row, drawn with its own layout, that shows a day count and a unit label.
 * setUsageTimeInfo stores the count and writes it into the two text views once onBindView has
 * looked them up. A call made before binding only stores the value, which onBindView then applies.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meizu.smarthome.R;

import java.util.Locale;

public class UserUsageInfoPreference extends Preference {
    private static final String TAG = UserUsageInfoPreference.class.getSimpleName();
    /**
     * Last count passed to setUsageTimeInfo, kept so that each bind can apply it again.
     */
    private int useDays;
    private TextView text;
    private TextView textDesc;

    public UserUsageInfoPreference(Context context) {
        super(context);
        initView();
    }

    public UserUsageInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UserUsageInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public UserUsageInfoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setLayoutResource(R.layout.layout_user_usage_info_preference_item);
    }

    public int getUseLightDays() {
        return useDays;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The view references are replaced on every bind, and then the stored count is applied to
        // them.
        text = (TextView) view.findViewById(R.id.txt_use_days);
        textDesc = (TextView) view.findViewById(R.id.text_desc);
        setUsageTimeInfo(useDays);
    }

    public void setUsageTimeInfo(int useDays) {
        this.useDays = useDays;
        // A zero or negative count, or a call before any bind, writes nothing, so the views keep
        // their earlier text.
        if (useDays > 0 && text != null && textDesc != null) {
            text.setText(String.valueOf(useDays));
            String dayUnit = getContext().getResources().getString(R.string.txt_day);
            String language = Locale.getDefault().getLanguage();
            // Only an English locale adds an "s", and only for counts above one: 1 shows the plain
            // unit and 3 shows the unit plus "s".
            if ("en".equals(language)) {
                if (this.useDays > 1) {
                    dayUnit = dayUnit + "s";
                }
            }
            textDesc.setText(dayUnit);
        }
    }
}
