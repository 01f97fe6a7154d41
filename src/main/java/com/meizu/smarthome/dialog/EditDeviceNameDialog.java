/*
 * Shows a rename dialog with one text field holding the current name, and reports the outcome once
 * through OnResultListener. A TextWatcher recomputes validity on each edit and stores it in a
 * shared AtomicBoolean, which the OK handler reads later. A second AtomicBoolean lets only the
 * first of OK, Cancel or dismissal deliver a callback. The watcher is attached after show()
 * because it reaches the positive button through the created dialog, and the starting text is set
 * after the watcher so the button state already matches the prefilled name.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditDeviceNameDialog {

    public interface OnResultListener {
        void onResult(boolean isOk, String deviceName);
    }

    public static Dialog show(Context context, final String inputtedDeviceName, final OnResultListener listener) {
        View inflateView = LayoutInflater.from(context).inflate(R.layout.dialog_device_rename, null);
        final EditText editText = inflateView.findViewById(R.id.edit_device_name);
        // Latest verdict from the watcher; the OK handler reports it as isOk rather than
        // re-checking the text.
        final AtomicBoolean isValidLocal = new AtomicBoolean(false);
        final AtomicBoolean isDealResult = new AtomicBoolean(false); // flag: whether result has dealt

        // Each handler claims isDealResult with getAndSet(true), so the dismissal that follows a
        // button click finds the flag taken and does not send a second, cancelled result.
        Dialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(R.string.device_name)
                .setView(inflateView)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // click ok button
                    if(!isDealResult.getAndSet(true)) {
                        Editable editable = editText.getText();
                        String newDeviceName = null;
                        if (editable != null) {
                            newDeviceName = editable.toString().trim();
                        }
                        // The name is trimmed before it is passed on, and isOk reflects the last
                        // watcher run.
                        listener.onResult(isValidLocal.get(), String.valueOf(newDeviceName));
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
                    if (!isDealResult.getAndSet(true)) {
                        listener.onResult(false, null);
                    }
                })
                .setOnDismissListener(dialog12 -> {
                    // Covers closing without either button; it reports a cancel only if no button
                    // handler ran first.
                    if (!isDealResult.getAndSet(true)) {
                        listener.onResult(false, null);
                    }
                })
                .show();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newDeviceName = null;
                if (s != null) {
                    newDeviceName = s.toString().trim();
                }
                // A name is valid when it is non-empty after trimming and differs from the
                // starting name; with a starting name "Lamp", typing " Lamp " trims back to "Lamp"
                // and stays invalid, while "Lamp2" is valid.
                boolean isValid = (newDeviceName != null && newDeviceName.length() > 0 && !newDeviceName.equals(inputtedDeviceName));
                isValidLocal.set(isValid);
                ((AlertDialog)dialog).setButtonTextColor(AlertDialog.BUTTON_POSITIVE, isValid ? R.color.app_button_positive_text_default: R.color.gray);
                // The button is disabled as well as greyed; the result of getButton is
                // null-checked before use.
                View balancedButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (balancedButton != null) {
                    balancedButton.setEnabled(isValid);
                }
            }
        });
        // A non-empty starting name is filled in and fully selected so typing replaces it. The
        // selection end is capped at the configured maximum, so a 30-character name with a maximum
        // of 20 selects 0 to 20.
        if (inputtedDeviceName != null && inputtedDeviceName.length() > 0) {
            editText.setText(inputtedDeviceName);
            int end_maxLength = context.getResources().getInteger(R.integer.device_name_max_length);
            int end_inputLength = inputtedDeviceName.length();
            editText.setSelection(0, Math.min(end_maxLength, end_inputLength));
        } else {
            // Setting empty text still runs the watcher, which leaves OK greyed and disabled.
            editText.setText(null);
        }

        return dialog;
    }
}
