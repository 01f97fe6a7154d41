// Stand-in for part of the Flyme app-update SDK (com.meizu.update.display), a vendor library that no
// registry serves. The base of the update dialogs: display() shows the texts and buttons of
// getDisplayInfo() and reports the choice; only one update dialog is shown at a time (showing one
// closes the others); shown from a non-activity context it is a system alert that also shows over the
// lock screen.
package com.meizu.update.display;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.update.UcDisplayDialog;
import com.meizu.update.UpdateInfo;

import flyme.support.v7.app.AlertDialog;

public abstract class DisplayBase {

    private static final String ACTION_DIALOG_SHOW = "com.meizu.update.display.DIALOG_SHOW";
    private static final String EXTRA_SENDER = "sender";

    protected final Context mContext;
    protected final UpdateInfo mUpdateInfo;
    protected Dialog mDialog;
    /** True when shown from a non-activity context, as a system alert window. */
    protected final boolean mSystemAlert;
    /** True when the notification offers the download actions itself. */
    protected boolean mShowNotiAction;

    private BroadcastReceiver mDialogShowReceiver;

    public DisplayBase(Context context, UpdateInfo updateInfo) {
        mContext = context;
        mUpdateInfo = updateInfo;
        mSystemAlert = !(context instanceof Activity);
    }

    public abstract DisplayInfo getDisplayInfo();

    protected abstract boolean showMsgIndicator();

    /** Runs after each dismiss of the dialog. */
    protected void onDismissExtra() {
    }

    public UcDisplayDialog display() {
        final DisplayInfo info = getDisplayInfo();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(info.mTitle);
        String msg = TextUtils.isEmpty(info.mSubTitle) ? info.mMsg
                : TextUtils.isEmpty(info.mMsg) ? info.mSubTitle : info.mSubTitle + "\n" + info.mMsg;
        builder.setMessage(msg);
        builder.setPositiveButton(info.mPositiveText,
                (d, w) -> info.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.POSITIVE));
        if (!TextUtils.isEmpty(info.mNegativeText)) {
            builder.setNegativeButton(info.mNegativeText,
                    (d, w) -> info.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.NEGATIVE));
        }
        if (!TextUtils.isEmpty(info.mNeutralText)) {
            builder.setNeutralButton(info.mNeutralText,
                    (d, w) -> info.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.NEUTRAL));
        }
        builder.setOnCancelListener(d -> info.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.CANCELED));
        Dialog dialog = mDialog = builder.create();
        if (mSystemAlert && dialog.getWindow() != null) {
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            tryUnlockKeyguard();
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(d -> {
            unregisterDialogShowReceiver();
            onDismissExtra();
        });
        notifyDialogShow();
        registerDislogShowReceiver();
        dialog.show();
        return new UcDisplayDialogImpl(dialog, showMsgIndicator(), mSystemAlert);
    }

    /** Lets the dialog show over the lock screen, waking the screen. */
    protected void tryUnlockKeyguard() {
        Window window = mDialog != null ? mDialog.getWindow() : null;
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Tells the other update dialogs that this one is being shown, so they close. */
    protected void notifyDialogShow() {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                new Intent(ACTION_DIALOG_SHOW).putExtra(EXTRA_SENDER, System.identityHashCode(this)));
    }

    /** Closes this dialog when another update dialog is shown. */
    protected void registerDislogShowReceiver() {
        unregisterDialogShowReceiver();
        mDialogShowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(EXTRA_SENDER, 0) != System.identityHashCode(DisplayBase.this)
                        && mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        };
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDialogShowReceiver, new IntentFilter(ACTION_DIALOG_SHOW));
    }

    protected void unregisterDialogShowReceiver() {
        if (mDialogShowReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDialogShowReceiver);
            mDialogShowReceiver = null;
        }
    }
}
