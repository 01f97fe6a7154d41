package com.meizu.smarthome.iot.wifi.pick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the Wi-Fi networks around and returns the one tapped: RESULT_OK with "name" and "key"
 * (its password, asked for when none is saved). Rows of networks the device cannot join are
 * clickable views themselves, so a tap on them selects nothing.
 */
public class NetPickerActivity extends Activity {

    private NetPickerAdapter mAdapter;
    private WifiScanner mScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NetPickerAdapter(this);
        list.setAdapter(mAdapter);
        setContentView(list);

        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = list.findChildViewUnder(e.getX(), e.getY());
                if (child != null && !child.isClickable()) {
                    onNetClicked(mAdapter.getNetInfo(list.getChildAdapterPosition(child)));
                }
                return true;
            }
        });
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                return false;
            }
        });

        mScanner = new WifiScanner(this);
        mScanner.scan2(new WifiScanner.WifiScanResultListener() {
            @Override
            public void onScanComplete(List<NetInfo> res) {
                mAdapter.setNetInfos(res);
            }
        });
    }

    private void onNetClicked(NetInfo net) {
        if (net == null || !net.isAvailable()) {
            return;
        }
        if (net.withPwd() && TextUtils.isEmpty(net.getKey())) {
            WifiKeyInputHelper.requestInputWifiKey(this, net, new WifiKeyInputHelper.OnWifiKeyInputListener() {
                @Override
                public void onInputWifiKey(NetInfo input) {
                    finishWith(input);
                }
            });
        } else {
            finishWith(net);
        }
    }

    private void finishWith(NetInfo net) {
        Intent data = new Intent();
        data.putExtra("name", net.getName());
        data.putExtra("key", net.getKey() == null ? "" : net.getKey());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mScanner != null) {
            mScanner.unregisterScan();
        }
        super.onDestroy();
    }
}
