/*
 * Lists a device's timing tasks and lets the user create, edit, toggle and delete them. initData
 * reads the device id and source from the intent, sets up the list and calls loadAndShow.
 * loadAndShow asks TimingTaskManager for the tasks and renders either the list or the empty view.
 * Editing happens in EditTimingActivity under request code 100, and its result codes 200 and 300
 * become a save or a delete through TimingTaskManager, each followed by a reload on success.
 * Manager callbacks go through one-shot wrappers created by mLivedRef.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.TimingAdapter;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.manager.TimingTaskManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.util.WorkerScheduler;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import rx.Observable;

public class TimingListActivity extends BaseActivity {

    /**
     * Cap checked by the create button against the adapter's item count: once 10 tasks exist, a
     * toast is shown instead of the editor.
     */
    public static final int MAX_TASK_NUM = 10;

    private static final String TAG = "SM_TimingListActivity";

    private final LivedRef<TimingListActivity> mLivedRef = new LivedRef<>(this);

    private TimingAdapter mTimingAdapter;
    private AppRecyclerView mAppRecyclerView;

    private View mNoTimingView;
    private View mBtnCreateTiming;
    private View mLoadingLayout;

    private String mDeviceId;

    /**
     * Source tag from the intent; the value fan_light switches to a different editor intent. It is
     * null when the activity is started through the two-argument makeIntent.
     */
    private String from;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_timing_list);
        setActionBar(getResources().getString(R.string.txt_timing_open_or_close));
        initView();
        initData();
    }

    /**
     * Shows the empty view and the create button; onTimingLoaded, which runs right after, hides
     * the empty view again if tasks exist.
     */
    private void endLoading() {
        mLoadingLayout.setVisibility(View.GONE);
        mNoTimingView.setVisibility(View.VISIBLE);
        mBtnCreateTiming.setVisibility(View.VISIBLE);
    }

    private void initData() {
        // Without an intent or a device id there is nothing to load, so the screen closes.
        if (getIntent() == null) {
            finish();
            return;
        }

        mDeviceId = getIntent().getStringExtra("device_id");
        from = getIntent().getStringExtra("from");
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,
                false);
        mAppRecyclerView.setLayoutManager(layoutManager);
        mAppRecyclerView.setHasFixedSize(true);
        mAppRecyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAppRecyclerView.setItemViewCacheSize(5);
        mTimingAdapter = new TimingAdapter();
        // Toggling a task's switch saves that task straight away; if saving fails, the list is
        // reloaded so the switch returns to its stored state.
        mTimingAdapter.setCallBack((checked, position) -> {
            TimingTaskManager.addTimingInfo(mDeviceId, from, mTimingAdapter.getData(position),
                    mLivedRef.createOneshotAction1((activity, success) -> {
                        // reload to restore the list when saving failed
                        if (!success) {
                            loadAndShow();
                        }
                    }));
        });
        mAppRecyclerView.setAdapter(mTimingAdapter);
        mAppRecyclerView.setOnItemClickListener((parent, v, position, id) -> {
            TimingTaskBean.Timing timing = mTimingAdapter.getData(position);
            // Edits the tapped task, passing its select value as the week used to choose
            // unavailable days.
            startActivityForResult(makeIntent(timing.id, mTimingAdapter.getData(position), timing.select), 100);
        });
        startLoading();
        loadAndShow();
    }

    private void initView() {
        mAppRecyclerView = findViewById(R.id.rv_view);
        mNoTimingView = findViewById(R.id.layout_no_timing);
        mBtnCreateTiming = findViewById(R.id.btn_timing);
        mLoadingLayout = findViewById(R.id.loading);

        mBtnCreateTiming.setOnClickListener(v -> {
            if (mTimingAdapter != null && mTimingAdapter.getItemCount() >= MAX_TASK_NUM) {
                ToastUtils.showToast(TimingListActivity.this,
                        "Can't add more, up to " + MAX_TASK_NUM);
                return;
            }
            // Create mode uses id -1, no timing and week -1; on the fan_light path that passes
            // unavailable days for flags 1 and 2.
            startActivityForResult(makeIntent(-1, null, -1), 100);
        });
    }

    private void loadAndShow() {
        TimingTaskManager.loadTimingInfo(mDeviceId,
                mLivedRef.createOneshotAction2((activity, code, data) -> {
                    // The wrapper can hand back no activity, and then no view is touched.
                    if (activity == null) {
                        return;
                    }
                    endLoading();
                    onTimingLoaded(code, data);
                }));
    }

    private Intent makeFanLightIntent(long timingId, TimingTaskBean.Timing timing, int week) {
        // Week -1 comes from the create button, so both flag sets are passed; an existing task
        // passes only the days for its own week value.
        if (-1 == week){
            return EditTimingActivity.makeIntent(this, timingId, timing,
                    mTimingAdapter.getUnAvailableDayByFlag(1), mTimingAdapter.getUnAvailableDayByFlag(2),
                    from);
        }
        return EditTimingActivity.makeIntent(this, timingId, timing,
                mTimingAdapter.getUnAvailableDayByFlag(week),
                from);
    }

    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, TimingListActivity.class)
                .putExtra("device_id", deviceId);
    }

    private void onTimingLoaded(int code, TimingTaskBean taskBean) {
        // Posts the update to the main thread before touching the views and the adapter.
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(measure -> {
                    // A failure code, a null bean, a null list or an empty list all show the empty
                    // state and reset the adapter.
                    if (TimingTaskBean.CODE_FAIL == code || taskBean == null
                            || taskBean.timings == null || taskBean.timings.size() == 0) {
                        mAppRecyclerView.setVisibility(View.GONE);
                        mNoTimingView.setVisibility(View.VISIBLE);
                        mTimingAdapter.reset();
                    } else {
                        mAppRecyclerView.setVisibility(View.VISIBLE);
                        mNoTimingView.setVisibility(View.GONE);
                        mTimingAdapter.setData(taskBean.timings);
                    }
                });
    }

    private void startLoading() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mNoTimingView.setVisibility(View.GONE);
        mBtnCreateTiming.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 200 means the editor saved: the timing under key_timing_bean is stored and the
        // list reloads on success. If no timing comes back, nothing happens.
        if (requestCode == 100 && resultCode == 200) {
            TimingTaskBean.Timing timing = null;
            if (data != null) {
                timing = data.getParcelableExtra("key_timing_bean");
            }
            if (timing == null) {
                return;
            }
            TimingTaskManager.addTimingInfo(mDeviceId, from, timing,
                    mLivedRef.createOneshotAction1((activity, success) -> {
                        if (!success) {
                            return;
                        }

                        loadAndShow();
                    }));
        }

        // Result 300 means the editor deleted: the id from key_timing_id, or -1 when it is absent,
        // is sent as a one-item list.
        if (requestCode == 100 && resultCode == 300) {
            long timingId = -1;
            if (data != null) {
                timingId = data.getLongExtra("key_timing_id", -1);
            }
            TimingTaskManager.deleteTimingTask(mDeviceId, from, new ArrayList<>(Collections.singletonList(timingId)),
                    mLivedRef.createOneshotAction1((activity, success) -> {
                        if (!success) {
                            return;
                        }

                        loadAndShow();
                    }));
        }
    }

    public static Intent makeIntent(Context context, String deviceId, String from) {
        return new Intent(context, TimingListActivity.class)
                .putExtra("device_id", deviceId)
                .putExtra("from", from);
    }

    private Intent makeIntent(long timingId, TimingTaskBean.Timing timing, int week) {
        // Only the fan_light source uses per-week unavailable days; other sources get the
        // adapter's overall unavailable days.
        if ("fan_light".equals(from)) {
            return makeFanLightIntent(timingId, timing, week);
        }

        return EditTimingActivity.makeIntent(this, timingId, timing,
                mTimingAdapter.getUnAvailableDay(), from);
    }
}
