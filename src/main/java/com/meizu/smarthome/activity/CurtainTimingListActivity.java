/*
 * Lists the scheduled timings of one curtain device, loaded through CurtainDeviceManager for the
 * device id passed in the intent, and lets the user open an entry or a blank one in
 * CurtainEditTimingActivity, or multi-select entries to delete. Results from the edit screen, all
 * under request code 100, update or remove adapter items. onPause writes the adapter's whole list
 * back through saveCurtainTimingInfo only when the adapter reports a change. Multi-choice events
 * swap the create button for the delete button and replace the action bar with a custom view whose
 * title, select-all label and delete button track the adapter's checked count.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.CurtainTimingAdapter;
import com.meizu.smarthome.bean.CurtainTimingBean;
import com.meizu.smarthome.manager.CurtainDeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.WorkerScheduler;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.ShowAtBottomAlertDialog;
import flyme.support.v7.widget.LinearLayoutManager;
import flyme.support.v7.widget.MzRecyclerView;

import rx.Observable;
import rx.functions.Action2;

public class CurtainTimingListActivity extends BaseActivity {

    private static final String TAG = "SM_" + CurtainTimingListActivity.class.getSimpleName();

    private MzRecyclerView mMzRecyclerView;

    private View mNoTimingView;
    private View mBtnCreateTiming;
    private View mBtnDeleteView;
    private TextView mMultiTitleTextView;
    private TextView mMultiCancelView;
    private TextView mMultiSelectView;

    private CurtainTimingAdapter mCurtainTimingAdapter;
    /**
     * Hands the activity to the load callback as inst; onTimingLoaded is only called when inst is
     * non-null.
     */
    private final LivedRef<CurtainTimingListActivity> mLivedRef = new LivedRef<>(this);

    private String mDeviceId;
    private MultiChoiceHandler mMultiChoiceListener = new MultiChoiceHandler();

    public static Intent makeIntent(Context context, String deviceId) {
        return new Intent(context, CurtainTimingListActivity.class)
                .putExtra("device_id", deviceId);
    }

    @Override
    protected void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing_open_curtain);
        setActionBar(getResources().getString(R.string.txt_timing_open_or_close));

        // initView must run first, because initData configures mMzRecyclerView, which initView
        // looks up.
        initView();
        initData();
    }

    private void initData() {
        // finish when started without an intent
        if (getIntent() == null) {
            finish();
            return;
        }
        mDeviceId = getIntent().getStringExtra("device_id");
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
            return;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mMzRecyclerView.setLayoutManager(layoutManager);
        mMzRecyclerView.setHasFixedSize(true);
        mMzRecyclerView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mMzRecyclerView.setItemViewCacheSize(5);

        mCurtainTimingAdapter = new CurtainTimingAdapter();
        mMzRecyclerView.setAdapter(mCurtainTimingAdapter);

        mMzRecyclerView.setOnItemClickListener((parent, view, position, id) -> {
            mCurtainTimingAdapter.getIdentifyId();
            // Editing an existing entry passes its id, the timing itself and the adapter's
            // unavailable days; request code 100 is what onActivityResult matches on.
            startActivityForResult(CurtainEditTimingActivity.makeIntent(CurtainTimingListActivity.this,
                    mCurtainTimingAdapter.getData(position).id, mCurtainTimingAdapter.getData(position),
                    mCurtainTimingAdapter.getUnAvailableDay()), 100);
        });

        loadAndShow();
    }

    private void loadAndShow() {
        // The result code is ignored; only the loaded bean decides what is shown.
        Action2<Integer, CurtainTimingBean> action2 = mLivedRef.createOneshotAction2((inst, code, data) -> {
            if (inst != null) onTimingLoaded(data);
        });

        CurtainDeviceManager.loadCurtainTimingInfo(mDeviceId, action2);
    }

    private void onTimingLoaded(CurtainTimingBean curtainTimingBean) {
        // observeOn moves the view updates onto the Android main thread, whatever thread delivered
        // the load callback.
        Observable.just(0).observeOn(WorkerScheduler.AndroidMain.GET).subscribe(integer -> {
            // A null bean, a null list and an empty list all show the no-timing view, and the
            // adapter's data is left unchanged in those cases.
            if (curtainTimingBean == null || curtainTimingBean.timings == null || curtainTimingBean.timings.size() <= 0) {
                // 没有定时
                mMzRecyclerView.setVisibility(View.GONE);
                mNoTimingView.setVisibility(View.VISIBLE);

            } else {
                // 显示
                mMzRecyclerView.setVisibility(View.VISIBLE);
                mNoTimingView.setVisibility(View.GONE);
                mCurtainTimingAdapter.setData(curtainTimingBean.timings);
            }
        });
    }

    private void initView() {
        mMzRecyclerView = findViewById(R.id.rv_view);
        mNoTimingView = findViewById(R.id.layout_no_timing);
        mBtnCreateTiming = findViewById(R.id.btn_timing);
        mBtnDeleteView = findViewById(R.id.btn_delete);

        setMultiChoiceMode();

        mBtnCreateTiming.setOnClickListener(v -> {
            // A new timing passes the adapter's getIdentifyId value as its id and a null timing,
            // so the editor starts blank.
            startActivityForResult(CurtainEditTimingActivity.makeIntent(CurtainTimingListActivity.this,
                    mCurtainTimingAdapter.getIdentifyId(), null,
                    mCurtainTimingAdapter.getUnAvailableDay()), 100);
        });

        mBtnDeleteView.setOnClickListener(v -> {
            // The bottom dialog has a single red item whose text is formatted with the checked
            // count, for example 3 selected items give the delete string filled with 3.
            ColorStateList[] mzItemTextColors = new ColorStateList[]{getResources().getColorStateList(R.color.mz_alert_showat_bottom_red)};
            CharSequence[] items = new CharSequence[1];
            items[0] = getResources().getString(R.string.txt_delete_timing_is, mCurtainTimingAdapter.getCheckedItemCount());

            new ShowAtBottomAlertDialog.Builder(CurtainTimingListActivity.this)
                    .setItems(items, (dialog, which) -> {
                        // Index 0 is the only item. After deletion, finishMultiChoice triggers
                        // onFinishMultiChoice, whose setViewVisible shows the no-timing view if
                        // nothing is left.
                        if (which == 0) {
                            mCurtainTimingAdapter.deleteItem();
                            mMzRecyclerView.finishMultiChoice();
                        }
                    }, true, mzItemTextColors)
                    .setTitle("").show();
        });
    }

    private void setMultiChoiceMode() {
        // Sets the list's choice mode and routes the enter, check and finish events to
        // MultiChoiceHandler.
        mMzRecyclerView.setChoiceMode(4);
        mMzRecyclerView.setMultiChoiceListener(mMultiChoiceListener);
    }

    private class MultiChoiceHandler implements MzRecyclerView.MultiChoiceListener {
        @Override
        public void onEnterMultiChoice() {
            // The adapter holds the checked state itself. onViewChange reads its counts, so the
            // adapter must be updated before onViewChange runs.
            mCurtainTimingAdapter.startMultiChoiceMode();
            mBtnDeleteView.setVisibility(View.VISIBLE);
            mBtnCreateTiming.setVisibility(View.GONE);

            // This must come before onViewChange, which writes to the title and select views that
            // this call inflates.
            setActionBarEnterMultiMode();
            onViewChange();
        }

        @Override
        public void onItemCheckedStateChanged(int position, long id, boolean checked) {
            mCurtainTimingAdapter.clickCheckedItem(position);
            onViewChange();
        }

        @Override
        public void onFinishMultiChoice() {
            mCurtainTimingAdapter.endMultiChoiceMode();
            mBtnDeleteView.setVisibility(View.GONE);
            mBtnCreateTiming.setVisibility(View.VISIBLE);
            // Runs after the adapter leaves multi mode, so a list emptied by deletion switches to
            // the no-timing view.
            setViewVisible();
            setActionBarExitMultiMode();
        }
    }

    private void onViewChange() {
        int count = mCurtainTimingAdapter.getCheckedItemCount();
        mMultiTitleTextView.setText(getResources().
                getString(R.string.txt_selected_item, count));
        // With nothing checked, the delete button is disabled and dimmed to 0.25 alpha; one or
        // more checked items restore full opacity.
        mBtnDeleteView.setEnabled(count > 0);

        mBtnDeleteView.setAlpha(count > 0 ? 1.0f : 0.25f);
        mMultiSelectView.setText(mCurtainTimingAdapter.isSelectedAll() ? R.string.txt_unselect_all : R.string.txt_select_all);
    }

    private void setActionBarEnterMultiMode() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // A fresh custom view is inflated, with no parent, each time multi mode starts, and its
        // three views are rebound to the fields.
        View menu = LayoutInflater.from(CurtainTimingListActivity.this).inflate(R.layout.actionbar_timing_layout, null);
        mMultiTitleTextView = menu.findViewById(R.id.text);
        mMultiCancelView = menu.findViewById(R.id.cancel);
        mMultiSelectView = menu.findViewById(R.id.select);

        mMultiCancelView.setOnClickListener(v -> mMzRecyclerView.finishMultiChoice());
        mMultiSelectView.setOnClickListener(v -> {
            // The button toggles between selecting and clearing every item, and its label always
            // names the opposite action.
            if (mCurtainTimingAdapter.isSelectedAll()) {
                mCurtainTimingAdapter.unSelectAll();
                mMultiSelectView.setText(R.string.txt_select_all);
            } else {
                mCurtainTimingAdapter.selectAll();
                mMultiSelectView.setText(R.string.txt_unselect_all);
            }
            onViewChange();
        });

        actionBar.setCustomView(menu);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    private void setActionBarExitMultiMode() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The custom view is hidden and detached, then setActionBar restores the normal title.
            actionBar.getCustomView().setVisibility(View.GONE);
            actionBar.setCustomView(null);
        }
        setActionBar(getResources().getString(R.string.txt_timing_open_or_close));
    }

    private void setViewVisible() {
        boolean hasItem = mCurtainTimingAdapter.getItemCount() > 0;
        mMzRecyclerView.setVisibility(hasItem ? View.VISIBLE : View.GONE);
        mNoTimingView.setVisibility(hasItem ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi mode and only closes the screen when multi mode is off.
        if (mCurtainTimingAdapter.isInMultiMode()) {
            mMzRecyclerView.finishMultiChoice();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveDataIfNeed();
    }

    private void saveDataIfNeed() {
        // Nothing is written unless the adapter reports a change; the null callback means the save
        // result is not observed.
        if (!mCurtainTimingAdapter.hasDataChange()) {
            return;
        }
        CurtainTimingBean bean = new CurtainTimingBean();
        bean.deviceId = mDeviceId;
        // The whole current list is saved, not only the changed entries.
        bean.timings = mCurtainTimingAdapter.getAllData();
        CurtainDeviceManager.saveCurtainTimingInfo(bean, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable @org.jetbrains.annotations.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 200 carries a saved timing under key_timing_bean. The list is forced visible
        // because the timing may be the first one.
        if (requestCode == 100
                && resultCode == 200) {
            CurtainTimingBean.Timing bean = data != null ? data.getParcelableExtra("key_timing_bean") : null;
            if (bean != null) {
                mMzRecyclerView.setVisibility(View.VISIBLE);
                mNoTimingView.setVisibility(View.GONE);
                mCurtainTimingAdapter.updateItem(bean);
            }

        } else if (requestCode == 100
                && resultCode == 300) {
            // Result 300 carries the id of a deleted timing; without data it defaults to -1.
            // setViewVisible then shows the empty view if the list became empty.
            int id = data != null ? data.getIntExtra("key_timing_id", -1) : -1;
            mCurtainTimingAdapter.deleteItem(id);
            setViewVisible();
        }
    }
}
