/*
 * Drives the control screen of a light whose upper and lower lamps switch separately. View events
 * from the component first change local fields and redraw the view. Commands then go to the device
 * through lazily built RepeatTaskQueue instances or through coroutines on the owner's lifecycle
 * scope. The base-class load hooks seed the fields through setUpDeviceState, and updateDeviceState
 * redraws everything from them. Each send keeps an applied copy of the last value the device
 * accepted, so a failed command can roll the view back; onCreate must run first because it assigns
 * mComponent and mScope.
 */
package com.meizu.smarthome.logic.control

import android.app.Dialog
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.meizu.smarthome.R
import com.meizu.smarthome.bean.DeviceStatus
import com.meizu.smarthome.bean.LightRhythmItem
import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus
import com.meizu.smarthome.component.base.IComponent
import com.meizu.smarthome.component.control.light.IUpDownLightComponent
import com.meizu.smarthome.dialog.DeviceColorTemperatureDialog
import com.meizu.smarthome.dialog.LightRhythmDialog
import com.meizu.smarthome.loader.DeviceConfigLoader
import com.meizu.smarthome.logic.base.SceneMode
import com.meizu.smarthome.logic.control.abs.BaseControlLogic
import com.meizu.smarthome.manager.DeviceManager
import com.meizu.smarthome.manager.device.LightDeviceManager
import com.meizu.smarthome.manager.device.UpDownLightDeviceManager
import com.meizu.smarthome.report.DeviceControlAction
import com.meizu.smarthome.report.Reporter
import com.meizu.smarthome.util.DateUtils
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.RepeatTaskQueue
import com.meizu.smarthome.util.ToastUtils
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

/**
 * 上下阅读灯 - 控制业务类。
 */
class UpDownLightControlLogic : BaseControlLogic() {

    /**
     * Brightness shown for each lamp; it is set from the seek bars before the device confirms it.
     */
    private var mUpperBrightness = 0
    private var mDownBrightness = 0
    /**
     * Last brightness the device accepted, seeded from loaded status and changed only on a zero
     * error code; a failed send restores the shown brightness from it.
     */
    private var mAppliedUpperBrightness = 0
    private var mAppliedDownBrightness = 0
    /**
     * Current colour temperature value, taken from status.temperatureGears at the selected gear or
     * from the edit dialog result; the infant-mode rules compare it with 0.
     */
    private var mTemperatureValue = 0
    /**
     * Selected gear index into status.temperatureGears; -1 when calculateTemperatureIndex has no
     * status, finds no gears, or finds no zero gear in infant mode.
     */
    private var mTemperatureIndex = 0
    /**
     * Gear index last accepted by the device; it advances only on success and is the target of the
     * rollback in onSendDeviceTemperatureResult.
     */
    private var mAppliedTemperatureIndex = 0
    /**
     * Bit field from rhythmState; this class only sets or clears bits (and 0xfb clears the 4 bit,
     * or 6 sets the 2 and 4 bits) and leaves reading them to LightDeviceManager.
     */
    private var mRhythmState = 0
    private var mUpperLightOn = false
    private var mDownLightOn = false
    private var mInfantMode = false
    /**
     * Set when setupRhythm first requests rhythm details, so the cache and remote queries run at
     * most once per instance.
     */
    private var mHasQueryRhythm = false

    /**
     * Last enable state pushed to the temperature and infant-mode controls; updateDeviceState
     * calls the component only when the computed value differs, so these must match what the view
     * shows.
     */
    private var mTemperatureEnable = true
    private var mInfantModeEnable = true
    /**
     * False when the device is reset or not connected; computed in updateDeviceState and also used
     * to hide the rhythm row and disable scene mode.
     */
    private var mDeviceEnable = true
    /**
     * Chosen by iotName in setUpDeviceState; it also selects which infant-mode rule and which
     * temperature-enable rule apply.
     */
    private var mIsUpperLightTempEnable = true // 上灯是否能设置色温
    /**
     * Passed to LightRhythmDialog as remote_time; falls back to the current formatted time when
     * the reply has an empty time or the items come from the cache.
     */
    private var mRemoteTime: String? = null

    /**
     * Items shown in LightRhythmDialog; replaced only by lists of at least 4 items, so a null or
     * shorter reply keeps the previous list.
     */
    private val mRhythmItemList: MutableList<LightRhythmItem> = ArrayList()

    private var mComponent: IUpDownLightComponent? = null

    /**
     * One queue per command kind, built on first send and kept afterwards, so every later send of
     * that kind goes through the same queue.
     */
    private var mUpperSwitchCmdQueue: RepeatTaskQueue<Int>? = null
    private var mDownSwitchCmdQueue: RepeatTaskQueue<Int>? = null
    private var mUpperBrightnessCmdQueue: RepeatTaskQueue<Int>? = null
    private var mDownBrightnessCmdQueue: RepeatTaskQueue<Int>? = null
    private var mTemperatureCmdQueue: RepeatTaskQueue<Int>? = null
    /**
     * The open colour temperature dialog; dismissed in onDestroy and before a new one opens, and
     * cleared when its result arrives.
     */
    private var mColorTemperatureDialog: Dialog? = null
    private var mScope: LifecycleCoroutineScope? = null

    override fun setupComponentType(): Class<out IComponent> {
        return IUpDownLightComponent::class.java
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        LogUtil.i(TAG, "onCreate")
        // Coroutines for brightness, switch and infant-mode commands run in this scope and end
        // with the owner's lifecycle.
        mScope = owner.lifecycleScope
        // This cast assumes the component is an IUpDownLightComponent, the type returned by
        // setupComponentType.
        mComponent = component as IUpDownLightComponent
        mComponent?.setOnViewListener(object : IUpDownLightComponent.OnViewListener {
            override fun onUpperLightSwitchClick() {
                // Toggles locally, redraws with animation, then queues the command;
                // updateInfantMode runs after the toggle because infant mode depends on both
                // switch states.
                mUpperLightOn = !mUpperLightOn
                updateDeviceState(true)
                sendUpperLightPowerState()
                updateInfantMode(true)
                // When a lamp turns on with rhythm state exactly 3, the 4 bit is set (3 becomes 7)
                // and the rhythm row refreshed; this value is not sent to the device here.
                if (mUpperLightOn && mRhythmState == 3) {
                    mRhythmState = 7
                    updateRhythmState()
                }
            }

            // Same sequence as the upper switch, applied to the lower lamp and its own queue.
            override fun onDownLightSwitchClick() {
                mDownLightOn = !mDownLightOn
                updateDeviceState(true)
                sendDownLightPowerState()
                updateInfantMode(true)
                if (mDownLightOn && mRhythmState == 3) {
                    mRhythmState = 7
                    updateRhythmState()
                }
            }

            // Progress is stored before updateDeviceState so the status text shows it;
            // sendUpperBrightness stores it again and queues the command.
            override fun onUpperSeekBarProgressChange(progress: Int) {
                mUpperBrightness = progress
                updateDeviceState(false)
                sendUpperBrightness(progress)
            }

            override fun onDownSeekBarProgressChange(progress: Int) {
                mDownBrightness = progress
                updateDeviceState(false)
                sendDownBrightness(progress)
            }

            override fun onTempClick(index: Int) {
                LogUtil.i(TAG, "temp click index: $index")
                // Tapping the already selected gear opens the edit dialog for it; tapping another
                // gear selects it and sends that gear's temperature.
                if (mTemperatureIndex == index) {
                    showEditTemperatureGearDialog(mTemperatureIndex)
                } else {
                    mTemperatureIndex = index
                    mComponent!!.setTemperatureIndex(mTemperatureIndex, mIsUpperLightTempEnable, true)
                    sendDeviceTemperature(mTemperatureIndex)
                }
            }

            override fun onSceneModeClick(mode: SceneMode) {
                updateSceneModeState(mode)
                sendSceneModeCmd(mode)
                // Clears the 4 bit of the rhythm state after a scene change, e.g. 7 becomes 3; the
                // same mask is applied after temperature and infant-mode changes.
                mRhythmState = mRhythmState and 0xfb
                updateRhythmState()
            }

            override fun onInfantModeClick() {
                // Acts only while infant mode is off, so a second tap does nothing. It sets the
                // upper lamp on at brightness 1 and the lower lamp off locally; only
                // sendInfantModeState reaches the device, not the switch or brightness queues.
                if (!mInfantMode) {
                    mInfantMode = true
                    mUpperBrightness = 1
                    mUpperLightOn = true
                    mDownLightOn = false
                    if (mIsUpperLightTempEnable) {
                        mTemperatureValue = 0
                    }
                    mComponent!!.setInfantModeOn(true, true)
                    mComponent!!.setUpperSeekBarProgress(1)
                    // mInfantMode is already true here, so calculateTemperatureIndex picks the
                    // first gear whose value is 0 instead of the closest one.
                    mTemperatureIndex = calculateTemperatureIndex()
                    mComponent!!.setTemperatureIndex(mTemperatureIndex, mIsUpperLightTempEnable, true)
                    sendInfantModeState()
                    updateDeviceState(false)
                    mRhythmState = mRhythmState and 0xfb
                    updateRhythmState()
                }
            }

            override fun onRhythmResumeClick() {
                // Sets the 2 and 4 bits, e.g. 1 becomes 7, and redraws before the device call; a
                // non-zero reply only shows a toast and the state is not rolled back.
                mRhythmState = mRhythmState or 6
                updateRhythmState()
                recordOptTime()
                LightDeviceManager.setRhythmResume(TAG, deviceId, livedRef.createOneshotAction1<Int> { _, code ->
                    if (code != 0) {
                        ToastUtils.showErrorTip(context, code)
                    }
                })
            }

            override fun onRhythmDescClick() {
                // The description dialog opens only while LightDeviceManager reports the rhythm as
                // running.
                if (!LightDeviceManager.isRhythmRunning(mRhythmState)) {
                    return
                }
                // 如果缓存中有，那么优先使用缓存中的作为首次进入，及时显示
                val activity = activity
                if (activity is FragmentActivity) {
                    val args = Bundle()
                    // Arguments are read when the runnable runs, so the dialog gets mRemoteTime
                    // and a copy of mRhythmItemList as they stand after any reload.
                    val showDialog = Runnable {
                        args.putString("remote_time", mRemoteTime)
                        args.putParcelableArrayList("rhythm_items", ArrayList(mRhythmItemList))
                        val dialog = LightRhythmDialog()
                        dialog.arguments = args
                        dialog.show(activity.supportFragmentManager, TAG)
                    }
                    // Fewer than 4 items counts as unusable and starts a remote fetch behind a
                    // loading dialog; with 4 or more the cached list is shown at once.
                    if (mRhythmItemList.isEmpty() || mRhythmItemList.size < 4) {
                        showLoadingDialog()
                        val oneshotAction = livedRef.createOneshotAction3<Int, String?, MutableList<LightRhythmItem>?> { _, code, time, items: MutableList<LightRhythmItem>? ->
                            dismissLoadingDialog()
                            if (items == null || items.size < 4) {
                                LogUtil.w(TAG, "get rhythm info error.")
                                // A toast appears only when nothing is cached and the code is
                                // non-zero; in every failure case no dialog opens.
                                if (mRhythmItemList.isEmpty() && code != 0) {
                                    ToastUtils.showErrorTip(getActivity(), code)
                                }
                                return@createOneshotAction3
                            }
                            mRemoteTime = if (TextUtils.isEmpty(time)) DateUtils.getCurrentTimeFormat() else time
                            mRhythmItemList.clear()
                            mRhythmItemList.addAll(items)
                            LogUtil.i(TAG, "get rhythm info: $mRhythmItemList")
                            showDialog.run()
                        }
                        LightDeviceManager.getRhythmInfo(deviceId, oneshotAction)
                    } else {
                        showDialog.run()
                    }
                }
            }
        })
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Dismissing before super.onDestroy keeps the dialog from outliving the screen.
        mColorTemperatureDialog?.dismiss()
        mColorTemperatureDialog = null
        super.onDestroy(owner)
    }

    override fun onDeviceInfoLoaded() {
        // Nothing happens until device info exists; setupRhythm(true) may start the one-time
        // rhythm detail fetch.
        val mCurrentDeviceInfo = deviceInfo ?: return
        setupRhythm(true)
        mComponent?.setDeviceName(mCurrentDeviceInfo.deviceName)
    }

    override fun onDeviceStatusLoaded() {
        // Fields are seeded from status first, then the whole view is redrawn from them without
        // animation.
        setUpDeviceState()
        updateDeviceState(false)
    }

    override fun onExtraStatusLoaded() {
        updateExtraState(deviceStatus)
    }

    /**
     * 根据当前更新的设备当前状态。
     */
    private fun setUpDeviceState() {
        if (deviceInfo != null) {
            // Decided before the infant-mode rule below, which depends on it.
            mIsUpperLightTempEnable = deviceInfo!!.iotName != "25b1"
        }
        // A status of another type leaves all fields unchanged.
        if (deviceStatus !is UpDownLightDeviceStatus) {
            return
        }
        val status = deviceStatus as UpDownLightDeviceStatus
        mUpperLightOn = status.upperLightOn
        mDownLightOn = status.downLightOn
        mUpperBrightness = status.upperBrightness
        mDownBrightness = status.downBrightness
        // Applied copies start equal to the loaded values, so a failure before any success rolls
        // back to the device state.
        mAppliedUpperBrightness = mUpperBrightness
        mAppliedDownBrightness = mDownBrightness
        mTemperatureValue = status.temperature
        // mInfantMode still holds its previous value here, and that value decides whether the
        // closest gear or the first zero gear is picked.
        mTemperatureIndex = calculateTemperatureIndex()
        mAppliedTemperatureIndex = mTemperatureIndex
        mRhythmState = status.rhythmState
        // With temperature control on the upper lamp, infant mode means upper off, lower on,
        // temperature 0 and upper brightness 1; otherwise it means upper on at brightness 1 with
        // lower off. updateInfantMode uses the same rule and must stay in step.
        if (mIsUpperLightTempEnable) {
            mInfantMode = !mUpperLightOn && mDownLightOn && mTemperatureValue == 0 && mUpperBrightness == 1
        } else {
            mInfantMode = mUpperLightOn && !mDownLightOn && mUpperBrightness == 1
        }
    }

    /**
     * 根据当前更新的设备状态。
     */
    private fun updateDeviceState(anim: Boolean) {
        // Without a status the whole component is disabled and nothing else runs, including
        // updateExtraState.
        val status = deviceStatus
        if (status == null) {
            mComponent!!.setEnable(false)
            return
        }
        // Limits fall back to 1..100 when no config is loaded.
        val maxBrightness = config?.maxUserBrightness ?: 100
        val minBrightness = config?.minUserBrightness?.toFloat() ?: 1f
        LogUtil.i(TAG, "max bri = $maxBrightness, min bri = $minBrightness")
        mDeviceEnable = !status.deviceReset && status.connectState
        LogUtil.i(TAG, "enable= $mDeviceEnable, online= ${status.connectState}, mUpperLightOn= $mUpperLightOn, mDownLightOn= $mDownLightOn, mUpperBrightness= $mUpperBrightness, mDownBrightness= $mDownBrightness, mTemperatureIndex= $mTemperatureIndex")
        // Status text priority: no network, then reset, then offline, then both lamps off;
        // otherwise one text per lamp, e.g. upper shows off while lower shows its brightness.
        if (!isNetworkAvailable) {
            mComponent!!.setDeviceState(getString(R.string.mobile_no_network))
        } else if (status.deviceReset) {
            mComponent!!.setDeviceState(getString(R.string.device_is_reset))
        } else if (!status.connectState) {
            mComponent!!.setDeviceState(getString(R.string.device_is_offline))
        } else if (!mUpperLightOn && !mDownLightOn) {
            mComponent!!.setDeviceState(getString(R.string.device_is_off))
        } else {
            val statUpperBrightness = if (!mUpperLightOn) getString(R.string.device_is_off) else getString(R.string.txt_upper_brightness, mUpperBrightness.toString())
            val statDownBrightness = if (!mDownLightOn) getString(R.string.device_is_off) else getString(R.string.txt_down_brightness, mDownBrightness.toString())
            mComponent!!.setDeviceState(statUpperBrightness, statDownBrightness)
        }
        mComponent!!.setEnable(mDeviceEnable)
        mComponent!!.setBrightnessSeekBarLimit(maxBrightness, minBrightness)
        mComponent!!.setUpperSeekBarProgress(mUpperBrightness)
        mComponent!!.setDownSeekBarProgress(mDownBrightness)
        mComponent!!.setInfantModeOn(mInfantMode, false)
        // Switches show the field values only when the device is usable and a lamp is on;
        // otherwise both switches are shown off and the temperature and infant controls are
        // disabled, whatever the fields hold.
        if (mDeviceEnable && (mUpperLightOn || mDownLightOn)) {
            mComponent!!.setTemperatureIndex(mTemperatureIndex, mIsUpperLightTempEnable, anim)
            mComponent!!.setUpperLightSwitchOn(mUpperLightOn, anim)
            mComponent!!.setDownLightSwitchOn(mDownLightOn, anim)
            // Without upper-lamp temperature control only the lower lamp enables the temperature
            // control, so upper on with lower off gives false.
            val tempEnable = if (mIsUpperLightTempEnable) mUpperLightOn || mDownLightOn else mDownLightOn
            if (mTemperatureEnable != tempEnable) {
                mTemperatureEnable = tempEnable
                mComponent!!.setTemperatureEnable(tempEnable, anim)
            }
            val infantModeEnable = mUpperLightOn || mDownLightOn
            if (mInfantModeEnable != infantModeEnable) {
                mInfantModeEnable = infantModeEnable
                mComponent!!.setInfantModeEnable(infantModeEnable, anim)
            }
        } else {
            mComponent!!.setUpperLightSwitchOn(false, anim)
            mComponent!!.setDownLightSwitchOn(false, anim)
            if (mTemperatureEnable) {
                mTemperatureEnable = false
                mComponent!!.setTemperatureEnable(false, anim)
            }
            if (mInfantModeEnable) {
                mInfantModeEnable = false
                mComponent!!.setInfantModeEnable(false, anim)
            }
        }
        // Ends by refreshing rhythm, scene-mode and infant-mode visibility through
        // updateExtraState.
        updateExtraState(deviceStatus)
    }

    /**
     * 根据当前设备其它状态。
     *
     * @param status 设备状态。
     */
    private fun updateExtraState(status: DeviceStatus?) {
        LogUtil.d(TAG, "updateExtraState")
        // setupRhythm(false) reloads rhythmState from deviceInfo.status, replacing local bit
        // changes, and never starts the detail fetch.
        setupRhythm(false)
        // Scene mode is hidden for two iotName values regardless of what the status reports.
        val mSupportSceneMode = "e4z3" != deviceIotName && "25b1" != deviceIotName
        val isSceneModeAvailable = (status != null && status.isSupportSceneMode) && mSupportSceneMode
        mComponent!!.setSceneModeVisible(isSceneModeAvailable)
        // 设备处于关灯状态时，不允许点击场景模式
        mComponent!!.setSceneModeEnable((mUpperLightOn || mDownLightOn) && mDeviceEnable)
        // A missing or non-positive scene mode clears the selection; a positive value with no
        // matching entry also passes null.
        val sceneMode = status?.sceneMode ?: 0
        if (sceneMode <= 0) {
            updateSceneModeState(null)
        } else {
            val mode = SceneMode.entries.firstOrNull { it.value == sceneMode }
            updateSceneModeState(mode)
        }
        setupInfantMode(isSceneModeAvailable)
    }

    private fun setupInfantMode(isSceneModeAvailable: Boolean) {
        // The infant-mode entry is made visible only when scene mode is not, and only if the
        // config supports it; nothing in this class hides it again.
        if (!isSceneModeAvailable && config != null && config!!.isSupportInfantMode) {
            mComponent!!.setInfantModeVisible()
        }
    }

    private fun setupRhythm(loadRhythmDetail: Boolean) {
        // Rhythm state is read from deviceInfo.status, not from deviceStatus.
        val status = deviceInfo!!.status ?: return
        mRhythmState = status.rhythmState
        updateRhythmState()
        val isOpenRhythm = LightDeviceManager.isOpenRhythm(mRhythmState)
        // Runs once per instance and only while the rhythm is open; the cache callback and the
        // remote reply both fill the same list, and whichever of them delivers at least 4 items
        // last decides its content.
        if (loadRhythmDetail && isOpenRhythm && !mHasQueryRhythm) {
            mHasQueryRhythm = true
            LightDeviceManager.getRhythmCache(deviceId) { items: MutableList<LightRhythmItem>? ->
                if (items == null || items.size < 4) {
                    return@getRhythmCache
                }
                mRemoteTime = DateUtils.getCurrentTimeFormat()
                mRhythmItemList.clear()
                mRhythmItemList.addAll(items)
                LogUtil.i(TAG, "get rhythm info from cache: $mRhythmItemList")
            }
            val oneshotAction = livedRef.createOneshotAction3<Int, String?, MutableList<LightRhythmItem>?> { _, _, time, items: MutableList<LightRhythmItem>? ->
                if (items == null || items.size < 4) {
                    LogUtil.w(TAG, "get rhythm info error.")
                    return@createOneshotAction3
                }
                mRemoteTime = if (TextUtils.isEmpty(time)) DateUtils.getCurrentTimeFormat() else time
                mRhythmItemList.clear()
                mRhythmItemList.addAll(items)
                LogUtil.i(TAG, "get rhythm info: $mRhythmItemList")
            }
            LightDeviceManager.getRhythmInfo(deviceId, oneshotAction)
        }
    }

    private fun updateRhythmState() {
        LogUtil.i(TAG, "updateRhythmState : rhythm state = $mRhythmState")
        val isSupportRhythm = LightDeviceManager.isSupportRhythm(mRhythmState)
        // The rhythm row shows only when rhythm is supported, the device usable, a lamp on and the
        // rhythm open; the running flag is passed through.
        if (isSupportRhythm && mDeviceEnable) {
            val isOpen = LightDeviceManager.isOpenRhythm(mRhythmState)
            val isRunning = LightDeviceManager.isRhythmRunning(mRhythmState)
            val isVisible = (mUpperLightOn || mDownLightOn) && isOpen
            mComponent!!.setRhythmVisible(isVisible, isRunning)
        } else {
            mComponent!!.setRhythmVisible(false, false)
        }
    }

    private fun updateSceneModeState(sceneMode: SceneMode?) {
        LogUtil.d(TAG, "updateSceneModeState: ${sceneMode}")
        mComponent?.setSceneModeValue(sceneMode)
    }

    /**
     * Recomputes infant mode from the current fields after any switch, brightness or temperature
     * change and updates its indicator.
     */
    private fun updateInfantMode(anim: Boolean) {
        LogUtil.i(TAG, "updateInfantMode: mTemperatureValue = $mTemperatureValue")
        mInfantMode = if (mIsUpperLightTempEnable) {
            !mUpperLightOn && mDownLightOn && mTemperatureValue == 0 && mUpperBrightness == 1
        } else {
            mUpperLightOn && !mDownLightOn && mUpperBrightness == 1
        }
        mComponent?.setInfantModeOn(mInfantMode, anim)
    }

    /**
     * Local state changes before the command: temperature from the gear, infant mode rechecked,
     * and the 4 rhythm bit cleared. Without a status nothing is sent.
     */
    private fun sendDeviceTemperature(gearIndex: Int) {
        val status = deviceStatus ?: return
        val lastGearIndexRange = AtomicLong()
        // gearIndex must lie within temperatureGears; an index outside it throws here.
        mTemperatureValue = status.temperatureGears[gearIndex]
        updateInfantMode(true)
        mRhythmState = mRhythmState and 0xfb
        updateRhythmState()
        if (mTemperatureCmdQueue == null) {
            mTemperatureCmdQueue = object : RepeatTaskQueue<Int>(false) {
                override fun onExecute(newValue: Int, appliedValue: Int?) {
                    val thisTime = SystemClock.elapsedRealtime()
                    val lastTime = lastGearIndexRange.getAndSet(thisTime)
                    // Uses the latest loaded deviceStatus, else the status captured when the
                    // queue was first built.
                    val temperature = (deviceStatus ?: status).temperatureGears[newValue]
                    LogUtil.i(TAG, "start setDeviceTemperature with gearIndex $newValue, to temperature $temperature, sinceLast=${(thisTime - lastTime)}")
                    recordOptTime()
                    Reporter.onActionDeviceControl(deviceIotName, DeviceControlAction.TEMPERATURE)
                    // Only a zero code advances the applied index; the result handler receives the
                    // applied index either way, so a failure reverts the selection to the last
                    // accepted gear.
                    LightDeviceManager.setDeviceTemperature(
                        "SM_BaseControlLogic",
                        deviceId,
                        temperature,
                        newValue,
                        DeviceManager.isNeedConnect(deviceInfo),
                        livedRef.createOneshotAction1<Int> { _, errCode ->
                            if (errCode == 0) mAppliedTemperatureIndex = newValue
                            onSendDeviceTemperatureResult(mAppliedTemperatureIndex, errCode)
                        },
                    )
                }
            }
        }
        LogUtil.i(TAG, "setDeviceTemperature addToCmdQueue gearIndex=$gearIndex")
        mTemperatureCmdQueue!!.add(gearIndex)
    }

    /**
     * Receives the last applied gear index and puts the selection back on it after a failure.
     */
    private fun onSendDeviceTemperatureResult(lastGearIndex: Int, errCode: Int) {
        if (errCode == 0) {
            LogUtil.i(TAG, "setDeviceTemperature succeed. gearIndex=$mTemperatureIndex")
        } else {
            LogUtil.e(TAG, "setDeviceTemperature failed. gearIndex=$mTemperatureIndex")
            mTemperatureIndex = lastGearIndex
            // getOrNull leaves mTemperatureValue unchanged when the applied index is -1 or outside
            // the gears.
            deviceStatus?.temperatureGears?.getOrNull(lastGearIndex)?.let { mTemperatureValue = it }
            mComponent!!.setTemperatureIndex(mTemperatureIndex, mIsUpperLightTempEnable, false)
            mComponent!!.showErrorTip(errCode)
        }
    }

    /**
     * Result codes: -1 only logs; 0 keeps the gear and takes newValue; 1 selects the edited gear
     * with newValue, animating only if the gear changed; 2 takes the config default for that gear
     * (or newValue without a config) and sends the reset. Other codes change nothing, and infant
     * mode is rechecked in every case.
     */
    private fun onColorTemperatureAdjustDone(originGearTemperature: Int, editTempIndex: Int, result: Int, newValue: Int) {
        mColorTemperatureDialog = null
        when (result) {
            -1 -> LogUtil.w(TAG, "Result=RESULT_UNKNOWN. Adjust temperature failed. editTempIndex=$editTempIndex")
            0 -> {
                mTemperatureValue = newValue
                LogUtil.i(TAG, "Result=RESULT_UNCHANGED. editTempIndex=$editTempIndex")
            }

            1 -> {
                LogUtil.i(TAG, "Result=RESULT_NEW. Change editTempIndex to $editTempIndex, newValue=$newValue, originGearTemperature=$originGearTemperature")
                mTemperatureValue = newValue
                val animated = mTemperatureIndex != editTempIndex
                mTemperatureIndex = editTempIndex
                mComponent!!.setTemperatureIndex(mTemperatureIndex, mIsUpperLightTempEnable, animated)
            }

            2 -> {
                LogUtil.i(TAG, "Result=RESULT_RESET_DEFAULT. Start resetDeviceTemperatureAndGear. editTempIndex=$editTempIndex, newValue=$newValue, isCurrentIndex=${editTempIndex == mTemperatureIndex}")
                val config = DeviceConfigLoader.getByDeviceInfo(deviceInfo)
                // Default gears are indexed by editTempIndex, so the config list must cover that
                // index.
                mTemperatureValue = if (config != null) config.getDefaultGears()[editTempIndex] else newValue
                mTemperatureIndex = editTempIndex
                mComponent!!.setTemperatureIndex(mTemperatureIndex, mIsUpperLightTempEnable, true)
                Reporter.onActionDeviceControl(deviceIotName, DeviceControlAction.TEMPERATURE)
                LightDeviceManager.resetDeviceTemperatureGear("SM_BaseControlLogic", deviceId, editTempIndex, DeviceManager.isNeedConnect(deviceInfo), null)
            }
        }
        updateInfantMode(false)
    }

    /**
     * Example: gears [0, 50, 100] with temperature 60 give differences 60, 10, 40, so index 1;
     * with temperature 25 both 0 and 50 differ by 25 and the first wins. Empty gears leave
     * minIndex empty, index 0, and min(0, -1) returns -1.
     */
    private fun calculateTemperatureIndex(): Int {
        val status = deviceStatus
        if (status == null) {
            LogUtil.w(TAG, "can not calculate temperature when device status is null.")
            return -1
        }
        LogUtil.d(TAG, "calculateTemperatureIndex.")
        val temperature = status.temperature
        val temperatureGears = status.temperatureGears
        // In infant mode the first gear equal to 0 is chosen, or -1 if there is none.
        if (mInfantMode) {
            for (i in temperatureGears.indices) {
                if (temperatureGears[i] == 0) {
                    return i
                }
            }
            return -1
        }
        val minIndex = ArrayList<Int>()
        var minDiff = Int.MAX_VALUE
        for (i in temperatureGears.indices) {
            val diff = abs(temperatureGears[i] - temperature)
            if (diff < minDiff) {
                minIndex.clear()
                minIndex.add(i)
                minDiff = diff
            } else if (diff == minDiff) {
                minIndex.add(i)
            }
        }
        val index = if (minIndex.isEmpty()) 0 else minIndex[0]
        return min(max(index, 0), temperatureGears.size - 1)
    }

    /**
     * The dialog opens with mTemperatureValue rather than the gear's stored value;
     * originGearTemperature is only passed to the result handler, which logs it.
     */
    private fun showEditTemperatureGearDialog(tempIndex: Int) {
        val status = deviceStatus ?: return
        // Only one dialog is kept; an earlier one is dismissed first.
        mColorTemperatureDialog?.dismiss()
        val originGearTemperature = status.temperatureGears[tempIndex]
        mColorTemperatureDialog = DeviceColorTemperatureDialog.show(
            context,
            deviceId,
            tempIndex,
            mTemperatureValue,
            true,
            livedRef.createOneshotAction2<Int, Int> { _, result, newValue -> onColorTemperatureAdjustDone(originGearTemperature, tempIndex, result, newValue) },
        )
    }

    private fun sendSceneModeCmd(mode: SceneMode) {
        LogUtil.d(TAG, "sendSceneModeCmd: ${mode}")
        val sceneMode: Int = mode.value
        // No retry or rollback; a non-zero code only shows a toast.
        LightDeviceManager.setSceneMode("SM_BaseControlLogic", deviceId, sceneMode, livedRef.createOneshotAction1<Int> { _, errCode ->
            if (errCode != 0) {
                ToastUtils.showErrorTip(activity, errCode)
            }
        })
    }

    /**
     * Updates the field and infant mode before queueing; the queue's onExecute launches a
     * coroutine that calls the manager and reports the applied value.
     */
    private fun sendDownBrightness(brightness: Int) {
        val lastGearIndexRange = AtomicLong()
        mDownBrightness = brightness
        updateInfantMode(false)
        if (mDownBrightnessCmdQueue == null) {
            mDownBrightnessCmdQueue = object : RepeatTaskQueue<Int>() {
                override fun onExecute(newValue: Int, appliedValue: Int?) {
                    val thisTime = SystemClock.elapsedRealtime()
                    LogUtil.i(TAG, "start sendDownBrightness to $newValue, sinceLast=${(thisTime - lastGearIndexRange.getAndSet(thisTime))}")
                    recordOptTime()
                    Reporter.onActionDeviceControl(deviceIotName, DeviceControlAction.BRIGHTNESS)
                    // mScope?.launch does nothing if the scope was never set; the send and its
                    // result handling run inside the coroutine.
                    mScope?.launch {
                        val errCode = UpDownLightDeviceManager.setDownBrightness(deviceId, newValue)
                        if (errCode == 0) mAppliedDownBrightness = newValue
                        onSendDownBrightnessResult(mAppliedDownBrightness, errCode)
                    }
                }
            }
        }
        LogUtil.i(TAG, "setDeviceBrightness addToCmdQueue value=$brightness")
        mDownBrightnessCmdQueue!!.add(brightness)
    }

    /**
     * On failure the shown brightness returns to the last accepted value and the view redraws;
     * e.g. a failed send of 80 after an applied 40 moves the bar back to 40.
     */
    private fun onSendDownBrightnessResult(lastBrightness: Int, errCode: Int) {
        if (errCode == 0) {
            LogUtil.i(TAG, String.format(Locale.ROOT, "onSendDownBrightnessResult to %d succeed.", lastBrightness))
        } else {
            LogUtil.i(TAG, String.format(Locale.ROOT, "onSendDownBrightnessResult to %d failed.", lastBrightness))
            mDownBrightness = lastBrightness
            mComponent!!.showErrorTip(errCode)
            updateDeviceState(false)
        }
    }

    private fun sendUpperBrightness(brightness: Int) {
        val lastGearIndexRange = AtomicLong()
        mUpperBrightness = brightness
        updateInfantMode(false)
        if (mUpperBrightnessCmdQueue == null) {
            mUpperBrightnessCmdQueue = object : RepeatTaskQueue<Int>() {
                override fun onExecute(newValue: Int, appliedValue: Int?) {
                    val thisTime = SystemClock.elapsedRealtime()
                    LogUtil.i(TAG, "start sendUpperBrightness  to $newValue, sinceLast=${(thisTime - lastGearIndexRange.getAndSet(thisTime))}")
                    recordOptTime()
                    Reporter.onActionDeviceControl(deviceIotName, DeviceControlAction.BRIGHTNESS)
                    mScope?.launch {
                        val errCode = UpDownLightDeviceManager.setUpperBrightness(deviceId, newValue)
                        if (errCode == 0) mAppliedUpperBrightness = newValue
                        onSendUpperBrightnessResult(mAppliedUpperBrightness, errCode)
                    }
                }
            }
        }
        LogUtil.i(TAG, "setDeviceBrightness addToCmdQueue value=$brightness")
        mUpperBrightnessCmdQueue!!.add(brightness)
    }

    private fun onSendUpperBrightnessResult(lastBrightness: Int, errCode: Int) {
        if (errCode == 0) {
            LogUtil.i(TAG, String.format(Locale.ROOT, "onSendUpperBrightnessResult to %d succeed.", lastBrightness))
        } else {
            LogUtil.i(TAG, String.format(Locale.ROOT, "onSendUpperBrightnessResult to %d failed.", lastBrightness))
            mUpperBrightness = lastBrightness
            mComponent!!.showErrorTip(errCode)
            updateDeviceState(false)
        }
    }

    /**
     * The switch goes into the queue as 1 or 0, and onExecute reads any non-zero value as on.
     */
    private fun sendDownLightPowerState() {
        val switchStatus = if (mDownLightOn) 1 else 0
        val mLastTimeRange = AtomicLong()
        if (mDownSwitchCmdQueue == null) {
            mDownSwitchCmdQueue = object : RepeatTaskQueue<Int>(false) {
                override fun onExecute(newValue: Int, appliedValue: Int?) {
                    val thisTime = SystemClock.elapsedRealtime()
                    val lastTime = mLastTimeRange.getAndSet(thisTime)
                    val on = newValue != 0
                    LogUtil.i(TAG, "start setDeviceSwitchStatus to $on, sinceLast=${(thisTime - lastTime)}")
                    recordOptTime()
                    Reporter.onActionDeviceControl(
                        deviceIotName,
                        if (on) DeviceControlAction.OPEN_LIGHT else DeviceControlAction.CLOSE_LIGHT,
                    )
                    mScope?.launch {
                        val errCode = UpDownLightDeviceManager.setDownLightSwitch(deviceId, on)
                        if (errCode == 0) {
                            LogUtil.i(TAG, "setDownLightSwitch succeed. to $on")
                        } else {
                            LogUtil.e(TAG, "setDownLightSwitch failed! to $on")
                            // A failure sets the field to the opposite of the value sent, then
                            // redraws the view.
                            mDownLightOn = !on
                            mComponent!!.showErrorTip(errCode)
                            updateDeviceState(false)
                        }
                    }
                }
            }
        }
        LogUtil.i(TAG, "setDeviceSwitchStatus addToCmdQueue on= ${switchStatus == 1}")
        mDownSwitchCmdQueue!!.add(switchStatus)
    }

    /**
     * Same flow as the lower switch, using the upper lamp's queue and manager call.
     */
    private fun sendUpperLightPowerState() {
        val switchStatus = if (mUpperLightOn) 1 else 0
        val mLastTimeRange = AtomicLong()
        if (mUpperSwitchCmdQueue == null) {
            mUpperSwitchCmdQueue = object : RepeatTaskQueue<Int>(false) {
                override fun onExecute(newValue: Int, appliedValue: Int?) {
                    val thisTime = SystemClock.elapsedRealtime()
                    val lastTime = mLastTimeRange.getAndSet(thisTime)
                    val on = newValue != 0
                    LogUtil.i(TAG, "start setDeviceSwitchStatus to $on, sinceLast=${(thisTime - lastTime)}")
                    recordOptTime()
                    Reporter.onActionDeviceControl(
                        deviceIotName,
                        if (on) DeviceControlAction.OPEN_LIGHT else DeviceControlAction.CLOSE_LIGHT,
                    )
                    mScope?.launch {
                        val errCode = UpDownLightDeviceManager.setUpperLightSwitch(deviceId, on)
                        if (errCode == 0) {
                            LogUtil.i(TAG, "setUpperSwitchStatus succeed. to $on")
                        } else {
                            LogUtil.e(TAG, "setUpperSwitchStatus failed! to $on")
                            mUpperLightOn = !on
                            mComponent!!.showErrorTip(errCode)
                            updateDeviceState(false)
                        }
                    }
                }
            }
        }
        LogUtil.i(TAG, "setDeviceSwitchStatus addToCmdQueue on= ${switchStatus == 1}")
        mUpperSwitchCmdQueue!!.add(switchStatus)
    }

    /**
     * Sent directly without a queue; on failure only the mode flag and its indicator are reset,
     * while the local switch and brightness changes from onInfantModeClick stay.
     */
    private fun sendInfantModeState() {
        recordOptTime()
        mScope?.launch {
            val errCode = UpDownLightDeviceManager.setInfantMode(deviceId)
            if (errCode == 0) {
                LogUtil.i(TAG, "sendInfantModeState succeed.")
            } else {
                LogUtil.e(TAG, "sendInfantModeState failed!")
                mInfantMode = false
                mComponent!!.setInfantModeOn(false, false)
            }
        }
    }

    companion object {
        /**
         * Log tag for this class.
         */
        const val TAG = "SM_UpDownControlLogic"
    }
}
