/*
 * Shows a vertical list of privacy entries and reacts to taps on them. onCreate sets up the
 * RecyclerView, its divider decoration and a CommonItemAdapter, then fills the adapter with string
 * resource ids from getItemList. A tap looks up the id at that position and either opens the
 * matching policy page or, for the withdrawal entry, shows a confirmation dialog. Confirming logs
 * the account out and reloads the list, whose length depends on PolicyHelper's mode checks.
 * onDestroy releases both mLiveRef and mPolicyDialog.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.CommonItemAdapter;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.policy.PolicyLink;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.widget.MzItemDecoration;

import java.util.List;

@SuppressLint("LogNotTimber")
public class UserPrivacyActivity extends BaseActivity {

    private static final String TAG = "SM_UserPrivacyActivity";

    /**
     * Wraps this activity so the withdrawal callback receives it as an argument; onDestroy clears
     * it.
     */
    private final LivedRef<UserPrivacyActivity> mLiveRef = new LivedRef<>(this);

    private View mRootView;
    private CommonItemAdapter mAdapter;

    /**
     * The withdrawal dialog currently held, or null; showRevokePolicyDialog dismisses the old one
     * before storing a new one, so at most one is referenced.
     */
    private Dialog mPolicyDialog;

    private void dismissPolicyDialog() {
        if (mPolicyDialog != null) {
            mPolicyDialog.dismiss();
            mPolicyDialog = null;
        }
    }

    private List<Integer> getItemList() {
        // In basic mode, or when isCtaAllowed returns false, the withdrawal entry is left out,
        // giving three items instead of four.
        if (PolicyHelper.isBasicMode() || !PolicyHelper.isCtaAllowed()) {
            return ArrayUtil.asList(new Integer[]{R.string.user_protocol, R.string.user_privacy, R.string.child_info_protect_rule});
        } else {
            return ArrayUtil.asList(new Integer[]{R.string.user_protocol, R.string.user_privacy, R.string.withdrawal_privacy_policy, R.string.child_info_protect_rule});
        }
    }

    public static Intent makeIntent(Context context) {
        return new Intent(context, UserPrivacyActivity.class);
    }

    private void onItemClick(int position) {
        // Items are string resource ids, so the tapped id is matched against each known id; an id
        // matching none of them does nothing.
        int itemRes = mAdapter.getItem(position);
        if (R.string.user_privacy == itemRes) {
            PolicyLink.openPp(this);
        } else if (R.string.user_protocol == itemRes) {
            PolicyLink.openUp(this);
        } else if (R.string.withdrawal_privacy_policy == itemRes) {
            showRevokePolicyDialog();
        } else if (R.string.child_info_protect_rule == itemRes) {
            PolicyLink.openPcpi(this);
        }
    }

    private void showRevokePolicyDialog() {
        // Closes any earlier dialog first so it is not left showing after its reference is
        // overwritten.
        dismissPolicyDialog();
        // The callback built through mLiveRef gets the activity and the user's choice; only a
        // confirmation logs out and rebuilds the list, which may now lack the withdrawal entry.
        mPolicyDialog = PolicyHelper.showWithdrawalDialog(this, mLiveRef.createOneshotAction1((activity, allow) -> {
            if (allow) {
                LogUtil.i(TAG, "withdrawal confirmed.");
                AccountStore.INSTANCE.doLogout(activity);
                // 撤销协议并退出登录后，刷新列表项
                mAdapter.setData(getItemList());
            }
        }));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_privacy);
        setActionBar(getString(R.string.privacy_setting));
        mRootView = findViewById(R.id.root);

        // 初始化RecycleView
        AppRecyclerView rv = mRootView.findViewById(R.id.recycleView);
        rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setHasFixedSize(true);
        rv.setOverScrollEnable(false);
        // Item clicks pass only the position on to onItemClick, which reads the adapter item
        // there.
        rv.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        rv.setAdapter(mAdapter = new CommonItemAdapter(this));
        // 初始化分割线
        MzItemDecoration itemDecoration = new MzItemDecoration(this);
        itemDecoration.setDividerPadding(position -> {
            // Entries with a divider get the dimension resource for both padding values; entries
            // without one get a fixed 2000 for both.
            if (mAdapter.hasDivider(position)) {
                int dividerMargin = getResources().getDimensionPixelSize(R.dimen.user_help_divider_margin);
                return new int[]{dividerMargin, dividerMargin};
            }
            int defValue = 2000;
            return new int[]{defValue, defValue};
        });
        rv.addItemDecoration(itemDecoration);
        // 添加数据到Adapter
        mAdapter.setData(getItemList());

    }

    @Override
    protected void onDestroy() {
        // Releases the activity reference and closes any open withdrawal dialog before the base
        // class tears down.
        mLiveRef.clear();
        dismissPolicyDialog();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handles the up arrow shown by setActionBar by going back; any other menu item is
        // reported as unhandled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
