/*
 * Screen listing the user's cloud services in a two-column grid. onCreate sets up the list and
 * five state views, then starts two loads together: the user's cloud types from DeviceManager and
 * the config catalogue from UserCloudConfigLoader. The type list sets mNetLoadResult and fills the
 * adapter with matching configs; a config fetch only rebuilds the adapter once that result exists.
 * showWhichState shows exactly one state view, chosen from the adapter count and mNetLoadResult.
 * Callbacks go through mLivedRef, which onDestroy clears.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.adapter.UserCloudAdapter;
import com.meizu.smarthome.bean.UserCloudConfigBean;
import com.meizu.smarthome.loader.UserCloudConfigLoader;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.widget.MzItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

@SuppressLint("LogNotTimber")
public class UserCloudActivity extends BaseActivity {
    private static final String TAG = "SM_UserCloudActivity";
    private final LivedRef<UserCloudActivity> mLivedRef = new LivedRef<>(this);
    /**
     * Outcome of the user cloud query. RESULT_NONE means it has not returned yet; this keeps the
     * loading view up and makes onConfigFetched ignore config results.
     */
    private static final int RESULT_NONE = 0;
    private static final int RESULT_SUCCEED = 1;
    private static final int RESULT_ERR_NETWORK = 2;
    private static final int RESULT_ERR = 3;
    private UserCloudAdapter mAdapter;
    private int mNetLoadResult = RESULT_NONE;
    private View mContentLayout;
    private View mEmptyLayout;
    private TextView mGetErrorLayout;
    private View mLoadingLayout;
    private View mErrNetworkView;

    public static Intent makeIntent(Context context) {
        return new Intent(context, UserCloudActivity.class);
    }

    /**
     * Returns the beans of all whose cloudType matches, ordered by types and not by all. Example:
     * types [3, 1] with beans of types 1, 2 and 3 gives [bean3, bean1]. A type listed twice adds
     * its beans twice, null types are skipped, and a null list gives an empty result.
     */
    private static ArrayList<UserCloudConfigBean> configOfTypes(List<UserCloudConfigBean> all, List<Integer> types) {
        ArrayList<UserCloudConfigBean> list = new ArrayList<>();
        if (types != null && all != null) {
            for (Integer type : types) {
                for (UserCloudConfigBean bean : all) {
                    if (type != null && type == bean.cloudType) {
                        list.add(bean);
                    }
                }
            }
        }
        return list;
    }

    private void fetchAndShow(UserCloudActivity activity) {
        // Both requests start together and may complete in either order; onConfigFetched covers
        // the case where the config arrives first.
        DeviceManager.iotQueryUserCloud(mLivedRef.createOneshotAction2((ctx, intResult, data) -> ctx.onUserCloudDataLoaded(intResult, data)));
        UserCloudConfigLoader.fetchAll(mLivedRef.createOneshotAction2((ctx, succeed, list) -> ctx.onConfigFetched(list)));
    }

    private void onConfigFetched(List<UserCloudConfigBean> userCloudConfigBeans) {
        if (mNetLoadResult == RESULT_NONE) {
            Log.i(TAG, "onConfigFetched. Adapter is not ready!");
            return;
        }
        if (userCloudConfigBeans != null && userCloudConfigBeans.size() > 0) {
            // The types already in the adapter are rematched against the full cached catalogue
            // from getAll rather than the fetched list, keeping the adapter's order.
            List<UserCloudConfigBean> orderList = configOfTypes(UserCloudConfigLoader.getAll(), mAdapter.getTypes());
            boolean updateAdapter = mAdapter.setData(orderList);
            Log.i(TAG, "onConfigFetched updateAdapter=" + updateAdapter);
        } else {
            Log.i(TAG, "onConfigFetched. userCloudConfigBeans is " + userCloudConfigBeans);
        }
    }

    private void onUserCloudDataLoaded(Integer intResult, List<Integer> data) {
        // Any non-null list counts as success, even an empty one. With a null list, result code 4
        // selects the network error state and every other code selects the general error state.
        mNetLoadResult = data != null ? RESULT_SUCCEED : (intResult == 4 ? RESULT_ERR_NETWORK : RESULT_ERR);
        ArrayList<UserCloudConfigBean> configList = configOfTypes(UserCloudConfigLoader.getAll(), data);
        boolean changed = mAdapter.setData(configList);
        Log.i(TAG, "onUserCloudDataLoaded: " + data + ", changed=" + changed);
        showWhichState();
    }

    private void showWhichState() {
        // Each call makes exactly one of the five state views visible and hides the rest.
        final Action1<View> showHide = view -> {
            final View[] stateViews = {mContentLayout, mEmptyLayout, mGetErrorLayout, mLoadingLayout, mErrNetworkView};
            for (View v : stateViews) {
                v.setVisibility(v == view ? View.VISIBLE : View.GONE);
            }
        };

        // Items in the adapter take priority over any load outcome. Only an empty adapter looks at
        // mNetLoadResult: none shows loading, success shows the empty view, and each error result
        // shows its own view.
        if (mAdapter.getItemCount() > 0) {
            Log.i(TAG, "Show list data");
            showHide.call(mContentLayout);
        }
        else {
            if (mNetLoadResult == RESULT_NONE) {
                Log.i(TAG, "Show Loading");
                showHide.call(mLoadingLayout);
            }
            else if (mNetLoadResult == RESULT_SUCCEED) {
                Log.i(TAG, "Show Empty List");
                showHide.call(mEmptyLayout);
            }
            else if (mNetLoadResult == RESULT_ERR_NETWORK) {
                Log.i(TAG, "Show Err Network");
                showHide.call(mErrNetworkView);
            }
            else {
                Log.i(TAG, "Show Get Error");
                showHide.call(mGetErrorLayout);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_cloud);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.user_cloud);
        }

        View root = findViewById(R.id.root);
        AppRecyclerView recycleView = root.findViewById(R.id.recycleView);
        mContentLayout = root.findViewById(R.id.content_layout);
        mEmptyLayout = root.findViewById(R.id.empty_layout);
        mGetErrorLayout = root.findViewById(R.id.get_error);
        mLoadingLayout = root.findViewById(R.id.loading);
        mErrNetworkView = root.findViewById(R.id.err_network);
        // The network error view is clickable and opens Wi-Fi settings.
        mErrNetworkView.setOnClickListener(v -> {
            NetWorkUtil.startWifiSettingsActivity(this);
        });

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recycleView.setLayoutManager(layoutManager);
        recycleView.setItemAnimator(new DefaultItemAnimator());
        recycleView.setHasFixedSize(true);
        recycleView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mAdapter = new UserCloudAdapter(this);
        recycleView.setAdapter(mAdapter);

        // The adapter decides each position's span in the two-column grid.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getSpanSize(position);
            }
        });

        MzItemDecoration itemDecoration = new MzItemDecoration(this);
        // Positions the adapter marks with a divider get user_cloud_divider_margin padding on both
        // sides; all others get 2000 pixels on both sides.
        itemDecoration.setDividerPadding(position -> {
            if (mAdapter.hasDivider(position)) {
                final int dPadding = getResources().getDimensionPixelSize(R.dimen.user_cloud_divider_margin);
                return new int[]{dPadding, dPadding};
            }
            return new int[]{2000, 2000};
        });
        recycleView.addItemDecoration(itemDecoration);

        // With no result yet, this shows the loading view unless the adapter already holds items.
        fetchAndShow(this);
        showWhichState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLivedRef.clear();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar Up button acts like Back; other menu items are not handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
