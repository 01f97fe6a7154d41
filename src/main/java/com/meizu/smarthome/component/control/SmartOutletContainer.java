/*
 * Shows a smart outlet's on/off control, connection state and power figures, and sends switch
 * commands to the device. onCreateView binds the views and sets mInitView. After that,
 * onDeviceInfoLoaded, onDeviceStatusLoaded and onNetworkChanged redraw the controls from the
 * inherited mDeviceInfo/mDeviceStatus and the network check. onResume fetches power data, which
 * calculatePowerInfo reduces to an OutletPowerSnapshot for updatePowerInfo to draw. A switch tap
 * flips the button at once and goes through a lazily built CommandQueue, and each reply redraws
 * the controls from the stored status.
 */
package com.meizu.smarthome.component.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseControlActivity;
import com.meizu.smarthome.activity.OutletPowerDetailActivity;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.OutletPowerInfoBean;
import com.meizu.smarthome.component.base.BaseControlContainer;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.SmartOutletManager;
import com.meizu.smarthome.util.CommandQueue;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.SharedUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint("LogNotTimber")
public class SmartOutletContainer extends BaseControlContainer {
    private static final String TAG = "SM_SmartOutletContainer";

    private ImageView mSwitchBtn;
    private TextView mDeviceName;
    private TextView mTvStatus;
    private TextView mTvNetwork;
    private ImageView mOutletImg;
    private TextView mPower;
    private TextView mTodayDegree;
    private TextView mMonthDegree;

    /**
     * Set once onCreateView has bound the views. The load and network callbacks return early while
     * it is false, because the view fields are still null then.
     */
    private boolean mInitView;
    
    /**
     * Latest power figures. It stays null until the first fetch started in onResume completes, and
     * the power-detail click passes 0 in that case.
     */
    private OutletPowerSnapshot mBean;
    private Context mContext;
    /**
     * Recomputed in updateDeviceStatusTxt; it is false when the device was reset or reports no
     * connection.
     */
    private boolean mOnline;
    private boolean mNetworkAvailable;
    /**
     * Created on the first switch tap and reused afterwards, so later taps are queued on the same
     * instance.
     */
    private CommandQueue<Integer> mSwitchCmdQueue;

    /**
     * Returns all-zero figures for a null bean. Otherwise it copies nowPower, takes today's energy
     * from the history entry whose t equals today's full date (a later match overwrites an earlier
     * one), and sums every entry whose first six characters equal the current year and month. A
     * null history list counts as empty and gives zeros.
     */
    private OutletPowerSnapshot calculatePowerInfo(final OutletPowerInfoBean bean){
        OutletPowerSnapshot shownBean = new OutletPowerSnapshot();
        if(bean != null){
            shownBean.nowPower = bean.nowPower;
            List<OutletPowerInfoBean.HistoryPowerInfo> list = bean.energyList;
            if(list == null){
                list = new ArrayList<>();
            }
            String todayYYYYMM = DateUtils.getTodayYYYYMM();//yyyyMM
            String todayYMD = DateUtils.getTodayYMD();
            Log.d(TAG, "todayYYYYMM:" + todayYYYYMM);
            float todayEnergy = 0;
            float monthEnergy = 0;
            // Root-locale symbols keep '.' as the decimal separator, so Float.valueOf can parse
            // the formatted text back. For example, a month sum of 2.0 + 1.34 is formatted as
            // "3.3" and stored as 3.3.
            NumberFormat numberFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
            for (OutletPowerInfoBean.HistoryPowerInfo info : list){
                if(Objects.equals(todayYMD, info.t)){
                    todayEnergy = info.v;
                }
                if(Objects.equals(todayYYYYMM, info.t.substring(0, 6))){
                    monthEnergy += info.v;
                }
            }

            shownBean.todayEnergy = Float.valueOf(numberFormat.format(todayEnergy));
            shownBean.monthEnergy = Float.valueOf(numberFormat.format(monthEnergy));
        }
        return shownBean;
    }

    private void initView(@NonNull final View rootView) {
        mDeviceName = rootView.findViewById(R.id.tv_device_name);
        mTvStatus = rootView.findViewById(R.id.tv_status);
        mTvNetwork = rootView.findViewById(R.id.tv_network);
        mOutletImg = rootView.findViewById(R.id.outlet_img);
        mPower = rootView.findViewById(R.id.power);
        mTodayDegree = rootView.findViewById(R.id.today_degree);
        mMonthDegree = rootView.findViewById(R.id.month_degree);
        View powerLayout = rootView.findViewById(R.id.power_layout);
        // Opens the power detail page with this device and today's rounded energy, or 0 before any
        // snapshot exists.
        powerLayout.setOnClickListener(v -> OutletPowerDetailActivity.jumpToPage(getActivity(), mDeviceId, (mBean == null ? 0 : mBean.todayEnergy)));
        mSwitchBtn = rootView.findViewById(R.id.btn_switch);
        // Stays disabled until updateDeviceStatus knows whether the device is online.
        mSwitchBtn.setEnabled(false);
    }

    private void onOutletPowerInfoLoaded(@NonNull OutletPowerInfoBean bean) {
        Log.d(TAG, "iotFetchOutletPowerInfo loaded");
        // Replaces the whole snapshot, so the shown figures always come from the latest fetch.
        mBean = calculatePowerInfo(bean);
        updatePowerInfo();
    }

    /**
     * Runs for each queued command's reply. A non-zero code is logged and shown as an error tip.
     * In both cases the controls are redrawn from mDeviceInfo, which replaces the state the tap
     * set ahead of the reply.
     */
    private void onSetDeviceSwitchResult(DeviceStatus deviceStatus, boolean on, Integer code) {
        if (code == 0) {
            Log.i(TAG, "setDeviceSwitchStatus succeed. to " + on);
        } else {
            Log.e(TAG, "setDeviceSwitchStatus to " + on + " failed!");
            showErrorTip(code);
        }
        updateDeviceStatus();
    }

    private void setDevicePowerStatus(final DeviceStatus deviceStatus, final boolean on) {
        // Gives the reply handler access to the queue so it can call onExecuteDone and let the
        // next command start. The queue uses the reference and deviceStatus captured by the call
        // that created it.
        AtomicReference<CommandQueue<Integer>> queueRef = new AtomicReference<>();

        if (mSwitchCmdQueue == null) {
            // Spacing between queued commands in milliseconds, read from shared settings with 500
            // as the default.
            final long switchCmdIntervalTime = SharedUtil.getLong("cmd_switch_time_gap", 500);
            mSwitchCmdQueue = new CommandQueue<Integer>(switchCmdIntervalTime) {
                private void handleSwitchResult(DeviceStatus deviceStatus, boolean on, AtomicReference<CommandQueue<Integer>> queueRef, BaseControlActivity activity, Integer code) {
                    onSetDeviceSwitchResult(deviceStatus, on, code);
                    //本次指令已经执行完成，开始下一条
                    CommandQueue<Integer> queue = queueRef.get();
                    if (queue != null) {
                        queue.onExecuteDone();
                    }
                }
                private final AtomicLong lastTime = new AtomicLong();
                @Override
                protected void onExecute(Integer param, Integer key) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // Stores this execution time and keeps the previous one for the sinceLast log.
                    // On the first command the previous value is 0.
                    long lastTimeVal = lastTime.getAndSet(currentTime);
                    // Queue entries are 1 for on and 0 for off, as added at the end of
                    // setDevicePowerStatus.
                    boolean on = param != 0;
                    Log.i(TAG, "start setDevicePowerStatus to " + on + ", sinceLast=" + (currentTime - lastTimeVal));
                    // The reply comes back through a one-shot action created from mLivedRef, which
                    // onDestroy clears.
                    DeviceManager.setDeviceSwitchStatus(TAG, mDeviceId, on, mLivedRef.createOneshotAction1((activity, code) -> handleSwitchResult(deviceStatus, on, queueRef, activity, code)));
                }
            };
        }
        Log.i(TAG, "setDevicePowerStatus addToCmdQueue on=" + on);

        queueRef.set(mSwitchCmdQueue);
        // Each tap adds one entry to the shared queue.
        mSwitchCmdQueue.add(on ? 1 : 0);
    }

    /**
     * Must call updateDeviceStatusTxt first, because that call refreshes mOnline, which is used
     * below. An offline outlet is drawn at half opacity and shown as off whatever switchOn says.
     */
    private void updateDeviceStatus() {
        updateDeviceStatusTxt();
        boolean isSocketOn = mOnline && mDeviceInfo.status.switchOn;
        float alpha = mOnline ? 1 : 0.5f;
        mOutletImg.setAlpha(alpha);
        mOutletImg.setActivated(isSocketOn);
        //更新开关
        mSwitchBtn.setEnabled(mOnline);
        mSwitchBtn.setAlpha(alpha);
        mSwitchBtn.setActivated(isSocketOn);
        // Registered again on every redraw. A tap flips the button's activated state at once and
        // queues the matching command, so rapid taps alternate between on and off.
        mSwitchBtn.setOnClickListener(v -> {
            boolean on = !mSwitchBtn.isActivated();
            mSwitchBtn.setActivated(on);
            setDevicePowerStatus(mDeviceInfo.status, on);
        });
    }

    private void updateDeviceStatusTxt() {
        // Picks one text in priority order: reset, then offline, then off, then on. A reset device
        // is also treated as offline.
        boolean deviceReset = mDeviceStatus.deviceReset;
        mOnline = !deviceReset && mDeviceInfo.status.connectState;
        boolean powerOn = mDeviceInfo.status.switchOn;
        Resources res = mContext.getResources();
        String statusString;
        if (deviceReset) {
            //复位
            statusString = res.getString(R.string.device_reset_state);
        } else {
            if (!mOnline) {
                //离线
                statusString = res.getString(R.string.device_offline);
            } else if (!powerOn) {
                //关机
                statusString = res.getString(R.string.device_is_off);
            } else {
                //开机
                statusString = res.getString(R.string.device_is_on);
            }
        }
        mTvStatus.setText(statusString);
    }

    /**
     * Needs mBean to be non-null; it is only called right after calculatePowerInfo. Values are
     * shown with one decimal, so 12.34 becomes "12.3 W".
     */
    private void updatePowerInfo(){
        final double power = mBean.nowPower;
        mPower.setText(String.format("%.1f W", power));
        final double todayEnergy = mBean.todayEnergy;
        final String degree = mContext.getString(R.string.degree);
        mTodayDegree.setText(String.format("%.1f " + degree, todayEnergy));
        final double monthEnergy = mBean.monthEnergy;
        mMonthDegree.setText(String.format("%.1f " + degree, monthEnergy));
    }

    private void updateUIByNetworkChange() {
        if (!mInitView) {
            return;
        }
        // The switch works only with both a network and an online device. Without a network, the
        // network message replaces the status text.
        mSwitchBtn.setEnabled(mNetworkAvailable && mOnline);
        mTvStatus.setVisibility(mNetworkAvailable ? View.VISIBLE : View.GONE);
        mTvNetwork.setVisibility(mNetworkAvailable ? View.GONE : View.VISIBLE);
    }

    @Override
    protected View onCreateView(@NonNull ViewGroup parent) {
        mContext = parent.getContext();
        // With attachToRoot true, inflate returns the parent itself, so initView looks the views
        // up within the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_device_outlet, parent, true);
        initView(view);
        mInitView = true;
        return view;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Clears the holder from which the switch and power-info reply callbacks are created.
        mLivedRef.clear();
    }

    @Override
    protected void onDeviceInfoLoaded(@NonNull Context context) {
        if (!mInitView) {
            return;
        }
        // The status text and the switch read mDeviceInfo.status, so nothing is drawn until it is
        // present.
        if (mDeviceInfo == null || mDeviceInfo.status == null) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        // Network state is refreshed here too, before the name and status are drawn.
        mNetworkAvailable = NetWorkUtil.isNetworkAvailable(getActivity().getApplicationContext());
        updateUIByNetworkChange();
        mDeviceName.setText(mDeviceInfo.deviceName);
        updateDeviceStatus();
    }

    @Override
    protected void onDeviceStatusLoaded(@NonNull Context context) {
        if (!mInitView) {
            return;
        }
        if (mDeviceInfo == null || mDeviceInfo.status == null) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        updateDeviceStatus();
    }

    @Override
    protected void onNetworkChanged() {
        Activity activity = getActivity();
        // Skips the check when the activity is missing, finishing or destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        mNetworkAvailable = NetWorkUtil.isNetworkAvailable(getActivity().getApplication());
        updateUIByNetworkChange();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        super.onResume(owner);
        // Power figures are fetched on every resume. Only the reply bean is used; the activity and
        // result arguments are ignored.
        SmartOutletManager.iotFetchOutletPowerInfo(mDeviceId, mLivedRef.createOneshotAction2((activity, result, bean) -> onOutletPowerInfoLoaded(bean)));
    }

    /**
     * Display-ready figures built by calculatePowerInfo, with both energy values rounded to one
     * decimal.
     */
    private static final class OutletPowerSnapshot{
        public float nowPower;//当前功率
        public float todayEnergy;//一天电总量
        public float monthEnergy;

        @NonNull
        @Override
        public String toString() {
            return "OutletShownBean{" +
                    "nowPower=" + nowPower +
                    ", todayEnergy=" + todayEnergy +
                    ", monthEnergy=" + monthEnergy +
                    '}';
        }
    }
}
