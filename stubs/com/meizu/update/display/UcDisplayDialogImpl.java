// Stand-in for part of the Flyme app-update SDK (com.meizu.update.display), a vendor library that no
// registry serves: the handle of a shown update dialog.
package com.meizu.update.display;

import android.app.Dialog;

import com.meizu.update.UcDisplayDialog;

public class UcDisplayDialogImpl implements UcDisplayDialog {

    private final Dialog mDialog;
    private final boolean mShowMsgIndicator;
    private final boolean mSystemAlert;

    public UcDisplayDialogImpl(Dialog dialog, boolean showMsgIndicator, boolean systemAlert) {
        mDialog = dialog;
        mShowMsgIndicator = showMsgIndicator;
        mSystemAlert = systemAlert;
    }

    @Override
    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
