package com.meizu.smarthome.biz.ir.base.control;

import androidx.fragment.app.DialogFragment;

import com.meizu.smarthome.biz.ir.bean.IrAirState;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.component.base.IComponent;

import java.util.List;

/**
 * View side of a remote control screen. The logic sets key state on it and receives clicks through
 * OnViewListener.
 */
public interface IIrControlComponent extends IComponent {
    /**
     * keyType uses the same numbers as the remote's Key.getType.
     */
    void setKeyEnable(int keyType, boolean enable);

    void setOnViewListener(OnViewListener listener);

    /**
     * BaseIrControlLogic passes false when the gateway is offline or has been reset.
     */
    void setEnable(boolean enabled);

    /**
     * 显示其他按键选择对话框, 返回 null 则显示失败
     *
     * @param extraKeys 备用按键列表
     * @param airState  空调头指令的空调状态
     */
    DialogFragment showExtraKeyDialog(List<RemoteKey> extraKeys, IrAirState airState);

    interface OnViewListener {
        /**
         * 点击主要遥控器常用按键
         *
         * @param baseKeyType 主要按键 type
         */
        void onBaseKeyClick(int baseKeyType);

        /**
         * 定时点击
         *
         * @param baseKeyType 主要按键 type
         */
        void onTimingClick(int baseKeyType, int secondsTime);

        /**
         * 点击额外遥控器按键
         *
         * @param remoteKey 额外遥控器按键
         */
        void onExtraKeyClick(RemoteKey remoteKey);

        /**
         * 点击显示额外按键选择对话框
         */
        void onExtraButtonClick();
    }
}
