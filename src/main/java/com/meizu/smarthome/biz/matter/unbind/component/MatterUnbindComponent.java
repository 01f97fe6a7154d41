/*
 * Builds the fabric list screen and asks for confirmation before reporting a removal. A tap on a
 * row's remove control opens a confirm dialog. Only a confirmed choice passes the fabric idx to
 * the OnViewListener, and the owner calls removeFabric once deletion succeeds. onCreate must run
 * first, because setMatterFabrics and removeFabric do nothing until it creates the adapter.
 */
package com.meizu.smarthome.biz.matter.unbind.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.MatterFabric;
import com.meizu.smarthome.biz.matter.unbind.adapter.MatterFabricAdapter;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.util.StringUtil;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.List;

@AutoService(IMatterUnbindComponent.class)
public class MatterUnbindComponent implements IMatterUnbindComponent {
    private Context mContext;
    private Dialog mConfirmDialog;
    private MatterFabricAdapter mAdapter;
    private AppRecyclerView mRecyclerView;
    private OnViewListener mListener;

    private void dismissConfirmDialog() {
        if (mConfirmDialog != null) {
            mConfirmDialog.dismiss();
            mConfirmDialog = null;
        }
    }

    private void showConfirmDialog(int idx) {
        // Closing any open dialog first keeps at most one confirm dialog from this component on
        // screen.
        dismissConfirmDialog();
        mConfirmDialog = ConfirmDialog.show(mContext, StringUtil.getString(R.string.txt_matter_remove_tip), "",
                mContext.getString(R.string.btn_ok), mContext.getString(R.string.txt_cancel), isConfirm -> {
                    // Cancel does nothing. The listener is checked at confirm time, so after
                    // onDestroy clears it a late confirm is dropped.
                    if (isConfirm) {
                        if (mListener != null) {
                            mListener.onItemClick(idx);
                        }
                    }
                });
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        mContext = context;
        // With attachToRoot true, inflate returns parent itself, so the lookup below searches the
        // whole parent.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_component_matter_unbind, parent, true);
        mRecyclerView = view.findViewById(R.id.rv_matter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mAdapter = new MatterFabricAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // 添加单击事件监听器
        mAdapter.setOnItemClickListener(idx -> {
            showConfirmDialog(idx);
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the listener before dismissing means no removal is reported once teardown
        // starts.
        mListener = null;
        dismissConfirmDialog();
    }

    @Override
    public void removeFabric(int idx) {
        if (mAdapter != null) {
            mAdapter.removeItem(idx);
        }
    }

    @Override
    public void setMatterFabrics(List<MatterFabric> list) {
        if (mAdapter != null) {
            mAdapter.setData(list);
        }
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

}
