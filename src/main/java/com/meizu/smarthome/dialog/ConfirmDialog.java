/*
 * Shows a yes/no confirmation dialog and reports the user's choice through an Action1<Boolean>.
 * The positive button reports true. The negative button reports false, and so does closing the
 * dialog in any other way. The two shorter overloads fill in defaults and forward to the full one.
 * A shared AtomicBoolean makes sure the result is delivered at most once, even when a button click
 * is followed by the dialog's dismiss event.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.meizu.smarthome.R;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.functions.Action1;

public class ConfirmDialog {

    /**
     * Uses the platform "Cancel" string as the negative label, so the dialog is not cancelable.
     */
    public static Dialog show(Context context, String title, CharSequence tip,
        String positive, Action1<Boolean> result) {
        return show(context, title, tip,
            positive, context.getString(android.R.string.cancel), result);
    }

    /**
     * The dialog is cancelable only when negative is null, and the negative button is drawn in its
     * normal style.
     */
    public static Dialog show(Context context, String title, CharSequence tip,
        String positive, String negative,
        Action1<Boolean> result) {
        return show(context, title, tip,
            positive, negative, negative == null, false,
            result);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public static Dialog show(Context context, String title, CharSequence tip,
        String positive, String negative,
        boolean cancelable, boolean negativeBtnBackgroundGray,
        Action1<Boolean> result) {
        // Shared by the three listeners: whichever fires first reports, and the rest are skipped.
        // A click and then the dismiss event that follows it yield a single call.
        AtomicBoolean hasResult = new AtomicBoolean(false);
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppAlertDialog)
            .setTitle(title)
            .setCancelable(cancelable)
            .setNegativeButton(negative, (dialog1, which) -> {
                if (!hasResult.getAndSet(true)) {
                    result.call(false);
                }
            })
            .setPositiveButton(positive, (dialog12, which) -> {
                if (!hasResult.getAndSet(true)) {
                    result.call(true);
                }
            })
            .setOnDismissListener(dialog13 -> {
                if (!hasResult.getAndSet(true)) {
                    result.call(false);
                }
            })
            .create();

        // An empty or null tip leaves the dialog with a title and buttons only.
        if (!TextUtils.isEmpty(tip)) {
            dialog.setMessage(tip);
        }
        dialog.show();
        // The negative button is looked up only after show(), once the dialog has built its
        // buttons.
        if (negativeBtnBackgroundGray) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackground(
                context.getDrawable(R.drawable.card_round_bg_gray_11dp));
        }

        // Spannable text may carry link spans, and LinkMovementMethod lets taps on them reach the
        // spans.
        if (tip instanceof Spannable) {
            TextView msgView =
                (dialog.getWindow() != null) ? ((TextView) dialog.getWindow()
                    .findViewById(android.R.id.message)) : null;
            if (msgView != null) {
                msgView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return dialog;
    }
}
