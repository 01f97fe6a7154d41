package com.meizu.smarthome.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Explanations shown while a permission request is on screen (PermissionUtil). The bar stays until
 * the caller dismisses it once the request has an answer.
 */
public class SnackBarUtil {

    /**
     * Shows title and text in an indefinite bar over the activity's content. Null when the activity
     * is gone or has no content view yet.
     */
    public static Snackbar show(Activity activity, String title, String text) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(content, title + "\n" + text, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        return snackbar;
    }
}
