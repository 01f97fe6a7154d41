/*
 * Shows a pairing failure screen with the error code and device MAC read from the launching
 * intent, and offers two ways forward. The repair button, the home/up item and the back key all
 * start a fresh auto scan for the same room and source, then close this screen with a custom slide
 * animation. The solve link first fetches the FAQ list, then looks up one fixed FAQ entry and
 * opens its detail page. Loader callbacks are wrapped by a LivedRef that is cleared in onDestroy.
 */
package com.meizu.smarthome.biz.pair.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.FAQDetailActivity;
import com.meizu.smarthome.bean.FAQBean;
import com.meizu.smarthome.biz.scan.activity.AutoScanActivity;
import com.meizu.smarthome.loader.FAQLoader;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;

public class PairErrorActivity extends BaseActivity {

    private static final String TAG = "SM_PairErrorActivity";

    private static final String KEY_FROM_SOURCE = "key_from_source";
    private static final String KEY_ERR_CODE = "key_err_code";
    private static final String KEY_ERR_MAC = "key_err_mac";
    private static final String KEY_ROOM_ID = "key_room_id";

    /**
     * ID of the FAQ entry that explains pairing error codes. It is looked up only after the FAQ
     * list fetch completes.
     */
    private static final int ID_ERR_CODE_DETAIL = 116;

    private final LivedRef<PairErrorActivity> mLivedRef = new LivedRef<>(this);
    private String mFromSource;
    private long mRoomId;

    /**
     * Extras are stored under the KEY_ constants and read back in onCreate, where a missing room
     * or code becomes 0.
     */
    public static Intent makeIntent(Context context, long roomId, String fromSource, int pairErrCode, String mac) {
        return new Intent(context, PairErrorActivity.class)
                .putExtra(KEY_ERR_CODE, pairErrCode)
                .putExtra(KEY_ERR_MAC, mac)
                .putExtra(KEY_ROOM_ID, roomId)
                .putExtra(KEY_FROM_SOURCE, fromSource);
    }

    /**
     * Passes the stored room and source on to the scanner so the retry keeps the same context. The
     * finish call also plays the transition set in finish().
     */
    private void reScan() {
        ActivityJumpUtils.startActivitySafely(this, AutoScanActivity.makeIntent(this, mRoomId, mFromSource));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair_error);
        setActionBar("");
        // Falls back to an empty intent so the reads below give defaults (0 for room and code,
        // null for the strings).
        Intent data = getIntent() != null ? getIntent() : new Intent();
        mRoomId = data.getLongExtra(KEY_ROOM_ID, 0L);
        mFromSource = data.getStringExtra(KEY_FROM_SOURCE);
        String mac = data.getStringExtra(KEY_ERR_MAC);
        int pairErrCode = data.getIntExtra(KEY_ERR_CODE, 0);
        TextView tvPairErrCode = findViewById(R.id.tv_pair_err_code);
        TextView tvErrMac = findViewById(R.id.tv_err_mac);
        tvPairErrCode.setText(String.format("错误码: %d", pairErrCode));
        // An empty or missing MAC shows UNKNOWN without the "MAC: " prefix.
        tvErrMac.setText(TextUtils.isEmpty(mac) ? "UNKNOWN" : "MAC: " + mac);
        View btnRepair = findViewById(R.id.btn_repair);
        View tvSolveFun = findViewById(R.id.tv_solve_fun);
        btnRepair.setOnClickListener(v -> reScan());
        tvSolveFun.setOnClickListener(v -> jumpToErrCodeDetail());
    }

    private void jumpToErrCodeDetail() {
        // The fetch result is ignored; the lookup by ID is made only inside its completion
        // callback, chaining the two loads in order.
        FAQLoader.fetchAll(mLivedRef.createOneshotAction2((activity, isSuccess, bannerFaqData) -> {
            FAQLoader.getById(ID_ERR_CODE_DETAIL, mLivedRef.createOneshotAction1((activity1, faqBeans) -> {
                // If no entry matches, only a warning is logged and no page opens.
                if (!faqBeans.isEmpty()) {
                    realJumpToErrCodeDetail(faqBeans.get(0));
                } else {
                    LogUtil.w(TAG, "err code faq not found.");
                }
            }));
        }));
    }

    private void realJumpToErrCodeDetail(@NonNull FAQBean faqBean) {
        ActivityJumpUtils.startActivitySafely(this, FAQDetailActivity.makeIntent(getApplication(), faqBean));
    }

    @Override
    protected void onDestroy() {
        // Clears the LivedRef before the base teardown runs.
        mLivedRef.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow acts like the back key: it rescans instead of just closing.
        if (android.R.id.home == itemId) {
            reScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the transition after every finish, including the one in reScan.
        overridePendingTransition(R.anim.activity_push_left_in, R.anim.activity_pop_right_out);
    }

    @Override
    public void onBackPressed() {
        // Back does not simply pop this screen; it reopens the scanner and then finishes.
        reScan();
    }
}
