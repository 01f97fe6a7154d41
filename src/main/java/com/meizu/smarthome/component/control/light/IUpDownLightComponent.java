/*
 * Declares the contract for a view that controls a light with separate upper and down channels.
 * Each channel has its own switch setter, seek bar setter, click callback and progress callback.
 * Rhythm, infant mode, temperature and scene mode are shared between the channels. The logic
 * pushes state through the setters and receives user actions through the listener given to
 * setOnViewListener.
 */
package com.meizu.smarthome.component.control.light;

import androidx.annotation.Nullable;

import com.meizu.smarthome.component.base.IControlComponent;
import com.meizu.smarthome.logic.base.SceneMode;

public interface IUpDownLightComponent extends IControlComponent {

    void setOnViewListener(OnViewListener listener);

    void setUpperLightSwitchOn(boolean isOn, boolean animate);

    void setDownLightSwitchOn(boolean isOn, boolean animate);

    void setUpperSeekBarProgress(int progressIndex);

    void setDownSeekBarProgress(int progressIndex);

    void setRhythmVisible(boolean visible, boolean isRunning);

    void setInfantModeVisible();

    void setInfantModeOn(boolean visible, boolean isOn);

    void setInfantModeEnable(boolean visible, boolean isOn);

    void setBrightnessSeekBarLimit(int minBrightness, float logicBrightnessValue);

    void setTemperatureEnable(boolean enable, boolean showRetry);

    /**
     * Unlike the single-light interface, the enable state is passed together with the temperature
     * index.
     */
    void setTemperatureIndex(int logicTemperatureValue, boolean animate, boolean enable);

    void setSceneModeVisible(boolean visible);

    void setSceneModeValue(@Nullable SceneMode sceneMode);

    void setSceneModeEnable(boolean enable);

    void setDeviceState(String key, String value);

    interface OnViewListener {
        void onUpperLightSwitchClick();

        void onDownLightSwitchClick();

        void onSceneModeClick(SceneMode sceneMode);

        void onRhythmDescClick();

        void onRhythmResumeClick();

        void onInfantModeClick();

        void onTempClick(int index);

        /**
         * Progress is an int here, unlike the float progress of the single-light listener.
         */
        void onUpperSeekBarProgressChange(int progress);

        void onDownSeekBarProgressChange(int progress);
    }

}
