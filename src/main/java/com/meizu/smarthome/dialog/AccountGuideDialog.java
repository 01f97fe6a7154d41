/*
 * Builds and shows two non-cancelable confirmation dialogs that run the caller's action only when
 * the positive button is pressed. Both public entry points feed string resources into one private
 * show method. That method wires the two buttons and dismissal to a shared once-only flag, styles
 * the buttons after the dialog appears, and enables links in a spannable message.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.util.ViewUtil;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.functions.Action0;
import rx.functions.Action1;

public class AccountGuideDialog {

    /**
     * Centered 18sp medium-weight title with 20dp side padding; the line height is set only on API
     * 28 and above, where TextView.setLineHeight exists.
     */
    private static TextView getCustomTitle(Context context, String title) {
        TextView titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title);
        titleView.setTextSize(18);
        int color = context.getColor(R.color.black);
        titleView.setTextColor(color);
        Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        titleView.setTypeface(typeface);
        titleView.setPadding(ViewUtil.dpToPx(context, 20), 0, ViewUtil.dpToPx(context, 20), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            titleView.setLineHeight(ViewUtil.dpToPx(context, 24));
        }
        return titleView;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private static Dialog show(
            Context context,
            String title,
            CharSequence msg,
            String positiveText,
            String negativeText,
            Boolean newTitle,
            Action1<Boolean> action) {
        // A button press followed by the dialog's dismissal would otherwise report twice;
        // getAndSet lets only the first event through, so the action sees exactly one result.
        AtomicBoolean state = new AtomicBoolean(false);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setNegativeButton(negativeText, (dialog1, which) -> {
                    if (!state.getAndSet(true)) {
                        action.call(false);
                    }
                })
                .setPositiveButton(positiveText, (dialog1, which) -> {
                    if (!state.getAndSet(true)) {
                        action.call(true);
                    }
                })
                .setOnDismissListener(dialogInterface -> {
                    if (!state.getAndSet(true)) {
                        action.call(false);
                    }
                })
                .create();
        // newTitle is a boxed Boolean, so a null would throw on unboxing; both callers pass a
        // literal.
        if (newTitle) {
            dialog.setCustomTitle(getCustomTitle(context, title));
        } else {
            dialog.setTitle(title);
        }
        // An empty message, which show1 passes, leaves the dialog with only a title.
        if (!TextUtils.isEmpty(msg)) {
            dialog.setMessage(msg);
        }
        // The buttons are created when the dialog is shown, so getButton and the backgrounds must
        // come after show().
        dialog.show();
        //设置按钮圆角背景
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setBackground(
                context.getDrawable(R.drawable.card_round_bg_gray_11dp)
        );
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setBackground(
                context.getDrawable(R.drawable.card_round_bg_gray_11dp)
        );
        // Only a Spannable message can carry clickable spans; the message view is looked up by the
        // platform id, and this step is skipped if the window or view is missing.
        if (msg instanceof Spannable) {
            TextView messageView = null;
            Window window = dialog.getWindow();
            if (window != null) {
                messageView = window.findViewById(android.R.id.message);
            }
            if (messageView != null) {
                //让TextView中的ClickableSpan生效
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        return dialog;
    }

    /**
     * Account guide prompt with the custom title and no message; the action runs only on confirm,
     * while cancel or dismissal does nothing.
     */
    public static Dialog show1(
            Context context,
            Action0 action) {
        return show(context,
                StringUtil.getString(R.string.txt_account_guide_title),
                "",
                StringUtil.getString(R.string.txt_account_guide_confirm),
                StringUtil.getString(R.string.txt_account_guide_cancel),
                true,
                result -> {
                    if (result) {
                        action.call();
                    }
                });
    }

    /**
     * Account switch prompt with a plain title ending in "?" and a summary; the positive button
     * shows the txt_account_switch_cancel string, and only that button runs the action.
     */
    public static Dialog show2(
            Context context,
            Action0 action) {
        return show(context,
                StringUtil.getString(R.string.txt_account_switch_title) + "?",
                StringUtil.getString(R.string.txt_account_switch_summary),
                StringUtil.getString(R.string.txt_account_switch_cancel),
                StringUtil.getString(R.string.txt_cancel),
                false,
                result -> {
                    if (result) {
                        action.call();
                    }
                });
    }
}
