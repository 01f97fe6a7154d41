/*
 * Shows one password dialog at a time for a Wi-Fi network and returns the typed password through a
 * listener. requestInputWifiKey gets the foreground activity from the SDK, skips if a dialog is
 * already showing, and builds the dialog on the UI thread. The static mDialog holds the open
 * dialog: it is set after show and cleared by the connect button, by dismissal or by destroy. The
 * connect button stays disabled until at least 8 characters are typed. A stored key is filled back
 * in and marked with an error label.
 */
package com.meizu.iot.sdk.netconfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meizu.iot.sdk.MLog;
import com.meizu.iot.sdk.R;
import com.meizu.iot.sdk.ThreadUtils;
import com.meizu.iot.sdk.lighting.LightingSDK;
import com.meizu.textinputlayout.TextInputLayout;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicReference;

public class WifiKeyInputHelper {
    /**
     * Shared by all callers and threads; holds the dialog now on screen, or null.
     */
    private static final AtomicReference<AlertDialog> mDialog = new AtomicReference<>();
    public static void requestInputWifiKey(final NetInfo target, OnWifiKeyInputListener listener) {
        Activity activity = LightingSDK.getDefault().getForegroundActivity();
        if (activity == null) {
            MLog.d("requestInputWifiKey, no foreground page found, break.");
            return;
        }

        Dialog dialog = mDialog.get();
        if (dialog != null && dialog.isShowing()) {
            MLog.d("requestInputWifiKey skip");
            return;
        }
        MLog.d("requestInputWifiKey..");
        // Views must be inflated and shown on the main thread, so calls from other threads are
        // posted to it.
        if (ThreadUtils.isOnMainThread()) {
            requestInputWifiKeyInternal(activity, target, listener);
        } else {
            activity.runOnUiThread(() -> requestInputWifiKeyInternal(activity, target, listener));
        }
    }

    private static void requestInputWifiKeyInternal(Activity activity, NetInfo target, OnWifiKeyInputListener listener) {
        // Checked a second time because a request posted to the UI thread may run after another
        // request has already shown a dialog.
        Dialog dialog = mDialog.get();
        if (dialog != null && dialog.isShowing()) {
            MLog.d("requestInputWifiKey skip");
            return;
        }
        // Passing the target's stored key means a retry shows the old password together with an
        // error.
        requestInputWifiKeyInternal(activity, target.getName(), target.getKey(), listener);

    }
    /**
     * Unlike the path through requestInputWifiKey, this overload does not check for an open
     * dialog; it overwrites mDialog with the new one and returns it.
     */
    public static AlertDialog requestInputWifiKeyInternal(Activity activity, String name, String key, OnWifiKeyInputListener listener) {
        MLog.d("requestInputWifiKey.." + activity);

        // The layout's root must be a PasswordEditor, or this cast throws ClassCastException.
        @SuppressLint("InflateParams") PasswordEditor passwordEditor = (PasswordEditor) View.inflate(activity, R.layout.dlg_network_pwd, null);
        EditText text = passwordEditor.findViewById(R.id.mc_input_text);
        TextInputLayout textInputLayout = passwordEditor.findViewById(R.id.edit_layout);
        textInputLayout.setLabelEnable(false);
        textInputLayout.setError("");

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert)
                .setTitle(name).setView(passwordEditor).setCancelable(false)
                .setNegativeButton("取消", (dialog1, which) -> listener.onInputWifiKeyCancel())
                .setPositiveButton("连接", (dialog1, which) -> {
                    // Cleared before the listener runs, so the listener can ask for a new dialog
                    // even while this one is still closing.
                    mDialog.set(null);
                    String password = text.getText().toString();
                    // The network name comes from the dialog title and the password is whatever
                    // was typed.
                    NetInfo first = new NetInfo(name, password);
                    listener.onInputWifiKey(first);
                })
                .setOnDismissListener(dialog12 -> {
                    mDialog.set(null);
                })
                .show();
        mDialog.set(dialog);
        // AlertDialog creates its buttons only when shown, so the positive button is looked up
        // after show().
        Button button = mDialog.get().getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears an earlier error label.
                textInputLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, including the setText below. Seven characters keep the
                // connect button disabled and eight enable it, so a restored key of 8 or more
                // characters enables it at once.
                if (s.length() >= 8) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }
        });
        text.requestFocus();
        if (!TextUtils.isEmpty(key)) {
            text.setText(key); //恢复原密码
            text.setSelection(key.length());
            // Set after setText because the text change triggers onTextChanged, which would
            // otherwise clear this label straight away.
            textInputLayout.setError("密码错误");
        }
        return dialog;
    }

    /**
     * Both callbacks default to no-ops, so callers implement only the ones they need.
     */
    public interface OnWifiKeyInputListener {
        default void onInputWifiKey(NetInfo wifiNetInfo) {
        }

        default void onInputWifiKeyCancel() {

        }
    }

    public static void destroy() {
        Dialog dialog = mDialog.get();
        // Only a dialog that is showing is dismissed and cleared; otherwise mDialog is left
        // unchanged.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            mDialog.set(null);
        }
    }
}
