/*
 * Shows four fixed privacy and policy entries in a vertical list and routes each tap to the
 * matching screen or link. onCreate builds the list, its adapter and divider decoration, then
 * fills the adapter with string resource ids. onItemClick reads the id back at the tapped position
 * and branches on it. Privacy settings is the only entry started through a local Intent; service
 * mode goes through ComposeActivity and the two policy entries through PolicyLink.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.UserPrivacyActivity;
import com.meizu.smarthome.adapter.CommonItemAdapter;
import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.compose.ComposePageType;
import com.meizu.smarthome.policy.PolicyLink;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import flyme.support.v7.widget.MzItemDecoration;

public class UserPolicyActivity extends BaseActivity {

    private static final String TAG = "SM_UserPrivacyActivity";
    private CommonItemAdapter mAdapter;

    /**
     * Builds the explicit Intent that callers use to open this screen; it carries no extras.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, UserPolicyActivity.class);
    }

    private void onItemClick(int pos) {
        // Adapter items are the string resource ids passed to setData, so the id both labels the
        // row and selects the branch below.
        int id = (int) mAdapter.getItem(pos);
        Intent intent = null;

        if (id == R.string.privacy_setting) {
            intent = UserPrivacyActivity.makeIntent(this);
        } else if (id == R.string.txt_service_mode) {
            // Returns at once because this branch starts its own screen, so nothing falls through
            // to the startActivity block.
            ComposeActivity.Companion.start(this, ComposePageType.SERVICE_MODE, null);
            return;
        } else if (id == R.string.personal_information_collected) {
            PolicyLink.openPicl(this);
        } else if (id == R.string.data_sharing_with_third_parties) {
            PolicyLink.openTisl(this);
        }

        // Only the privacy settings branch sets intent; a failed launch is logged and not
        // rethrown.
        if (intent != null) {
            try {
                startActivity(intent);
            } catch ( Exception e) {
                LogUtil.e(TAG, "onItemClick error: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        setActionBar(getString(R.string.user_privacy_protocol));

        AppRecyclerView recyclerView = (AppRecyclerView) findViewById(R.id.root).findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setOverScrollEnable(false);
        recyclerView.setOnItemClickListener((parent, itemView, position, id) -> this.onItemClick(position));

        mAdapter = new CommonItemAdapter(this);
        recyclerView.setAdapter(mAdapter);

        MzItemDecoration dividerItemDecoration = new MzItemDecoration(this);
        // Rows the adapter flags with a divider get the dimen margin on both sides; all other rows
        // get 2000 on both sides.
        dividerItemDecoration.setDividerPadding(position -> {
            if (mAdapter.hasDivider(position)) {
                int padding = getResources().getDimensionPixelSize(R.dimen.user_help_divider_margin);
                return new int[]{padding, padding};
            }
            return new int[]{2000, 2000};
        });
        recyclerView.addItemDecoration(dividerItemDecoration);

        // This order is the on-screen order, and each value is also the key matched in
        // onItemClick, so a new entry needs a branch there too.
        mAdapter.setData(ArrayUtil.asList(
                R.string.privacy_setting,
                R.string.txt_service_mode,
                R.string.personal_information_collected,
                R.string.data_sharing_with_third_parties
        ));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar home button acts as back; any other menu item is reported as not handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
