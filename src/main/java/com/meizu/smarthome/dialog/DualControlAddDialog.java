/*
 * Shows a non-cancelable dialog whose content comes from a layout, with a single grey cancel
 * button. The listener, which may be null, is told when that button is pressed.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class DualControlAddDialog {

    @SuppressLint("UseCompatLoadingForDrawables")
    public static Dialog show(Context context, OnClickListener listener) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_add_deputy_control,
            null);
        // Guards against a second onCancel if the click handler runs again before the dialog
        // closes.
        AtomicBoolean hasResult = new AtomicBoolean();
        AlertDialog dialog =
            new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(context.getString(R.string.txt_add_deputy_control_key))
                .setView(contentView)
                .setNegativeButton(android.R.string.cancel, (dialog14, which) -> {
                    if (listener != null && !hasResult.getAndSet(true)) {
                        listener.onCancel();
                    }
                })
                .setCancelable(false)
                .show();
        // The background is changed after show(), once the dialog has created its buttons.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setBackground(context.getDrawable(R.drawable.button_bg_gray));
        return dialog;
    }

    public interface OnClickListener {

        void onCancel();
    }
}
