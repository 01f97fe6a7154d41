/*
 * Shows the user's devices as cards in a RecyclerView, with a blank spacer view at adapter
 * position 0 and another at the last position, so every data index is its adapter position minus
 * one. getItemViewType picks a card kind from the item's class or device category,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder hands each holder to a
 * per-kind bind routine that builds the status text, checkbox and click or switch listeners. The
 * bind routines and the public methods share mData, mCheckedIds and mSelectionMode, so selection
 * and data changes must go through this adapter to stay in step with the cards. Each switch toggle
 * records a time in mOptRecords and passes that time to the listener, and updateDeviceInfo later
 * drops switch results whose time no longer matches the latest toggle for that device. Selection
 * starts with startSingleSelectionMode or startMultiSelectionMode and ends with
 * closeSingleSelectionMode or closeAnySelectionMode.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.common.widget.Switch;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.AddDeviceItem;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.IntroWelnoNexItem;
import com.meizu.smarthome.bean.status.CurtainDeviceStatus;
import com.meizu.smarthome.bean.status.DoorSensorStatus;
import com.meizu.smarthome.bean.status.FanLightDeviceStatus;
import com.meizu.smarthome.bean.status.HeaterDeviceStatus;
import com.meizu.smarthome.bean.status.UpDownLightDeviceStatus;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.device.DeviceCategoryManager;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.FanLightDeviceManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.MzSwitch;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.widget.MzRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The adapter is typed on the generic RecyclerView.ViewHolder so one list can return several
 * unrelated holder classes; each bind routine casts the holder back to the class that
 * onCreateViewHolder made for that view type.
 */
@SuppressLint("LogNotTimber")
public class DevicesAdapter extends MzRecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "SM_DevicesAdapter";

    /**
     * Default card kind for any device that matches none of the specific categories; it uses
     * Holder, the only layout with an on/off switch on the card.
     */
    private static final int VIEW_TYPE_BIG = 0;
    /**
     * Header and footer kinds are chosen by position alone, and only when getItem returns null for
     * that position.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_NOTICE = 3;
    private static final int VIEW_TYPE_INTRO = 4;
    private static final int VIEW_TYPE_ADD_DEVICE = 5;
    private static final int VIEW_TYPE_SWITCH = 6;
    private static final int VIEW_TYPE_FAN_LIGHT = 7;
    private static final int VIEW_TYPE_COMMON_SENSOR = 8;
    private static final int VIEW_TYPE_IR_REMOTE = 9;

    /**
     * In NONE no checkboxes show, in SINGLE a checkbox shows only on items already checked, and in
     * MULTI every card shows its checkbox.
     */
    private static final int SELECT_MODE_NONE = 0;
    private static final int SELECT_MODE_SINGLE = 1;
    private static final int SELECT_MODE_MULTI = 2;

    /**
     * Field codes passed to updateDeviceInfo and onItemSwitchChanged; FIELD_SWITCH and
     * FIELD_FAN_SWITCH are the only ones that take part in the stale-result check.
     */
    public static final int FIELD_DEVICE_NAME = 1;
    public static final int FIELD_ROOM_NAME = 2;
    public static final int FIELD_SWITCH = 3;
    public static final int FIELD_FAN_SWITCH = 4;

    private final LayoutInflater mLayoutInflater;
    private final OnItemListener mOnItemListener;
    /**
     * Pixel heights for the spacer views, applied as layout params each time the header or footer
     * is bound; both start at 0.
     */
    private int mHeaderHeight;
    private int mFooterHeight;

    /**
     * References to the extra non-device items that setData inserts into mData, kept so they can
     * be removed later and counted by getOtherItemCount.
     */
    private NoticeBarItem mNoticeBarItem;
    private IntroWelnoNexItem mIntroWelnoNexItem;
    private AddDeviceItem mAddDeviceItem;

    /**
     * Holds the device items together with any notice, intro or add-device items, in display
     * order; adapter position equals index plus one.
     */
    private ArrayList<DeviceInfo> mData = new ArrayList<>();
    /**
     * Device ids of checked cards; setData rebuilds it to keep only ids still present in the new
     * data.
     */
    private ArrayList<String> mCheckedIds = new ArrayList<>();
    private int mSelectionMode = SELECT_MODE_NONE;
    /**
     * Last toggle time per device id in elapsedRealtime milliseconds, read on rebind so a recycled
     * card stays disabled for the rest of the command gap.
     */
    private final Map<String, Long> mDeviceControlTimes = new HashMap<>();
    private final boolean mShowRoom;
    private final boolean mOfflineShowDisable;
    private final boolean mShowAddItem;
    /**
     * Minimum time in milliseconds between two switch commands to one card; with the default
     * preference value of 500 it is 470.
     */
    private final int mCmdGapTime;

    /**
     * These three flags are set by one-way setters below and nothing in this class clears them.
     */
    private boolean mDisableSelectOffline;
    private boolean mGrayBackground;
    private boolean mSwitchWidgetInvisible;

    /**
     * Time of the most recent switch operation per device, written by every switch listener and
     * compared in updateDeviceInfo to drop results of older operations.
     */
    private final Map<String, Long> mOptRecords = new HashMap<>();

    /**
     * Read once at construction; an IR remote card counts as online through this flag when its
     * remote is a device-driver remote.
     */
    private final boolean mSupportMzIr;

    /**
     * showRoom controls the room label on default cards, offlineShowDisable dims offline cards,
     * and showAddItem lets an add-device card appear when there are no devices.
     */
    public DevicesAdapter(Context context, boolean showRoom,
                          boolean offlineShowDisable, boolean showAddItem,
                          OnItemListener listener) {
        mLayoutInflater = LayoutInflater.from(context);
        mShowRoom = showRoom;
        mOfflineShowDisable = offlineShowDisable;
        mShowAddItem = showAddItem;
        mOnItemListener = listener;
        // The stored gap is 30 ms shorter than the preference value, e.g. 500 becomes 470, and the
        // long result is narrowed to int.
        mCmdGapTime = (int) (SharedUtil.getLong("cmd_switch_time_gap", 500) - 30);

        mSupportMzIr = IrdnaManager.supportMzIr(context);
    }

    /**
     * Callbacks to the screen that owns this adapter, all invoked from click and check listeners
     * set during binding.
     */
    public interface OnItemListener {
        void onItemClick(DeviceInfo item);

        /**
         * itemPos is the adapter position captured at bind time, dataPos its index in mData, time
         * the operation time also stored in mOptRecords, and field either FIELD_SWITCH or
         * FIELD_FAN_SWITCH.
         */
        void onItemSwitchChanged(int itemPos, int dataPos, DeviceInfo info, boolean newChecked, long time, int field);

        void onCheckedChanged();

        /**
         * Fired on long press, and only bound while exactly one real device item is in the list.
         */
        void onOnlyOneItemLongClick(RecyclerView.ViewHolder holder);
    }

    /**
     * Rebinds only the header when the height actually changes, so repeated calls with the same
     * value cost nothing.
     */
    public void setHeaderHeight(int headerHeight) {
        if (mHeaderHeight != headerHeight) {
            mHeaderHeight = headerHeight;
            notifyItemChanged(getHeaderPos());
        }
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public int getHeaderPos() {
        return 0;
    }

    /**
     * The footer position is taken from the current item count, so the footer found is the one for
     * the current data size.
     */
    public void setFooterHeight(int footerHeight) {
        if (mFooterHeight != footerHeight) {
            mFooterHeight = footerHeight;
            notifyItemChanged(getFooterPos());
        }
    }

    public int getFooterHeight() {
        return mFooterHeight;
    }

    public int getFooterPos() {
        // With three data items the count is five and the footer sits at position 4.
        return getItemCount() - 1;
    }

    @Override
    public int getItemCount() {
        // Two extra slots for the header and footer, so an empty list still has two items.
        return mData.size() + 2;
    }

    /**
     * The instanceof checks for the extra items come first, then switch, fan light, sensor and IR
     * remote in that order, so a device matching more than one category gets the first matching
     * card kind.
     */
    @Override
    public int getItemViewType(int position) {
        DeviceInfo info = getItem(position);
        if (info instanceof NoticeBarItem) {
            return VIEW_TYPE_NOTICE;
        } else if (info instanceof IntroWelnoNexItem) {
            return VIEW_TYPE_INTRO;
        } else if (info instanceof AddDeviceItem) {
            return VIEW_TYPE_ADD_DEVICE;
        } else if (info != null && DeviceCategoryManager.isSwitch(info.deviceModel)) {
            return VIEW_TYPE_SWITCH;
        } else if (info != null && DeviceCategoryManager.isFanLight(info.deviceModel)) {
            return VIEW_TYPE_FAN_LIGHT;
        } else if (info != null && DeviceCategoryManager.isSensor(info.deviceModel)) {
            return VIEW_TYPE_COMMON_SENSOR;
        } else if (info != null && info.isIrRemote) {
            return VIEW_TYPE_IR_REMOTE;
        }
        // Reached for null items at the ends and for ordinary devices; with three data items,
        // position 0 is the header, 4 the footer and 1 to 3 default cards.
        return position == 0 ? VIEW_TYPE_HEADER : (position == getItemCount() - 1 ? VIEW_TYPE_FOOTER : VIEW_TYPE_BIG);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Spacer views get only a full-width layout with the stored height and no content.
        if (holder instanceof HeaderHolder) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mHeaderHeight));
            return;
        } else if (holder instanceof FooterHolder) {
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, mFooterHeight));
            return;
        } else if (holder instanceof NoticeBarHolder) {
            ((NoticeBarHolder) holder).bindView(() -> {
                removeItem(mNoticeBarItem);
                mNoticeBarItem = null;
            });
            return;
        } else if (holder instanceof IntroHolder) {
            IntroHolder introHolder = (IntroHolder) holder;
            // Tapping the intro card anywhere except its close button opens the introduction
            // screen.
            introHolder.itemView.setOnClickListener((view) -> ActivityJumpUtils.startIntroduceActivity(view.getContext()));
            introHolder.closeButton.setOnClickListener((view) -> {
                removeItem(mIntroWelnoNexItem);
                mIntroWelnoNexItem = null;
                // Besides removing the card, closing stores 1 under the banner preference key
                // before returning.
                SharedUtil.setLong("learn_more_banner_first_shown_time", 1);
            });
            return;
        } else if (holder instanceof AddDeviceHolder) {
            AddDeviceHolder addDeviceHolder = (AddDeviceHolder) holder;
            // A fresh AddDeviceItem is passed to onItemClick instead of the stored one, so the
            // listener can tell the add action only by the item's class.
            addDeviceHolder.itemView.setOnClickListener((view) -> mOnItemListener.onItemClick(new AddDeviceItem()));
            return;
        } else if (holder instanceof SwitchHolder) {
            bindSwitchViewHolder(holder, position);
            return;
        } else if (holder instanceof FanLightHolder) {
            bindFanLightViewHolder(holder, position);
            return;
        } else if (holder instanceof CommonSensorHolder) {
            bindCommonSensorViewHolder(holder, position);
            return;
        } else if (holder instanceof IrRemoteHolder) {
            bindIrRemoteViewHolder((IrRemoteHolder) holder, position);
            return;
        }

        // Everything below binds the default Holder card; the data index is one less than the
        // adapter position.
        int dataPos = position - 1;
        Holder internalHolder = (Holder) holder;
        DeviceInfo info = mData.get(dataPos);
        boolean checked = mCheckedIds.contains(info.deviceId);
        String deviceId = info.deviceId;
        DeviceStatus status = info.status;
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String url = deviceConfig != null ? deviceConfig.iconUrl : "";
        boolean switchOn = status != null && status.switchOn;
        boolean isReset = status != null && status.deviceReset;
        boolean isBleConnected = status != null && status.connectState; // 蓝牙连接状态
        // True when status is null or its hasBindGateway flag is set, so a device without status
        // counts as having a gateway.
        boolean hasBindGateway = !(status != null && !status.hasBindGateway); // 是否绑定网关，默认存在网关
        // True for any device without a gateway, and also for a device that is not connected but
        // whose config marks it as BLE controlled; e.g. hasBindGateway false gives true whatever
        // the connection state.
        boolean bleVirtualConnected = !hasBindGateway || (!isBleConnected && deviceConfig != null && deviceConfig.isBleControl()); // 蓝牙虚拟连接状态（显示用）
        // A device needs a status and must not be reset; it then counts as online when connected
        // or when bleVirtualConnected is true, so a BLE-controlled device reads online even while
        // connectState is false.
        boolean online = status != null && !isReset && (status.connectState || bleVirtualConnected);
        boolean showRoom = mShowRoom;
        // Cards are dimmed only when the constructor flag asked for it and the device is not
        // online.
        boolean offlineDisable = mOfflineShowDisable && !online;
        boolean isCurtain = status instanceof CurtainDeviceStatus;
        boolean isHeater = status instanceof HeaterDeviceStatus;
        Resources resources = mLayoutInflater.getContext().getResources();
        String txtStatus = "";
        // State 3 is the default and is only overwritten for curtains; the switch below is synced
        // to the curtain only while the state stays 3.
        int state = 3;

        // Without a config the url is the empty string, which is not null, so the URI branch runs
        // with the error drawable set; only a config whose iconUrl is null takes the local icon
        // branch.
        if (url != null) {
            internalHolder.icon.setErrorDrawableId(R.drawable.icon_device);
            internalHolder.icon.setImageURI(Uri.parse(url));
        } else {
            internalHolder.icon.setImageResource(R.drawable.icon_device);
        }

        internalHolder.title.setText(info.deviceName);

        // Heater text priority: reset, then offline, then off when lightMode is 0 and heaterSwitch
        // is false, otherwise a text built from light, heater and air parts.
        if (isHeater) {
            HeaterDeviceStatus heaterDeviceStatus = (HeaterDeviceStatus) status;
            if (isReset) {
                txtStatus = resources.getString(R.string.device_reset_state);
            } else if (!online) {
                txtStatus = resources.getString(R.string.device_offline);
            } else if (heaterDeviceStatus.lightMode == 0
                    && !heaterDeviceStatus.heaterSwitch) {
                txtStatus = resources.getString(R.string.device_is_off);
            } else {
                boolean hasStatus = false;
                if (heaterDeviceStatus.lightMode == 1) {
                    float brightness = status.userBrightness;
                    // Values below 1 keep their decimals and larger values are truncated, e.g. 0.5
                    // shows "0.5" and 37.8 shows "37".
                    String brightnessStr = brightness < 1 ? String.valueOf(brightness) : String.valueOf((int) brightness);
                    txtStatus = resources.getString(R.string.device_brightness_is, brightnessStr);
                    hasStatus = true;
                } else if (heaterDeviceStatus.lightMode == 2) {
                    txtStatus = resources.getString(R.string.night_light);
                    hasStatus = true;
                }
                // A non-zero heaterMode replaces the wind and aeration parts: 3 picks
                // txt_gentle_wind, 1 picks demist and any other non-zero value picks dry.
                if (heaterDeviceStatus.heaterMode != 0) {
                    if (hasStatus) {
                        txtStatus += " | ";
                    }
                    txtStatus += heaterDeviceStatus.heaterMode == 3 ? resources.getString(R.string.txt_gentle_wind) :
                            (heaterDeviceStatus.heaterMode == 1 ? resources.getString(R.string.demist) : resources.getString(R.string.dry));
                } else {
                    boolean hasWind = false;
                    if (heaterDeviceStatus.windGear != 0) {
                        if (hasStatus) {
                            txtStatus += " | ";
                            // hasStatus is cleared after the first separator so the aeration part
                            // does not add a second " | "; wind and aeration are joined with "、"
                            // instead.
                            hasStatus = false;
                        }
                        // windGear values 1 to 5 map to five strings and any other non-zero value
                        // appends nothing, though hasWind is still set.
                        txtStatus += heaterDeviceStatus.windGear == 1 ? resources.getString(R.string.hot_wind_strong) : (heaterDeviceStatus.windGear == 2 ? resources.getString(R.string.hot_wind_weak)
                                : (heaterDeviceStatus.windGear == 3 ? resources.getString(R.string.hot_wind_auto) : (heaterDeviceStatus.windGear == 4 ? resources.getString(R.string.nature_wind_strong) : (heaterDeviceStatus.windGear == 5 ? resources.getString(R.string.nature_wind_weak) : ""))));
                        hasWind = true;
                    }
                    // Example: lightMode 1, windGear 1 and aerationGear 2 give "<brightness> |
                    // <hot_wind_strong>、<aeration_weak>".
                    if (heaterDeviceStatus.aerationGear != 0) {
                        if (hasStatus) {
                            txtStatus += " | ";
                        }
                        if (hasWind) {
                            txtStatus += "、";
                        }
                        txtStatus += heaterDeviceStatus.aerationGear == 1 ? resources.getString(R.string.aeration_strong) : (heaterDeviceStatus.aerationGear == 2 ? resources.getString(R.string.aeration_weak) : "");
                    }
                }
            }
        } else if (isCurtain) {
            // Progress comes from getCurtainProgress, so a raw value of 1 shows as 0 and values
            // above 100 show as 100.
            int progress = getCurtainProgress(status);
            CurtainDeviceStatus curtainDeviceStatus = (CurtainDeviceStatus) status;
            state = curtainDeviceStatus.state;
            boolean hasTrip = curtainDeviceStatus.hasTrip;
            // Curtain text priority: reset, offline, state 1 opening, state 2 closing, no trip,
            // progress 0 off, otherwise the progress percentage.
            txtStatus = isReset ? resources.getString(R.string.device_reset_state) : (!online ? resources.getString(R.string.device_offline) :
                    (state == 1 ? resources.getString(R.string.txt_curtain_opening) :
                            (state == 2 ? resources.getString(R.string.txt_curtain_closing) :
                                    (!hasTrip ? resources.getString(R.string.txt_curtain_no_trip) :
                                            (progress == 0 ? resources.getString(R.string.device_is_off) :
                                                    resources.getString(R.string.curtain_progress_is, progress))))));
        } else if (DeviceCategoryManager.isOutlet(info.deviceModel)) {
            txtStatus = isReset ? resources.getString(R.string.device_reset_state)
                    : (!online ? resources.getString(R.string.device_offline) :
                    (switchOn ? resources.getString(R.string.device_is_on) : resources.getString(R.string.device_is_off)));
        } else if (DeviceCategoryManager.isGateway(info.deviceModel)) {
            txtStatus = isReset ? resources.getString(R.string.device_reset_state)
                    : (!online ? resources.getString(R.string.device_offline) : resources.getString(R.string.online));
        } else if (DeviceCategoryManager.isUpDownLight(info.deviceModel)) {
            // An up/down light whose status is some other class keeps the empty status text.
            if (status instanceof UpDownLightDeviceStatus) {
                UpDownLightDeviceStatus upDownLightDeviceStatus = (UpDownLightDeviceStatus) status;
                int upperBrightness = upDownLightDeviceStatus.upperBrightness;
                int lowerBrightness = upDownLightDeviceStatus.downBrightness;
                // Both lights on shows both brightnesses, only the lower light on shows off plus
                // the lower brightness, only the upper light on shows the upper brightness plus
                // off, and neither on shows off.
                txtStatus = isReset ? resources.getString(R.string.device_reset_state) :
                        (!online ? resources.getString(R.string.device_offline) :
                                ((upDownLightDeviceStatus.upperLightOn && upDownLightDeviceStatus.downLightOn)
                                        ? (resources.getString(R.string.txt_upper_brightness2, upperBrightness) + " | " + resources.getString(R.string.txt_down_brightness2, lowerBrightness))
                                        : (!upDownLightDeviceStatus.upperLightOn && upDownLightDeviceStatus.downLightOn) ? (resources.getString(R.string.device_is_off) + " | " + resources.getString(R.string.txt_down_brightness2, lowerBrightness))
                                        : (upDownLightDeviceStatus.upperLightOn && !upDownLightDeviceStatus.downLightOn) ? (resources.getString(R.string.txt_upper_brightness2, upperBrightness) + " | " + resources.getString(R.string.device_is_off))
                                        : resources.getString(R.string.device_is_off)));
            }
        } else if (!hasBindGateway && bleVirtualConnected) {
            txtStatus = isReset ? resources.getString(R.string.device_reset_state) :
                    resources.getString(R.string.txt_bluetooth_connect);
        } else {
            // A missing status counts as brightness 1, and the Bluetooth text is checked before
            // offline, so a BLE-controlled device shows that text rather than offline.
            float brightness = status == null ? 1 : status.userBrightness;
            String brightnessStr = brightness < 1 ? String.valueOf(brightness) : String.valueOf((int) brightness);
            txtStatus = isReset ? resources.getString(R.string.device_reset_state)
                    : bleVirtualConnected ? resources.getString(R.string.txt_bluetooth_connect)
                    : (!online ? resources.getString(R.string.device_offline)
                    : (switchOn ? resources.getString(R.string.device_brightness_is, brightnessStr) : resources.getString(R.string.device_is_off)));
        }

        internalHolder.room.setText(info.room);
        // Only this default card hides the room label by the constructor flag; the other card
        // kinds always set the room text.
        internalHolder.room.setVisibility(showRoom ? View.VISIBLE : View.GONE);
        internalHolder.status.setText(txtStatus);

        // menu
        boolean checkVisible = mSelectionMode == SELECT_MODE_MULTI
                || (mSelectionMode == SELECT_MODE_SINGLE && checked);
        // With offline selection disabled, an offline card hides its checkbox even in multi
        // selection mode.
        if (mDisableSelectOffline && !online) {
            checkVisible = false;
        }
        // Clearing the listener first keeps setChecked from firing a listener during binding,
        // which would otherwise change mCheckedIds and call onCheckedChanged for a recycled card.
        internalHolder.checked.setOnCheckedChangeListener(null);
        internalHolder.checked.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
        internalHolder.checked.setChecked(checked);
        internalHolder.checked.setOnCheckedChangeListener(new DeviceCheckedListener(
                this, checkVisible, dataPos, deviceId, info));

        // switch
        boolean showSwitchWidget = !(DeviceCategoryManager.isGateway(info.deviceModel) || isHeater);

        internalHolder.switchWidget.setOnCheckedChangeListener(null); // remove listener first
        // The switch shows only when no checkbox is shown, the card is not dimmed, the device is
        // not a Bluetooth-virtual one, its kind allows a switch and the global hide flag is off.
        internalHolder.switchWidget.setVisibility(!checkVisible && !offlineDisable && !bleVirtualConnected && showSwitchWidget && !mSwitchWidgetInvisible ? View.VISIBLE : View.GONE);
        // A curtain reads as open only when switched on with non-zero progress; while its state is
        // not 3 the switch keeps the checked state it already had.
        if (isCurtain) {
            boolean isOpen = status != null && status.switchOn && getCurtainProgress(status) != 0;
            if (state == 3) {
                internalHolder.switchWidget.setChecked(isOpen);
            }
        } else {
            internalHolder.switchWidget.setChecked(status != null && status.switchOn);
        }
        // The listener captures the position, data index and item of this bind, so a toggle
        // reports the values from the last bind of this holder.
        internalHolder.switchWidget.setOnCheckedChangeListener((view, newChecked) -> {
            Long preTime = mDeviceControlTimes.get(deviceId);
            long preControlTime = preTime != null ? preTime : 0;
            long currentTime = SystemClock.elapsedRealtime();
            mDeviceControlTimes.put(deviceId, currentTime);
            Log.i(TAG, "onSwitchChanged pos=" + dataPos + ", id=" + deviceId + " : " + newChecked + ", view=" + internalHolder.switchWidget.hashCode() + ", timeSincePre=" + (currentTime - preControlTime));
            // Disabling the switch for the command gap stops a second toggle from sending a
            // command too soon after the first.
            disableViewForDuration(view, mCmdGapTime);

            // This time is stored before the callback so that the result passed back through
            // updateDeviceInfo with the same time is recognized as the latest operation.
            long optTime = SystemClock.elapsedRealtime();
            mOptRecords.put(deviceId, optTime);
            // callback
            mOnItemListener.onItemSwitchChanged(position, dataPos, info, newChecked, optTime, FIELD_SWITCH);
        });
        // On rebind inside the gap the switch stays disabled for the remainder, e.g. gap 470 and a
        // toggle 200 ms ago give 270 ms more.
        Long preControlTIme = mDeviceControlTimes.get(deviceId);
        long currentTime = SystemClock.elapsedRealtime();
        if (preControlTIme != null && preControlTIme > 0
                && currentTime > preControlTIme && currentTime < preControlTIme + mCmdGapTime) {
            disableViewForDuration(internalHolder.switchWidget, (int) (preControlTIme + mCmdGapTime - currentTime));
        } else {
            // Outside the gap the switch is re-enabled explicitly, because a recycled holder may
            // still be disabled from another device's toggle.
            internalHolder.switchWidget.setEnabled(true);
        }
        // Read after both visibilities are set above, so the padding follows the final state of
        // the checkbox and switch.
        boolean shouldShowPadding = internalHolder.checked.getVisibility() == View.VISIBLE
                || internalHolder.switchWidget.getVisibility() == View.VISIBLE;
        internalHolder.rightPadding.setVisibility(shouldShowPadding ? View.VISIBLE : View.GONE);

        internalHolder.contentContainer.setAlpha(offlineDisable ? 0.5F : 1);
        internalHolder.itemView.setBackgroundResource(offlineDisable ? R.drawable.card_round_bg_16dp_disable
                : (mGrayBackground ? R.drawable.card_round_bg_16dp_gray : R.drawable.card_round_bg_16dp));
        // In multi mode a tap flips the checkbox, whose listener then updates mCheckedIds; in
        // single mode taps are only logged; otherwise the item is opened.
        internalHolder.itemView.setOnClickListener((view) -> {
            if (mSelectionMode == SELECT_MODE_MULTI) {
                internalHolder.checked.setChecked(!mCheckedIds.contains(info.deviceId));
            } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                Log.w(TAG, "onItemClick but in single selection mode!");
            } else {
                mOnItemListener.onItemClick(info);
            }
        });

        // The long-press listener is cleared in the other case because holders are reused and
        // could keep a listener from an earlier bind.
        if (getRealItemCount() == 1) { // only one device item
            internalHolder.itemView.setOnLongClickListener(view -> {
                mOnItemListener.onOnlyOneItemLongClick(internalHolder);
                return true;
            });
        } else {
            internalHolder.itemView.setOnLongClickListener(null);
        }
    }

    /**
     * Fan-light cards have no config-based Bluetooth rule: they count as online when connected or
     * when no gateway is bound, and have separate light and fan switches in an expandable panel.
     */
    private void bindFanLightViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int dataPos = position - 1;
        FanLightHolder internalHolder = (FanLightHolder) holder;
        DeviceInfo info = mData.get(dataPos);
        boolean checked = mCheckedIds.contains(info.deviceId);
        String deviceId = info.deviceId;
        DeviceStatus status = info.status;
        boolean isReset = status != null && status.deviceReset;
        boolean hasBindGateway = status == null || status.hasBindGateway; // 是否绑定网关，默认存在网关
        boolean online = status != null && !isReset && (status.connectState || !hasBindGateway);
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String url = deviceConfig != null ? deviceConfig.iconUrl : "";
        boolean offlineDisable = mOfflineShowDisable && !online;
        FanLightDeviceStatus fanLightDeviceStatus = status instanceof FanLightDeviceStatus ? (FanLightDeviceStatus) status : null;
        Resources resources = mLayoutInflater.getContext().getResources();

        internalHolder.room.setText(info.room);
        internalHolder.title.setText(info.deviceName);

        if (url != null) {
            internalHolder.icon.setErrorDrawableId(R.drawable.icon_device);
            internalHolder.icon.setImageURI(Uri.parse(url));
        } else {
            internalHolder.icon.setImageResource(R.drawable.icon_device);
        }

        // menu
        boolean checkVisible = mSelectionMode == SELECT_MODE_MULTI
                || (mSelectionMode == SELECT_MODE_SINGLE && checked);
        internalHolder.checked.setOnCheckedChangeListener(null);
        internalHolder.checked.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
        internalHolder.checked.setChecked(checked);
        // Checking adds the id once and only when it is non-null; unchecking removes it; the
        // listener is told in both cases.
        internalHolder.checked.setOnCheckedChangeListener(((view, newChecked) -> {
            Log.i(TAG, "onCheckedChanged " + dataPos + " : " + newChecked + ", view=" + view.hashCode());
            if (newChecked) {
                if (deviceId != null && !mCheckedIds.contains(deviceId)) {
                    mCheckedIds.add(deviceId);
                }
            } else {
                mCheckedIds.remove(info.deviceId);
            }
            // callback
            mOnItemListener.onCheckedChanged();
        }));

        // The expand arrow is hidden while selecting and while the card is dimmed, so the switches
        // cannot be revealed then.
        internalHolder.arrow.setVisibility(checkVisible || offlineDisable ? View.GONE : View.VISIBLE);
        internalHolder.contentContainer.setAlpha(offlineDisable ? 0.5F : 1);
        internalHolder.itemView.setBackgroundResource(offlineDisable ? R.drawable.card_round_bg_16dp_disable
                : R.drawable.card_round_bg_16dp);
        internalHolder.itemView.setOnClickListener((view) -> {
            if (mSelectionMode == SELECT_MODE_MULTI) {
                internalHolder.checked.setChecked(!mCheckedIds.contains(info.deviceId));
            } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                Log.w(TAG, "onItemClick but in single selection mode!");
            } else {
                mOnItemListener.onItemClick(info);
            }
        });

        if (getRealItemCount() == 1) { // only one device item
            internalHolder.itemView.setOnLongClickListener(view -> {
                mOnItemListener.onOnlyOneItemLongClick(internalHolder);
                return true;
            });
        } else {
            internalHolder.itemView.setOnLongClickListener(null);
        }

        // The status text, arrow and both switches need a FanLightDeviceStatus, so for any other
        // status binding stops here and those views keep their earlier state.
        if (!(status instanceof FanLightDeviceStatus)) {
            return;
        }
        // Priority: reset, offline, both off, light off with fan speed, light brightness with fan
        // off, else brightness and fan speed; fan speed is the percent from getFanGearPercent for
        // the current gear.
        String txtStatus = isReset ? resources.getString(R.string.device_reset_state) :
                (!online ? resources.getString(R.string.device_offline) :
                        ((!fanLightDeviceStatus.switchOn && !fanLightDeviceStatus.fanOnOff) ? resources.getString(R.string.device_is_off) :
                                ((!fanLightDeviceStatus.switchOn) ?
                                        (resources.getString(R.string.device_is_off) + "|" + resources.getString(R.string.fan_speed_value, String.valueOf(FanLightDeviceManager.getFanGearPercent(deviceId, fanLightDeviceStatus.fanGear))))
                                        : (!fanLightDeviceStatus.fanOnOff ? (resources.getString(R.string.brightness_value, fanLightDeviceStatus.userBrightness >= 1 ? String.valueOf((int) fanLightDeviceStatus.userBrightness) : String.valueOf(fanLightDeviceStatus.userBrightness)) + "  |  " + resources.getString(R.string.device_is_off))
                                        : resources.getString(R.string.brightness_value, fanLightDeviceStatus.userBrightness >= 1 ? String.valueOf((int) fanLightDeviceStatus.userBrightness) : String.valueOf(fanLightDeviceStatus.userBrightness)) +
                                        "  |  " + resources.getString(R.string.fan_speed_value, String.valueOf(FanLightDeviceManager.getFanGearPercent(deviceId, fanLightDeviceStatus.fanGear)))))));
        internalHolder.status.setText(txtStatus);

        // The expanded state lives in the holder rather than the item, so it goes with the view
        // when the holder is reused for another device.
        internalHolder.arrow.setOnClickListener((view) -> {
            if (internalHolder.showItem) {
                internalHolder.lightItem.setVisibility(View.GONE);
                internalHolder.fanItem.setVisibility(View.GONE);
                internalHolder.arrow.setImageResource(R.drawable.icon_arrow_show);
            } else {
                internalHolder.lightItem.setVisibility(View.VISIBLE);
                internalHolder.fanItem.setVisibility(View.VISIBLE);
                internalHolder.arrow.setImageResource(R.drawable.icon_arrow_hide);
            }
            internalHolder.showItem = !internalHolder.showItem;
        });

        boolean isLightOn = fanLightDeviceStatus.switchOn;
        MzSwitch lightSwitcher = internalHolder.lightSwitch;
        // Listeners are removed before setting the checked state so binding does not send a
        // command.
        lightSwitcher.setOnCheckedChangeListener(null);
        lightSwitcher.setChecked(isLightOn, false);
        lightSwitcher.setDisallowClick(!online);
        // The light switch reports FIELD_SWITCH, the same field as the single switch on default
        // cards.
        lightSwitcher.setOnCheckedChangeListener((view, newChecked) -> {
            Long preTime = mDeviceControlTimes.get(deviceId);
            long preControlTime = preTime != null ? preTime : 0;
            long currentTime = SystemClock.elapsedRealtime();
            mDeviceControlTimes.put(deviceId, currentTime);
            Log.i(TAG, "onSwitchChanged pos=" + dataPos + ", id=" + deviceId + " : " + newChecked + ", view=" +
                    lightSwitcher.hashCode() + ", timeSincePre=" + (currentTime - preControlTime));
            disableViewForDuration(view, mCmdGapTime);
            long optTime = SystemClock.elapsedRealtime();
            mOptRecords.put(deviceId, optTime);
            // callback
            mOnItemListener.onItemSwitchChanged(position, dataPos, info, newChecked, optTime, FIELD_SWITCH);
        });

        boolean isFanOn = fanLightDeviceStatus.fanOnOff;
        MzSwitch fanSwitcher = internalHolder.fanSwitch;
        fanSwitcher.setOnCheckedChangeListener(null);
        fanSwitcher.setChecked(isFanOn, false);
        fanSwitcher.setDisallowClick(!online);
        // The fan switch reports FIELD_FAN_SWITCH; both switches write the same device id into
        // mDeviceControlTimes and mOptRecords, so a toggle on one replaces the record of the
        // other.
        fanSwitcher.setOnCheckedChangeListener((view, newChecked) -> {
            Long preTime = mDeviceControlTimes.get(deviceId);
            long preControlTime = preTime != null ? preTime : 0;
            long currentTime = SystemClock.elapsedRealtime();
            mDeviceControlTimes.put(deviceId, currentTime);
            Log.i(TAG, "onSwitchChanged pos=" + dataPos + ", id=" + deviceId + " : " + newChecked + ", view=" +
                    fanSwitcher.hashCode() + ", timeSincePre=" + (currentTime - preControlTime));
            disableViewForDuration(view, mCmdGapTime);
            long optTime = SystemClock.elapsedRealtime();
            mOptRecords.put(deviceId, optTime);
            // callback
            mOnItemListener.onItemSwitchChanged(position, dataPos, info, newChecked, optTime, FIELD_FAN_SWITCH);
        });

        // Both switches share the device's last control time, so both stay disabled for the rest
        // of the gap after either was toggled.
        Long preControlTIme = mDeviceControlTimes.get(deviceId);
        long currentTime = SystemClock.elapsedRealtime();
        if (preControlTIme != null && preControlTIme > 0
                && currentTime > preControlTIme && currentTime < preControlTIme + mCmdGapTime) {
            disableViewForDuration(lightSwitcher, (int) (preControlTIme + mCmdGapTime - currentTime));
            disableViewForDuration(fanSwitcher, (int) (preControlTIme + mCmdGapTime - currentTime));
        } else {
            lightSwitcher.setEnabled(true);
            fanSwitcher.setEnabled(true);
        }
    }

    /**
     * Smart switch cards show only a status line, with no on/off control on the card; online
     * follows connectState or DeviceManager.isNeedConnect.
     */
    private void bindSwitchViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int dataPos = position - 1;
        SwitchHolder internalHolder = (SwitchHolder) holder;
        DeviceInfo info = mData.get(dataPos);
        boolean checked = mCheckedIds.contains(info.deviceId);
        String deviceId = info.deviceId;
        DeviceStatus status = info.status;
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String url = deviceConfig != null ? deviceConfig.iconUrl : "";
        boolean isReset = status != null && status.deviceReset;
        boolean needBleConnect = DeviceManager.isNeedConnect(info); // 是否需要蓝牙连接
        boolean online = status != null && !isReset && (status.connectState || needBleConnect);
        Resources resources = mLayoutInflater.getContext().getResources();
        String txtStatus = "";

        // A device that needs a Bluetooth connection shows the Bluetooth text even when
        // connectState is true, since that test comes before online.
        txtStatus = isReset ? resources.getString(R.string.device_reset_state) :
                (needBleConnect ? resources.getString(R.string.txt_bluetooth_connect) :
                        (online ? resources.getString(R.string.online) :
                                resources.getString(R.string.device_offline)));

        internalHolder.room.setText(info.room);
        internalHolder.title.setText(info.deviceName);
        internalHolder.status.setText(txtStatus);

        if (url != null) {
            internalHolder.icon.setErrorDrawableId(R.drawable.icon_device);
            internalHolder.icon.setImageURI(Uri.parse(url));
        } else {
            internalHolder.icon.setImageResource(R.drawable.icon_device);
        }

        // menu
        boolean checkVisible = mSelectionMode == SELECT_MODE_MULTI
                || (mSelectionMode == SELECT_MODE_SINGLE && checked && (!mDisableSelectOffline || online));
        internalHolder.checked.setOnCheckedChangeListener(null);
        internalHolder.checked.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
        internalHolder.checked.setChecked(checked);
        internalHolder.checked.setOnCheckedChangeListener(((view, newChecked) -> {
            // Changes on a hidden checkbox are logged and dropped, so mCheckedIds is not touched
            // for cards that should not be selectable.
            if (!checkVisible) {
                Log.w(TAG, "Check on disable item, pos=" + dataPos + ". Ignore!");
                return;
            }
            Log.i(TAG, "onCheckedChanged " + dataPos + " : " + newChecked + ", view=" + view.hashCode());
            if (newChecked) {
                if (deviceId != null && !mCheckedIds.contains(deviceId)) {
                    mCheckedIds.add(deviceId);
                }
            } else {
                mCheckedIds.remove(info.deviceId);
            }
            // callback
            mOnItemListener.onCheckedChanged();
        }));

        // Excluding needBleConnect also keeps a card undimmed when its status is null, where
        // online is false.
        boolean offlineDisable = mOfflineShowDisable && !online && !needBleConnect;
        internalHolder.contentContainer.setAlpha(offlineDisable ? 0.5F : 1);
        internalHolder.itemView.setBackgroundResource(offlineDisable ? R.drawable.card_round_bg_16dp_disable
                : R.drawable.card_round_bg_16dp);
        internalHolder.itemView.setOnClickListener((view) -> {
            if (mSelectionMode == SELECT_MODE_MULTI) {
                internalHolder.checked.setChecked(!mCheckedIds.contains(info.deviceId));
            } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                Log.w(TAG, "onItemClick but in single selection mode!");
            } else {
                mOnItemListener.onItemClick(info);
            }
        });

        if (getRealItemCount() == 1) { // only one device item
            internalHolder.itemView.setOnLongClickListener(view -> {
                mOnItemListener.onOnlyOneItemLongClick(internalHolder);
                return true;
            });
        } else {
            internalHolder.itemView.setOnLongClickListener(null);
        }
    }

    /**
     * Sensor cards have no switch; door sensors add their open or closed state before the online
     * text.
     */
    private void bindCommonSensorViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int dataPos = position - 1;
        CommonSensorHolder internalHolder = (CommonSensorHolder) holder;
        DeviceInfo info = mData.get(dataPos);
        boolean checked = mCheckedIds.contains(info.deviceId);
        String deviceId = info.deviceId;
        DeviceStatus status = info.status;
        DeviceConfigBean deviceConfig = DeviceConfigLoader.getByDeviceInfo(info);
        String url = deviceConfig != null ? deviceConfig.iconUrl : "";
        boolean isReset = status != null && status.deviceReset;
        boolean needBleConnect = DeviceManager.isNeedConnect(info); // 是否需要蓝牙连接
        boolean online = status != null && !isReset && (status.connectState || needBleConnect);
        Resources resources = mLayoutInflater.getContext().getResources();
        String txtStatus = "";

        // Example: an online door sensor with doorOpen true shows "<sensor_door_state_open> |
        // <online>"; other sensors show only the online text.
        txtStatus = isReset ? resources.getString(R.string.device_reset_state) :
                    (needBleConnect ? resources.getString(R.string.txt_bluetooth_connect) :
                     (online ? ((status instanceof DoorSensorStatus ? (resources.getString(((DoorSensorStatus) status).doorOpen ? R.string.sensor_door_state_open : R.string.sensor_door_state_close) + " | ") : "")
                                + resources.getString(R.string.online))
                             : resources.getString(R.string.device_offline)));

        internalHolder.room.setText(info.room);
        internalHolder.title.setText(info.deviceName);
        internalHolder.status.setText(txtStatus);

        if (url != null) {
            internalHolder.icon.setErrorDrawableId(R.drawable.icon_device);
            internalHolder.icon.setImageURI(Uri.parse(url));
        } else {
            internalHolder.icon.setImageResource(R.drawable.icon_device);
        }

        // menu
        boolean checkVisible = mSelectionMode == SELECT_MODE_MULTI
                || (mSelectionMode == SELECT_MODE_SINGLE && checked);
        internalHolder.checked.setOnCheckedChangeListener(null);
        internalHolder.checked.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
        internalHolder.checked.setChecked(checked);
        internalHolder.checked.setOnCheckedChangeListener(((view, newChecked) -> {
            Log.i(TAG, "onCheckedChanged " + dataPos + " : " + newChecked + ", view=" + view.hashCode());
            if (newChecked) {
                if (deviceId != null && !mCheckedIds.contains(deviceId)) {
                    mCheckedIds.add(deviceId);
                }
            } else {
                mCheckedIds.remove(info.deviceId);
            }
            // callback
            mOnItemListener.onCheckedChanged();
        }));

        boolean offlineDisable = mOfflineShowDisable && !online && !needBleConnect;
        internalHolder.contentContainer.setAlpha(offlineDisable ? 0.5F : 1);
        internalHolder.itemView.setBackgroundResource(offlineDisable ? R.drawable.card_round_bg_16dp_disable
                : R.drawable.card_round_bg_16dp);
        internalHolder.itemView.setOnClickListener((view) -> {
            if (mSelectionMode == SELECT_MODE_MULTI) {
                internalHolder.checked.setChecked(!mCheckedIds.contains(info.deviceId));
            } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                Log.w(TAG, "onItemClick but in single selection mode!");
            } else {
                mOnItemListener.onItemClick(info);
            }
        });

        if (getRealItemCount() == 1) { // only one device item
            internalHolder.itemView.setOnLongClickListener(view -> {
                mOnItemListener.onOnlyOneItemLongClick(internalHolder);
                return true;
            });
        } else {
            internalHolder.itemView.setOnLongClickListener(null);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Header and footer are bare Views with no layout; their heights are only set when bound.
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderHolder(new View(mLayoutInflater.getContext()));
        } else if (viewType == VIEW_TYPE_FOOTER) {
            return new FooterHolder(new View(mLayoutInflater.getContext()));
        } else if (viewType == VIEW_TYPE_NOTICE) {
            return new NoticeBarHolder(mLayoutInflater.inflate(R.layout.item_compose, parent, false));
        } else if (viewType == VIEW_TYPE_INTRO) {
            return new IntroHolder(mLayoutInflater.inflate(R.layout.item_intro_welnonex, parent, false));
        } else if (viewType == VIEW_TYPE_ADD_DEVICE) {
            return new AddDeviceHolder(mLayoutInflater.inflate(R.layout.layout_please_add_device, parent, false));
        } else if (viewType == VIEW_TYPE_SWITCH) {
            View itemView = mLayoutInflater.inflate(R.layout.item_device_smart_switch, parent, false);
            return new SwitchHolder(itemView);
        } else if (viewType == VIEW_TYPE_FAN_LIGHT) {
            View itemView = mLayoutInflater.inflate(R.layout.item_device_fan_light, parent, false);
            return new FanLightHolder(itemView);
        } else if (viewType == VIEW_TYPE_COMMON_SENSOR) {
            View itemView = mLayoutInflater.inflate(R.layout.item_device_no_switch, parent, false);
            return new CommonSensorHolder(itemView);
        } else if (viewType == VIEW_TYPE_IR_REMOTE) {
            View itemView = mLayoutInflater.inflate(R.layout.item_device_ir_remote, parent, false);
            return new IrRemoteHolder(itemView);
        }
        // Any unmatched type, including VIEW_TYPE_BIG, gets the default card with a switch.
        View itemView = mLayoutInflater.inflate(R.layout.item_device_with_switch, parent, false);
        return new Holder(itemView);
    }

    /**
     * The delayed task keeps only a weak reference and re-enables the view only if it is still
     * reachable; earlier pending tasks are not cancelled, so each posted task runs on its own
     * schedule.
     */
    private void disableViewForDuration(View view, int durationMillis) {
        WeakReference<View> weakView = new WeakReference<>(view);
        view.setEnabled(false);
        view.postDelayed(() -> {
            View childView = weakView.get();
            if (childView != null) {
                childView.setEnabled(true);
            }
        }, durationMillis);
    }

    /**
     * Same check logic as the smart switch card's listener, taking the adapter explicitly so it
     * can be called from a static context while still reaching the private mCheckedIds and
     * listener.
     */
    public static void dispatchCheckedChange(DevicesAdapter adapter, boolean checkVisible, int dataPos, String deviceId,
                                             DeviceInfo info, CompoundButton view, boolean newChecked) {
        if (!checkVisible) {
            Log.w(TAG, "Check on disable item, pos=" + dataPos + ". Ignore!");
            return;
        }
        Log.i(TAG, "onCheckedChanged " + dataPos + " : " + newChecked + ", view=" + view.hashCode());
        if (newChecked) {
            if (deviceId != null && !adapter.mCheckedIds.contains(deviceId)) {
                adapter.mCheckedIds.add(deviceId);
            }
        } else {
            adapter.mCheckedIds.remove(info.deviceId);
        }
        adapter.mOnItemListener.onCheckedChanged();
    }

    /**
     * Returns 0 for non-curtain statuses, maps a progress of 1 to 0 and caps at 100; e.g. 1 gives
     * 0, 45 gives 45, 150 gives 100.
     */
    private int getCurtainProgress(DeviceStatus status) {
        if (!(status instanceof CurtainDeviceStatus)) {
            return 0;
        }
        int progress = ((CurtainDeviceStatus) status).progress;
        progress = progress == 1 ? 0 : progress;
        return Math.min(100, progress);
    }

    /**
     * IR remote cards use a local icon by remote type and show name and model in place of a status
     * line.
     */
    private void bindIrRemoteViewHolder(IrRemoteHolder internalHolder, int position) {
        Resources resources = mLayoutInflater.getContext().getResources();
        int dataPos = position - 1;
        DeviceInfo info = mData.get(dataPos);
        boolean checked = mCheckedIds.contains(info.deviceId);
        String deviceId = info.deviceId;
        DeviceStatus status = info.status;
        boolean isReset = status != null && status.deviceReset;
        boolean needBleConnect = IrRemoteManager.isDeviceDriverRemote(info.iotDeviceId);
        // Since && binds tighter than ||, this reads (status set, not reset and connected) or
        // (driver remote and IR supported), so the second part makes the card online even with a
        // null or reset status.
        boolean online = status != null && !isReset && (status.connectState) || (needBleConnect && mSupportMzIr);
        int bgResDrawable = IrResourceManager.getRemoteIcon(info.deviceType);
        String deviceName = info.deviceName;
        String deviceModel = info.model;
        String deviceRoom = info.room;

        internalHolder.icon.setImageResource(bgResDrawable);
        internalHolder.tvRoom.setText(deviceRoom);
        internalHolder.tvRemoteName.setText(deviceName);
        internalHolder.tvModel.setText(deviceModel);

        // menu
        boolean checkVisible = mSelectionMode == SELECT_MODE_MULTI
                || (mSelectionMode == SELECT_MODE_SINGLE && checked);
        internalHolder.checkBox.setOnCheckedChangeListener(null);
        internalHolder.checkBox.setVisibility(checkVisible ? View.VISIBLE : View.GONE);
        internalHolder.checkBox.setChecked(checked);
        internalHolder.checkBox.setOnCheckedChangeListener(((view, newChecked) -> {
            LogUtil.i(TAG, "onCheckedChanged " + dataPos + " : " + newChecked + ", view=" + view.hashCode());
            if (newChecked) {
                if (deviceId != null && !mCheckedIds.contains(deviceId)) {
                    mCheckedIds.add(deviceId);
                }
            } else {
                mCheckedIds.remove(info.deviceId);
            }
            // callback
            mOnItemListener.onCheckedChanged();
        }));

        boolean offlineDisable = mOfflineShowDisable && !online;
        internalHolder.contentContainer.setAlpha(offlineDisable ? 0.5F : 1);
        internalHolder.itemView.setBackgroundResource(offlineDisable ? R.drawable.card_round_bg_16dp_disable
                : R.drawable.card_round_bg_16dp);
        // A dimmed remote still supports selection taps, but a normal tap shows a toast instead of
        // opening the remote.
        if (offlineDisable) {
            internalHolder.itemView.setOnClickListener((view) -> {
                if (mSelectionMode == SELECT_MODE_MULTI) {
                    internalHolder.checkBox.setChecked(!mCheckedIds.contains(info.deviceId));
                } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                    LogUtil.w(TAG, "onItemClick but in single selection mode!");
                } else {
                    ToastUtils.showToast(view.getContext(), resources.getString(R.string.txt_not_support_ir_emit));
                }
            });
        } else {
            internalHolder.itemView.setOnClickListener((view) -> {
                if (mSelectionMode == SELECT_MODE_MULTI) {
                    internalHolder.checkBox.setChecked(!mCheckedIds.contains(info.deviceId));
                } else if (mSelectionMode == SELECT_MODE_SINGLE) {
                    LogUtil.w(TAG, "onItemClick but in single selection mode!");
                } else {
                    mOnItemListener.onItemClick(info);
                }
            });
        }

        if (getRealItemCount() == 1) { // only one device item
            internalHolder.itemView.setOnLongClickListener(view -> {
                mOnItemListener.onOnlyOneItemLongClick(internalHolder);
                return true;
            });
        } else {
            internalHolder.itemView.setOnLongClickListener(null);
        }
    }

    /**
     * Converts an adapter position to a data index and returns null for the header, the footer and
     * any out-of-range position.
     */
    private DeviceInfo getItem(int position) {
        position -= 1;
        if (position < 0 || position >= mData.size()) {
            return null;
        }
        return mData.get(position);
    }

    /**
     * Inserts the extra items into the caller's list itself before copying it; hasDevice is read
     * before the insertions, so only real devices decide whether the add-device card is needed.
     */
    public void setData(List<DeviceInfo> deviceInfo, boolean addIntro, boolean addNotice) {
        if (deviceInfo == null) {
            deviceInfo = new ArrayList<>();
        }
        boolean hasDevice = !deviceInfo.isEmpty();
        int index = 0;
        mNoticeBarItem = null;
        mIntroWelnoNexItem = null;
        mAddDeviceItem = null;
        if (addNotice) {
            // The notice goes first and the intro right after it, or first when there is no
            // notice.
            deviceInfo.add(index, (mNoticeBarItem = new NoticeBarItem()));
        }
        if (addIntro) {
            deviceInfo.add(!addNotice ? index : index + 1, (mIntroWelnoNexItem = new IntroWelnoNexItem()));
        }
        insertAddDeviceItemIfNeed(deviceInfo, hasDevice);
        setData(deviceInfo);
    }

    /**
     * Appends the add-device item at the end and returns its data index, or -1 when the flag is
     * off or devices exist.
     */
    private int insertAddDeviceItemIfNeed(List<DeviceInfo> deviceInfo, boolean hasDevice) {
        if (mShowAddItem && !hasDevice) {
            mAddDeviceItem = new AddDeviceItem();
            deviceInfo.add(mAddDeviceItem);
            return deviceInfo.size() - 1;
        }
        return -1;
    }

    /**
     * Counts the extra items currently held, which the adapter treats as present in mData.
     */
    public int getOtherItemCount() {
        int count = mNoticeBarItem != null ? 1 : 0;
        if (mIntroWelnoNexItem != null) {
            count++;
        }
        if (mAddDeviceItem != null) {
            count++;
        }
        return count;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter; a null
     * list becomes empty.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<DeviceInfo> devices) {
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices = new ArrayList<>(devices);
        }
        // Checked ids are kept only for devices present in the new data, so removed devices drop
        // out of the selection.
        ArrayList<String> checkedIds = new ArrayList<>();
        for (DeviceInfo device : devices) {
            if (mCheckedIds.contains(device.deviceId)) {
                checkedIds.add(device.deviceId);
            }
        }
        Log.i(TAG, "setData size=" + devices.size());
        mData = (ArrayList<DeviceInfo>) devices;
        mCheckedIds = checkedIds;
        notifyDataSetChanged();
    }

    /**
     * Example: three devices plus a notice and an intro give 5 - 2 = 3.
     */
    public int getRealItemCount() {
        return mData.size() - getOtherItemCount();
    }

    /**
     * Items whose id is null or empty are left out of the order list.
     */
    @NonNull
    public ArrayList<String> getOrder() {
        ArrayList<String> list = new ArrayList<>();
        for (DeviceInfo item : mData) {
            if (!TextUtils.isEmpty(item.deviceId)) {
                list.add(item.deviceId);
            }
        }
        return list;
    }

    /**
     * Positions are adapter positions; the bounds check on data indexes keeps the header and
     * footer from being moved.
     */
    public boolean move(int fromPos, int toPos) {
        fromPos = fromPos - 1;
        toPos = toPos - 1;
        if (mData != null && fromPos >= 0 && toPos >= 0
                && fromPos < mData.size() && toPos < mData.size()) {
            // Removing first and then inserting at toPos matches the moved-item behavior
            // RecyclerView expects, e.g. move(1, 3) moves index 0 to index 2.
            mData.add(toPos, mData.remove(fromPos));
            notifyItemMoved(fromPos + 1, toPos + 1);
            return true;
        }
        return false;
    }

    /**
     * deviceIds and deviceItems are parallel arrays, walked by the size of deviceItems, so
     * deviceIds must be at least as long.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void refreshItem(String[] deviceIds, @NonNull List<DeviceInfo> deviceItems) {
        List<DeviceInfo> data = mData;
        List<Integer> changedItems = new ArrayList<>();
        for (int i = 0; i < deviceItems.size(); i++) {
            String targetDeviceId = deviceIds[i];
            DeviceInfo newItem = deviceItems.get(i);
            // 查询当前位置
            int changedPos = -1;
            // Only the first item with the matching id is replaced; ids not in the list are
            // skipped without a change.
            for (int j = 0; j < data.size(); j++) {
                if (targetDeviceId.equals(data.get(j).deviceId)) {
                    changedPos = j;
                    break;
                }
            }
            // 替换当前位置
            if (changedPos >= 0) {
                data.set(changedPos, newItem);
            }
            if (changedPos >= 0) {
                changedItems.add(changedPos);
            }
        }
        Log.i(TAG, "refreshItem changed item size=" + changedItems.size());
        // More than five changed items trigger one full refresh in place of per-item
        // notifications.
        if (changedItems.size() > 5) { // Too many updates, refresh all
            notifyDataSetChanged();
        } else {
            for (Integer changedItem : changedItems) {
                notifyItemChanged(changedItem + 1);
            }
        }
    }

    /**
     * An optTime of 0 bypasses the stale-result check.
     */
    public void updateDeviceInfo(String targetDeviceId, int field, Object value) {
        updateDeviceInfo(targetDeviceId, field, value, 0);
    }

    public void updateDeviceInfo(String targetDeviceId, int field, Object value, long optTime) {
        Long lastOptTime = mOptRecords.get(targetDeviceId);
        // Only switch fields with a positive time are checked; the update is dropped unless the
        // time equals the latest recorded toggle, e.g. toggles at 1000 and 1300 leave 1300 stored,
        // so a result carrying 1000 is ignored.
        if (optTime > 0 && (field == FIELD_SWITCH || field == FIELD_FAN_SWITCH)
                && (lastOptTime == null || lastOptTime != optTime)) { // 非最近一次操作的结果则忽略
            return;
        }
        int index = -1;
        DeviceInfo find = null;
        for (int i = 0; i < mData.size(); i++) {
            DeviceInfo item = mData.get(i);
            if (Objects.equals(item.deviceId, targetDeviceId)) {
                index = i;
                find = item;
                break;
            }
        }
        // The value is cast to the field's type, so a value of the wrong type throws
        // ClassCastException; a null switch value changes nothing but the card is still rebound.
        if (find != null) {
            if (field == FIELD_DEVICE_NAME) {
                find.deviceName = (String) value;
            } else if (field == FIELD_ROOM_NAME) {
                find.room = (String) value;
            } else if (field == FIELD_SWITCH) {
                if (find.status != null && value != null) {
                    find.status.switchOn = (Boolean) value;
                }
            } else if (field == FIELD_FAN_SWITCH) {
                if (find.status instanceof FanLightDeviceStatus && value != null) {
                    ((FanLightDeviceStatus) find.status).fanOnOff = (Boolean) value;
                }
            }
            notifyItemChanged(index + 1);
        }
    }

    /**
     * The new order must have the same size as mData, extra items included; items whose id is
     * absent from it are dropped, and an id shared by several items adds all of them each time it
     * appears.
     */
    public void reorder(List<String> newOrderDeviceIds) {
        List<DeviceInfo> oldData = mData;
        if (newOrderDeviceIds != null && newOrderDeviceIds.size() == oldData.size()) {
            List<DeviceInfo> deviceInfo = new ArrayList<>(oldData.size());
            for (String id : newOrderDeviceIds) {
                for (DeviceInfo oldInfo : oldData) {
                    if (Objects.equals(oldInfo.deviceId, id)) {
                        deviceInfo.add(oldInfo);
                    }
                }
            }
            // setData copies the new list and trims mCheckedIds to ids still present.
            setData(deviceInfo);
        } else {
            Log.w(TAG, "reorder size doesn't match. newOrder.size="
                    + (newOrderDeviceIds != null ? newOrderDeviceIds.size() : 0) + ", data.size=" + oldData.size());
        }
    }

    /**
     * A copy, so callers cannot change the adapter's list through it.
     */
    public List<DeviceInfo> getAllBeans() {
        return new ArrayList<>(mData);
    }

    /**
     * Checked items are returned in display order, not in the order they were checked.
     */
    @NonNull
    public List<DeviceInfo> getCheckedBeanList() {
        List<DeviceInfo> list = new ArrayList<>();
        for (DeviceInfo device : mData) {
            if (mCheckedIds.contains(device.deviceId)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Counts only checked ids that still match an item in mData.
     */
    public int getCheckedCount() {
        int count = 0;
        for (DeviceInfo device : mData) {
            if (mCheckedIds.contains(device.deviceId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes an adapter position; the header and footer are never checked.
     */
    public boolean isPositionChecked(int pos) {
        DeviceInfo info = getItem(pos);
        String deviceId = info != null ? info.deviceId : null;
        return deviceId != null && mCheckedIds.contains(deviceId);
    }

    /**
     * Clears every checked id and rebinds all cards; does nothing when no selection mode is
     * active.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void closeAnySelectionMode() {
        if (mSelectionMode != SELECT_MODE_NONE) {
            mSelectionMode = SELECT_MODE_NONE;
            mCheckedIds.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Only the given holder's item is unchecked and rebound directly; other ids already in
     * mCheckedIds stay checked.
     */
    public void closeSingleSelectionMode(DragEnableHolder initHolder) {
        if (mSelectionMode != SELECT_MODE_NONE && initHolder != null) {
            mSelectionMode = SELECT_MODE_NONE;
            int pos = initHolder.getAdapterPosition();
            DeviceInfo item = getItem(pos);
            String deviceId = item != null ? item.deviceId : null;
            if (deviceId != null && mCheckedIds.contains(deviceId)) {
                mCheckedIds.remove(deviceId);
                onBindViewHolder(initHolder, pos);
            }
        }
    }

    /**
     * Entering multi mode keeps any ids already checked, e.g. the one from single mode.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void startMultiSelectionMode() {
        if (mSelectionMode != SELECT_MODE_MULTI) {
            mSelectionMode = SELECT_MODE_MULTI;
            notifyDataSetChanged();
        }
    }

    /**
     * The initial item is checked, the listener told, and its holder rebound at once so its
     * checkbox shows; if it was already checked, only the mode changes.
     */
    public void startSingleSelectionMode(RecyclerView.ViewHolder initHolder) {
        if (mSelectionMode != SELECT_MODE_SINGLE && initHolder != null) {
            mSelectionMode = SELECT_MODE_SINGLE;
            int pos = initHolder.getAdapterPosition();
            DeviceInfo item = getItem(pos);
            String deviceId = item != null ? item.deviceId : null;
            if (deviceId != null && !mCheckedIds.contains(deviceId)) {
                mCheckedIds.add(deviceId);
                mOnItemListener.onCheckedChanged();
                onBindViewHolder(initHolder, pos);
            }
        }
    }

    public boolean isMultiSelectionMode() {
        return mSelectionMode == SELECT_MODE_MULTI;
    }

    public boolean isSingleSelectionMode() {
        return mSelectionMode == SELECT_MODE_SINGLE;
    }

    /**
     * indexOf and remove match by equals and act on the first match; the notified position is
     * shifted by one for the header.
     */
    public void removeItem(DeviceInfo targetItem) {
        if (mData == null || targetItem == null) {
            return;
        }
        int pos = mData.indexOf(targetItem);
        mData.remove(targetItem);
        if (pos >= 0) {
            // adapter positions are shifted by the header
            notifyItemRemoved(pos + 1);
        }
    }

    /**
     * One-way switches, each set before the list is bound.
     */
    public void disableSelectOffline() {
        mDisableSelectOffline = true;
    }

    public void setGrayBackground() {
        mGrayBackground = true;
    }

    public void setSwitchWidgetInvisible() {
        this.mSwitchWidgetInvisible = true;
    }

    /**
     * Walking backwards keeps the remaining indexes valid while removing, and each removal is
     * notified at its current adapter position.
     */
    public void deleteDeviceIds(List<String> deviceIds) {
        List<DeviceInfo> data = mData;
        boolean hasDevice = true;
        for (int i = data.size() - 1; i >= 0; i--) {
            DeviceInfo item = data.get(i);
            if (deviceIds.contains(item.deviceId)) {
                data.remove(i);
                mCheckedIds.remove(item.deviceId);
                notifyItemRemoved(i + 1);
            }
        }
        // After deletions, an empty list of real devices gets an add-device card appended when the
        // adapter allows it.
        hasDevice = getRealItemCount() > 0;
        int index = insertAddDeviceItemIfNeed(mData, hasDevice);
        if (index >= 0) {
            notifyItemInserted(index + 1);
        }
    }

    /**
     * Common base for device cards, and the type that closeSingleSelectionMode accepts.
     */
    public static class DragEnableHolder extends RecyclerView.ViewHolder {
        public DragEnableHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Wrap the plain spacer views.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        public FooterHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * closeButton is looked up once here and given its listener on each bind.
     */
    static class IntroHolder extends RecyclerView.ViewHolder {
        View closeButton;

        public IntroHolder(View itemView) {
            super(itemView);
            closeButton = itemView.findViewById(R.id.iv_close);
        }
    }

    static class AddDeviceHolder extends RecyclerView.ViewHolder {
        public AddDeviceHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views shared by cards without a switch; the sensor card uses it.
     */
    public static class CommonItemHolder extends DragEnableHolder {
        View contentContainer;
        RemoteUriImageView icon;
        TextView title;
        TextView room;
        TextView status;

        CheckBox checked;

        CommonItemHolder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            room = itemView.findViewById(R.id.room);
            status = itemView.findViewById(R.id.tv_status);
            checked = itemView.findViewById(android.R.id.checkbox);
        }
    }

    /**
     * Default card views, including the on/off switch and the padding view shown when the checkbox
     * or switch is visible.
     */
    public static class Holder extends DragEnableHolder {
        View contentContainer;
        RemoteUriImageView icon;
        TextView title;
        TextView room;
        TextView status;
        Switch switchWidget;

        CheckBox checked;
        View rightPadding;

        Holder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            room = itemView.findViewById(R.id.room);
            status = itemView.findViewById(R.id.tv_status);
            switchWidget = itemView.findViewById(R.id.switchWidget);
            checked = itemView.findViewById(android.R.id.checkbox);
            rightPadding = itemView.findViewById(R.id.right_padding);
        }
    }

    /**
     * Same views as the common card but its own class, so it gets its own view type and layout.
     */
    public static class SwitchHolder extends DragEnableHolder {
        View contentContainer;
        RemoteUriImageView icon;
        TextView title;
        TextView room;
        TextView status;

        CheckBox checked;

        SwitchHolder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            room = itemView.findViewById(R.id.room);
            status = itemView.findViewById(R.id.tv_status);
            checked = itemView.findViewById(android.R.id.checkbox);
        }
    }

    /**
     * showItem starts false and is flipped on each arrow tap to track whether the light and fan
     * panels are shown.
     */
    public static class FanLightHolder extends DragEnableHolder {
        View contentContainer;
        RemoteUriImageView icon;
        TextView title;
        TextView room;
        TextView status;

        CheckBox checked;
        boolean showItem = false;
        ImageView arrow;
        ViewGroup lightItem;
        ViewGroup fanItem;
        MzSwitch lightSwitch;
        MzSwitch fanSwitch;

        public FanLightHolder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            room = itemView.findViewById(R.id.room);
            status = itemView.findViewById(R.id.tv_status);
            checked = itemView.findViewById(android.R.id.checkbox);
            arrow = itemView.findViewById(R.id.iv_arrow);
            lightItem = itemView.findViewById(R.id.ly_item1);
            fanItem = itemView.findViewById(R.id.ly_item2);
            lightSwitch = itemView.findViewById(R.id.sw_light);
            fanSwitch = itemView.findViewById(R.id.sw_fan);
        }
    }

    /**
     * Adds nothing to CommonItemHolder; it only marks sensor cards as their own holder class.
     */
    public static class CommonSensorHolder extends CommonItemHolder {
        CommonSensorHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Uses its own view ids for room, model and name; the private fields are still reachable from
     * the enclosing adapter.
     */
    public static class IrRemoteHolder extends DragEnableHolder {

        private final View contentContainer;
        private final ImageView icon;
        private final TextView tvRoom;
        private final TextView tvModel;
        private final TextView tvRemoteName;
        private final CheckBox checkBox;

        public IrRemoteHolder(View itemView) {
            super(itemView);
            contentContainer = itemView.findViewById(R.id.content_container);
            icon = itemView.findViewById(R.id.icon);
            tvRoom = itemView.findViewById(R.id.tv_room);
            tvModel = itemView.findViewById(R.id.tv_model);
            tvRemoteName = itemView.findViewById(R.id.tv_remote_name);
            checkBox = itemView.findViewById(android.R.id.checkbox);
        }
    }
}
