/*
 * Shows a bottom sheet grid of remote control categories, three per row, and reports the one the
 * user picks. onViewCreated builds the grid and adapter, then fills it with a fixed list of eight
 * categories, each a string-resource name paired with a type code. A tap forwards the category to
 * the listener given to show when its type is a handled code, and shows a toast otherwise. The
 * cancel button closes the dialog.
 */
package com.meizu.smarthome.biz.ir.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.meizu.smarthome.biz.ir.bean.RemoteCategory;
import com.meizu.smarthome.biz.ir.ui.SpaceItemDecoration;
import com.meizu.smarthome.biz.ir.ui.adapter.IrCategoryListAdapter;
import com.meizu.smarthome.ir.R;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程控制类型选择弹窗
 */
public class IrCategoryDialog extends BaseBottomSheetDialogFragment {

    private final static String TAG = "SM_IrCategoryDialog";

    private AppRecyclerView mRecyclerView;
    private List<RemoteCategory> mCategoryList = new ArrayList<>();
    private IrCategoryListAdapter mAdapter;
    /**
     * Held only in a field, not in arguments, so an instance recreated by the framework has no
     * listener and taps on handled categories do nothing.
     */
    private IrCategoryDialog.OnClickListener mListener;

    public static DialogFragment show(FragmentManager fragmentManager, IrCategoryDialog.OnClickListener listener) {
        IrCategoryDialog dialog = new IrCategoryDialog();
        dialog.setOnClickListener(listener);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    /**
     * Used by the framework to recreate the fragment.
     */
    public IrCategoryDialog() {

    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(com.meizu.smarthome.R.layout.dialog_ir_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: loadAndShow calls mAdapter.setData, so initView must create the adapter
        // first.
        initView(view);
        loadAndShow();
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(com.meizu.smarthome.R.id.rv_category);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mAdapter = new IrCategoryListAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        //关闭过度滚动
        mRecyclerView.setOverScrollEnable(false);
        //设置样式
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(10, 3));
        // The handled cases are the same eight codes assigned in getCategoryData, so every
        // built-in category is forwarded; the toast only appears for a type outside that set.
        mAdapter.setOnItemListener(category -> {
            switch (category.getType()) {
                case 1:
                case 5:
                case 4:
                case 6:
                case 3:
                case 2:
                case 11:
                case 9:
                    if (mListener != null) {
                        mListener.onClick(category);
                    }
                    break;
                default:
                    //暂未开发，不可跳转
                    ToastUtils.showToast(getContext(), "开发中");
                    break;
            }
        });

        // Allowing state loss avoids an exception if the tap arrives after the host has saved its
        // state.
        view.findViewById(com.meizu.smarthome.R.id.btn_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
    }

    private void loadAndShow() {
        // getString needs the fragment attached to a context, which holds once onViewCreated runs.
        mCategoryList = getCategoryData();
        mAdapter.setData(mCategoryList);
    }

    /**
     * List order, not the type code, sets each cell's place in the grid. A new code added here
     * also needs a case in the click switch, or tapping it only shows the toast.
     */
    private List<RemoteCategory> getCategoryData() {
        List<RemoteCategory> result = new ArrayList<>();
        result.add(new RemoteCategory(getString(R.string.ir_air_cond), 2));
        result.add(new RemoteCategory(getString(R.string.ir_tv), 1));
        result.add(new RemoteCategory(getString(R.string.ir_stb), 5));
        result.add(new RemoteCategory(getString(R.string.ir_ott_box), 11));
        result.add(new RemoteCategory(getString(R.string.ir_fan), 3));
        result.add(new RemoteCategory(getString(R.string.ir_amplifier), 9));
        result.add(new RemoteCategory(getString(R.string.ir_dvd), 6));
        result.add(new RemoteCategory(getString(R.string.ir_projector), 4));
        return result;
    }

    public void setOnClickListener(IrCategoryDialog.OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {
        void onClick(RemoteCategory category);
    }
}
