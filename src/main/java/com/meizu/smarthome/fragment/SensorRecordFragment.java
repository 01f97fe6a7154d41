/*
 * Shows sensor history records in a list whose adapter is told whether this is the door tab.
 * createInstance stores the flag and the records as arguments; onCreateView reuses one inflated
 * root, re-reads the arguments and binds a new adapter to them each time.
 */
package com.meizu.smarthome.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.SensorRecordAdapter;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.ArrayList;

public class SensorRecordFragment extends Fragment {

    private static final String TAG = "SM_SensorRecordFragment";
    private ArrayList<SensorHistoryBean> mBeans;
    private static final String KEY_DATA = "data";
    private static final String KEY_DOOR_TAB = "door_tab";
    private View mRoot;
    private boolean mIsDoorTab;
    private AppRecyclerView mRv;

    public static SensorRecordFragment createInstance(boolean isDoor, ArrayList<SensorHistoryBean> beans) {
        SensorRecordFragment fragment = new SensorRecordFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_DOOR_TAB, isDoor);
        args.putParcelableArrayList(KEY_DATA, beans);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Missing arguments fall back to an empty Bundle, giving null records and a false door flag,
     * hence type 2; the method always returns true.
     */
    private boolean initData() {
        Bundle args;
        if (getArguments() == null) {
            args = new Bundle();
        } else {
            args = getArguments();
        }
        mBeans = args.getParcelableArrayList(KEY_DATA);
        mIsDoorTab = args.getBoolean(KEY_DOOR_TAB);
        return true;
    }

    private void initView(View mRoot) {
        mRv = mRoot.findViewById(R.id.rv);
        mRv.setLayoutManager(new LinearLayoutManager(getContext()));
        mRv.setItemAnimator(null);
        mRv.setSelector(com.meizu.smarthome.wifi.R.drawable.transparent);
        // 1: door tab, 2: other tab
        int type = mIsDoorTab ? 1 : 2;
        // A new adapter is built on every onCreateView, replacing any earlier one on the reused
        // list.
        SensorRecordAdapter adapter = new SensorRecordAdapter(getContext(), type);
        adapter.setData(mBeans);
        mRv.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is inflated once and kept; later calls reuse it and first detach it from its
        // old parent, since a view can have only one parent at a time.
        if (mRoot == null) {
            mRoot = inflater.inflate(R.layout.fragment_sensor_record_history, container, false);
        }

        ViewGroup parent = (ViewGroup) mRoot.getParent();
        if (parent != null) {
            parent.removeView(mRoot);
        }

        if (initData()) {
            initView(mRoot);
        }

        return mRoot;
    }
}
