/*
 * Shows an add-or-rename dialog for a room, configured through the chained Param builder, and
 * reports the outcome once through OnResultListener. On each edit the TextWatcher trims the text,
 * checks it against a list of forbidden names and the original name, and then updates the positive
 * button and an error tip. The verdict is shared with the OK handler through an AtomicBoolean, and
 * a second AtomicBoolean lets only the first of OK, Cancel or dismissal send a result. The
 * original name is inserted after the watcher is attached, so the button and tip already reflect
 * it.
 */
package com.meizu.smarthome.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EditRoomNameDialog {

    public interface OnResultListener {
        void onResult(boolean isOk, String roomName);
    }

    public static Dialog show(Context context, Param param, final OnResultListener listener) {
        View inflateView = LayoutInflater.from(context).inflate(R.layout.room_edit_text, null);
        final EditText editText = inflateView.findViewById(R.id.edit_device_name);
        // Tip shown only while the typed name appears in the forbidden list.
        final TextView textTip = inflateView.findViewById(R.id.error_tip);
        final AtomicBoolean isValidLocal = new AtomicBoolean(false);
        final AtomicBoolean isDealResult = new AtomicBoolean(false); // flag: whether result has dealt
        // A null title or button label from Param falls back to the default add-room title and add
        // label.
        String title = param.title == null ? context.getString(R.string.add_room) : param.title;
        String btnTxt = param.positiveBtnString == null ? context.getString(R.string.add) : param.positiveBtnString;

        // The list must be non-null, because the watcher calls contains on it during the first
        // setText below.
        final List<String> blackNames = param.blackNames;
        final String originRoomName = param.originRoomName;

        Dialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(title)
                .setView(inflateView)
                .setPositiveButton(btnTxt, (dialog1, which) -> {
                    // click ok button
                    if(!isDealResult.getAndSet(true)) {
                        Editable editable = editText.getText();
                        String newDeviceName = null;
                        if (editable != null) {
                            newDeviceName = editable.toString().trim();
                        }
                        // The trimmed text is passed as is, and isOk is the watcher's last
                        // verdict.
                        listener.onResult(isValidLocal.get(), newDeviceName);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> {
                    if (!isDealResult.getAndSet(true)) {
                        listener.onResult(false, null);
                    }
                })
                .setOnDismissListener(dialog12 -> {
                    // Reports closes that bypass both buttons as a cancel, unless a button already
                    // reported.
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
                    newDeviceName = s.toString();
                }
                // Null text is treated as empty so trim and the length checks below do not need
                // null guards.
                if (newDeviceName == null) {
                    newDeviceName = "";
                }
                newDeviceName = newDeviceName.trim();
                // The tip is raised when the trimmed name matches a forbidden entry exactly; with
                // ["Kitchen"] in the list, typing "Kitchen " trims to a match, shows the tip and
                // disables OK.
                boolean tipShowable = newDeviceName.length() > 0 && blackNames.contains(newDeviceName);
                // A name equal to the original also disables OK, but without a tip, since it is
                // not an error, only unchanged.
                boolean validAble = newDeviceName.length() > 0 && !tipShowable && !newDeviceName.equals(originRoomName);
                isValidLocal.set(validAble);
                ((AlertDialog)dialog).setButtonTextColor(AlertDialog.BUTTON_POSITIVE, validAble ? R.color.app_button_positive_text_default: R.color.gray);
                View balancedButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (balancedButton != null) {
                    balancedButton.setEnabled(validAble);
                }
                // INVISIBLE rather than GONE keeps the tip's space, so the layout does not jump as
                // the tip toggles.
                textTip.setVisibility(tipShowable ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // A non-empty original name is shown selected, capped at the room-name maximum length;
        // otherwise the field starts empty and OK disabled.
        if (originRoomName != null && originRoomName.length() > 0) {
            editText.setText(originRoomName);
            int end_maxLength = context.getResources().getInteger(R.integer.room_name_max_length);
            int end_inputLength = originRoomName.length();
            editText.setSelection(0, Math.min(end_maxLength, end_inputLength));
        } else {
            editText.setText(null);
        }

        return dialog;
    }

    /**
     * Builder for the dialog options; each setter returns this for chaining. Unset title and
     * button label use defaults, while the forbidden list has no default and must be supplied.
     */
    public static class Param {
        List<String> blackNames;
        String originRoomName;
        String title, positiveBtnString;

        public Param setBlackNames(List<String> blackNames) {
            this.blackNames = blackNames;
            return this;
        }

        public Param setOriginRoomName(String originRoomName) {
            this.originRoomName = originRoomName;
            return this;
        }

        public Param setPositiveBtnString(String positiveBtnString) {
            this.positiveBtnString = positiveBtnString;
            return this;
        }

        public Param setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
