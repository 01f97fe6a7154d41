/*
 * Shown when pairing fails; its only way forward is back to AddDeviceActivity to scan again. The
 * room id and source extras from makeIntent are kept in fields and passed on by reScan. The retry
 * button, the Back key and the Up arrow all call reScan.
 */
package com.meizu.smarthome.activity.pair;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;

import com.meizu.smarthome.AddDeviceActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;

import flyme.support.v7.app.ActionBar;

public class PairErrorActivity extends BaseActivity {

    private static final String KEY_ROOM_ID = "room_id";
    private static final String KEY_FROM_SOURCE = "from_source";

    private long mRoomId;
    private String mFromSource;

    /**
     * The extra keys match the ones read in onCreate. A missing room id falls back to 0 and a
     * missing source to null.
     */
    public static Intent makeIntent(Context context, long roomId, String fromSource) {
        return new Intent(context, PairErrorActivity.class).putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, fromSource);
    }

    /**
     * Opens the scan screen with the same room and source, applies the slide animation, and
     * finishes so this error screen does not remain in the back stack.
     */
    private void reScan() {
        startActivity(AddDeviceActivity.makeIntent(this, mRoomId, mFromSource));
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the failed pairing screen; it restarts scanning like the retry
        // button.
        reScan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_error);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        final Intent intent = getIntent() != null ? getIntent() : new Intent();
        mRoomId = intent.getLongExtra(KEY_ROOM_ID, 0);
        mFromSource = intent.getStringExtra(KEY_FROM_SOURCE);

        // The retry button leads back to scanning rather than retrying this device directly.
        findViewById(R.id.btn_repair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reScan();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            reScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
