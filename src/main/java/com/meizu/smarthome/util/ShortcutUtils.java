/*
 * Manages launcher shortcuts to app pages through AndroidX ShortcutManagerCompat. It pins new
 * shortcuts with a callback broadcast, finds existing pinned and dynamic ones, and renames,
 * enables or disables them. Every lookup goes through getShortcuts, which turns a null context or
 * a failing query into an empty list. Each change to shortcuts catches and logs exceptions instead
 * of throwing them.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.meizu.smarthome.R;
import com.meizu.smarthome.ShortcutResultReceiver;
import com.meizu.smarthome.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.functions.Action1;

/** Home-screen shortcuts to a device page, through the launcher's pinned shortcuts. */
@SuppressLint("LogNotTimber")
public class ShortcutUtils {
    private static final String TAG = "SM_ShortcutUtils";
    /**
     * Lookups cover both pinned and dynamic shortcuts; manifest shortcuts are not included.
     */
    private static final int FLAG_ALL = ShortcutManagerCompat.FLAG_MATCH_PINNED | ShortcutManagerCompat.FLAG_MATCH_DYNAMIC;

    public static boolean addShortcut(Context context, Intent intent, String id, String shortLabel,
            String longLabel, Bitmap icon, String disabledMessage) {
        // -1 means no resource icon, so with a null bitmap the shortcut gets no explicit icon.
        return addShortcut(context, intent, id, shortLabel, longLabel, -1, icon, disabledMessage);
    }

    /**
     * Asks the launcher to pin a shortcut. The icon is the bitmap when given, else iconResId.
     * Returns false when the launcher can not pin shortcuts or the request fails.
     */
    public static boolean addShortcut(Context context, Intent intent, String id, String shortLabel,
            String longLabel, int iconResId, Bitmap icon, String disabledMessage) {
        // A missing context or intent, or an empty id, returns false before the launcher is asked.
        if (context == null || intent == null || TextUtils.isEmpty(id)) {
            return false;
        }
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            Log.w(TAG, "launcher does not support pinned shortcuts");
            return false;
        }
        // Shortcut intents must carry an action, so one is filled in. Note that the caller's
        // intent object is changed in place.
        if (intent.getAction() == null) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        // Labels fall back in turn: an empty short label uses the id, and an empty long label uses
        // the short label, or the id when both are empty.
        ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id)
                .setIntent(intent)
                .setShortLabel(TextUtils.isEmpty(shortLabel) ? id : shortLabel)
                .setLongLabel(TextUtils.isEmpty(longLabel) ? (TextUtils.isEmpty(shortLabel) ? id : shortLabel) : longLabel)
                .setDisabledMessage(disabledMessage);
        // The bitmap wins over the resource id; an iconResId of 0 or -1 leaves the icon unset.
        if (icon != null) {
            builder.setIcon(IconCompat.createWithBitmap(icon));
        } else if (iconResId > 0) {
            builder.setIcon(IconCompat.createWithResource(context, iconResId));
        }
        try {
            // The launcher sends this to ShortcutResultReceiver once the shortcut is pinned: the
            // device the shortcut opens (or its id) as the one path segment, and the shortcut.
            ShortcutInfoCompat shortcut = builder.build();
            // deviceId is read from the query of the shortcut's data URI. For example,
            // ?deviceId=abc makes abc the callback path segment; without it, the shortcut id is
            // used.
            String deviceId = intent.getData() == null ? null : intent.getData().getQueryParameter("deviceId");
            Intent result = new Intent(context, ShortcutResultReceiver.class)
                    .setData(new Uri.Builder().scheme("mzsmarthome").authority("shortcut").appendPath(deviceId != null ? deviceId : id).build())
                    .putExtra("shortcut_info", shortcut.toShortcutInfo());
            // Requests with the same callback URI share one PendingIntent, with the latest extras
            // replacing earlier ones; FLAG_IMMUTABLE stops the receiver's side from changing it.
            // True only means the request was sent, since the user can still decline in the
            // launcher.
            return ShortcutManagerCompat.requestPinShortcut(context, shortcut, PendingIntent.getBroadcast(context, 0, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } catch (Exception e) {
            Log.e(TAG, "addShortcut error", e);
            return false;
        }
    }

    /** Before Android O, shortcuts were added by a broadcast the user could not confirm. */
    public static boolean isAddByBroadcast() {
        // Looks only at the API level: below 26 this returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /** Asks whether to add the shortcut; result gets true for yes. */
    public static Dialog showAddConfirmDialog(Activity activity, String shortLabel, String longLabel,
            Bitmap icon, Action1<Boolean> result) {
        String title = activity.getString(R.string.add_desktop_shortcut);
        // The long label, or the short label when the long one is empty, is shown as the message
        // under the title.
        String label = TextUtils.isEmpty(longLabel) ? shortLabel : longLabel;
        return ConfirmDialog.show(activity, title, label, activity.getString(android.R.string.ok), result);
    }

    /**
     * Removes the shortcuts whose id starts with idPrefix and that open intent: dynamic ones are
     * removed, pinned ones (which only the user can remove) are disabled.
     */
    public static void deleteShortcut(Context context, Intent intent, String idPrefix, String name) {
        // intent must be non-null as soon as any shortcut id matches the prefix, because it is
        // dereferenced in the loop.
        if (context == null || idPrefix == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (ShortcutInfoCompat info : getShortcuts(context)) {
            // A match needs the id prefix and an intent that is equal by filterEquals.
            // filterEquals compares action, data, type, component and categories but not extras.
            if (info.getId().startsWith(idPrefix) && intent.filterEquals(info.getIntent())) {
                ids.add(info.getId());
            }
        }
        Log.i(TAG, "deleteShortcut " + name + ": " + ids);
        if (ids.isEmpty()) {
            return;
        }
        try {
            // Dynamic copies are removed first. Disabling then covers pinned copies, which stay on
            // the home screen greyed out, and a null message keeps the default text.
            ShortcutManagerCompat.removeDynamicShortcuts(context, ids);
            ShortcutManagerCompat.disableShortcuts(context, ids, null);
        } catch (Exception e) {
            Log.e(TAG, "deleteShortcut error", e);
        }
    }

    /**
     * Linear search over pinned and dynamic shortcuts; returns null when none has exactly this id.
     */
    public static ShortcutInfoCompat getShortcutInfoById(Context context, String id) {
        for (ShortcutInfoCompat info : getShortcuts(context)) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        return null;
    }

    public static void enableShortcut(Context context, List<String> ids) {
        // Uses the platform ShortcutManager directly, unlike the other methods. A missing service,
        // or a null or empty list, does nothing.
        ShortcutManager sm = context.getSystemService(ShortcutManager.class);
        if (sm == null || ids == null || ids.isEmpty()) {
            return;
        }
        try {
            sm.enableShortcuts(ids);
        } catch (Exception e) {
            Log.e(TAG, "enableShortcut error", e);
        }
    }

    /** Whether an enabled shortcut with this label is on the home screen. */
    public static boolean isShortcutEnable(Context context, String label) {
        for (ShortcutInfoCompat info : getShortcuts(context)) {
            // The label is compared with the short label by content, so a String matches any
            // CharSequence label. Disabled shortcuts are skipped, and a null label never matches.
            if (info.isEnabled() && label != null && label.contentEquals(info.getShortLabel())) {
                return true;
            }
        }
        return false;
    }

    public static void updateShortcutName(Context context, String id, String name) {
        ShortcutInfoCompat info = getShortcutInfoById(context, id);
        if (info == null || TextUtils.isEmpty(name)) {
            return;
        }
        // Rebuilds the shortcut with the same id, intents and disabled message, but sets both
        // labels to name.
        ShortcutInfoCompat updated = new ShortcutInfoCompat.Builder(context, info.getId())
                .setIntents(info.getIntents())
                .setShortLabel(name)
                .setLongLabel(name)
                .setDisabledMessage(info.getDisabledMessage())
                .build();
        try {
            ShortcutManagerCompat.updateShortcuts(context, Collections.singletonList(updated));
        } catch (Exception e) {
            Log.e(TAG, "updateShortcutName error", e);
        }
    }

    private static List<ShortcutInfoCompat> getShortcuts(Context context) {
        if (context == null) {
            return Collections.emptyList();
        }
        try {
            // A query failure is logged and treated as no shortcuts, so callers see not-found
            // rather than an exception.
            return ShortcutManagerCompat.getShortcuts(context, FLAG_ALL);
        } catch (Exception e) {
            Log.e(TAG, "getShortcuts error", e);
            return Collections.emptyList();
        }
    }
}
