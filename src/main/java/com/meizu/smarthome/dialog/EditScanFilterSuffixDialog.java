/*
 * Shows a non-cancelable dialog with two hex fields for the start and end of a filter range, each
 * prefilled when the given values lie in 0 to 0xf. Each field has a TextWatcher that records
 * whether it is non-empty in its own AtomicBoolean and, when both have text, parses both as hex
 * and rejects an end below the start with a toast. The positive button is enabled only when both
 * fields are filled and the range is ordered. OK parses both fields and reports them, Cancel
 * reports -1 for both, and an AtomicBoolean lets only one of them fire.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditScanFilterSuffixDialog {

    public interface OnResultListener {
        void onResult(boolean isOk, int suffixStart, int suffixEnd);
    }

    private static TextView getCustomTitle(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.txt_scan_filter_flag);
        tv.setTextSize(20f);
        tv.setTextColor(context.getColor(R.color.black));
        return tv;
    }

    /**
     * Accepts a single hex digit's range; for example 10 passes and is shown as "a", while 16
     * fails.
     */
    private static boolean isValidSuffix(int value) {
        return value >= 0x00 && value <= 0x0f;
    }

    public static Dialog show(Context context, int suffixStart, int suffixEnd, final OnResultListener listener) {
        View inflateView = LayoutInflater.from(context).inflate(R.layout.dialog_scan_filter, null);
        final EditText et_suffixStart = inflateView.findViewById(R.id.edit_suffix_start);
        final EditText et_suffixEnd = inflateView.findViewById(R.id.edit_suffix_end);
        // Each watcher reads the other field's flag so the button needs both fields filled.
        final AtomicBoolean isValidStart = new AtomicBoolean(false);
        final AtomicBoolean isValidEnd = new AtomicBoolean(false);
        final AtomicBoolean isDeal = new AtomicBoolean(false); // flag: whether result has dealt
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setCustomTitle(getCustomTitle(context))
                .setView(inflateView)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // click ok button
                    if (!isDeal.getAndSet(true)) {
                        // Fields are read as base 16, so "a" becomes 10 and "f" becomes 15.
                        int suffixS = Integer.parseInt(et_suffixStart.getText().toString(), 16);
                        int suffixE = Integer.parseInt(et_suffixEnd.getText().toString(), 16);
                        // isOk carries the start field's flag; the end field and the range order
                        // are enforced through the button's enabled state.
                        listener.onResult(isValidStart.get(), suffixS, suffixE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
                    if (!isDeal.getAndSet(true)) {
                        // Cancel reports -1 for both bounds, which lies outside the accepted 0 to
                        // 0xf range.
                        listener.onResult(false, -1, -1);
                    }
                })
                .show();
        dialog.setCancelable(false);

        // -1 is DialogInterface.BUTTON_POSITIVE; OK stays disabled until both fields pass the
        // checks.
        final Button positiveButton = dialog.getButton(-1);
        positiveButton.setEnabled(false);

        et_suffixStart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = null;
                if (s != null) {
                    input = s.toString().trim();
                }
                boolean enable = input != null && input.length() > 0;
                isValidStart.set(enable);

                // The order check runs only when both fields have text; with start "8" and end "3"
                // it finds 3 below 8, shows the toast and keeps OK disabled.
                boolean checkOk = true;
                String endStr = et_suffixEnd.getText().toString();
                if (!TextUtils.isEmpty(endStr) && enable) {
                    int startValue = Integer.parseInt(s.toString(), 16);
                    int endValue = Integer.parseInt(endStr, 16);
                    if (endValue < startValue) {
                        Toast.makeText(context, "过滤范围无效，请重新输入", Toast.LENGTH_SHORT).show();
                        checkOk = false;
                    }
                }
                // All three conditions must hold: this field filled, the other field filled, and
                // the range ordered.
                positiveButton.setEnabled(enable && isValidEnd.get() && checkOk);
            }
        });

        et_suffixEnd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = null;
                if (s != null) {
                    input = s.toString().trim();
                }
                boolean enable = input != null && input.length() > 0;
                isValidEnd.set(enable);
                // Mirror of the start watcher, so editing either field re-checks the pair.
                boolean checkOk = true;
                String startStr = et_suffixStart.getText().toString();
                if (!TextUtils.isEmpty(startStr) && enable) {
                    int startValue = Integer.parseInt(startStr, 16);
                    int endValue = Integer.parseInt(s.toString(), 16);
                    // Equal bounds pass, so start "5" and end "5" enable OK.
                    if (endValue < startValue) {
                        Toast.makeText(context, "过滤范围无效，请重新输入", Toast.LENGTH_SHORT).show();
                        checkOk = false;
                    }
                }
                positiveButton.setEnabled(enable && isValidStart.get() && checkOk);
            }
        });

        // Both values must be in range or neither is shown; out-of-range input leaves both fields
        // empty and OK disabled.
        if (isValidSuffix(suffixStart) && isValidSuffix(suffixEnd)) {
            // Setting the start fires its watcher while the end is still empty, so the pair is
            // only checked once the end is filled; 2 and 12 show as "2" and "c".
            et_suffixStart.setText(Integer.toHexString(suffixStart));
            et_suffixEnd.setText(Integer.toHexString(suffixEnd));
        }

        return dialog;
    }
}
