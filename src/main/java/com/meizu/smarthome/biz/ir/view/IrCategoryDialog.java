/*
 * Bottom sheet offering a fixed choice of two remote categories, air conditioner and TV, in a
 * two-column grid. show() stores the caller's listener in a field. onViewCreated builds the grid
 * and then fills it. A tap travels from the adapter's callback to that listener.
 */
package com.meizu.smarthome.biz.ir.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.bean.RemoteCategory;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class IrCategoryDialog extends BaseBottomSheetDialogFragment {
    private static final String TAG = "SM_IrCategoryDialog";
    private AppRecyclerView mRecyclerView;
    private IrCategoryListAdapter mAdapter;
    private List<RemoteCategory> mCategoryList = new ArrayList<>();
    /**
     * Held only in this field and not saved with the fragment, so after the system recreates the
     * dialog, taps are ignored.
     */
    private OnClickListener mListener;

    /**
     * Builds a new list on each call, air conditioner (type 2) first and TV (type 1) second;
     * IrCategoryListAdapter picks each icon by these type numbers. getString needs an attached
     * fragment, which holds when this runs from onViewCreated.
     */
    private List<RemoteCategory> getCategoryData() {
        List<RemoteCategory> categoryList = new ArrayList<>();
        RemoteCategory airCategory = new RemoteCategory(getString(R.string.ir_air_cond), 2);
        RemoteCategory tvCategory = new RemoteCategory(getString(R.string.ir_tv), 1);
        categoryList.add(airCategory);
        categoryList.add(tvCategory);
        return categoryList;
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.rv_category);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new IrCategoryListAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOverScrollEnable(false);
        // The null check lets a tap with no listener do nothing.
        mAdapter.setOnItemListener(category -> {
            if (mListener != null) {
                mListener.onClick(category);
            }
        });
    }

    private void loadAndShow() {
        mCategoryList = getCategoryData();
        mAdapter.setData(mCategoryList);
    }

    public static DialogFragment show(final FragmentManager fragmentManager, final OnClickListener listener) {
        final IrCategoryDialog fragment = new IrCategoryDialog();
        fragment.setOnClickListener(listener);
        fragment.show(fragmentManager, TAG);
        return fragment;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ir_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView has to come first, because loadAndShow passes the data to the adapter that
        // initView creates.
        initView(view);
        loadAndShow();
    }

    public interface OnClickListener {
        void onClick(RemoteCategory category);
    }
    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }
}
