/*
 * Declares the control view for a lamp with separately switched upper and lower lights. Setters
 * push switch state, brightness, colour temperature index, infant mode and rhythm state into the
 * view, and an isAnim flag chooses whether each change animates. User actions flow back through
 * the OnViewListener given to setOnViewListener.
 */
package com.meizu.smarthome.component.control.floortasklamp;

import com.meizu.smarthome.component.base.IControlComponent;

public interface IUpDownLightComponent extends IControlComponent {
    /**
     * 设置主灯开关状态
     *
     * @param isAnim 是否加动画
     */
    void setUpperLightSwitchOn(boolean isOpen, boolean isAnim);

    /**
     * 设置床头灯开关状态
     *
     * @param isAnim 是否需要动画
     */
    void setDownLightSwitchOn(boolean isOpen, boolean isAnim);

    /**
     * 设置色温的index
     *
     * @param index          第index个色温
     * @param isAnim         是否需要动画
     * @param isRefreshColor 是否需要刷新底右灯LED的颜色
     */
    void setTemperatureIndex(int index, boolean isAnim, boolean isRefreshColor);

    /**
     * 设置主灯（上）亮度
     */
    void setUpperSeekBarProgress(int progress);

    /**
     * 设置床头（下）亮度
     */
    void setDownSeekBarProgress(int progress);


    /**
     * 切换到婴儿模式
     */
    void setInfantModeOn(boolean isInfantModeOn, boolean isAnim);

    /**
     * 设置婴儿模式为NA的状态
     */
    void setInfantModeEnable(boolean isEnable, boolean isAnim);

    /**
     * 设置色温为NA的状态
     */
    void setTemperatureEnable(boolean isEnable, boolean isAnim);

    void setOnViewListener(OnViewListener listener);

    /**
     * Applies one device state change, named by a control key, with its new value passed as a
     * string.
     */
    void setDeviceState(String controlKey, String newValue);

    void setInfantModeVisible();

    void setRhythmVisible(boolean isOn, boolean isOpen);

    /**
     * The minimum is an int while the maximum is a float.
     */
    void setBrightnessSeekBarLimit(int min, float max);

    /**
     * Called by the view on user input. onTempClick passes the chosen temperature index, and the
     * seek bar callbacks pass the new progress.
     */
    interface OnViewListener {
        void onUpperLightSwitchClick();

        void onDownLightSwitchClick();

        void onInfantModeClick();

        void onRhythmDescClick();

        void onRhythmResumeClick();

        void onTempClick(int index);

        void onUpperSeekBarProgressChange(int progress);

        void onDownSeekBarProgressChange(int progress);
    }
}
