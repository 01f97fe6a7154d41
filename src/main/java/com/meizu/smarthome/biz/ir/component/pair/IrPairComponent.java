/*
 * Inflates the infrared pairing layout into a root view, keeps its views, and sends taps on the
 * key icon and the arrows to one listener. Call onCreate before any setter, because the setters
 * use views found there. The prev/next arrows respond only after initSwitchFunction has also been
 * called. At most one confirm dialog is held at a time, and onDestroy dismisses it.
 */
package com.meizu.smarthome.biz.ir.component.pair;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.biz.ir.base.pair.BaseIrPairComponent;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.ir.IrRemoteKeyResource;
import com.meizu.smarthome.view.LoadingTextView;

@AutoService({IIrPairComponent.class})
public class IrPairComponent extends BaseIrPairComponent implements IIrPairComponent {
    private ImageView mIvKey;
    private ImageView mIvNext;
    private ImageView mIvPrev;
    // May be null, so each click handler checks it when the click happens rather than when the
    // handler is wired.
    private OnViewListener mListener;
    private Dialog mPairConfirmDialog;
    private TextView mTvKeyName;
    private LoadingTextView mTvLoading;
    private TextView mTvSummary;
    private TextView mTvTitle;

    // Clearing the field makes a repeated call do nothing and releases the dialog.
    private void dismissPairConfirmDialog() {
        Dialog dialog = this.mPairConfirmDialog;
        if (dialog != null) {
            dialog.dismiss();
            this.mPairConfirmDialog = null;
        }
    }

    // Swaps the loading indicator for the title once loading has finished.
    public void dismissLoadingTip() {
        this.mTvLoading.setVisibility(View.GONE);
        this.mTvTitle.setVisibility(View.VISIBLE);
    }

    // The arrows are not wired in onCreate, so this must run after onCreate, or mIvPrev and
    // mIvNext are still null.
    public void initSwitchFunction() {
        this.mIvPrev.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onSwitchPrev();
            }
        });
        this.mIvNext.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onSwitchNext();
            }
        });
    }

    public void onCreate(Context context, ViewGroup root) {
        super.onCreate(context, root);
        // With attachToRoot set to true, inflate returns the root, so the lookups below search the
        // whole root.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_component_ir_pair, root, true);
        this.mTvLoading = view.findViewById(R.id.loading);
        this.mTvTitle = view.findViewById(R.id.tv_title);
        this.mTvSummary = view.findViewById(R.id.tv_summary);
        this.mTvKeyName = view.findViewById(R.id.tv_key_name);
        this.mIvPrev = view.findViewById(R.id.iv_switch_prev);
        this.mIvNext = view.findViewById(R.id.iv_switch_next);
        this.mIvKey = view.findViewById(R.id.iv_key);
        this.mIvKey.setOnClickListener(v -> {
            // Feedback is given before the listener check, so the tap is felt even when no
            // listener is set.
            v.performHapticFeedback(3);
            if (mListener != null) {
                mListener.onClick();
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops a dialog opened by this component from staying on screen after the component is
        // gone.
        dismissPairConfirmDialog();
    }

    public void setActionBarTitle(String title) {
        // The null check covers only a missing context; a context that is not a BaseActivity fails
        // at this cast.
        BaseActivity activity = (BaseActivity) getContext();
        if (activity != null) {
            activity.setActionBar(title);
        }
    }

    public void setIvNextVisibility(int visibility) {
        this.mIvNext.setVisibility(visibility);
    }

    public void setIvPrevVisibility(int visibility) {
        this.mIvPrev.setVisibility(visibility);
    }

    public void setOnViewListener(OnViewListener listener) {
        this.mListener = listener;
    }

    public void setPairKeyIcon(int resId) {
        this.mIvKey.setImageResource(resId);
    }

    public void setPairKeyName(String name) {
        this.mTvKeyName.setText(name);
    }

    public void setPairTitle(String title) {
        this.mTvTitle.setText(title);
    }

    public void setPariSummary(String summary) {
        this.mTvSummary.setText(summary);
    }

    public void showPairConfirmDialog(int pairKey) {
        // Dismissing first replaces any open dialog, so calling this twice never leaves two
        // dialogs stacked.
        dismissPairConfirmDialog();
        String message = IrRemoteKeyResource.getKeyTipByType(pairKey);
        this.mPairConfirmDialog = ConfirmDialog.show(getContext(), message, null,
                getString(com.meizu.smarthome.ir.R.string.ir_pair_yes),
                getString(com.meizu.smarthome.ir.R.string.ir_pair_no), false, false, value -> {
            // The dialog can answer after onDestroy, so the answer is dropped once the component
            // is destroyed.
            if (mListener != null && !isDestroyed()) {
                mListener.onPairConfirm(value);
            }
        });
    }
}
