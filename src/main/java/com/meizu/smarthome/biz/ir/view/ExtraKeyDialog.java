/*
 * Bottom sheet that lists remote keys in a three-column grid and passes the tapped key to a
 * caller's listener. show() puts the keys into the fragment arguments and the listener into a
 * field. onViewCreated then reads the keys and binds the grid. Because the adapter and the click
 * handler share one list, a grid position maps straight to a key.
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
import com.meizu.smarthome.biz.ir.bean.RemoteKey;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BaseBottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ExtraKeyDialog extends BaseBottomSheetDialogFragment {
    /**
     * Arguments key under which show() stores the key list and initData reads it back.
     */
    private static final String KEY_EXTRA_KEYS = "key_extra_keys";
    private static final String TAG = "SM_ExtraKeyDialog";

    private AppRecyclerView mRecyclerView;
    private ExtraKeyListAdapter mAdapter;
    private List<RemoteKey> mKeyList = new ArrayList<>();
    private ExtraKeyDialog.OnKeyClickListener mListener;

    private void initData() {
        // When the arguments are missing, an empty Bundle stands in, so the lookup below is never
        // made on null.
        Bundle bundle = getArguments() != null ? getArguments() : new Bundle();
        mKeyList = bundle.getParcelableArrayList(KEY_EXTRA_KEYS);
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.rv_extra_key);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        mAdapter = new ExtraKeyListAdapter(getContext());
        mRecyclerView.setAdapter(mAdapter);
        // The position indexes mKeyList, the same list handed to the adapter below; the bounds and
        // null checks turn a stale position or a missing listener into a no-op.
        mRecyclerView.setOnItemClickListener((parent, view1, position, id) -> {
            if (position >= 0 && position < mKeyList.size() && mListener != null) {
                RemoteKey key = mKeyList.get(position);
                mListener.onKeyClick(key);
            }
        });
        mAdapter.setData(mKeyList);
    }
    public static DialogFragment show(final FragmentManager fragmentManager, ArrayList<RemoteKey> keyList, final ExtraKeyDialog.OnKeyClickListener listener) {
        final ExtraKeyDialog fragment = new ExtraKeyDialog();
        // The listener lives only in a field, not in the arguments; a fragment recreated by the
        // system has none, and closes itself.
        fragment.setOnKeyClickListener(listener);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_EXTRA_KEYS, keyList);
        fragment.setArguments(bundle);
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
        return inflater.inflate(R.layout.dialog_extra_key, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt on recreation, the dialog has no listener: it closes.
        if (mListener == null) {
            dismissAllowingStateLoss();
            return;
        }
        // initData has to run first: initView hands mKeyList to the adapter, and the click handler
        // reads it.
        initData();
        initView(view);
    }

    public interface OnKeyClickListener {
        void onKeyClick(RemoteKey key);
    }

    public void setOnKeyClickListener(ExtraKeyDialog.OnKeyClickListener listener) {
        mListener = listener;
    }
}
