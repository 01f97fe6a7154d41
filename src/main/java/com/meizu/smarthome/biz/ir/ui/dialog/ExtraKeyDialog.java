/*
 * Shows a bottom sheet grid of extra air conditioner keys, three per row, and passes each tapped
 * key to the caller's listener. show builds the dialog with the current air state and listener,
 * puts the key list in the arguments and displays it. When the view is created, initData reads the
 * keys back and initView gives them, with the air state, to ExtraKeyListAdapter.
 * onUpdateButtonState later pushes new air states on to the adapter.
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
import androidx.recyclerview.widget.RecyclerView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.bean.IrAirState;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.biz.ir.ui.adapter.ExtraKeyListAdapter;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 空调扩展键盘弹窗
 */
public class ExtraKeyDialog extends BaseBottomSheetDialogFragment {

    private static final String TAG = "SM_ExtraKeyDialog";
    private static final String KEY_EXTRA_KEYS = "key_extra_keys";

    /**
     * initData replaces this with the list from the arguments. Click positions index into it, so
     * it must be the same list the adapter was given.
     */
    private List<RemoteKey> mKeyList = new ArrayList<>();
    private AppRecyclerView mRecyclerView;
    private ExtraKeyListAdapter mAdapter;
    private ExtraKeyDialog.OnKeyClickListener mListener;
    /**
     * Kept so that a state set before the view exists still reaches the adapter in initView.
     */
    private IrAirState irAirState;//空调状态实体

    /**
     * Only extraKeys goes into the arguments. The air state and listener live in fields, so an
     * instance rebuilt through the no-arg constructor has neither and closes itself.
     */
    public static DialogFragment show(IrAirState irAirState,FragmentManager fragmentManager, ArrayList<RemoteKey> extraKeys, OnKeyClickListener listener) {
        ExtraKeyDialog dialog = new ExtraKeyDialog(irAirState);
        dialog.setOnKeyClickListener(listener);
        Bundle arg = new Bundle();
        arg.putParcelableArrayList(KEY_EXTRA_KEYS, extraKeys);
        dialog.setArguments(arg);
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    /**
     * Used by the framework to recreate the fragment from saved state.
     */
    public ExtraKeyDialog() {

    }

    public ExtraKeyDialog(IrAirState airState) {
        this.irAirState=airState;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_extra_key, container, false);
    }

    /**
     * 更新按键状态
     *
     * @param irAirState 空调状态实体
     */
    public void onUpdateButtonState(IrAirState irAirState) {
        // Stored even when the adapter is null, so a later initView passes this latest state.
        this.irAirState = irAirState;
        if (mAdapter != null) {
            mAdapter.onUpdateButtonState(irAirState);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt on recreation, the dialog has no listener or air state: it closes, and the extra
        // key button opens it anew.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return;
        }
        initData();
        initView(view);
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.rv_extra_key);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mAdapter = new ExtraKeyListAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener((parent, view1, position, id) -> {
            // Positions outside the key list are dropped before indexing into it.
            if (position < 0 || position >= mKeyList.size()) {
                return;
            }
            if (mListener != null) {
                RemoteKey key = mKeyList.get(position);
                mListener.onKeyClick(key);
            }
        });
        // Given after the click listener is in place; later state changes arrive through
        // onUpdateButtonState.
        mAdapter.setData(mKeyList,irAirState);
    }

    public void setOnKeyClickListener(ExtraKeyDialog.OnKeyClickListener listener) {
        mListener = listener;
    }

    private void initData() {
        Bundle arg = getArguments();
        // An empty Bundle is used when no arguments were set; getParcelableArrayList then returns
        // null for the missing key.
        if (arg == null) {
            arg = new Bundle();
        }
        mKeyList = arg.getParcelableArrayList(KEY_EXTRA_KEYS);
    }

    public interface OnKeyClickListener {
        void onKeyClick(RemoteKey key);
    }
}
