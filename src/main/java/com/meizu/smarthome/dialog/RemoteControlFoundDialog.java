/*
 * Shows a bottom-aligned confirmation when a remote control is found, optionally with an editable
 * name field. The static show method builds a non-cancelable alert whose add and cancel buttons
 * report once through OnResultListener, adjusts both buttons' bottom margins, ties the add
 * button's enabled state to a non-empty name, and places the window at the bottom edge at full
 * width.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.ViewUtil;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteControlFoundDialog {

    public interface OnResultListener {
        void onResult(boolean success, String name);
    }

    @SuppressLint("ClickableViewAccessibility")
    public static Dialog show(Context context, String name, boolean nameShow, OnResultListener onResultListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_found_remote_control, null);
        TextView nameTitle = view.findViewById(R.id.tv_rc_name);
        EditText nameView = view.findViewById(R.id.ed_rc_name);
        nameTitle.setVisibility(nameShow ? View.VISIBLE : View.GONE);
        nameView.setVisibility(nameShow ? View.VISIBLE : View.GONE);
        nameView.setText(name);
        // The field starts unfocusable with no cursor so it does not take focus or show the
        // keyboard when the dialog opens; focus is re-enabled after the dialog is shown.
        nameView.setFocusable(false);
        nameView.setCursorVisible(false);

        // Shared by both buttons so exactly the first click reports a result.
        AtomicBoolean hasClick = new AtomicBoolean();
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(context.getString(R.string.txt_found_remote_control))
                .setView(view)
                .setPositiveButton(context.getString(R.string.add),(byDialog, which) -> {
                    // Add reports success with the field's current text, which may have been
                    // edited.
                    if (onResultListener != null && !hasClick.getAndSet(true)) {
                        onResultListener.onResult(true, nameView.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel,(byDialog, which) -> {
                    if (onResultListener != null && !hasClick.getAndSet(true)) {
                        onResultListener.onResult(false, "");
                    }
                })
                .setCancelable(false)
                .show();

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParams.bottomMargin = ViewUtil.dpToPx(context, 20f);
        positiveButton.setLayoutParams(layoutParams);

        layoutParams = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
        layoutParams.bottomMargin = ViewUtil.dpToPx(context, 20f);
        negativeButton.setLayoutParams(layoutParams);

        // Runs only on edits, so the add button starts enabled for the given name and turns off
        // when the field is emptied.
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String name = nameView.getText().toString();
                positiveButton.setEnabled(!TextUtils.isEmpty(name));
            }
        });
        nameView.setFocusableInTouchMode(true);
        nameView.setFocusable(true);
        nameView.setHighlightColor(context.getColor(R.color.select_text));
        // The first ACTION_DOWN flips this to false without showing the cursor; from the second
        // touch onward the cursor is made visible. Returning false lets the EditText handle the
        // touch normally.
        AtomicBoolean cursorCanShow = new AtomicBoolean(true);
        nameView.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (!cursorCanShow.getAndSet(false)) {
                    nameView.setCursorVisible(true);
                }
            }
            return false;
        });

        // Places the dialog at the screen's bottom edge with full width and content height.
        Window window = dialog.getWindow();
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
