/*
 * A preference group row that, on API 26 and later, gives its bound view a new background and
 * routes taps through Preference.performClick(PreferenceScreen), looked up by reflection and
 * called with the nearest PreferenceScreen ancestor. It follows the same steps as SmPreference but
 * extends PreferenceGroup and defaults to the PreferenceScreen variant of the Flyme light style.
 * Before API 26 the inherited click handling applies.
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
public class SmPreferenceScreen extends PreferenceGroup {
    private static final String TAG = "SM_PreferenceScreen";

    public SmPreferenceScreen(Context context, AttributeSet attrs) {
        // Both shorter constructors fall back to the PreferenceScreen variant of the Flyme light
        // style.
        this(context, attrs, 0, R.style.Preference_Flyme_Light_PreferenceScreen);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (Build.VERSION.SDK_INT >= 26) {
            view.setBackgroundResource(com.meizu.smarthome.R.drawable.mz_list_selector_background);
            view.setOnClickListener(v -> {
                PreferenceGroup parent = getParent();
                // Walk up the ancestors to the nearest PreferenceScreen. If none is found,
                // the click is ignored.
                while (parent != null && !(parent instanceof PreferenceScreen)) {
                    parent = parent.getParent();
                }
                if (parent instanceof PreferenceScreen) {
                    try {

                        // Inside the lambda this is the group itself, so performClick runs for it;
                        // a null method skips the call, and any thrown exception ends the tap with
                        // its message logged.
                        ReflectionCache cache = ReflectionCache.build();
                        Method method = cache.getMethod(Preference.class, "performClick", PreferenceScreen.class);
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
        // Logs the title first, then keeps the inherited click behavior.
        Log.i(TAG, "onClick: " + getTitle());
        super.onClick();
    }

    public SmPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.Preference_Flyme_Light_PreferenceScreen);
    }

    public SmPreferenceScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
