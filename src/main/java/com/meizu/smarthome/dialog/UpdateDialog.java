/*
 * Builds and shows an alert dialog from a custom layout with a title, an optional summary and an
 * optional message, plus two buttons labelled from string resources. Every way the dialog can end
 * (positive, negative, cancel, dismiss) reports through one wrapper made by once, so the caller's
 * action sees a single true or false. The button text size and color are set after show(), and the
 * shown dialog is returned to the caller.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meizu.colortheme_limegreen.R;

import flyme.support.v7.app.AlertDialog;

import rx.functions.Action1;

public class UpdateDialog {
    public static Dialog show(@NonNull Context context, String title, String summary, String msg, @NonNull Action1<Boolean> action) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        View inflate = LayoutInflater.from(context).inflate(com.meizu.smarthome.R.layout.layout_update_dialog, null);
        TextView tvTitle = inflate.findViewById(com.meizu.smarthome.R.id.title);
        TextView tvSummary = inflate.findViewById(com.meizu.smarthome.R.id.summary);
        TextView tvMsg = inflate.findViewById(com.meizu.smarthome.R.id.msg);

        tvTitle.setText(title);
        // An empty summary leaves the view's visibility as the layout defines it; only non-empty
        // text is forced visible.
        if (!TextUtils.isEmpty(summary)) {
            tvSummary.setVisibility(View.VISIBLE);
            tvSummary.setText(summary);
        }

        if (TextUtils.isEmpty(msg)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(msg);
        }

        dialog.setView(inflate);
        // If a button click is followed by a dismiss, the dismiss listener's false is dropped
        // because once passes on only the first call.
        Action1<Boolean> callback = once(action);
        dialog.setPositiveButton(context.getString(com.meizu.smarthome.R.string.update_now), (d, w) -> callback.call(true));
        dialog.setNegativeButton(context.getString(com.meizu.smarthome.R.string.update_later), (d, w) -> callback.call(false));
        dialog.setOnCancelListener(d->callback.call(false));

        AlertDialog create = dialog.create();
        create.setCanceledOnTouchOutside(false);
        create.setOnDismissListener(d -> callback.call(false));
        create.show();

        // Buttons are fetched after show(); if either is null, no styling is applied.
        TextView positiveButton = create.getButton(DialogInterface.BUTTON_POSITIVE);
        TextView negativeButton = create.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (positiveButton != null && negativeButton != null) {
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            positiveButton.setTextColor(context.getColor(com.meizu.smarthome.R.color.color_themed));
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            negativeButton.setTextColor(context.getColor(com.meizu.smarthome.R.color.color_themed));
        }

        return create;
    }

    /**
     * Returns a wrapper that forwards only its first call; the flag lives in a one-element array
     * because a lambda can only capture effectively final locals.
     */
    private static Action1<Boolean> once(Action1<Boolean> action) {
        final boolean[] called = {false};
        return b -> {
            if (!called[0]) {
                called[0] = true;
                action.call(b);
            }
        };
    }
}
