/*
 * Shows network details for one device: connection type, IP and MAC addresses, plus SSID, signal
 * strength and a good/poor icon and label for wireless. The launching Intent must carry a device
 * id and a NetInfo; if either is missing the screen finishes, otherwise that NetInfo is drawn at
 * once. A local broadcast receiver then listens for device status changes. When the changed ids
 * include this device, it reloads the device through DeviceManager and redraws from its
 * status.netInfo. The receiver and the mLiveRef callbacks are released in onDestroy.
 */
package com.meizu.smarthome.activity.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.DeviceStatus;
import com.meizu.smarthome.bean.NetInfo;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.view.NetInfoItemView;

public class NetInfoActivity extends BaseActivity {

    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_NET_INFO = "net_info";
    /**
     * Wraps the DeviceManager callback in loadAndShow and is cleared in onDestroy.
     */
    private final LivedRef<NetInfoActivity> mLiveRef = new LivedRef<>(this);
    private ImageView mIvWifi;
    private TextView mTvNetStatus;
    private NetInfoItemView mWifiSsidView;
    private NetInfoItemView mWifiRssiView;
    private NetInfoItemView mNetTypeView;
    private NetInfoItemView mIpView;
    private NetInfoItemView mGatewayMacView;
    private NetInfoItemView mMacView;
    private BroadcastReceiver mDeviceStatusReceiver;
    private String mDeviceId;
    private NetInfo mNetInfo;

    /**
     * RSSI below -75 picks the poor icon, so -80 gives poor and -75 itself gives good;
     * parseNetStatus uses the same cut-off for the label text.
     */
    private Drawable getWifiIcon(int rssi) {
        if (rssi < -75) {
            return ContextCompat.getDrawable(this, R.drawable.ic_wifi_poor);
        } else {
            return ContextCompat.getDrawable(this, R.drawable.ic_wifi_good);
        }
    }

    private void initBroadcast() {
        // Broadcasts carry an array of changed device ids; any broadcast whose array does not
        // contain mDeviceId is ignored.
        mDeviceStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED".equals(action)) {
                    String[] deviceIds = intent.getStringArrayExtra("device_id_array");
                    if (!ArrayUtil.contains(deviceIds, mDeviceId)) {
                        return;
                    }
                    loadAndShow();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meizu.smarthome.action.DEVICE_STATUS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeviceStatusReceiver, filter);
    }

    private void initData() {
        // A null Intent is replaced by an empty one, so the reads below return null and lead to
        // finish() instead of a crash.
        final Intent intent = getIntent() == null ? new Intent() : getIntent();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        mNetInfo = intent.getParcelableExtra(KEY_NET_INFO);
        if (TextUtils.isEmpty(mDeviceId) || mNetInfo == null) {
            // Returning here skips updateView, but onCreate still goes on to call initBroadcast
            // after finish().
            finish();
            return;
        }
        updateView(mNetInfo);
    }

    private void initView() {
        mIvWifi = findViewById(R.id.iv_wifi);
        mTvNetStatus = findViewById(R.id.tv_net_status);
        mWifiSsidView = findViewById(R.id.v_wifi_ssid);
        mWifiRssiView = findViewById(R.id.v_wifi_rssi);
        mNetTypeView = findViewById(R.id.v_net_type);
        mIpView = findViewById(R.id.v_ip);
        mGatewayMacView = findViewById(R.id.v_gateway_mac);
        mMacView = findViewById(R.id.v_mac);
    }

    private void loadAndShow() {
        // Redraws only when both the DeviceInfo and its status are non-null; otherwise the screen
        // keeps showing the last NetInfo.
        DeviceManager.getDeviceInfo(
                mDeviceId,
                mLiveRef.createOneshotAction1((self, deviceInfo) -> {
                    if (deviceInfo != null) {
                        DeviceStatus status = deviceInfo.status;
                        if (status != null) {
                            mNetInfo = status.netInfo;
                            updateView(mNetInfo);
                        }
                    }
                })
        );
    }

    /**
     * Both extras are required, because initData finishes the screen when either one is missing.
     */
    public static Intent makeIntent(Context context, String deviceId, NetInfo netInfo) {
        return new Intent(context, NetInfoActivity.class).putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_NET_INFO, netInfo);
    }

    private String parseNetStatus(int rssi) {
        if (rssi < -75) {
            return getString(R.string.txt_poor_wifi_rssi);
        } else {
            return getString(R.string.txt_good_wifi_rssi);
        }
    }

    private void updateView(NetInfo netInfo) {
        if (netInfo == null) {
            return;
        }
        // Net type 0 is drawn as wireless and 1 as wired; any other value leaves the screen
        // unchanged.
        int netType = netInfo.getNetType();
        switch (netType) {
            // wireless
            case 0:
                mIvWifi.setVisibility(View.VISIBLE);
                mTvNetStatus.setVisibility(View.VISIBLE);
                mWifiSsidView.setVisibility(View.VISIBLE);
                mWifiRssiView.setVisibility(View.VISIBLE);
                mWifiSsidView.setContent(netInfo.getWifiSsid());
                // The raw RSSI number is shown as text, while the icon and label below only
                // reflect which side of -75 it falls on.
                mWifiRssiView.setContent(String.valueOf(netInfo.getWifiRssi()));
                mNetTypeView.setContent(getString(R.string.txt_wireless));
                mIpView.setContent(netInfo.getIp());
                // In both branches the device MAC row is filled from the BLE MAC.
                mMacView.setContent(netInfo.getBleMac());
                mIvWifi.setImageDrawable(getWifiIcon(netInfo.getWifiRssi()));
                mTvNetStatus.setText(parseNetStatus(netInfo.getWifiRssi()));
                // The gateway MAC row is made visible only when a gateway MAC is present; an empty
                // value leaves that row's visibility as it was.
                if (!TextUtils.isEmpty(netInfo.getGatewayMac())) {
                    mGatewayMacView.setVisibility(View.VISIBLE);
                    mGatewayMacView.setContent(netInfo.getGatewayMac());
                }
                break;
            // wired
            case 1:
                // Wired hides all four Wi-Fi-only views, so a redraw after a change from wireless
                // to wired removes them.
                mIvWifi.setVisibility(View.GONE);
                mTvNetStatus.setVisibility(View.GONE);
                mWifiSsidView.setVisibility(View.GONE);
                mWifiRssiView.setVisibility(View.GONE);
                mNetTypeView.setContent(getString(R.string.txt_wired));
                mIpView.setContent(netInfo.getIp());
                mMacView.setContent(netInfo.getBleMac());
                if (!TextUtils.isEmpty(netInfo.getGatewayMac())) {
                    mGatewayMacView.setVisibility(View.VISIBLE);
                    mGatewayMacView.setContent(netInfo.getGatewayMac());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_info);
        setActionBar(getString(R.string.txt_net_info));
        initView();
        initData();
        initBroadcast();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in initBroadcast so that status broadcasts stop reaching
        // this screen once it is destroyed.
        if (mDeviceStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeviceStatusReceiver);
        }
        mLiveRef.clear();
        super.onDestroy();
    }

}
