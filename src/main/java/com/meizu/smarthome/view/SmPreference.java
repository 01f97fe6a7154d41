/*
 * A Preference row that, on API 26 and later, gives its bound view a new background and sends taps
 * on it through Preference.performClick(PreferenceScreen), looked up by reflection and given the
 * nearest PreferenceScreen ancestor. On older releases the inherited binding and click handling
 * stay as they are, and onClick only adds a log line before the default behavior.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.meizu.common.R;
import com.meizu.flyme.sdk.ReflectionCache;

import java.lang.reflect.Method;

@SuppressLint("LogNotTimber")
public class SmPreference extends Preference {
    private static final String TAG = "SM_PreferenceScreen";

    public SmPreference(Context context, AttributeSet attrs) {
        // Inflation from XML passes defStyleAttr 0, so styling comes from the Flyme light
        // preference style and the XML attributes.
        this(context, attrs, 0, R.style.Preference_Flyme_Light);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setBackgroundResource(com.meizu.smarthome.R.drawable.mz_list_selector_background);
            // The listener takes over taps on the row view; inside the lambda this is the
            // preference, so the click is performed for it, not for the view.
            view.setOnClickListener(v -> {
                PreferenceGroup parent = getParent();
                // Climbs through the enclosing groups; with no PreferenceScreen above this
                // preference the tap does nothing.
                while (parent != null && !(parent instanceof PreferenceScreen)) {
                    parent = parent.getParent();
                }
                if (parent instanceof PreferenceScreen) {
                    try {

                        ReflectionCache cache = ReflectionCache.build();
                        Method method = cache.getMethod(Preference.class, "performClick", PreferenceScreen.class);
                        // A null lookup result skips the call; any exception from the lookup or
                        // the invoke ends the tap with only its message logged.
                        if (method != null) {
                                method.invoke(this, (PreferenceScreen) parent);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "OnClick error: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    protected void onClick() {
        Log.i(TAG, "onClick: " + getTitle());
        super.onClick();
    }

    public SmPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Preference_Flyme_Light);
    }

    public SmPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
