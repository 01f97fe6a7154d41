/*
 * Shows an alert for entering a timer length in minutes and reports the outcome once through
 * OnResultListener. Param carries the title and the values that already exist, which are rejected
 * as duplicates. The positive button starts disabled; a TextWatcher re-validates each edit,
 * updating the button, its text color, the field's activated state and an error tip. OK, cancel
 * and dismissal share one flag so only the first of them reports.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerDialog {
    public static class Param {
        String title = "";
        /**
         * Timer values already in use; entering one of them disables confirmation and shows the
         * duplicate tip.
         */
        List<Integer> existTimerList = new ArrayList<>();

        public Param() {
        }

        public Param setTitle(String title) {
            this.title = title;
            return this;
        }

        public Param setExistTimerList(List<Integer> existTimerList) {
            this.existTimerList = existTimerList;
            return this;
        }
    }

    public interface OnResultListener {
        void onResult(boolean success, int timer);
    }

    public static Dialog show(Context context, Param param, OnResultListener onResultListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_timer, null);
        EditText timerEdit = view.findViewById(R.id.edit_timer);
        TextView errorTip = view.findViewById(R.id.error_tip); // 输入错误的提示
        TextView timerMinute = view.findViewById(R.id.tv_minute);
        // Written by the TextWatcher and read at OK, so the result's success flag reflects the
        // last validation.
        AtomicBoolean confirmEnable = new AtomicBoolean(false);
        // Shared by OK, cancel and dismiss; pressing a button also dismisses the dialog, and this
        // flag stops the dismiss listener from reporting a second time.
        AtomicBoolean hasClick = new AtomicBoolean(false);

        timerMinute.setTextColor(timerEdit.getHintTextColors());
        String title = param.title != null ? param.title : "";
        List<Integer> existTimerList = param.existTimerList;

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (byDialog, which) -> {
                    if (!hasClick.getAndSet(true)) {
                        CharSequence text = timerEdit.getText();
                        String trimText = text != null ? text.toString().trim() : "";
                        int timer;
                        try {
                            // Text that is not a whole number, including empty text, is reported
                            // as 0.
                            timer = Integer.parseInt(trimText);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            timer = 0;
                        }
                        onResultListener.onResult(confirmEnable.get(), timer);
                    }
                })
                .setNegativeButton(android.R.string.cancel,(byDialog, which) -> {
                    if (!hasClick.getAndSet(true)) {
                        onResultListener.onResult(false, 0);
                    }
                })
                .setOnDismissListener((byDialog) -> {
                    if (!hasClick.getAndSet(true)) {
                        onResultListener.onResult(false, 0);
                    }
                })
                .show();
        // Disabled at start because no valid value has been entered yet.
        Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setEnabled(false);

        timerEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String timerText = s != null ? s.toString() : "";
                timerText = timerText.trim();

                int timerValue;
                try {
                    timerValue = Integer.parseInt(timerText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    timerValue = 0;
                }
                // Valid values are 1 to 240. "300" is too large and "abc" parses to 0 with text
                // present, so both are invalid with the input tip; empty text is 0 but not
                // invalid, so the button is off with no tip.
                boolean tooLarge = timerValue > 240;
                boolean invalid = tooLarge || (timerValue <= 0 && timerText.length() > 0);
                // contains boxes the int, so it compares by value; "30" with 30 already in the
                // list disables OK.
                boolean enable = timerValue > 0 && !tooLarge && !existTimerList.contains(timerValue) && !invalid;
                confirmEnable.set(enable);

                int textColor = enable ? R.color.app_button_positive_text_default : R.color.gray;
                dialog.setButtonTextColor(Dialog.BUTTON_POSITIVE, textColor);

                button.setEnabled(enable);

                // The duplicate message takes priority over the general input tip.
                if (existTimerList.contains(timerValue)) {
                    timerEdit.setActivated(true);
                    errorTip.setText(context.getString(R.string.txt_exist_same_timer));
                    errorTip.setVisibility(View.VISIBLE);
                } else if (invalid) {
                    timerEdit.setActivated(true);
                    errorTip.setText(context.getString(R.string.txt_timer_input_tip));
                    errorTip.setVisibility(View.VISIBLE);
                } else {
                    timerEdit.setActivated(false);
                    errorTip.setText("");
                    // INVISIBLE rather than GONE keeps the tip's space so the layout does not
                    // shift as errors appear and clear.
                    errorTip.setVisibility(View.INVISIBLE);
                }
            }
        });

        return dialog;
    }
}
