/*
 * Shows the manual-scan page: a progress bar and a list of found devices that the host fills
 * through onOtherDeviceFound or setFoundDevices. Row clicks are routed by view tag to the
 * listener, either as a device click or as a "more" click carrying the adapter's whole list.
 * onOtherDeviceFound and setScanProgress use views from onCreate without a check, so onCreate must
 * run before them.
 */
package com.meizu.smarthome.biz.scan.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.scan.adapter.ScanDeviceAdapter;
import com.meizu.smarthome.biz.scan.model.ScanDeviceItem;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.List;

@AutoService(IManualScanComponent.class)
public class ManualScanComponent implements IManualScanComponent {
    private static final String TAG = "SM_ManualScanComponent";

    private AppRecyclerView mRecyclerView;
    private ScanDeviceAdapter mScannedAdapter;
    private OnViewListener mListener;
    private ProgressBar mProgressBar;
    private ViewGroup mOtherLayout;

    /**
     * A row without tag 3 is taken as a device and looked up by adapter position; with no listener
     * set, a click is dropped.
     */
    private void onScannedDeviceItemClick(View view, int position) {
        // tag 3 marks the "more" item
        if (view.getTag() != null && (int) view.getTag() == 3) {
            if (mListener != null) {
                mListener.onMoreItemClick(mScannedAdapter.getData());
            }
        } else {
            ScanDeviceItem scanDeviceItem = mScannedAdapter.getItem(position);
            LogUtil.i(TAG, "onScannedDeviceItemClick: " +
                    position + ", mac=" + scanDeviceItem.getDevice().getBleMac());
            if (mListener != null) {
                mListener.onDeviceItemClick(scanDeviceItem);
            }
        }
    }

    @Override
    public void onCreate(Context context, ViewGroup root) {
        // Attaching to root makes inflate return root, so the lookups below search the whole root
        // tree.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.activity_scan_devices, root, true);
        mProgressBar = view.findViewById(R.id.progress);
        mOtherLayout = view.findViewById(R.id.ly_other);
        mRecyclerView = view.findViewById(R.id.scanned_device_list);
        mRecyclerView.setSelector(R.drawable.ripple_round_12dp);
        mRecyclerView.setOnItemClickListener(
                (parent1, view1, position, id) -> onScannedDeviceItemClick(view1, position));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setHasFixedSize(true);

        mScannedAdapter = new ScanDeviceAdapter(context, 2);
        mRecyclerView.setAdapter(mScannedAdapter);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onOtherDeviceFound(MzBleDevice bleDevice) {
        // The "other" section is made visible as soon as a device is found, and each device is
        // appended to the same adapter.
        mOtherLayout.setVisibility(View.VISIBLE);
        mScannedAdapter.addData(bleDevice);
    }

    @Override
    public void setFoundDevices(List<ScanDeviceItem> list) {
        // Ignored before onCreate; afterwards the "other" section is shown and the list handed to
        // the adapter.
        if (mScannedAdapter != null) {
            mOtherLayout.setVisibility(View.VISIBLE);
            mScannedAdapter.addDataList(list);
        }
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setScanProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

}
