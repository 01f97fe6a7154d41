/*
 * Shows a bottom-aligned, non-cancelable alert while a remote control is being added, whose only
 * action is a cancel button. The static show method builds and shows the dialog, restyles the
 * negative button, moves the window to the bottom edge at full width, and returns the dialog so
 * the caller can dismiss it.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.ViewUtil;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteControlAddDialog {

    public interface OnClickListener {
        void onCancel();
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public static Dialog show(Context context, OnClickListener onClickListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_remote_control, null);
        // Ensures onCancel is delivered at most once even if the button click is handled more than
        // once.
        AtomicBoolean hasClick = new AtomicBoolean();

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(context.getString(R.string.txt_add_remote_control))
                .setView(view)
                .setNegativeButton(android.R.string.cancel,(byDialog, which) -> {
                    if (onClickListener != null && !hasClick.getAndSet(true)) {
                        onClickListener.onCancel();
                    }
                })
                .setCancelable(false)
                .show();

        // The button is looked up after show(), once the dialog's views exist.
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setBackground(context.getDrawable(R.drawable.button_bg_gray));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        layoutParams.bottomMargin = ViewUtil.dpToPx(context, 20f);
        negativeButton.setLayoutParams(layoutParams);

        Window window = dialog.getWindow();
        // Places the dialog at the screen's bottom edge with full width and content height.
        if (window != null) {
            WindowManager.LayoutParams layoutParam = window.getAttributes();
            layoutParam.gravity = Gravity.BOTTOM;
            layoutParam.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParam.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParam.y = 0;
            window.setAttributes(layoutParam);

            window.setBackgroundDrawableResource(R.drawable.rc_dialog_bg);
        }
        return dialog;
    }
}
