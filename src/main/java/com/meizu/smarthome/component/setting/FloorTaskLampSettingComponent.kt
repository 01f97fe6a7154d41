/*
 * Builds the settings list for a floor task lamp, keeps it in step with the device's reported
 * status, and routes user actions either to device manager calls or to other screens. getPrefItem
 * creates every preference, and each later method dereferences those fields with !!, so
 * getPrefItem must run before onGetDeviceInfo or any listener. Device writes are optimistic: the
 * switch or summary changes at once and is reverted if the returned result code is nonzero. The
 * async writes use mScope, which onCreate sets from the hosting activity.
 */
package com.meizu.smarthome.component.setting

import android.app.Dialog
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceScreen
import android.util.SparseArray
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.meizu.common.preference.SwitchPreference
import com.meizu.smarthome.R
import com.meizu.smarthome.RemoteControlListActivity
import com.meizu.smarthome.bean.DeviceInfo
import com.meizu.smarthome.bean.status.FloorTaskLampDeviceStatus
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent
import com.meizu.smarthome.compose.ComposeActivity
import com.meizu.smarthome.compose.ComposePageType
import com.meizu.smarthome.compose.biz.timing.TimingListActivity
import com.meizu.smarthome.compose.dialog.AutoLedModeDialog
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager
import com.meizu.smarthome.manager.device.LightDeviceManager
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.ToastUtils
import com.meizu.smarthome.view.AppSwitchPreference
import kotlinx.coroutines.launch

/**
 * 落地台灯设备设置
 */

class FloorTaskLampSettingComponent : BaseDeviceSettingComponent() {

    /**
     * Returns two groups keyed by index: 0 holds the lamp's own settings and 1 holds the control
     * entry. The order values place items within each group.
     */
    override fun getPrefItem(): SparseArray<List<Preference>> {


        val prefArray = SparseArray<List<Preference>>()
        val prefList = mutableListOf<Preference>()

        // This component is the change listener, so toggling this switch is handled by the fade
        // branch of onPreferenceChange.
        mFadeStatePref = SwitchPreference(context).apply {
            key = "fade_on_off"
            title = "${context.getString(R.string.fade_power_on_off)}"
            order = 2
            onPreferenceChangeListener = this@FloorTaskLampSettingComponent
        }
        prefList.add(mFadeStatePref!!)

        mAutoLedPref = AppSwitchPreference(context).apply {
            key = "auto_led"
            title = context.getString(R.string.txt_auto_led)
            summary = context.getString(R.string.txt_auto_led_mode2)
            order = 4
            // Tapping the row opens the mode picker, separately from flipping the switch, which is
            // handled just below.
            setOnClickListener {
                showAutoLedModeDialog()
            }
            // Sends the new state in a coroutine, and a nonzero result flips the switch back. The
            // launch happens only when mScope has been set in onCreate.
            setOnCheckedChangeListener { _, isChecked ->
                LogUtil.i("SM_DeviceSettingComponent", "auto led onCheckedChanged: $isChecked")
                mScope?.launch {
                    val ret = com.meizu.smarthome.manager.device.FloorTaskLampDeviceManager.setAutoLed(mDeviceId, isChecked)
                    if (ret != 0) {
                        mAutoLedPref!!.setChecked(!isChecked)
                        showErrorTip(ret)
                    }
                }
            }
        }
        prefList.add(mAutoLedPref!!)
        
        // 专注模式设置Item
        mFocusModePref = preferenceManager.createPreferenceScreen(context).apply {
            key = "focus_mode"
            title = context.getString(R.string.txt_focus_mode)
            order = 5
        }
        prefList.add(mFocusModePref!!)

        // 人体感应设置Item
        mBodyReactivePref = preferenceManager.createPreferenceScreen(context).apply {
            key = "body_reactive"
            title = context.getString(R.string.txt_seat_sense)
            order = 6
        }
        prefList.add(mBodyReactivePref!!)

        // 屏幕显示设置Item
        mScreenDisplayPref = preferenceManager.createPreferenceScreen(context).apply {
            key = "screen_display"
            title = context.getString(R.string.txt_screen_display)
            order = 7
        }
        prefList.add(mScreenDisplayPref!!)
        
        // 定时开关灯Item
        mTimingOpenLightPref = preferenceManager.createPreferenceScreen(context).apply {
            key = "timing_switch_light"
            title = context.getString(R.string.txt_timing_open_or_close)
            order = 8
        }
        prefList.add(mTimingOpenLightPref!!)

        // 控制
        val controlPrefList = mutableListOf<Preference>()
        // Tapping this entry is handled in onPreferenceTreeClick. onPreferenceChange returns false
        // for anything other than the fade switch.
        mSmartControlManagement = preferenceManager.createPreferenceScreen(context).apply {
            key = "smart_control_management"
            title = context.getString(R.string.smart_control_management)
            order = 1
            onPreferenceChangeListener = this@FloorTaskLampSettingComponent

        }
        controlPrefList.add(mSmartControlManagement!!)


        prefArray.append(0, prefList.toList())


        prefArray.append(1, controlPrefList.toList())
        return prefArray
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosting activity must be a LifecycleOwner, otherwise this cast throws. Work launched
        // in lifecycleScope is cancelled when that activity is destroyed.
        mScope = (activity as LifecycleOwner).lifecycleScope
    }

    /**
     * Runs on each device info update and re-applies checked and enabled state. A status of
     * another type, or a null deviceInfo, leaves the preferences untouched.
     */
    override fun onGetDeviceInfo(deviceInfo: DeviceInfo?, all: List<DeviceInfo>) {
        super.onGetDeviceInfo(deviceInfo, all)
        deviceInfo?.run {
            (status as? FloorTaskLampDeviceStatus)?.apply {
                // Control requires a device that is not reset and is connected.
                val canControl = !deviceReset && connectState

                // The cached mode is what the mode dialog opens with.
                mAutoLedMode = autoLedMode
                mFadeStatePref!!.isChecked = fadeState
                mFadeStatePref!!.isEnabled = canControl
                mAutoLedPref!!.setChecked(autoLed)
                updateAutoLedMode(autoLedMode)
                // Auto LED and focus mode also need at least one of the two lights on. For
                // example, a connected lamp with both lights off keeps the fade entry enabled but
                // disables these two.
                mAutoLedPref!!.isEnabled = canControl && (upperLightOn || downLightOn)
                mFocusModePref!!.isEnabled = canControl && (upperLightOn || downLightOn)
                mBodyReactivePref!!.isEnabled = canControl
                mScreenDisplayPref!!.isEnabled = canControl
                mSmartControlManagement!!.isEnabled = canControl

                mTimingOpenLightPref!!.isEnabled = canControl
            }
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        if (preference == mFadeStatePref) {
            // A newValue that is not a Boolean is treated as off.
            val state = newValue is Boolean && newValue
            LightDeviceManager.setDeviceFadeState(
                "SM_DeviceSettingComponent",
                mDeviceId,
                state,
                DeviceManager.isNeedConnect(mDeviceInfo),
                mLivedRef.createOneshotAction1 { _, result ->
                    onSetSwitchStateResult(preference as SwitchPreference, result, state)
                }
            )
            // Returning true lets the switch show the new value now. onSetSwitchStateResult undoes
            // it later if the device reports failure.
            return true
        }
        return false
    }

    private fun onSetSwitchStateResult(
        preference: SwitchPreference,
        result: Int,
        state: Boolean
    ) {
        // A result of 0 is success. For example, turning fade on and getting a nonzero code sets
        // the switch back to off and shows the error tip for that code.
        if (result != 0) {
            preference.isChecked = !state
            showErrorTip(result)
        }
    }

    override fun onPreferenceTreeClick(
        preferenceScreen: PreferenceScreen,
        preference: Preference
    ): Boolean {

        if (preference == mSmartControlManagement) {
            startActivity(RemoteControlListActivity.makeIntent(context, mDeviceId))
            return true
        }

        // 定时开关灯设置Item
        if (preference === mTimingOpenLightPref) {
            TimingListActivity.start(activity, mDeviceId)
            return true
        }
        // 专注模式设置Item
        if (preference === mFocusModePref) {
            ComposeActivity.startWithDeviceId(context, ComposePageType.FOCUS_MODE, mDeviceId)
            return true
        }
        // 人体感应设置Item
        if (preference === mBodyReactivePref) {
            ComposeActivity.startWithDeviceId(context, ComposePageType.BODY_REACTIVE, mDeviceId)
            return true
        }
        // 屏幕显示设置Item
        if (preference === mScreenDisplayPref) {
            ComposeActivity.startWithDeviceId(context, ComposePageType.SCREEN_DISPLAY, mDeviceId)
            return true
        }
        // Clicks on items not matched above fall through to the base component.
        return super.onPreferenceTreeClick(preferenceScreen, preference)
    }

    private fun dismissAutoLedModeDialog() {
        mAutoLedModeDialog?.run {
            dismiss()
            mAutoLedModeDialog = null
        }
    }

    private fun showAutoLedModeDialog() {
        // Any open dialog is closed first, so mAutoLedModeDialog refers to only one dialog at a
        // time.
        dismissAutoLedModeDialog()
        mAutoLedModeDialog = AutoLedModeDialog.show(activity, mAutoLedMode, mLivedRef.createOneshotAction1 { _, mode ->
            val old = mAutoLedMode
            mAutoLedMode = mode
            updateAutoLedMode(mode)
            mScope?.launch {
                val ret = FloorTaskLampDeviceManager.setAutoLedMode(mDeviceId, mode)
                if (ret != 0) {
                    ToastUtils.showErrorTip(context, ret)
                    mAutoLedMode = old
                    updateAutoLedMode(old)
                }
            }
        })
    }

    private fun updateAutoLedMode(mode: Int) {
        mAutoLedPref?.run {
            // Modes 1 to 3 each map to a summary text. Any other value leaves the current summary
            // unchanged.
            when(mode) {
                1 -> summary = getString(R.string.txt_auto_led_mode1)
                2 -> summary = getString(R.string.txt_auto_led_mode2)
                3 -> summary = getString(R.string.txt_auto_led_mode3)
            }
        }
    }


    var mAutoLedPref: AppSwitchPreference? = null
    private var mFadeStatePref: SwitchPreference? = null
    private var mFocusModePref: PreferenceScreen? = null
    private var mBodyReactivePref: PreferenceScreen? = null
    private var mScreenDisplayPref: PreferenceScreen? = null
    private var mSmartControlManagement: PreferenceScreen? = null

    private var mTimingOpenLightPref: PreferenceScreen? = null

    private var mScope: LifecycleCoroutineScope? = null

    private var mAutoLedModeDialog: Dialog? = null
    /**
     * Starts at 2, matching the mode2 summary that getPrefItem sets before any status arrives.
     */
    private var mAutoLedMode: Int = 2

}
