/*
 * Shows a non-cancelable dialog announcing a found remote control. It shows the remote's name and
 * a picture chosen by its key count. Pressing "add" calls the listener with true and the name
 * shown. Nothing else is reported, so closing the dialog by other means sends no result.
 */
package com.meizu.smarthome.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.RemoteControlBean;

import flyme.support.v7.app.AlertDialog;

import java.util.concurrent.atomic.AtomicBoolean;

public class DualControlFoundDialog {

    @SuppressLint("ClickableViewAccessibility")
    public static Dialog show(Context context, RemoteControlBean rc, OnResultListener listener) {
        View contentView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_found_deputy_control, null);
        TextView tvRcName = contentView.findViewById(R.id.tv_rc_name);
        ImageView bgView = contentView.findViewById(R.id.iv_found_rc_bg);
        // The label is built from the bean here and read back from the TextView on confirm, so the
        // listener receives the text that was shown.
        tvRcName.setText(RemoteControlBean.getKeyIndexName(context, rc));

        int resId = R.drawable.img_switch_deputy_k2;
        // Key counts 1, 2 and 3 get their own picture; any other count, including 0, falls back to
        // the two-key picture.
        switch (rc.keycount) {
            case 1: {
                resId = R.drawable.img_switch_deputy_k1;
                break;
            }
            case 2: {
                resId = R.drawable.img_switch_deputy_k2;
                break;
            }
            case 3: {
                resId = R.drawable.img_switch_deputy_k3;
                break;
            }
            default:
                resId = R.drawable.img_switch_deputy_k2;
                break;
        }
        bgView.setImageResource(resId);
        AtomicBoolean hasResult = new AtomicBoolean();
        AlertDialog dialog =
            new AlertDialog.Builder(context, R.style.AppAlertDialog)
                .setTitle(context.getString(R.string.txt_found_deputy_key))
                .setView(contentView)
                .setPositiveButton(context.getString(R.string.add), (dialog1, which) -> {
                    // A null listener is allowed and silently skipped. The flag keeps a repeated
                    // click from reporting twice.
                    if (listener != null && !hasResult.getAndSet(true)) {
                        listener.onResult(true, tvRcName.getText().toString());
                    }
                })
                .setCancelable(false)
                .show();
        return dialog;
    }

    public interface OnResultListener {

        void onResult(boolean confirmed, String name);
    }
}
