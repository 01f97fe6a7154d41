/*
 * Shown after device pairing fails. The retry button, the action bar's home button and the back
 * key all call reScan, which starts AddDeviceActivity with the room id and source taken from the
 * launching intent, plays a slide transition and finishes this screen.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.meizu.smarthome.AddDeviceActivity;
import com.meizu.smarthome.R;

import flyme.support.v7.app.ActionBar;

public class PairErrorActivity extends BaseActivity {
    private long mRoomId;
    private String mFromSource;
    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";

    public static Intent makeIntent(Context context, long roomId, String fromSource) {
        return new Intent(context, PairErrorActivity.class).putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, fromSource);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_error);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Clearing the title leaves only the up arrow in the action bar.
            actionBar.setTitle(null);
        }
        initData();
        findViewById(R.id.btn_repair).setOnClickListener(v -> reScan());
    }

    private void initData() {
        // A missing intent is treated as an empty one, so the room id falls back to 0 and the
        // source to null.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);
    }

    private void reScan() {
        startActivity(AddDeviceActivity.makeIntent(this, mRoomId, mFromSource));
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        // Finishing removes this screen, so going back from the add-device screen does not return
        // here.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            reScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen; it restarts the add-device flow like the retry
        // button.
        reScan();
    }
}
