/*
 * Runs the add-device screen: a device scan from the inherited scanning base fills one list of BLE
 * and mesh devices, while a manual catalogue of device configs is grouped into category tabs. Scan
 * callbacks add items to the scanned adapter. They also switch among Lottie animation segments and
 * the scanning, rescan-tip, rescan-bar and list layouts, with mIsAnimating keeping segments from
 * overlapping. Picking a scanned device opens a pairing screen and finishes this one. A manual
 * pick goes through a guide (request 1), then a scan page (request 2), then pairing. Scrolling
 * fades a custom action bar title and swaps the help and refresh menu items.
 */
package com.meizu.smarthome;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.airbnb.lottie.LottieAnimationView;
import com.espressif.blemesh.bean.MeshScanResult;
import com.google.android.material.tabs.TabLayout;
import com.meizu.smarthome.activity.mesh.MeshGroupPairActivity;
import com.meizu.smarthome.activity.pair.MeshPairStatusActivity;
import com.meizu.smarthome.activity.pair.PairDeviceStatusActivity;
import com.meizu.smarthome.adapter.ManualDeviceAdapter;
import com.meizu.smarthome.adapter.ManualDeviceItemAdapter;
import com.meizu.smarthome.adapter.ScannedDevicesAdapter;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.ScannedDeviceBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.loader.DeviceConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.NativeDeviceSdk;
import com.meizu.smarthome.manager.RealNativeDeviceSdk;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.NestedScrollViewDevicePage;

import flyme.support.v7.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Add a new device, which CAN~ be a IoT or BLE one.
 *
 */

@SuppressLint("LogNotTimber")
public class AddDeviceActivity extends ScanBaseActivity implements ManualDeviceItemAdapter.OnItemClickListener {
    private static final String TAG = "SM_AddDeviceActivity";

    /**
     * Full opacity for an 8-bit alpha channel; the bar title fades between 0 and this value.
     */
    private static final int MAX_ALPHA = 255;
    private LottieAnimationView mAnimationView;
    private NestedScrollViewDevicePage mScrollView;
    private TextView mTitle;
    private TextView mBarTitle;
    /**
     * True while the bar title is faded in, so onPageScrolled starts one fade per threshold
     * crossing instead of one per scroll event.
     */
    private boolean isBarTitleShown;
    /**
     * Set only once a scan has started and the auto-scan title is scrolled past; while true the
     * menu shows refresh instead of help.
     */
    private boolean isBarScanningShown; //是否处和顶部滚动的验证状态
    private ScannedDevicesAdapter mScannedAdapter;
    private AppRecyclerView mScannedRV;
    private AppRecyclerView mManualRecyclerView;
    /**
     * Fades the scanned list in and the scanning layout out together; built in initAnimationVal,
     * which needs both views to be found first.
     */
    private AnimatorSet mAnimatorSet;
    private View mScanningLayout;
    private View mReScanBtn;
    private View mRescanLayout;
    private View mScanningTitleLayout;
    private View mAutoScanTitleLayout;

    private ManualDeviceAdapter mManualAdapter;
    private MenuItem mHelpItem;
    private MenuItem mRefreshItem;
    private View mScanningTxt;
    /**
     * Set while a Lottie segment is playing; both start methods return early while it is true. The
     * rescan and stop listeners clear it, and so does the end of the list fade.
     */
    private boolean mIsAnimating;
    private ActionBar mBar;
    /**
     * White background for the action bar, kept at alpha 0 so the bar stays transparent over the
     * page.
     */
    private ColorDrawable mColorDrawable;

    /**
     * Callbacks for the config fetch are built from this ref, and onDestroy clears it before the
     * views are torn down.
     */
    private final LivedRef<AddDeviceActivity> mLivedRef = new LivedRef<>(this);
    /**
     * Cubic Bezier ease used by both bar-title fades.
     */
    private final TimeInterpolator mPathInterpolator = new PathInterpolator(0.33F, 0F, 0.67F, 1F);

    private TabLayout mTabLayout;
    /**
     * Set by onConfigsFetched, after which fetchConfigs returns at once.
     */
    private boolean mConfigsFetched;
    private String mFromSource;
    private View mRescanningBarLayout;
    /**
     * Set by {@link android.content.Intent#putExtra(String, long)} with {@link #KEY_ROOM_ID}
     */
    private long mToRoomId;

    /**
     * Static copy of mToRoomId written in onCreate, so it holds the room of the most recently
     * created instance.
     */
    public static long sToRoomId;


    /**
     * Extra key for the target room; onActivityResult also writes it into any result data.
     */
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";



    /**
     * Requests all device configs at most once per activity and skips the request when no network
     * is available; onCreate is the only shown caller, so a request skipped for lack of network is
     * not retried here. Only a true result reaches onConfigsFetched, through the activity held by
     * mLivedRef.
     */
    private void fetchConfigs() {
        if (mConfigsFetched) {
            Log.i(TAG, "fetchConfigs configs is already fetched!");
            return;
        }
        if (!NetWorkUtil.isNetworkAvailable(getApplication())) {
            Log.i(TAG, "fetchConfigs no network!");
            return;
        }
        DeviceConfigLoader.fetchAll(mLivedRef.createOneshotAction2((activity, aBoolean, deviceConfigBeans) -> {
            if (aBoolean)
                activity.onConfigsFetched();
        }));
    }

    /**
     * Init action bar with style
     */
    private void initActionBar() {
        //For action bar transparency
        mColorDrawable = new ColorDrawable(Color.WHITE);
        // Nothing in this class raises this alpha again, so only the bar title fades in; the
        // background does not.
        mColorDrawable.setAlpha(0);

        mBar = getSupportActionBar();
        if (mBar != null) {
            mBar.setDisplayHomeAsUpEnabled(true);
            mBar.setDisplayShowCustomEnabled(true);
            mBar.setDisplayShowTitleEnabled(false);
            // Inflated with a null parent because the action bar attaches it through
            // setCustomView.
            View actionBarTitle = LayoutInflater.from(this).inflate(R.layout.activity_add_device_actionbar, null);
            mBar.setCustomView(actionBarTitle);

            mBar.setBackgroundDrawable(mColorDrawable);

            mBarTitle = (TextView) actionBarTitle.findViewById(R.id.title);
            // The title starts invisible by reusing its own text colors at alpha 0; onPageScrolled
            // animates that alpha.
            mBarTitle.setTextColor(mBarTitle.getTextColors().withAlpha(0));
        }
    }

    /**
     * Init animation values
     */
    private void initAnimationVal() {
        // Over 200 ms the list goes from alpha 0 to 1 while the scanning layout goes from 1 to 0.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(mScannedRV, "alpha", 0, 1F);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(mScanningLayout, "alpha", 1F, 0);
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.setDuration(200);
        mAnimatorSet.playTogether(anim1, anim2);
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Forces the start state so the fade always begins from a hidden list and a fully
                // shown scanning layout, whatever alphas were left earlier.
                mScannedRV.setAlpha(0);
                mScannedRV.setVisibility(View.VISIBLE);
                mScanningLayout.setAlpha(1F);
                mScanningLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mIsAnimating = false;
                mScannedRV.setAlpha(1F);
                mScannedRV.setVisibility(View.VISIBLE);
                mScanningLayout.setVisibility(View.GONE);
                // If the scan has not timed out it is still running, so the scanning tips are
                // shown and the rescan bar hidden; after a timeout updateViewOnScanError controls
                // these views instead.
                if (!mScanTimeOut) {
                    mScanningTitleLayout.setVisibility(View.VISIBLE);
                    mRescanningBarLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    public static Intent makeIntent(Context ctx, long toRoomId, String fromSource) {
        return new Intent(ctx, AddDeviceActivity.class).putExtra(KEY_ROOM_ID, toRoomId).putExtra(KEY_FROM_SOURCE, fromSource);
    }

    /**
     * Tabs are removed before they are added again, so categories taken from the earlier cached
     * data are not duplicated once fresh configs arrive.
     */
    private void onConfigsFetched() {
        Log.i(TAG, "onConfigsFetched");
        mConfigsFetched = true;
        mTabLayout.removeAllTabs();
        addTabLayout();
        mManualAdapter.setData(DeviceConfigLoader.getTypeSortedData());
    }

    /**
     * A null bean is ignored; otherwise the guide screen opens with request code 1, which
     * onActivityResult handles on return.
     */
    private void onManualDeviceItemClick(int pos, DeviceConfigBean bean) {
        if (bean == null)
            return;

        Log.i(TAG, "onManualDeviceItemClick: " + pos + ", bean=" + DeviceConfigBean.strOfConfigBean(bean));
        Intent intent = AddDeviceGuideActivity.makeIntent(this, bean);
        // A failed launch is only logged and the user stays on this page.
        try {
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Deal with scroll view events
     *
     * @param scrollY
     */
    private void onPageScrolled(int scrollY) {
        // The bar title fades in over 160 ms once scrollY reaches the top of the page title, and
        // fades out once it drops below. Example: with a title top of 120, scrolling to 130 and
        // then 140 starts one fade-in, and returning to 100 starts one fade-out.
        if (scrollY >= mTitle.getTop()) {
            if (!isBarTitleShown) {
                isBarTitleShown = true;
                ValueAnimator animator = ValueAnimator.ofInt(0, MAX_ALPHA);
                animator.setInterpolator(mPathInterpolator);
                animator.setDuration(160);
                animator.addUpdateListener(animation -> {
                    mBarTitle.setTextColor(mBarTitle.getTextColors().withAlpha((int) animation.getAnimatedValue()));
                });
                animator.start();
            }
        } else {
            if (isBarTitleShown) {
                isBarTitleShown = false;
                ValueAnimator animator = ValueAnimator.ofInt(MAX_ALPHA, 0);
                animator.setInterpolator(mPathInterpolator);
                animator.setDuration(160);
                animator.addUpdateListener(animation -> {
                    mBarTitle.setTextColor(mBarTitle.getTextColors().withAlpha((int) animation.getAnimatedValue()));
                });
                animator.start();
            }
        }

        // Crossing the auto-scan title swaps help for refresh only once a scan has started;
        // scrolling back above it restores help whether or not a scan is running.
        if (scrollY >= mAutoScanTitleLayout.getTop()) {
            if (mScanHasStarted && !isBarScanningShown) {
                isBarScanningShown = true;
                showMenuItem(false);
            }
        } else {
            if (isBarScanningShown) {
                isBarScanningShown = false;
                showMenuItem(true);
            }
        }

    }

    private void onScannedDeviceItemClick(View view, int position) {
        // A view tagged 3 opens the list screen with all four adapter data sets, marks the
        // activity as going to pair and finishes; any other item starts pairing for its position.
        if (view.getTag() != null && (int) view.getTag() == 3) {
            Intent intent = AddDeviceListActivity.makeIntent(this, mScannedAdapter.getDeviceData(),
                    mScannedAdapter.getMeshDeviceData(), mScannedAdapter.getRemoveMeshNodeData(),
                    mScannedAdapter.getMeshAdvData(), mToRoomId, mFromSource);
            startActivity(intent);
            mGoingToPair = true;
            finish();
        } else {
            Pair<ScannedDeviceBean, DeviceConfigBean> item = mScannedAdapter.getItem(position);
            Log.i(TAG, "onScannedDeviceItemClick: " + position + ", bean=" + item.second);
            startNetConfigForDevice(item, position);
        }
    }

    /**
     * Debug-only handler: it dismisses any earlier dialog, logs the device status and asks for
     * confirmation before a reset. On confirm it sets mNeedStopCmdDevice and resets the device,
     * and an error code of 0 counts as success for the toast. It returns true in every case, so
     * the long click is consumed even when the item has no real device.
     */
    private boolean onScannedDeviceItemLongClick(int position) {
        if (mResetDeviceDialog != null) {
            mResetDeviceDialog.dismiss();
            mResetDeviceDialog = null;
        }
        Pair<ScannedDeviceBean, DeviceConfigBean> item = mScannedAdapter.getItem(position);
        Log.i(TAG, "onScannedDeviceItemLongClick: " + position + ", device=" + item.first);
        //---------- for dev ----------
        if (item.first != null && item.first.realDevice != null) {
            RealNativeDeviceSdk.logDeviceStatus(getApplication(), item.first.realDevice);
            mResetDeviceDialog = ConfirmDialog.show(this, "重置设备", "是否重置该设备",
                    getString(android.R.string.ok), getString(android.R.string.cancel), (pos) -> {
                        if (pos) {
                            mNeedStopCmdDevice = true;
                            RealNativeDeviceSdk.resetDevice(getApplication(), item.first.realDevice, errCode -> {
                                boolean result = errCode == 0;
                                Log.i(TAG, "resetDevice succeed=" + result + ", device=" + item.first);
                                Toast.makeText(AddDeviceActivity.this,
                                        result ? "重置成功" : "重置失败", Toast.LENGTH_LONG).show();
                            });
                        }
                    });
        }
        return true;
    }

    /**
     * Show side overview items
     *
     * @param showFullyOne true shows the help item, false hides it and shows refresh unless the scan timed out.
     */
    private void showMenuItem(boolean showFullyOne) {
        mHelpItem.setVisible(showFullyOne);
        // Refresh shows only when help is hidden and the scan has not timed out. For example,
        // passing false after a timeout hides both items.
        mRefreshItem.setVisible(!showFullyOne && !mScanTimeOut);
    }

    /**
     * The fade runs only for the first data, while the list is still hidden and no fade is
     * running; later items appear through the adapter alone.
     */
    private void showScanRv() {
        boolean hasData = mScannedAdapter.getItemCount() > 0;
        if (hasData
                && mScannedRV.getVisibility() != View.VISIBLE
                && !mAnimatorSet.isRunning()) {
            mAnimatorSet.start();
        }
    }

    private void startNetConfigForDevice(Pair<ScannedDeviceBean, DeviceConfigBean> item, int position) {
        Intent intent;
        // view type 1 is a mesh device
        if (mScannedAdapter.getItemViewType(position) == 1) {
            // Mesh items go to group pairing when supportMeshGroup returns true for their iotName,
            // and to mesh pair status otherwise; both get the item's mesh node list.
            intent = DeviceManager.supportMeshGroup(item.first.iotName) ?
                    MeshGroupPairActivity.makeIntent(this, mToRoomId, mFromSource, false, item.first.meshNodeList) :
                    MeshPairStatusActivity.makeIntent(this, mToRoomId, item.first.meshNodeList);
        } else {
            // Passes false as the sixth argument, where the manual-scan path in onActivityResult
            // passes true.
            intent = PairDeviceStatusActivity.makeIntent(this, mToRoomId, item.first, false, mFromSource, false, null);
        }
        try {
            // All native device work is stopped before the launch; if startActivity throws, the
            // exception is logged and the activity stays open with that work stopped.
            NativeDeviceSdk.stopAll();
            startActivity(intent);
            mGoingToPair = true;
            finish();
        } catch (Exception e) {
            Log.w(TAG, "" + e.getMessage());
        }
    }

    @Override
    protected void addScanDevice(ScannedDeviceBean device) {
        mScannedAdapter.addBleAdvData(device);
    }

    /**
     * Adds one tab for each distinct non-null category, in order of first appearance in the
     * type-sorted list; an empty list adds none. Example: categories A, B, A, null give tabs A and
     * B.
     */
    void addTabLayout() {
        List<DeviceConfigBean> configList = DeviceConfigLoader.getTypeSortedData();
        if (configList.size() == 0) {
            return;
        }

        List<String> tabNames = new ArrayList<>();
        for (DeviceConfigBean config : configList) {
            String category = config.category;
            if (category != null && !tabNames.contains(category)) {
                tabNames.add(config.category);
            }
        }

        for (String category : tabNames) {
            mTabLayout.addTab(mTabLayout.newTab().setText(category));
        }
    }

    @Override
    public void finish() {
        // doDestroy runs here before super.finish, and onDestroy calls it again.
        doDestroy();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The room id goes into any result data before the base class handles it.
        if (data != null) {
            data.putExtra(KEY_ROOM_ID, mToRoomId);
        }
        Log.i(TAG, "onActivityResult. requestCode=" + requestCode +
            ", resultCode=" + resultCode + ", data=" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // A successful guide result carries a config bean, which opens the scan page with request
        // code 2.
        if (1 == requestCode && resultCode == RESULT_OK && data != null) {
            // goto `Scan Devices` page
            DeviceConfigBean configBean = data.getParcelableExtra("device_config_bean");
            Intent intent = ScanDevicesActivity.makeIntent(this, configBean, mToRoomId, null, null, mFromSource);
            try {
                startActivityForResult(intent, 2);
            } catch (Exception e) {
                Log.w(TAG, "" + e.getMessage());
            }
        } else if (2 == requestCode) {
            //goto `Net Config` page
            if (resultCode == RESULT_OK && data != null) {
                // A null device ends handling. Otherwise the mesh flag picks the pairing screen
                // the same way startNetConfigForDevice does, and the activity finishes only if the
                // launch succeeds.
                ScannedDeviceBean device = data.getParcelableExtra("scanned_device");
                if (device == null) {
                    return;
                }

                Intent intent;
                if (device.isMeshEnable) {
                    intent = DeviceManager.supportMeshGroup(device.iotName) ?
                            MeshGroupPairActivity.makeIntent(this, mToRoomId, mFromSource, false, device.meshNodeList) :
                            MeshPairStatusActivity.makeIntent(this, mToRoomId, device.meshNodeList);
                } else {
                    intent = PairDeviceStatusActivity.makeIntent(this, mToRoomId, device, false, mFromSource, true, null);
                }
                try {
                    startActivity(intent);
                    mGoingToPair = true;
                    finish();
                } catch (Exception e) {
                    Log.w(TAG, "" + e.getMessage());
                }
            } else if (resultCode == 1) {
                Log.w(TAG, "onActivityResult. Manual Scan Devices not found!");
            } else {
                Log.i(TAG, "onActivityResult. Didn't pick device");
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: views are found before listeners use them, and initAnimationVal needs
        // mScannedRV and mScanningLayout. The tabs and manual list are first filled from configs
        // the loader already holds, and fetchConfigs may replace them later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        initActionBar();
        // initActionBar has already enabled home-as-up; this also clears the default title.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(null);
        }

        Intent intent = getIntent();
        // A missing intent is replaced by an empty one, so the room defaults to 0 and the source
        // to null.
        if (intent == null) {
            intent = new Intent();
        }
        mToRoomId = intent.getLongExtra(KEY_ROOM_ID, 0L);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
        sToRoomId = mToRoomId;

        // Inherited flags are reset on each create.
        mDestroyed = false;
        mGoingToPair = false;

        View root = findViewById(R.id.root);
        mTitle = root.findViewById(R.id.title);
        mAutoScanTitleLayout = root.findViewById(R.id.auto_scan_title_layout);
        mScannedRV = root.findViewById(R.id.scanned_device_list);

        mManualRecyclerView = root.findViewById(R.id.manual_device_list);
        mReScanBtn = root.findViewById(R.id.scan_btn_layout);
        mScanningLayout = root.findViewById(R.id.scanning_devices_layout);
        mRescanLayout = root.findViewById(R.id.empty_scanned_tip);
        mRescanLayout.setVisibility(View.GONE);
        mScanningTitleLayout = root.findViewById(R.id.scanning_tips_layout);
        mRescanningBarLayout = root.findViewById(R.id.rescan_title_layout);
        // The rescan bar clears the list and shows the scanning layout again. It restarts the
        // looping animation directly, skipping the rescan segment, and then calls
        // openWifiAndOthersIfNeed.
        mRescanningBarLayout.setOnClickListener(v -> {
            mRescanningBarLayout.setVisibility(View.GONE);
            mScanningTitleLayout.setVisibility(View.GONE);
            mScannedAdapter.clearData();
            mScannedRV.setVisibility(View.GONE);
            mScannedAdapter.clearData();
            mScannedRV.setVisibility(View.GONE);
            mScanningLayout.setVisibility(View.VISIBLE);
            mScanningLayout.setAlpha(1F);
            mAnimationView.setVisibility(View.VISIBLE);
            startScanningAnimation();
            openWifiAndOthersIfNeed();
        });
        mScanningTxt = root.findViewById(R.id.scanning_txt);
        mScanningTxt.setVisibility(View.VISIBLE);

        mScanningLayout.setVisibility(View.VISIBLE);

        // The rescan button first plays the one-shot rescan segment, which starts the scanning
        // loop when it ends.
        mReScanBtn.setOnClickListener(v -> {
            startRescanningAnimation();
            openWifiAndOthersIfNeed();
        });
        mScrollView = findViewById(R.id.scroll_view);
        // Only the vertical offset is used.
        mScrollView.setScrollListener((nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> onPageScrolled(scrollY));

        //Handle ScannedRV
        mScannedAdapter = new ScannedDevicesAdapter(this, true);
        mScannedRV.setSelector(R.drawable.ripple_round_12dp);
        mScannedRV.setAdapter(mScannedAdapter);
        mScannedRV.setOnItemClickListener((parent, view, position, id) -> onScannedDeviceItemClick(view, position));

        //---------- for dev ----------
        if (DebugActivity.longClickToReset() && !DebugActivity.useFakeDevice()) {
            // Long-click reset is wired only when that debug option is on and fake devices are
            // off.
            mScannedRV.setOnItemLongClickListener((parent, view, position, id) -> onScannedDeviceItemLongClick(position));
        }

        mScannedRV.setNestedScrollingEnabled(false);
        // The list never scrolls by itself; with nested scrolling off as well, the outer scroll
        // view moves the whole page.
        mScannedRV.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        mScannedRV.setItemAnimator(new DefaultItemAnimator());
        mScannedRV.setHasFixedSize(true);


        //Tab Layout
        mTabLayout = root.findViewById(R.id.tab_layout);

        //Handle Manual Device
        mManualAdapter = new ManualDeviceAdapter(this, this);
        mManualRecyclerView.setAdapter(mManualAdapter);
        mManualRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, updates from setData on the manual list are not animated.
        mManualRecyclerView.setItemAnimator(null);

        mAnimationView = root.findViewById(R.id.animation_view);
        //startAnimation
        startScanningAnimation();

        initAnimationVal();

        addTabLayout();

        mManualAdapter.setData(DeviceConfigLoader.getTypeSortedData());

        registerEventReceiver();
        requestPermissions();

        fetchConfigs();

        fetchBoundNotAddDevices();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores both items for showMenuItem and starts with help shown; the return value reports
        // whether any item is visible.
        getMenuInflater().inflate(R.menu.menu_activity_add_device, menu);
        mHelpItem = menu.findItem(R.id.menu_help);
        mRefreshItem = menu.findItem(R.id.menu_refresh);
        showMenuItem(true);
        return menu.hasVisibleItems();
    }

    @Override
    protected void onDestroy() {
        // Clears the lived ref and cancels the Lottie animation, then runs doDestroy before the
        // base teardown.
        mLivedRef.clear();
        mAnimationView.cancelAnimation();
        doDestroy();

        super.onDestroy();
    }

    /**
     * Call back of item click {@link com.meizu.smarthome.adapter.ManualDeviceItemAdapter.OnItemClickListener}
     *
     * @param position position
     * @param configBean config bean
     */
    @Override
    public void onItemClick(int position, DeviceConfigBean configBean) {
        onManualDeviceItemClick(position, configBean);
    }

    @Override
    protected void onMeshDeviceFound(MeshScanResult result) {
        // The adapter is checked for null before use; showScanRv then fades the list in on the
        // first item.
        if (mScannedAdapter != null) {
            mScannedAdapter.addMeshAdvData(result);
        }
        showScanRv();
        Log.i("SM_MeshConfig", "found mesh adv : " + result.getAddress() + " rssi : " + result.getRssi());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //go back
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            startActivity(AllUserHelpActivity.makeIntent(this));
            return true;
        }
        return false;
    }

    @Override
    protected void onScanDeviceFound(ScannedDeviceBean device) {
        // Bonded devices are recorded before the add check, so a bonded device goes into
        // mBoundDevices even when the check rejects it. Fake-device mode skips the
        // realDeviceCouldBeAdded check.
        if (device.realDevice != null && device.realDevice.isBonded()) {
            mBoundDevices.add(device);
        }
        boolean couldBeAdded = DebugActivity.useFakeDevice()
            || realDeviceCouldBeAdded(device);
        if (!couldBeAdded) {
            Log.w(TAG, "onScanDeviceFound. Can NOT be added :" + device);
            return;
        }
        addScanDevice(device);
        showScanRv();
        Log.i(TAG, "onScanDeviceFound current count = " + mScannedAdapter.getItemCount());
    }

    @Override
    protected void onScanError(int errorCode) {
        // On a timeout with results, updateViewOnScanError runs at once; with an empty list,
        // stopScanningAnimation plays to its end frame and its listener then calls
        // updateViewOnScanError(true). Other errors call updateViewOnScanError(false).
        mDoScanTime = 0;
        // error code 1 means the scan timed out
        if (errorCode == 1) {
            Log.i(TAG, "onScanTimeout");
            mScanTimeOut = true;
            mScanHasStarted = false;
            boolean empty = mScannedAdapter.getItemCount() <= 0;
            if (!empty) {
                updateViewOnScanError(true);
            } else {
                stopScanningAnimation();
            }
        } else {
            Log.e(TAG, "onScanError: " + errorCode);
            updateViewOnScanError(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A pending open result is handled only when the window regains focus; -1 means nothing is
        // pending.
        int result = mPendingOpenResult;
        if (hasFocus && result != -1) {
            handleOpenWifiAndOthersResult(result);
        }
    }

    /**
     * start animation when rescanning devices
     */
    private void startRescanningAnimation() {
        // Does nothing while another segment is playing, including the endless scanning loop.
        // Otherwise it plays once from progress 0.53990610 to the end. Its start resets the list
        // and layouts, and its end removes the listener and clears the flag before starting the
        // loop, since the loop would return early while the flag is set.
        if (!mIsAnimating) {
            mIsAnimating = true;
            mAnimationView.setRepeatCount(0);
            mAnimationView.setMinAndMaxProgress(0.53990610F, 1F);
            mAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mScannedAdapter.clearData();
                    mScannedRV.setVisibility(View.GONE);

                    mScanningLayout.setVisibility(View.VISIBLE);
                    mScanningLayout.setAlpha(1F);
                    
                    mAnimationView.setVisibility(View.VISIBLE);
                    mRescanLayout.setVisibility(View.GONE);
                    mScanningTitleLayout.setVisibility(View.GONE);
                    mScanningTxt.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAnimationView.removeAnimatorListener(this);
                    mIsAnimating = false;
                    startScanningAnimation();
                }
            });
            mAnimationView.playAnimation();
        }
    }

    /**
     * start animation when open the page or reScanned devices
     */
    private void startScanningAnimation() {
        if (!mIsAnimating) {
            Log.d(TAG, "startScanningAnimation");
            mIsAnimating = true;
            // A repeat count of -1 makes the segment from 0 to 0.40375587 loop until it is paused
            // or replaced.
            mAnimationView.setRepeatCount(-1);
            mAnimationView.setMinAndMaxProgress(0F, 0.40375587F);
            mAnimationView.playAnimation();
        }
    }

    /**
     * stop animation when scanned timeout
     */
    private void stopScanningAnimation() {
        Log.d(TAG, "stopScanningAnimation");
        if (mIsAnimating) {

            // Pauses, then plays once from the current progress up to 0.53521127, or from 0 if
            // progress is already past that point. Example: progress 0.3 plays from 0.3 to 0.535,
            // and progress 0.9 plays from 0 to 0.535. The end listener updates the views and
            // clears the flag.
            mAnimationView.pauseAnimation();
            mAnimationView.setRepeatCount(0);
            float curProgress = mAnimationView.getProgress();
            float minValue = curProgress > 0.53521127F ? 0 : curProgress;
            mAnimationView.setMinAndMaxProgress(minValue, 0.53521127F);
            mAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.d(TAG, "stopScanningAnimation onAnimationEnd");
                    mAnimationView.removeAnimatorListener(this);
                    updateViewOnScanError(true);
                    mIsAnimating = false;
                }
            });
            mAnimationView.playAnimation();
        }
    }

    /**
     * updateScannedRV
     *
     * @param isClickDo  true when the scan timed out; hides the rescan tip if there is data
     */
    private void updateViewOnScanError(boolean isClickDo) {
        // With data, the list and rescan bar are shown and the scanning layout hidden; true hides
        // the rescan tip, while false leaves it as it is. Without data, the scanning layout and
        // rescan tip are shown and the text and bar hidden. Both cases hide the scanning tips and
        // show help.
        boolean hasData = mScannedAdapter.getItemCount() > 0;
        Log.d(TAG, "updateViewOnScanError hasData:" + hasData);
        if (hasData) {
            mScannedRV.setVisibility(View.VISIBLE);
            mScanningLayout.setVisibility(View.GONE);
            mScanningTxt.setVisibility(View.VISIBLE);
            mRescanLayout.setVisibility(isClickDo ? View.GONE : mRescanLayout.getVisibility());
            mRescanningBarLayout.setVisibility(View.VISIBLE);
        } else {
            mScanningLayout.setVisibility(View.VISIBLE);
            mRescanLayout.setVisibility(View.VISIBLE);
            mScanningTxt.setVisibility(View.GONE);
            mRescanningBarLayout.setVisibility(View.GONE);
        }
        mScanningTitleLayout.setVisibility(View.GONE);
        showMenuItem(true);
    }
}
