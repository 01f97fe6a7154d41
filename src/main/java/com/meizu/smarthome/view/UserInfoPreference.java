/*
 * Shows the signed-in user in a preference row with its own layout: the name from UserInfoBean
 * with the ic_avatar image, or the not-logged-in text with a default icon when no user is set.
 * onBindView caches the row's views and then calls updateUI, and setUserInfo stores the bean and
 * calls updateUI too. On API 26 and later the row gets its own click listener that calls
 * Preference's performClick(PreferenceScreen) by reflection on the parent screen.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.flyme.sdk.ReflectionCache;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.util.StringUtil;

import java.lang.reflect.Method;

/**
 * 用户信息 Preference
 */

@SuppressLint("LogNotTimber")
public class UserInfoPreference extends Preference {
    private static final String TAG = "SM_UserInfoPreference";

    private TextView mTitle;
    private TextView mSummary;
    private ImageView mIcon;
    private UserInfoBean mUserInfo;

    public UserInfoPreference(Context context) {    //构造函数在初始化的时候调用
        super(context);
        init(context);
    }

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UserInfoPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        setLayoutResource(R.layout.user_info_preference_item);
    }

    private void updateUI() {

        // Before the first bind the views are null, so setUserInfo only stores the bean and
        // onBindView applies it later.
        if (mTitle == null || mIcon == null || mSummary == null) {
            return;
        }
        //需要更新当前页面的UI
        if (mUserInfo != null) {
            mTitle.setText(mUserInfo.getShowName());
            mIcon.setImageResource(R.drawable.ic_avatar);
        } else {
            mTitle.setText(StringUtil.getString(R.string.txt_not_login));
            mIcon.setImageResource(R.drawable.setting_user_icon_default);
        }

    }


    public UserInfoBean getUserInfo() {
        return mUserInfo;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mIcon = (ImageView) view.findViewById(R.id.icon);
        mTitle = (TextView) view.findViewById(R.id.title);
        mSummary = (TextView) view.findViewById(R.id.summary);

        // On API 26 and up the row background and click are set here; a parent that is not a
        // PreferenceScreen makes the click do nothing, and reflection failures are logged rather
        // than thrown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            view.setBackgroundResource(R.drawable.mz_list_selector_background);
            view.setOnClickListener(v -> {
                PreferenceGroup parent = getParent();
                if (!(parent instanceof PreferenceScreen)) {
                    return;
                }
                try {
                    // 获取用反射获取类的方法
                    Method clickMethod = ReflectionCache.build().getMethod(Preference.class, "performClick", PreferenceScreen.class);
                    if(clickMethod != null) {
                        clickMethod.invoke(this, (PreferenceScreen) parent);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "OnClick error: " + e.getMessage());
                }

            });
        }

        updateUI();
    }

    @Override
    protected void onClick() {
        // Logs the title and then keeps the base click behaviour.
        Log.i(TAG, "onClick: " + getTitle());
        super.onClick();
    }

    public void setUserInfo(UserInfoBean userInfo) {
        mUserInfo = userInfo;
        updateUI();
    }
}
