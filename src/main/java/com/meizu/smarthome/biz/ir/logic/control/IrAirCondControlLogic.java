/*
 * Drives an air-conditioner infrared remote screen: taps on base keys, extra keys, the timing
 * control and the temperature slider become key commands, and each action then re-reads the
 * remote's state and pushes it back to the component. Every action ends in loadAirState, which
 * fetches an AirRemoteState through IrdnaManager and hands it to refreshAirState. refreshAirState
 * is the one place that resets mAirTemp, mTiming, timeLimit, mUnusefulState and irAirState from
 * the remote. While a timer is active, actions go through the timing variants, which resend a
 * target state with key 876 plus the remaining minutes. mEnable starts null, is seeded from the
 * remote's power state on the first non-null refresh, and after that is flipped locally by key
 * 800.
 */
package com.meizu.smarthome.biz.ir.logic.control;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;
import com.meizu.smarthome.biz.ir.bean.IrAirState;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.biz.ir.component.control.aircond.IIrAirCondControlComponent;
import com.meizu.smarthome.biz.ir.ui.dialog.ExtraKeyDialog;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.tiqiaa.remote.entity.AirMode;
import com.tiqiaa.remote.entity.AirMute;
import com.tiqiaa.remote.entity.AirPower;
import com.tiqiaa.remote.entity.AirPowerSaving;
import com.tiqiaa.remote.entity.AirRemoteState;
import com.tiqiaa.remote.entity.AirTemp;
import com.tiqiaa.remote.entity.AirWindHoz;
import com.tiqiaa.remote.entity.AirWindVer;
import com.tiqiaa.remote.entity.Remote;

import java.util.Arrays;
import java.util.List;

public class IrAirCondControlLogic extends BaseIrControlLogic {
    private static final String TAG = "SM_IrAirCondControlLogic";
    /**
     * Bounds for both the step keys and the slider; the slider maps its progress onto this 16..30
     * range.
     */
    private static final int MIN_TEMP = 16;
    private static final int MAX_TEMP = 30;

    /**
     * Last known temperature; refreshAirState overwrites it, and the step keys and slider change
     * it locally before sending.
     */
    private int mAirTemp;
    /**
     * Timer length read from the remote state when its time flag is 1; getCurNeedTime treats 0 as
     * no timer and returns 0.
     */
    private int timeLimit;
    private Boolean mEnable; // 空调电源状态，注意第一次加载时这个变量要分情况，见刷新界面方法refreshAirState
    private boolean mTiming; // 空调定时状态
    /**
     * True when the last fetched state was null; while set, keys 811 and 812 leave mAirTemp alone,
     * and the command is still sent.
     */
    private boolean mUnusefulState;
    /**
     * Local copy of the toggle and cycle states; the extra-key dialog shows it, and the timing
     * paths read from it the value sent with 876.
     */
    private IrAirState irAirState;
    private DialogFragment mDialog; // 额外按键弹窗

    private IIrAirCondControlComponent mComponent;
    /**
     * Callbacks for fetched states are built from this holder, and onDestroy clears it.
     */
    private LivedRef<IrAirCondControlLogic> mLiveRef = new LivedRef<>(this);
    /**
     * Seeded from isFromRegister; the first refreshAirState consumes it by sending cool mode once
     * and resetting it.
     */
    private boolean mNeedCoolMode = false;//是否需要设置制冷模式

    @Override
    protected void onRemoteLoaded() {
        // Requests the state before the base class handles the loaded remote, so the first refresh
        // starts as soon as a remote exists.
        loadAirState(getRemote());
        super.onRemoteLoaded();
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);

        // Created before any listener is registered, because refreshes and the extra-key dialog
        // both write into or read this object.
        irAirState = new IrAirState();

        mNeedCoolMode = isFromRegister();

        // The cast holds only because setupComponentType returns IIrAirCondControlComponent.class.
        mComponent = (IIrAirCondControlComponent) getComponent();
        mComponent.setDeviceId(getDeviceId());

        mComponent.setOnViewListener(new IIrControlComponent.OnViewListener() {
            @Override
            public void onBaseKeyClick(int irKey) {
                // 这两个是处理温度上调下调
                if (irKey == 811 && !mUnusefulState) {
                    // At 30, a further up-tap shows a toast and returns before any command is sent
                    // or any state is reloaded; 812 at 16 behaves the same way.
                    if (mAirTemp >= MAX_TEMP) {
                        Toast.makeText(getContext(), getContext().getString(com.meizu.smarthome.ir.R.string.ir_max_temp_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mAirTemp++;
                    mComponent.setTemp(mAirTemp);
                }

                if (irKey == 812 && !mUnusefulState) {
                    if (mAirTemp <= MIN_TEMP) {
                        Toast.makeText(getContext(), getContext().getString(com.meizu.smarthome.ir.R.string.ir_min_temp_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mAirTemp--;
                    mComponent.setTemp(mAirTemp);
                }
                // 如果点击开关，这里就取反将状态传出去
                if (irKey == 800) {
                    // With no state yet (null), a tap sets false instead of toggling; otherwise
                    // true becomes false and false becomes true.
                    mEnable = (mEnable != null) && !mEnable;
                }

                // With a timer running, the key is translated into a full-state 876 command, so
                // the timer is kept.
                if (mTiming) {
                    onBaseKeyActionByTiming(irKey);
                } else {
                    sendKeyCommand(irKey);
                }
                // Re-reads the state after every click so the component shows what the remote now
                // holds.
                loadAirState(getRemote());
            }

            @Override
            public void onExtraButtonClick() {
                // 打开额外的操作弹窗
                mDialog = mComponent.showExtraKeyDialog(getExtraKeys(), irAirState);
            }

            @Override
            public void onExtraKeyClick(RemoteKey remoteKey) {
                if (mTiming) {
                    onExtraKeyActionByTiming(remoteKey);
                } else {
                    sendKeyCommand(remoteKey);
                }
                loadAirState(getRemote());
            }

            @Override
            public void onTimingClick(int key, int timeProgress) {
                // Progress 0 means cancel; cancelTiming receives that 0 as its argument, and it is
                // forwarded as the extra value of the power command.
                if (timeProgress == 0) {
                    cancelTiming(timeProgress);
                } else {
                    sendKeyCommand(key, timeProgress);
                }
                loadAirState(getRemote());
            }
        });

        mComponent.setTempChangeListener(progress -> {
            // Truncating map from slider progress to degrees, e.g. progress 50 gives 16 + 7.5 =
            // 23; progress 100 is capped at MAX_TEMP.
            int temp = Math.min(MAX_TEMP, (int) (16 + (progress / 100f) * 15));
            // A slider move that truncates to the same degree sends nothing; e.g. progress 50 and
            // 53 both give 23.
            if (temp == mAirTemp) {
                return;
            }
            AirTemp airTemp;
            int key;
            // The step key goes out paired with the degree one step short of the target. E.g. from
            // 20 to 24, key 811 is sent with AirTemp 23; from 24 to 20, key 812 is sent with 21.
            if (mAirTemp > temp) {
                airTemp = AirTemp.getAirTemp(temp + 1);
                key = 812;
            } else {
                airTemp = AirTemp.getAirTemp(temp - 1);
                key = 811;
            }
            // Set before the reload finishes, so a following step tap counts from the slider's
            // value.
            mAirTemp = temp;
            if (mTiming) {
                // Under a timer, the absolute target temperature is sent with 876 and the
                // remaining minutes instead of a step key.
                sendKeyCommand(876, AirTemp.getAirTemp(temp), getCurNeedTime());
            } else {
                sendKeyCommand(key, airTemp);
            }
            loadAirState(getRemote());
        });
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        mLiveRef.clear();
        super.onDestroy(owner);
    }

    // 每次拿到最新的按钮状态，然后分别把状态传给UI即可
    private void refreshAirState(@Nullable AirRemoteState state) {
        // Runs ahead of the null check, so the cool-mode command goes out even when the fetched
        // state is null.
        if (mNeedCoolMode) {
            LogUtil.i(TAG, "set default air mode to cool.");
            mNeedCoolMode = false;
            sendKeyCommand(832, AirMode.COOL);
        }

        mUnusefulState = state == null;
        // On a null state, only the temperature widget is touched: it shows 16 and its slider is
        // disabled. mEnable, timing and irAirState keep their previous values.
        if (mUnusefulState) {
            LogUtil.w(TAG, "state is null!");
            mComponent.setTemp(16);
            mComponent.setTempSeekEnable(false);
            return;
        }

        // Only the first non-null state decides power; afterwards mEnable follows key 800 taps,
        // not the remote's reported power.
        if (mEnable == null) {
            mEnable = AirPower.POWER_ON == state.getPower();
        }
        mComponent.setEnable(mEnable);

        // 定时状态
        mTiming = false;
        // 温度
        mAirTemp = state.getTemp().value();
        mComponent.setTemp(mAirTemp);
        // mTiming is cleared on every refresh and set again only when the state's time flag is 1,
        // so the routing in the listeners follows the latest state.
        if (state.getTime().value() == 1) {
            mComponent.setTiming(true);
            mTiming = true;
            timeLimit = state.getTime_limit();
        } else {
            // 未定时则清除保存的定时记录
            SharedUtil.editor().putString("sp_key_timing_" + getDeviceId(), null).commit();
            SharedUtil.editor().putString("sp_key_timing_interval_" + getDeviceId(), null).commit();
            SharedUtil.editor().putString("start_timing_time_" + getDeviceId(), null).commit();
        }
        // 关机时只刷新风量和模式
        if (!mEnable) {
            onWindAmount(state);
            onMode(state);
            return;
        }
        boolean hozOn = state.getWind_hoz().value() == 1;
        boolean verOn = state.getWind_ver().value() == 1;
        boolean muteOn = state.getMute().value() == 1;
        boolean powerSavingOn = state.getPower_saving().value() == 1;

        // The component setters are called only with true; the off values reach only irAirState.
        if (hozOn) {
            mComponent.setWindHor(true);
        }
        if (verOn) {
            mComponent.setWindVer(true);
        }
        if (muteOn) {
            mComponent.setMute(true);
        }
        if (powerSavingOn) {
            mComponent.setPowerSaving(true);
        }
        irAirState.setAirWindVer(verOn ? AirWindVer.VER_ON : AirWindVer.VER_OFF);
        irAirState.setAirWindHoz(hozOn ? AirWindHoz.HOZ_ON : AirWindHoz.HOZ_OFF);
        irAirState.setAirMute(muteOn ? AirMute.MUTE_ON : AirMute.MUTE_OFF);
        irAirState.setAirPowerSaving(powerSavingOn ? AirPowerSaving.POWER_SAVING_ON : AirPowerSaving.POWER_SAVING_OFF);

        // Temperature controls are enabled only in COOL and HOT, the two modes for which onMode
        // returns true.
        boolean enableTemp = onMode(state);
        mComponent.setTempEnable(enableTemp);
        mComponent.setTempSeekEnable(enableTemp);
        onWindAmount(state);
        updateExtraKeyState(state); // 更新所有额外按键的状态

        // Only an ExtraKeyDialog that is currently showing receives the new state; a dismissed or
        // different dialog is left alone.
        if (null != mDialog && null != mDialog.getDialog() && mDialog.getDialog().isShowing()) {
            if (mDialog instanceof ExtraKeyDialog) {
                ((ExtraKeyDialog) mDialog).onUpdateButtonState(irAirState);
            }
        }
    }

    // 把遥控器返回的各项额外状态同步到irAirState
    private void updateExtraKeyState(AirRemoteState state) {
        onWindDirection(state);
        onSuperMode(state);
        onSleep(state);
        onAidHot(state);
        onTempDisplay(state);
        onAirAnion(state);
        onAirComfort(state);
        onAirFlashAir(state);
        onAirLight(state);
        onAirWet(state);

        // Open-clean counts as on only when the last key the remote recorded is 884.
        irAirState.setOpenClean(state.getCurrent_key() == 884);
    }

    /**
     * Returns whether temperature can be adjusted in the current mode; with mEnable still null it
     * returns false and touches neither irAirState nor the UI. Modes not listed show the auto
     * label.
     */
    private boolean onMode(AirRemoteState state) {
        if (mEnable == null) {
            return false;
        }
        irAirState.setCurAirMode(state.getMode());
        switch (state.getMode()) {
            case WIND:
                mComponent.setState(getString(R.string.mode_wind), mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_wind : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_wind_dis);
                return false;
            case COOL:
                mComponent.setState(getString(R.string.mode_cool), mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_cool : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_cool_dis);
                return true;
            case HOT:
                mComponent.setState(getString(R.string.mode_hot), mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_hot : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_hot_dis);
                return true;
            case DRY:
                mComponent.setState(getString(R.string.mode_dry), mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_dry : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_mode_dry_dis);
                return false;
            default:
                mComponent.setState(getString(R.string.auto), mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_auto : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_auto_dis);
                return false;
        }
    }

    /**
     * Levels 1 to 4 are shown as 1..4; any other amount is shown as -1 with the auto icon. A null
     * mEnable skips everything.
     */
    private void onWindAmount(AirRemoteState state) {
        if (mEnable == null) {
            return;
        }

        irAirState.setCurAirWindAmount(state.getWind_amount());
        switch (state.getWind_amount()) {
            case LEVEL_1:
                mComponent.setWindAmount(1, mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_1 : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_1_dis);
                break;
            case LEVEL_2:
                mComponent.setWindAmount(2, mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_2 : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_2_dis);
                break;
            case LEVEL_3:
                mComponent.setWindAmount(3, mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_3 : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_3_dis);
                break;
            case LEVEL_4:
                mComponent.setWindAmount(4, mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_4 : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_4_dis);
                break;
            default:
                mComponent.setWindAmount(-1, mEnable ? com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_auto : com.meizu.smarthome.ir.R.drawable.ic_ir_ctrl_acond_state_wind_mode_auto_dis);
                break;
        }
    }

    /**
     * This setter and the ones below each copy one field from the state into irAirState without
     * touching the component; the dialog and the timing paths read the values back.
     */
    private void onWindDirection(AirRemoteState state) {
        irAirState.setCurWindDirectionIndex(state.getWind_direction());
    }

    private void onSuperMode(AirRemoteState state) {
        irAirState.setAirSuper(state.getSuper_mode());
    }

    private void onSleep(AirRemoteState state) {
        irAirState.setAirSleep(state.getSleep());
    }

    private void onAidHot(AirRemoteState state) {
        irAirState.setAirAidHot(state.getHot());
    }

    private void onTempDisplay(AirRemoteState state) {
        irAirState.setCurTempDisplayIndex(state.getTemp_display());
    }

    private void onAirAnion(AirRemoteState state) {
        irAirState.setAirAnion(state.getAnion());
    }

    private void onAirComfort(AirRemoteState state) {
        irAirState.setAirComfort(state.getComfort());
    }

    private void onAirFlashAir(AirRemoteState state) {
        irAirState.setAirFlashAir(state.getFlash_air());
    }

    private void onAirLight(AirRemoteState state) {
        irAirState.setAirLight(state.getLight());
    }

    private void onAirWet(AirRemoteState state) {
        irAirState.setAirWet(state.getWet());
    }

    @NonNull
    @Override
    protected List<Integer> getBaseKeys() {
        // Includes every key that onBaseKeyActionByTiming maps, plus 800 and 876.
        return Arrays.asList(811, 812, 835, 834, 800, 833, 832, 879, 804, 876);
    }

    @NonNull
    @Override
    protected Class<? extends IComponent> setupComponentType() {
        return IIrAirCondControlComponent.class;
    }

    // 拿到现在剩余的定时时间（分钟）
    private int getCurNeedTime() {
        // If no start time is stored, the default is now, so the elapsed time is 0 and the full
        // limit is returned.
        long startTime = SharedUtil.getLong("start_timing_time_" + getDeviceId(), System.currentTimeMillis());
        // Whole minutes left: e.g. timeLimit 60 and a start 25.5 minutes ago give 60 - 25 = 35;
        // timeLimit 0 returns 0.
        return timeLimit != 0 ? (int) (timeLimit - ((System.currentTimeMillis() - startTime) / 60000)) : 0;
    }

    private void loadAirState(Remote remote) {
        // Without a remote, no fetch happens and the UI keeps its last state.
        if (null == remote) {
            return;
        }
        // The fetched state reaches refreshAirState on the instance held by mLiveRef.
        IrdnaManager.getAirRemoteState(remote, mLiveRef.createOneshotAction1((controller, airRemoteState) -> {
            controller.refreshAirState(airRemoteState);
        }));
    }

    // 定时状态下的基础按键：用876发送目标状态，后面一个值是剩余定时时间
    private void onBaseKeyActionByTiming(int irKey) {
        // Cycle keys 832 and 833 send the next mode or wind amount, while the toggle keys send
        // irAirState's stored value. Any other key, such as 800, is sent plainly.
        if (832 == irKey) {
            sendKeyCommand(876, irAirState.getNextAirMode(), getCurNeedTime());
        } else if (833 == irKey) {
            sendKeyCommand(876, irAirState.getNextAirWindAmount(), getCurNeedTime());
        } else if (835 == irKey) {
            sendKeyCommand(876, irAirState.getAirWindVer(), getCurNeedTime());
        } else if (834 == irKey) {
            sendKeyCommand(876, irAirState.getAirWindHoz(), getCurNeedTime());
        } else if (804 == irKey) {
            sendKeyCommand(876, irAirState.getAirMute(), getCurNeedTime());
        } else if (879 == irKey) {
            sendKeyCommand(876, irAirState.getAirPowerSaving(), getCurNeedTime());
        } else if (811 == irKey || 812 == irKey) {
            // Both step keys send the already adjusted mAirTemp as an absolute temperature.
            sendKeyCommand(876, AirTemp.getAirTemp(mAirTemp), getCurNeedTime());
        } else {
            sendKeyCommand(irKey);
        }
    }

    // 定时状态下通过扩展键位控制，876+当前状态/点击后的状态键值，后面一个值是定时时间
    private void onExtraKeyActionByTiming(RemoteKey remoteKey) {
        // Cycles (870, 881) send the next value and toggles send the stored one, while 882 and 883
        // always send COOL and HOT. Unknown key types fall back to a plain send.
        if (870 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getNextAirWindDirection(), getCurNeedTime());
        } else if (872 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirSuper(), getCurNeedTime());
        } else if (873 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirSleep(), getCurNeedTime());
        } else if (875 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirAidHot(), getCurNeedTime());
        } else if (881 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getNextAirTempDisplay(), getCurNeedTime());
        } else if (878 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirAnion(), getCurNeedTime());
        } else if (880 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirComfort(), getCurNeedTime());
        } else if (874 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirFlashAir(), getCurNeedTime());
        } else if (871 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirLight(), getCurNeedTime());
        } else if (877 == remoteKey.getType()) {
            sendKeyCommand(876, irAirState.getAirWet(), getCurNeedTime());
        } else if (882 == remoteKey.getType()) {
            sendKeyCommand(876, AirMode.COOL, getCurNeedTime());
        } else if (883 == remoteKey.getType()) {
            sendKeyCommand(876, AirMode.HOT, getCurNeedTime());
        } else {
            sendKeyCommand(remoteKey);
        }
    }

    private void cancelTiming(int irKey) {
        // Does nothing until a state has set mEnable.
        if (mEnable == null) return;
        if (mEnable) {
            // 开机时重新发送当前温度，关机时发送开机键
            sendKeyCommand(811, AirTemp.getAirTemp(mAirTemp - 1));
        } else {
            // When off, sends 800 with AirPower.WORK and the passed value, which onTimingClick
            // supplies as 0.
            sendKeyCommand(800, AirPower.WORK, irKey);
        }
    }
}
