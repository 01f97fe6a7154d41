/*
 * Settings tab page. onCreate inflates the tab layout without attaching it to rootView, then adds
 * a new HomeSettingFragment into setting_item_container through the activity's fragment manager.
 * That fragment is returned from onGetSavedFragments and receives onSelected whenever the tab is
 * chosen.
 */
package com.meizu.smarthome;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.smarthome.fragment.HomeSettingFragment;
import com.meizu.smarthome.util.ArrayUtil;

import flyme.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

public class SettingTabContainer extends TabViewContainer {

    private HomeSettingFragment mHomeSettingFragment;

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;
    private final FrameLayout mMenuContainer;

    public SettingTabContainer(Context context, FrameLayout menuContainer) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mMenuContainer = menuContainer;
    }

    @Override
    protected View onCreate(ViewGroup rootView) {
        // mContext must be an AppCompatActivity; any other Context makes this cast throw
        // ClassCastException.
        Activity activity = (AppCompatActivity) mContext;
        final View view = mLayoutInflater.inflate(R.layout.tab_view_setting, rootView, false);

        mHomeSettingFragment = new HomeSettingFragment();
        // Each onCreate call creates and adds a fresh fragment and replaces the reference kept in
        // mHomeSettingFragment.
        activity.getFragmentManager().beginTransaction().
                add(R.id.setting_item_container, mHomeSettingFragment, null).commit();

        return view;
    }

    @Override
    protected ArrayList<Object> onGetSavedFragments() {
        // Before onCreate has run there is no fragment, so null is returned, the same as the base
        // default.
        if (mHomeSettingFragment != null) {
            return ArrayUtil.asList(new Object[]{mHomeSettingFragment});
        }
        return null;
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        // The getActivity check skips the forward while the fragment is not attached, for example
        // when selection comes before the asynchronously committed transaction has executed.
        if (mHomeSettingFragment != null && mHomeSettingFragment.getActivity() != null) {
            mHomeSettingFragment.onSelected();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
