/*
 * Shows a dialog while an update downloads, with a progress bar that follows the download and
 * buttons that cancel it, pause it or hide the dialog. display() registers this object with
 * StateCallbackKeeper, builds the dialog from getDisplayInfo(), and keeps the dialog and progress
 * bar in fields. onPorgressChanged then moves the bar or dismisses the dialog at 100, and the
 * dismiss listener drops the registration through onDismissExtra(). Button presses reach the
 * listener built in getDisplayInfo(), which logs usage and sends cancel or pause requests to
 * MzUpdateComponentService. display() must run before any progress callback, since both fields are
 * set only there.
 */
package com.meizu.update.display;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meizu.update.UcDisplayDialog;
import com.meizu.update.UpdateInfo;
import com.meizu.update.component.R;
import com.meizu.update.component.StateListener;
import com.meizu.update.service.MzUpdateComponentService;
import com.meizu.update.state.StateCallbackKeeper;
import com.meizu.update.usage.UpdateUsageCollector;

import flyme.support.v7.app.AlertDialog;

public class DownloadingDisplayManager extends DisplayBase implements StateListener{
    /**
     * Null until display() runs; onPorgressChanged writes progress into it.
     */
    ProgressBar mDownloadProgressBar;
    public DownloadingDisplayManager(Context context,UpdateInfo updateinfo) {
        super(context,updateinfo);
    }

    private void cancelDownload() {
        MzUpdateComponentService.requestCancelDownload(mContext);
    }
    private void pauseDownload() {
        MzUpdateComponentService.requestPauseDownload(mContext);
    }
    @Override
    public UcDisplayDialog display() {
        // Registered before the dialog exists so progress callbacks can reach it; onDismissExtra()
        // removes it on dismiss, so a dialog that is never dismissed keeps this listener
        // registered.
        StateCallbackKeeper.addStateListener(this);
        final DisplayInfo displayInfo = getDisplayInfo();
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.Theme_Flyme_AppCompat_Light_Dialog_Alert);
        View customView = LayoutInflater.from(mContext).inflate(R.layout.dialog_downloading, null);
        TextView title=customView.findViewById(R.id.title);
        TextView summary=customView.findViewById(R.id.summary);
        TextView msg=customView.findViewById(R.id.msg);
        // Kept in a field because progress arrives through onPorgressChanged after display() has
        // returned.
        mDownloadProgressBar = customView.findViewById(R.id.download_pregress);

        title.setText(displayInfo.mTitle);
        summary.setText(displayInfo.mSubTitle);
        msg.setText(displayInfo.mMsg);

        builder.setView(customView);
        builder.setPositiveButton(displayInfo.mPositiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                displayInfo.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.POSITIVE);
            }
        });
        // Without negative (hide) text the back key cannot cancel the dialog, so it cannot be
        // closed without a button when no hide button is offered.
        if (!TextUtils.isEmpty(displayInfo.mNegativeText)) {
            builder.setNegativeButton(displayInfo.mNegativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    displayInfo.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.NEGATIVE);
                }
            });
        } else {
            builder.setCancelable(false);
        }
        if (!TextUtils.isEmpty(displayInfo.mNeutralText)) {
            builder.setNeutralButton(displayInfo.mNeutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    displayInfo.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.NEUTRAL);
                }
            });
        }
        // A back-key cancel reports CANCELED, which the listener from getDisplayInfo() ignores.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                displayInfo.mListener.onSelected(DisplayInfo.SelectedListener.SelectedCode.CANCELED);
            }
        });
        Dialog dialog=mDialog = builder.create();
        // For system alerts the window type is chosen by whether the API level is at least 26, and
        // it is set before show(); tryUnlockKeyguard() runs only in this case.
        if (mSystemAlert) {
            if (Build.VERSION.SDK_INT >= 26) {
                dialog.getWindow().setType(2038);
            } else {
                dialog.getWindow().setType(2003);
            }
            tryUnlockKeyguard();
        }

        // Touches outside never close the dialog, whatever the cancelable setting.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterDialogShowReceiver();
                onDismissExtra();
            }
        });
        // The show notice and receiver registration happen before show(), and the dismiss listener
        // unregisters, so the receiver lasts exactly as long as the dialog.
        notifyDialogShow();
        registerDislogShowReceiver();
        dialog.show();

        // adjust bottom margin of the button.
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            // Looks up the platform view by its resource name; if the id is not found or the view
            // is absent, the margin is left unchanged.
            int resId = Resources.getSystem().getIdentifier("extractArea", "id", "android");
            View v1 = window.findViewById(resId);
            if(v1!=null)
            {
                android.view.ViewGroup.MarginLayoutParams l1 = (android.view.ViewGroup.MarginLayoutParams) v1.getLayoutParams();
                if(l1!=null)
                    l1.bottomMargin = 0;
            }
        }
        // Restyling applies only when all three buttons are found and both negative and neutral
        // texts are present: all three get the small text size, positive gets its own color, and
        // positive and negative swap backgrounds.
        Button pos = ((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE);
        Button neg = ((AlertDialog)dialog).getButton(Dialog.BUTTON_NEGATIVE);
        Button ntr = ((AlertDialog)dialog).getButton(Dialog.BUTTON_NEUTRAL);
        if(pos!=null&&neg!=null&&ntr!=null) {
            if (!TextUtils.isEmpty(displayInfo.mNeutralText)&&!TextUtils.isEmpty(displayInfo.mNegativeText)) {
                float positive_text_size_small = (float) (mContext.getResources().getDimensionPixelSize
                    (R.dimen.mzuc_dialog_btn_text_size_small));
                pos.setTextSize(TypedValue.COMPLEX_UNIT_PX, positive_text_size_small);
                pos.setTextColor(ContextCompat.getColor(mContext, R.color.mzuc_dialog_positive_text_color));
                neg.setTextSize(TypedValue.COMPLEX_UNIT_PX, positive_text_size_small);
                ntr.setTextSize(TypedValue.COMPLEX_UNIT_PX, positive_text_size_small);
                Drawable tmp = neg.getBackground();
                neg.setBackgroundDrawable(pos.getBackground());
                pos.setBackgroundDrawable(tmp);
            }
        }
        return new UcDisplayDialogImpl(dialog,false,mSystemAlert);
    }

    /**
     * Runs DisplayBase's dismiss work first, then stops progress callbacks to this object.
     */
    @Override
    protected void onDismissExtra() {
        super.onDismissExtra();
        StateCallbackKeeper.removeStateListener(this);
    }

    @Override
    protected boolean showMsgIndicator() {
        return false;
    }

    @Override
    public DisplayInfo getDisplayInfo() {
        // Title is the app's label, subtitle is the formatted update title with the version name,
        // and the message is the update's size text.
        CharSequence appTitle = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
        String updateTitle = String.format(mContext.getString(R.string.mzuc_update_msg_title_s),  "新版本", mUpdateInfo.mVersionName);
        String msg = mUpdateInfo.mSize;
        String positiveText=mContext.getResources().getString(R.string.mzuc_cancel_download);
        String negativeText=mContext.getResources().getString(R.string.mzuc_hide_dialog);
        String neutralText = mContext.getResources().getString(R.string.mzuc_pause_download);
        // With neutralText null, display() adds no pause button and skips the three-button
        // restyling.
        if (mShowNotiAction) {
            neutralText = null;// no pause button when notification actions are shown
        }
        return new DisplayInfo(appTitle.toString(), updateTitle, msg, positiveText, negativeText,neutralText,
                new DisplayInfo.SelectedListener() {
                    @Override
                    public void onSelected(DisplayInfo.SelectedListener.SelectedCode code) {
                        // POSITIVE cancels and NEUTRAL pauses, both logged as Download_Del with
                        // the version name; NEGATIVE (hide) and CANCELED do nothing beyond the
                        // dialog closing.
                        switch (code) {
                            case POSITIVE:   //停止下载
                                UpdateUsageCollector.getInstance(mContext).onLog(UpdateUsageCollector.UpdateAction.Download_Del,mUpdateInfo.mVersionName);
                                cancelDownload();
                                break;
                            case NEUTRAL:
                                UpdateUsageCollector.getInstance(mContext).onLog(UpdateUsageCollector.UpdateAction.Download_Del,mUpdateInfo.mVersionName);
                                pauseDownload();
                                break;
                            default:
                                break;
                        }

                    }
                });
    }

    /**
     * State changes are ignored; only progress updates drive this dialog.
     */
    @Override
    public void onStateChanged(int state, boolean execByDisplay) {

    }

    @Override
    public void onPorgressChanged(int porgress) {
        // For example, 42 sets the bar to 42, while 100 dismisses the dialog instead of filling
        // the bar, and the dismiss listener then also unregisters this listener.
        if (porgress == 100) {
            mDialog.dismiss();
        }else {
            mDownloadProgressBar.setProgress(porgress);
        }
    }
}
