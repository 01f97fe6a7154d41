/*
 * Declares the two-way contract between single-light control logic and its view component. The
 * logic pushes state into the view through the setters: switch, brightness, temperature, scene
 * mode, timer, rhythm, infant mode and battery. The view reports user actions back through the
 * OnViewListener registered with setOnViewListener.
 */
package com.meizu.smarthome.component.control.light;

import androidx.annotation.Nullable;

import com.meizu.smarthome.component.base.IControlComponent;
import com.meizu.smarthome.logic.base.SceneMode;

public interface ILightControlComponent extends IControlComponent {

    void setOnViewListener(OnViewListener listener);

    void setDeviceState(String key, String value);

    void setDeviceState(String key, String value1, String value2);

    void setLightSwitchOn(boolean isOn, boolean animate);

    void setMinBrightnessSettingVisible(boolean minBrightness);

    void setRhythmVisible(boolean visible, boolean isRunning);

    void setInfantModeVisible();

    void setInfantMode(boolean visible, boolean isOn);

    void setBatteryVisible(boolean isTrue, int currentBatteryPercentage, boolean isCharging);

    /**
     * Takes the minimum brightness as an int and the current brightness as a logical float value.
     */
    void setBrightnessSeekBarLimit(int minBrightness, float logicBrightnessValue);

    void setTemperatureVisible(boolean temperatureVisible);

    void setSeekBarProgress(int progressIndex);

    void setTemperatureIndex(int logicTemperatureValue, boolean animate);

    void showBrightnessSettingWindow(float logicBrightnessValue);

    void setSceneModeVisible(boolean visible);

    void setTimerVisible(boolean visible);

    void setTimerText(String desc);

    /**
     * The scene mode may be null, as the annotation marks.
     */
    void setSceneModeValue(@Nullable SceneMode sceneMode);

    void setSceneModeEnable(boolean enable);

    interface OnViewListener {
        void onLightSwitchClick();

        void onTimerClick();

        void onSceneModeClick(SceneMode sceneMode);

        void onRhythmDescClick();

        void onRhythmResumeClick();

        void onInfantModeClick();

        void onTempClick(int index);

        /**
         * Progress arrives here as a float, while the up-down light listener reports int progress.
         */
        void onSeekBarProgressChange(float progress);

        void onBrightnessSettingClick();
    }

}
