package com.meizu.smarthome.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

/**
 * Reads a drawable from a local uri (content://, file://, android.resource://). ImageLoader calls
 * it on its IO worker for every uri that is not http(s).
 */
public class DrawableUtil {
    private static final String TAG = "SM_DrawableUtil";

    /** Null when the uri cannot be opened or decoded. */
    public static Drawable loadUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? null : Drawable.createFromStream(in, uri.toString());
        } catch (Exception e) {
            Log.w(TAG, uri + ", loadUri error: " + e.getMessage());
            return null;
        }
    }
}
