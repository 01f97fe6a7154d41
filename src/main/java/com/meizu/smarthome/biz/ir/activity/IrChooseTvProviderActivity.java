/*
 * Shows the TV service providers for a city and sends the user onward from the chosen entry.
 * onCreate reads the city and gateway id from the intent, sets up the list, and starts the IR SDK
 * and transfer service. loadAndShow then looks up the city's provider and that provider's remotes,
 * and fills the adapter with one entry per remote plus three fixed entries. Tapping a type 1 entry
 * downloads and registers that remote, then opens device configuration. Type 2 opens brand
 * selection and type 3 opens pairing, and each path finishes this screen. Every asynchronous
 * callback is wrapped by mLiveRef, which onDestroy clears.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.ConfigDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.bean.Provider;
import com.meizu.smarthome.device.DeviceModel;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.service.IrRemoteTransferService;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class IrChooseTvProviderActivity extends BaseActivity {

    private static final String KEY_CITY = "key_city";

    private static final String KEY_GATEWAY_DEVICE_ID = "key_gateway_device_id";

    private final LivedRef<IrChooseTvProviderActivity> mLiveRef = new LivedRef<>(this);
    /**
     * initData overwrites these initial empty strings with the extra values, which are null when
     * an extra is absent. makeIntent always stores a non-null gateway id, but the city is stored
     * as given.
     */
    private String mCity = "";
    private String mGatewayDeviceId = "";
    private ProviderAdapter mAdapter;

    private View mLoadingLayout;

    private AppRecyclerView mRecyclerView;

    private KProgressHUD mLoadingDialog;


    /**
     * Does nothing when no dialog is referenced. Nulling the field makes a second call a no-op.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void downloadRemote(String remoteId) {
        // A null id returns before the loading dialog is shown. The callback dismisses the dialog
        // before it branches, so the dialog is removed on both success and failure.
        if (remoteId == null) {
            return;
        }
        showLoadingDialog();
        IrRemoteManager.downloadAndRegister(remoteId, mGatewayDeviceId, mLiveRef.createOneshotAction2((ac, success, addDeviceBean) -> {
            dismissLoadingDialog();
            if (success) {
                onPairSuccess(remoteId, addDeviceBean);
            } else {
                Toast.makeText(this, "下载遥控失败", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void initData() {
        // Falls back to an empty Intent, so the reads below yield null instead of failing on a
        // missing intent.
        Intent intent = getIntent() == null ? new Intent() : getIntent();
        mCity = intent.getStringExtra(KEY_CITY);
        mGatewayDeviceId = intent.getStringExtra(KEY_GATEWAY_DEVICE_ID);
    }

    private void initSdk() {
        IrdnaManager.initSdk(this);
        IrRemoteTransferService.start(this);
        // Reports "device_drive" when the gateway id is null or empty, and "gateway" otherwise.
        Reporter.onActionInitIrSdk(TextUtils.isEmpty(mGatewayDeviceId) ? "device_drive" : "gateway");
    }

    private void initView() {
        mLoadingLayout = findViewById(R.id.loading);
        mRecyclerView = findViewById(R.id.rv_tv_provider);
        mRecyclerView.setLayoutManager(new AppLinearLayoutManager(this));
        mAdapter = new ProviderAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void jumpToChooseBrand() {
        // Opens brand selection with type 5, the gateway id and brand id -1. It then finishes this
        // screen so going back skips it.
        ActivityJumpUtils.startActivitySafely(this, IrChooseBrandActivity.makeIntent(this, 5, mGatewayDeviceId, -1L));
        finish();
    }

    private void jumpToPair() {
        // Opens pairing with type 5, brand id -1, matchPower true and the gateway id, then
        // finishes this screen.
        ActivityJumpUtils.startActivitySafely(this, IrRemotePairActivity.makeIntent(this, 5, -1, true, mGatewayDeviceId));
        finish();
    }

    private void loadAndShow() {
        // The two lookups are chained: first the city's provider, then that provider's remotes. A
        // null provider returns early, which leaves the loading layout visible and the list empty.
        IrdnaManager.getTvProviderByCity(mCity, mLiveRef.createOneshotAction2((ac, city, tvCityProvider) -> {
            if (tvCityProvider == null) {
                return;
            }
            List<Provider> providers = new ArrayList<>();
            IrdnaManager.getRemoteByTvProvider(city, tvCityProvider, mLiveRef.createOneshotAction1((ac2,remotes) -> {
                // Each remote becomes a type 1 entry that carries its remote id. The three fixed
                // entries follow in this order with null ids. An empty remote list therefore still
                // shows those three entries.
                remotes.forEach(cityProviderRemote -> providers.add(new Provider(cityProviderRemote.getRemote_id(), cityProviderRemote.getRemote_name(), 1)));
                providers.add(new Provider(null, "电信IPTV", 2));
                providers.add(new Provider(null, "卫星/机顶盒", 2));
                providers.add(new Provider(null, "其他有线", 3));

                // The loading layout is hidden only once the remote list arrives.
                mLoadingLayout.setVisibility(View.GONE);
                mAdapter.setData(providers);
            }));

        }));

    }

    private void onPairSuccess(String remoteId, @Nullable AddDeviceBean addDeviceBean) {
        ActivityJumpUtils.startActivitySafely(this, ConfigDeviceActivity.makeIntent(this, addDeviceBean.deviceId, addDeviceBean.name, addDeviceBean.roomId, "from_gateway", false, null, DeviceModel.IR_REMOTE, false, 5, remoteId));
        finish();
    }

    private void showLoadingDialog() {
        // Dismisses any earlier dialog first, so mLoadingDialog refers to at most one HUD.
        dismissLoadingDialog();

        // No cancel listener is set, so cancelling only hides the HUD. The download callback still
        // runs and calls dismissLoadingDialog.
        mLoadingDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_choose_tv_provider);
        setActionBar("选择运营商");
        // The call order matters. initData must come before initSdk and loadAndShow, which read
        // the gateway id and city. initView must come before loadAndShow, whose callback touches
        // mLoadingLayout and mAdapter.
        initData();
        initView();
        initSdk();
        loadAndShow();
    }

    @Override
    protected void onDestroy() {
        // Clears the callback wrapper, then dismisses any dialog still showing, before the base
        // teardown.
        mLiveRef.clear();
        dismissLoadingDialog();
        super.onDestroy();
    }

    private class ProviderAdapter extends MzRecyclerView.Adapter<ProviderViewHolder> {
        /**
         * Starts as an empty list so getItemCount returns 0 before setData runs. setData swaps in
         * the caller's list reference.
         */
        private List<Provider> providers = new ArrayList<>();
        private final Context context;

        public ProviderAdapter(Context context) {
            this.context = context;
        }

        private void onProviderClick(Provider provider, View view) {
            // Cases 1, 2 and 3 match the entry types built in loadAndShow. Any other type does
            // nothing.
            switch (provider.getType()) {
                case 1: {
                    downloadRemote(provider.getId());

                }
                break;
                case 2: {
                    jumpToChooseBrand();
                }
                break;
                case 3: {
                    jumpToPair();
                }
                break;
                default:
            }

        }

        @Override
        public void onBindViewHolder(@NonNull ProviderViewHolder holder, int position) {
            Provider provider = providers.get(position);
            holder.nameText.setText(provider.getName());
            // The listener captures the Provider bound at this position. A rebind after setData
            // installs a new listener with the current entry.
            holder.itemView.setOnClickListener(v -> onProviderClick(provider, v));

        }

        @NonNull
        @Override
        public ProviderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_ir_tv_provider, parent, false);
            return new ProviderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return providers.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setData(List<Provider> providers) {
            this.providers = providers;
            // Refreshes the whole list, because the list is replaced wholesale rather than edited.
            notifyDataSetChanged();
        }
    }
    private static class ProviderViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;

        public ProviderViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_provider);
        }
    }

    public static Intent makeIntent(Context context, String city, String gatewayDeviceId) {
        // A null gateway id is stored as "", so initData reads an empty string instead of null.
        return new Intent(context, IrChooseTvProviderActivity.class)
                .putExtra(KEY_CITY, city).putExtra(KEY_GATEWAY_DEVICE_ID, gatewayDeviceId == null ? "" : gatewayDeviceId);
    }
}
