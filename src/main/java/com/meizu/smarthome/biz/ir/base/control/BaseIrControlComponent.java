/*
 * Base for remote-control UI components: it keeps the Context handed to onCreate, resolves strings
 * through it, and manages at most one extra-key dialog. showExtraKeyDialog replaces any open
 * dialog and routes a chosen key to the subclass through onExtraKeyClick after a keyboard-tap
 * haptic. onDestroy closes the dialog. Subclasses must call super in onCreate; otherwise
 * getContext stays null, both getString methods return an empty string and the dialog is never
 * shown.
 */
package com.meizu.smarthome.biz.ir.base.control;

import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meizu.smarthome.biz.ir.bean.IrAirState;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.biz.ir.ui.dialog.ExtraKeyDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseIrControlComponent implements IIrControlComponent {
    private DialogFragment mDialog;

    private Context context;

    public BaseIrControlComponent() {

    }

    protected Context getContext() {
        return context;
    }

    private void dismissExtraKeyDialog() {
        if (mDialog != null) {
            // Dismissing with state loss avoids the exception a normal dismiss throws once the
            // activity has saved its state.
            mDialog.dismissAllowingStateLoss();
            mDialog = null;
        }
    }

    protected String getString(@StringRes int resId) {
        if (context == null) {
            return "";
        }
        return context.getString(resId);
    }

    @Override
    @CallSuper
    public void onCreate(Context context, ViewGroup parent) {
        this.context = context;
    }

    protected abstract void onExtraKeyClick(RemoteKey key);

    @Override
    @CallSuper
    public void onDestroy() {
        dismissExtraKeyDialog();
    }

    protected void performHapticFeedback(View view) {
        if (view != null) {
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }

    @Override
    public DialogFragment showExtraKeyDialog(List<RemoteKey> keys, IrAirState airState) {
        dismissExtraKeyDialog();
        Context context = getContext();
        // The dialog needs a FragmentActivity's fragment manager. Any other or null context yields
        // null, which the interface treats as a failed show.
        if (context instanceof FragmentActivity) {
            mDialog = ExtraKeyDialog.show(airState, ((FragmentActivity) context).getSupportFragmentManager(), new ArrayList<>(keys), remoteKey -> {
                performHapticFeedback(mDialog.getView());
                onExtraKeyClick(remoteKey);
            });
            return mDialog;
        }
        return null;
    }

    /**
     * Formatted variant with the same rule: before onCreate it returns an empty string instead of
     * formatting.
     */
    protected String getString(@StringRes int resId, Object... formatArgs) {
        if (context == null) {
            return "";
        }
        return context.getString(resId, formatArgs);
    }
}
