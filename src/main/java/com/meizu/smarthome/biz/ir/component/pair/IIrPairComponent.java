/*
 * Declares the contract for the infrared key-pairing screen: setters for its title, summary and
 * key display, a loading tip, a confirm dialog, and callbacks reporting user actions.
 */
package com.meizu.smarthome.biz.ir.component.pair;

import com.meizu.smarthome.component.base.IComponent;

public interface IIrPairComponent extends IComponent {
    void dismissLoadingTip();

    void setActionBarTitle(String title);

    void setOnViewListener(OnViewListener onViewListener);

    void setPairKeyIcon(int resId);

    void setPairKeyName(String keyName);

    void setPairTitle(String title);

    void setPariSummary(String summary);

    /**
     * The key type selects the prompt shown in the dialog.
     */
    void showPairConfirmDialog(int keyType);

    /**
     * The host implements this to receive key taps, previous/next switching and the yes/no answer
     * from the confirm dialog.
     */
    public interface OnViewListener {
        void onClick();

        void onPairConfirm(boolean confirmed);

        void onSwitchNext();

        void onSwitchPrev();
    }
}
