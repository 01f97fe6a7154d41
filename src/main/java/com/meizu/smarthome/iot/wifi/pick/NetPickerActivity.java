/*
 * Shows nearby networks in a full-screen list and hands the one the user picks back to the caller.
 * onCreate builds the list, scanner and refresh icon, then scans at once if fine location is
 * already granted or asks for it, and onRequestPermissionsResult scans once it is granted; the
 * toolbar refresh item scans again. Each scan spins the refresh icon until its listener fills the
 * adapter. A tap goes through onNetClick, which either finishes straight away or opens the key
 * dialog first, and both paths end in finishWithNet. onDestroy releases the key dialog, the scan
 * and the icon.
 */
package com.meizu.smarthome.iot.wifi.pick;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.util.LogUtil;

import flyme.support.v7.widget.MzRecyclerView;

import java.util.List;

/**
 * Lists the Wi-Fi networks around (connected and usable 2.4 GHz networks first) and returns the
 * one picked as the "name" and "key" extras with RESULT_OK. A network with a remembered key is
 * returned at once; otherwise the key is asked for first. The refresh icon scans again.
 */
public class NetPickerActivity extends AppCompatActivity {
    private static final String TAG = "WF_NetPickerActivity";
    /**
     * Request code matched in onRequestPermissionsResult; answers with any other code are left to
     * the superclass.
     */
    private static final int REQ_LOCATION = 1;
    /**
     * Result extra keys under which callers read the picked network's name and key.
     */
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_KEY = "key";

    private NetPickerAdapter mAdapter;
    private WifiScanner mScanner;
    private RefreshDrawable mRefreshDrawable;
    /**
     * Set by scan() before the scanner is asked to scan; onDestroy unregisters the scanner only
     * when it is true, so an activity closed before any scan (e.g. permission denied) skips that
     * step.
     */
    private boolean mScanStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MzRecyclerView recyclerView = new MzRecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NetPickerAdapter(this);
        recyclerView.setAdapter(mAdapter);
        // The position is turned back into the adapter's entry at tap time, so the list from the
        // latest scan is the one used.
        recyclerView.setOnItemClickListener((parent, view, position, id) -> onNetClick(mAdapter.getNetInfo(position)));
        setContentView(recyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mScanner = new WifiScanner(this);
        mRefreshDrawable = new RefreshDrawable(this);
        // Scanning needs fine location: when it is already granted the scan starts here, otherwise
        // it waits for the permission answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            scan();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_LOCATION) {
            // An empty result array counts as denied, so no scan runs and the list stays empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                scan();
            } else {
                LogUtil.w(TAG, "location permission denied, no scan");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The platform id button1 tags the refresh item so onOptionsItemSelected can tell it from
        // home; the RefreshDrawable is its icon so scan() can animate it.
        MenuItem refresh = menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, android.R.string.search_go);
        refresh.setIcon(mRefreshDrawable);
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.button1) {
            scan();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void scan() {
        // After onDestroy nulls the scanner, or while it has no activity, no scan starts and the
        // icon stays still.
        if (mScanner == null || mScanner.activity == null) {
            return;
        }
        mRefreshDrawable.startAnimation();
        mScanStarted = true;
        mScanner.scan(new WifiScanner.WifiScanResultListener() {
            @Override
            public void onScanComplete(List<NetInfo> res) {
                LogUtil.d(TAG, "onScanComplete: " + res.size());
                if (mRefreshDrawable != null) {
                    mRefreshDrawable.stopAnimation();
                }
                // Results that arrive after finish() are dropped, but the icon is stopped first
                // either way.
                if (!isFinishing()) {
                    mAdapter.setNetInfos(res);
                }
            }
        });
    }

    private void onNetClick(NetInfo net) {
        // Header rows and networks unfit for pairing are not picked.
        if (net == null || !net.isAvailable()) {
            return;
        }
        // A non-empty remembered key skips the dialog; a null or empty key opens it.
        String key = net.getKey();
        if (key != null && !key.isEmpty()) {
            finishWithNet(net.getName(), key);
            return;
        }
        // The dialog's listener receives a NetInfo holding the typed key, and its name and key are
        // returned as they are.
        WifiKeyInputHelper.requestInputWifiKey(this, net, new WifiKeyInputHelper.OnWifiKeyInputListener() {
            @Override
            public void onInputWifiKey(NetInfo input) {
                finishWithNet(input.getName(), input.getKey());
            }
        });
    }

    private void finishWithNet(String name, String key) {
        Intent data = new Intent();
        data.putExtra(EXTRA_NAME, name);
        data.putExtra(EXTRA_KEY, key);
        // This is the only place a result is set, so leaving by back or home gives the caller the
        // default canceled result.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called unconditionally, whether or not a key dialog was opened.
        WifiKeyInputHelper.destroy();
        // The receiver is registered only once a scan has started.
        if (mScanner != null && mScanStarted) {
            mScanner.unregisterScan();
            // With the scanner nulled, any later scan() call returns at its guard.
            mScanner = null;
        }
        if (mRefreshDrawable != null) {
            mRefreshDrawable.release();
            mRefreshDrawable = null;
        }
    }
}
