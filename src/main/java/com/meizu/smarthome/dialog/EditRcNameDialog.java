/*
 * Shows a dialog for renaming a remote control, prefilled with the current name, and reports the
 * outcome once through OnResultListener. A TextWatcher decides on each edit whether the trimmed
 * text is usable and stores that in an AtomicBoolean read by the OK handler. A second
 * AtomicBoolean ensures only the first of OK, Cancel or dismissal calls the listener. The starting
 * text is set after the watcher is attached so the positive button state matches it from the
 * start.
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

public class EditRcNameDialog {

    public interface OnResultListener {
        /**
         * isOk is true only when OK is pressed while the last checked name was non-empty and
         * changed; Cancel and dismissal pass false with a null name.
         */
        void onResult(boolean isOk, String RcName);
    }

    public static Dialog show(Context context, final String inputtedRcName,final OnResultListener listener) {
        View inflateView = LayoutInflater.from(context).inflate(R.layout.dialog_rc_rename, null);
        final EditText editText = inflateView.findViewById(R.id.edit_rc_name);
        final AtomicBoolean isValidLocal = new AtomicBoolean(false);
        final AtomicBoolean isDealResult = new AtomicBoolean(false); // flag: whether result has dealt

        Dialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(R.string.remote_control_name)
                .setView(inflateView)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // click ok button
                    if(!isDealResult.getAndSet(true)) {
                        Editable editable = editText.getText();
                        String newRcName = null;
                        if (editable != null) {
                            newRcName = editable.toString().trim();
                        }
                        // The name is trimmed; isOk comes from the watcher's stored verdict.
                        listener.onResult(isValidLocal.get(), String.valueOf(newRcName));
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
                    if (!isDealResult.getAndSet(true)) {
                        listener.onResult(false, null);
                    }
                })
                .setOnDismissListener(dialog12 -> {
                    // Catches closes that bypass both buttons and reports them as a cancel.
                    if (!isDealResult.getAndSet(true)) {
                        listener.onResult(false, null);
                    }
                }).show();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String newInputName = null;
                if (s != null) {
                    newInputName = s.toString().trim();
                }
                // Same rule as on the OK side: non-empty after trimming and not equal to the
                // starting name, so an unchanged name keeps OK disabled.
                boolean isValid = (newInputName != null && newInputName.length() > 0 && !newInputName.equals(inputtedRcName));
                isValidLocal.set(isValid);
                ((AlertDialog)dialog).setButtonTextColor(AlertDialog.BUTTON_POSITIVE, isValid ? R.color.app_button_positive_text_default: R.color.gray);
                // Besides the grey colour, the button itself is disabled when a result is returned
                // from getButton.
                View balancedButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (balancedButton != null) {
                    balancedButton.setEnabled(isValid);
                }
            }
        });
        // A non-empty starting name is shown selected so the first keystroke replaces it; an empty
        // or null name leaves the field blank and OK disabled.
        if (inputtedRcName != null && inputtedRcName.length() > 0) {
            editText.setText(inputtedRcName);
            // If reading the length resource or setting the selection throws, the trace is printed
            // and the dialog stays usable with the text unselected.
            try {
                int end_maxLength = context.getResources().getInteger(R.integer.device_name_max_length);
                // The length is read from the field's own text after setText, not from the
                // argument.
                int end_inputLength = editText.getText().length();
                editText.setSelection(0, Math.min(end_maxLength, end_inputLength));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            editText.setText(null);
        }

        return dialog;
    }
}
