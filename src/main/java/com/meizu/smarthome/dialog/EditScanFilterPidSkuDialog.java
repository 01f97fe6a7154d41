/*
 * Shows a non-cancelable dialog that asks for a filter string, with a custom centred title and a
 * separate skip link in the layout. OK reports the trimmed text, Cancel reports an empty string,
 * and an AtomicBoolean keeps those two from both firing. The positive button starts disabled, and
 * a TextWatcher enables it only while the trimmed input is non-empty. Cached text is inserted
 * after the watcher so a non-empty cache enables OK straight away.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class EditScanFilterPidSkuDialog {

    public interface OnResultListener {
        void onResult(boolean isOk, String pidSkuString);
        void onSkip();
    }

    /**
     * Builds the title as a plain centred TextView with fixed size and colour instead of the
     * builder's standard title.
     */
    private static TextView getCustomTitle(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.txt_scan_filter_tip);
        tv.setTextSize(20f);
        tv.setTextColor(context.getColor(R.color.black));
        return tv;
    }


    public static Dialog show(Context context, final String cache, final OnResultListener listener) {
        View inflateView = LayoutInflater.from(context).inflate(R.layout.dialog_filter_by_pid_sku, null);
        final EditText editText = inflateView.findViewById(R.id.ed_suffix_pid_sku);
        final TextView skipTv = inflateView.findViewById(R.id.tv_skip);
        // Skip calls onSkip directly, without closing the dialog or setting isDeal, so a later OK
        // or Cancel can still report.
        skipTv.setOnClickListener(v -> listener.onSkip());
        final AtomicBoolean isValid = new AtomicBoolean(false);
        final AtomicBoolean isDeal = new AtomicBoolean(false); // flag: whether result has dealt
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setCustomTitle(getCustomTitle(context))
                .setView(inflateView)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    // click ok button
                    if (!isDeal.getAndSet(true)) {
                        // No null check here; the text is trimmed and sent with the watcher's
                        // verdict.
                        String pidsku = editText.getText().toString().trim();
                        listener.onResult(isValid.get(), pidsku);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
                    if (!isDeal.getAndSet(true)) {
                        // Cancel sends an empty string rather than null.
                        listener.onResult(false, "");
                    }
                })
                .show();
        // With cancelling off and no dismiss listener, results come only from the two buttons and
        // the skip link.
        dialog.setCancelable(false);

        // -1 is the value of DialogInterface.BUTTON_POSITIVE; the button exists only after show().
        final Button positiveButton = dialog.getButton(-1);
        positiveButton.setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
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
                // Whitespace-only input counts as empty and keeps OK disabled.
                boolean enable = input != null && !input.isEmpty();
                isValid.set(enable);
                positiveButton.setEnabled(isValid.get());
            }
        });

        // cache must be non-null; an empty cache leaves the field blank and OK disabled.
        if (!cache.isEmpty()) {
            editText.setText(cache);
        }

        return dialog;
    }
}
