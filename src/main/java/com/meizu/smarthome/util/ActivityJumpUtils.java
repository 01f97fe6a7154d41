package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meizu.smarthome.activity.IntroduceRuRanActivity;

@SuppressLint("LogNotTimber")
public class ActivityJumpUtils {
    private static final String TAG = "SM_ActivityJumpUtils";

    /**
     * Starts the activity, adding FLAG_ACTIVITY_NEW_TASK for a non-Activity context. A missing
     * target or a refused start is logged and reported as false instead of crashing.
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            Log.w(TAG, "startActivitySafely: context or intent is null");
            return false;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "startActivitySafely failed: " + intent, e);
            return false;
        }
    }

    /** Opens the page that introduces the product. */
    public static boolean startIntroduceActivity(Context context) {
        if (context == null) {
            return false;
        }
        return startActivitySafely(context, new Intent(context, IntroduceRuRanActivity.class));
    }
}
