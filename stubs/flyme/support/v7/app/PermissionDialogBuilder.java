// Stand-in for the Flyme consent dialog builder (flyme.support.v7.app.PermissionDialogBuilder), a vendor
// library that no registry serves. It shows the app name, the terms (with their links), the permissions
// with their descriptions and the reminder, and reports the user's answer; nothing is granted without it.
package flyme.support.v7.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import flyme.support.v7.permission.PermissionManager;

public class PermissionDialogBuilder {

    public interface OnPermissionClickListener {
        /** alwaysSelected: the answer was confirmed a second time; allow: the user agreed. */
        void onPermissionClick(DialogInterface dialog, boolean alwaysSelected, boolean allow);
    }

    private final Activity mActivity;
    private String mAppName;
    private String[] mPermissions;
    private String[] mPermissionDescs;
    private CharSequence mCustomTerms;
    private CharSequence mReminder;
    private boolean mSecondaryConfirmation;
    private String mPositiveText;
    private String mNegativeText;
    private boolean mCancelable;
    private OnPermissionClickListener mListener;

    public PermissionDialogBuilder(Activity activity) {
        mActivity = activity;
    }

    public PermissionDialogBuilder setAppName(String appName) {
        mAppName = appName;
        return this;
    }

    public PermissionDialogBuilder setPermission(String[] permissions, String[] descriptions) {
        mPermissions = permissions;
        mPermissionDescs = descriptions;
        return this;
    }

    public PermissionDialogBuilder setCustomTerms(CharSequence terms) {
        mCustomTerms = terms;
        return this;
    }

    public PermissionDialogBuilder setReminder(CharSequence reminder) {
        mReminder = reminder;
        return this;
    }

    /** With it (and a reminder to show), a refusal is asked once more, with the reminder, before it is reported. */
    public PermissionDialogBuilder setSecondaryConfirmation(boolean secondaryConfirmation) {
        mSecondaryConfirmation = secondaryConfirmation;
        return this;
    }

    public PermissionDialogBuilder setCustomPositiveButtonText(String text) {
        mPositiveText = text;
        return this;
    }

    public PermissionDialogBuilder setCustomNegativeButtonText(String text) {
        mNegativeText = text;
        return this;
    }

    public PermissionDialogBuilder setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return this;
    }

    public PermissionDialogBuilder setOnPermissionListener(OnPermissionClickListener listener) {
        mListener = listener;
        return this;
    }

    public Dialog create() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (mCustomTerms != null) {
            text.append(mCustomTerms);
        }
        if (mPermissions != null) {
            PermissionManager manager = PermissionManager.getInstance(mActivity);
            for (int i = 0; i < mPermissions.length; i++) {
                String desc = mPermissionDescs != null && i < mPermissionDescs.length ? mPermissionDescs[i] : null;
                // A permission given with an empty description is not listed: the dialog shows the custom terms only.
                if (!TextUtils.isEmpty(desc)) {
                    text.append("\n\n").append(manager.getPermissionName(mActivity, mPermissions[i]))
                            .append("\n").append(desc);
                }
            }
        }
        if (!TextUtils.isEmpty(mReminder)) {
            text.append("\n\n").append(mReminder);
        }
        TextView body = new TextView(mActivity);
        int pad = (int) (24 * mActivity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad / 2, pad, 0);
        body.setText(text);
        body.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroll = new ScrollView(mActivity);
        scroll.addView(body);

        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mAppName)
                .setView(scroll)
                .setCancelable(mCancelable)
                .setPositiveButton(mPositiveText != null ? mPositiveText : mActivity.getText(android.R.string.ok),
                        (d, which) -> report(d, false, true))
                .setNegativeButton(mNegativeText != null ? mNegativeText : mActivity.getText(android.R.string.cancel),
                        (d, which) -> onRefuse(d))
                .create();
        return dialog;
    }

    private void onRefuse(DialogInterface first) {
        if (!mSecondaryConfirmation || TextUtils.isEmpty(mReminder)) {
            report(first, false, false);
            return;
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(mAppName)
                .setMessage(mReminder)
                .setCancelable(false)
                .setPositiveButton(mPositiveText != null ? mPositiveText : mActivity.getText(android.R.string.ok),
                        (d, which) -> report(first, true, true))
                .setNegativeButton(mNegativeText != null ? mNegativeText : mActivity.getText(android.R.string.cancel),
                        (d, which) -> report(first, true, false))
                .show();
    }

    private void report(DialogInterface dialog, boolean alwaysSelected, boolean allow) {
        if (mListener != null) {
            mListener.onPermissionClick(dialog, alwaysSelected, allow);
        }
    }
}
