/*
 * Declares the controller OTA view contract. It has calls for loading, the list or empty state,
 * and the prepare, start, progress, succeed, fail and restore stages, plus OnViewListener, through
 * which list item picks and dialog cancels are reported back.
 */
package com.meizu.smarthome.biz.controller.component;

import com.meizu.smarthome.bean.ControllerOtaBean;
import com.meizu.smarthome.component.base.IComponent;

import java.util.List;

public interface IControllerOtaComponent extends IComponent {

    interface OnViewListener {
        void onOtaItemClick(ControllerOtaBean bean);

        void onOtaCancel();
    }

    void onProgressChanged(int progress);

    void showLoading();

    void dismissLoading();

    void setOnViewListener(OnViewListener listener);

    void onOtaFailed();

    void onOtaPrepare(int ver);

    void onOtaSucceed();

    void onOtaStart();


    void onOtaRestore();

    void showControllerList(List<ControllerOtaBean> items);

    void showEmptyTip();
}
