/*
 * Contract for the Matter pairing view. The logic pushes in the QR code, manual code, validity
 * state and remaining minutes, and receives copy, download, FAQ and refresh taps through
 * OnViewListener.
 */
package com.meizu.smarthome.biz.matter.bind.component;

import com.meizu.smarthome.component.base.IComponent;

public interface IMatterBindComponent extends IComponent {
    void setOnViewListener(OnViewListener listener);
    void setQrCode(String qrCode);
    void setManualCode(String manualCode);
    void setQrCodeValid();
    void setQrCodeInvalid();
    /**
     * Takes minutes; the implementation appends a minute or minutes unit.
     */
    void setWindowTime(int time);

    interface OnViewListener {
        void onCopyClick(String text);
        void onDownloadClick();
        void onFaqClick();
        void onRefreshQrCodeClick();
    }
}
