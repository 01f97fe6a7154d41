/*
 * Builds the help screen: general FAQ entries plus one entry per owned device type that has FAQs,
 * shown in a two-column grid. loadAndShow starts two independent loads, FAQs and devices, and only
 * when both results are present merges them in onUserHelpDataLoaded and hands them to the adapter.
 * After the initial load, a fetch of all FAQs runs and, when it reports done, triggers loadAndShow
 * again. Clicks open an FAQ detail or a per-device-type help screen, and logged-in users can
 * upload logs behind a progress dialog.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.adapter.AllUserHelpAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.bean.FAQTypeBean;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.loader.FAQLoader;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MzItemDecoration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class AllUserHelpActivity extends BaseActivity implements AllUserHelpAdapter.OnItemClick {

    private static final String TAG = "SM_AllUserHelpActivity";

    /**
     * Async callbacks are created through this holder, which is cleared in onDestroy; each
     * callback receives the activity as its first argument.
     */
    private final LivedRef<AllUserHelpActivity> mLivedRef = new LivedRef<>(this);

    private AllUserHelpAdapter mAdapter;

    public static Intent makeIntent(Context ctx) {
        return new Intent(ctx, AllUserHelpActivity.class);
    }

    /** Called with type and faq list loaded */
    private void onUserHelpDataLoaded(List<FAQBean> faqBeans, List<DeviceInfo> deviceTypes) {
        Log.i(TAG, "onUserHelpDataLoaded: faqBeans.size=" + faqBeans.size() + ", deviceTypes.size=" + deviceTypes.size());
        List<FAQBean> general = new ArrayList<>();   //General
        for (FAQBean bean : faqBeans) {
            // A prodType of zero or below marks an FAQ as general rather than tied to a device
            // type.
            if (bean.prodType <= 0) {
                general.add(bean);
            }
        }

        LinkedHashMap<String, FAQTypeBean> types = new LinkedHashMap<>();   //deviceType -> faq-type
        for (DeviceInfo device : deviceTypes) {
            // Null devices and repeated device types are skipped, so each type appears once, in
            // the order of the first device carrying it.
            if (device == null || types.containsKey(device.deviceType)) continue;
            for (FAQBean bean : faqBeans) {
                // prodType is compared as its decimal string: prodType 12 matches deviceType "12"
                // but not "012". Only the first matching FAQ supplies the type id and name, and a
                // device type with no FAQ gets no entry.
                if (String.valueOf(bean.prodType).equals(device.deviceType)) {
                    DeviceConfigBean config = DeviceConfigLoader.getByDeviceInfo(device);
                    types.put(device.deviceType, new FAQTypeBean(bean.type, bean.typeName, device.deviceType, config));
                    break;
                }
            }
        }
        mAdapter.setData(general, new ArrayList<>(types.values()));
    }

    private void loadAndShow(final AllUserHelpActivity act) {
        // Fresh holders on every call, so a reload never mixes with the results of an earlier
        // call.
        final AtomicReference<List<FAQBean>> faqBeansRef = new AtomicReference<>();
        final AtomicReference<List<DeviceInfo>> deviceInfosRef = new AtomicReference<>();
        // Called after each load finishes; whichever result arrives second finds both holders set
        // and triggers the merge. The integer argument is unused.
        final Action2<AllUserHelpActivity, Integer> sync = (a, c) -> {
            List<FAQBean> faqBeans = faqBeansRef.get();
            List<DeviceInfo> deviceInfos = deviceInfosRef.get();
            if (faqBeans == null || deviceInfos == null) return;
            a.onUserHelpDataLoaded(faqBeans, deviceInfos);
        };
        FAQLoader.getAll(mLivedRef.createOneshotAction1((actAction, faqBeansAction) -> {
            // A null result is stored as an empty list so the merge still runs.
            faqBeansRef.set(faqBeansAction != null ? new ArrayList<>(faqBeansAction) : new ArrayList<>());
            sync.call(actAction, 0);
        }));

        DeviceManager.getAllDevices(mLivedRef.createOneshotAction1((actAction, deviceTypesAction) -> {
            deviceInfosRef.set(deviceTypesAction != null ? new ArrayList<>(deviceTypesAction) : new ArrayList<>());
            sync.call(actAction, 0);
        }));
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_user_help);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.help_and_feedback);
        }
        final View rootView = findViewById(R.id.root);
        final AppRecyclerView recyclerView = rootView.findViewById(R.id.recycleView);
        // Two columns; the adapter decides per position whether an item spans one or both.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setSelector(new ColorDrawable(0));
        recyclerView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));

        final View uploadBtn = findViewById(R.id.btn_upload);
        final String defaultBizId = "unknown"; //默认BizId
        final AccountStore inst = AccountStore.INSTANCE;
        final String storedBizId = inst.getBizId();
        // Uses "unknown" when no biz id is stored; the value is read once here and reused for
        // every upload click.
        final String bizId = !TextUtils.isEmpty(storedBizId) ? storedBizId : defaultBizId;
        final boolean logined = !TextUtils.isEmpty(inst.getAccessToken());
        // A non-empty access token counts as logged in; otherwise the upload button is hidden.
        uploadBtn.setVisibility(!logined ? View.GONE : View.VISIBLE);
        uploadBtn.setOnClickListener(v -> uploadLog(bizId));

        mAdapter = new AllUserHelpAdapter(this, this);
        recyclerView.setAdapter(mAdapter);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                return mAdapter.getSpanSize(position);
            }
        });
        MzItemDecoration decoration = new MzItemDecoration(this);
        // Positions with a divider get the dimension margin on both sides; others get a fixed 2000
        // on each side.
        decoration.setDividerPadding(position -> {
            if(mAdapter.hasDivider(position)) {
                int pad = getResources().getDimensionPixelSize(R.dimen.user_help_divider_margin);
                return new int[]{pad, pad};
            }
            return new int[]{2000, 2000};
        });
        recyclerView.addItemDecoration(decoration);
        // Shows whatever data is available now; the fetch below reloads the screen once it reports
        // done.
        loadAndShow(this);
        FAQLoader.fetchAll(mLivedRef.createOneshotAction2((actAction, doneAction, dataAction) -> {
            Log.i(TAG, "FAQLoader.fetchAll done. data.size=" + (dataAction != null ? dataAction.size() : 0));
            if (doneAction) {
                actAction.loadAndShow(actAction);
            }
        }));
    }

    @Override protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The dialog is dismissed and the callback holder cleared before the superclass teardown.
        dismissLoadingDialog();
        mLivedRef.clear();
        super.onDestroy();
    }

    @Override public void onItemClick(int position) {
        final Object obj = mAdapter.getItem(position);
        Log.i(TAG, "onItemClick: " + position + ", " + obj);
        // FAQ items open their detail page; device-type items open the help list for that type.
        // Launch failures are only logged.
        if (obj instanceof FAQBean) {
            FAQBean bean = (FAQBean) obj;
            try {
                Intent it = FAQDetailActivity.makeIntent(getApplication(), bean);
                startActivity(it);
            } catch (Exception e) {
                Log.e(TAG, "onItemClick: " + e.getMessage());
            }
        } else if (obj instanceof FAQTypeBean) {
            final FAQTypeBean item = (FAQTypeBean) obj;
            if(item.faqTypeName == null) { //空数据
                Log.w(TAG, "Click on Empty FAQTypeBean");
                return;
            }
            Intent it = DeviceUserHelpActivity.makeIntent(this, item.deviceType);
            try {
                startActivity(it);
            } catch (Exception e) {
                Log.i(TAG, "", e);
            }
        }
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    ///Uploads begin >>
    private KProgressHUD mLoadingDialog;
    private boolean mUploading;

    private void dismissLoadingDialog() {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void uploadLog(@NonNull final String bizParam) {
        // Blocks a second upload while one is in progress; the flag is cleared in the completion
        // callback.
        if(mUploading) return;
        mUploading = true;

        showLoadingDialog();
        LogUtil.upload(this, bizParam, mLivedRef.createOneshotAction1((actAction, success) -> {
            // Switches to the UI thread before resetting the flag, removing the dialog and showing
            // the success or failure toast.
            runOnUiThread(() -> {
                mUploading = false;
                dismissLoadingDialog();
                Toast.makeText(this, StringUtil.getString(success ? R.string.txt_upload_succeed : R.string.txt_upload_failed), Toast.LENGTH_SHORT).show();
            });
        }));
    }

    private void showLoadingDialog() {
        // Any dialog still showing is dismissed first so only one is referenced at a time.
        dismissLoadingDialog();

        mLoadingDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.txt_uploading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
    }
}
