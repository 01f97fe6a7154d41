/*
 * Builds the content of the dialog shown after a download or install fails, choosing the message
 * and negative-button text from the flag given to the constructor. Pressing retry asks
 * MzUpdateComponentService to download the same UpdateInfo again, whichever kind of failure was
 * shown.
 */
package com.meizu.update.display;

import android.content.Context;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.R;
import com.meizu.update.service.MzUpdateComponentService;
import com.meizu.update.service.NotifyManager;

public class ExecEndDisplayManager extends DisplayBase {
    /**
     * True for a failed download, false for a failed install; it only selects texts.
     */
    private boolean mIsDownload;
    public ExecEndDisplayManager(Context context,UpdateInfo updateinfo , boolean isDownload) {
        super(context, updateinfo);
        mIsDownload = isDownload;
    }

    private void cancelDownload() {

    }
    /**
     * Used in both modes, so an install failure also retries through a new download request.
     */
    private void retry() {
        MzUpdateComponentService.requestDownload(mContext, mUpdateInfo, null);
    }

    @Override
    protected boolean showMsgIndicator() {
        return false;
    }

    @Override
    public DisplayInfo getDisplayInfo() {
        String updateTitle = NotifyManager.getUpdateTitle(mUpdateInfo, mContext);
        String msg ;
        String negativeText;
        if(mIsDownload) {
            msg = mContext.getString(R.string.mzuc_download_fail);
            negativeText = mContext.getResources().getString(R.string.mzuc_cancel_download);
        }else {
            msg = mContext.getString(R.string.mzuc_install_fail);
            negativeText = mContext.getResources().getString(R.string.mzuc_cancel_install);
        }
        String positive = mContext.getResources().getString(R.string.mzuc_retry);
        // No subtitle and no neutral button are passed; POSITIVE retries, NEGATIVE calls
        // cancelDownload(), and any other code is ignored.
        return new DisplayInfo(updateTitle, null, msg, positive, negativeText,null,
                new DisplayInfo.SelectedListener() {
                    @Override
                    public void onSelected(DisplayInfo.SelectedListener.SelectedCode code) {
                        switch (code) {
                            case POSITIVE:
                                retry();
                                break;
                            case NEGATIVE:
                                cancelDownload();
                                break;
                            default:
                                break;
                        }

                    }
                });
    }
}
