/*
 * Shows the signed-in account's nickname, avatar and an account id, with actions to log out or
 * delete the account. onCreate inflates the layout, binds the three views and the click listeners,
 * and then calls loadAndShow, which reads saved account data from FlymeAccountManager and passes
 * it to onUserInfoLoaded. Logout goes through a confirmation dialog kept in mLogoutDialog. The
 * dialog's result callback clears that field, and onDestroy dismisses whatever dialog is still
 * open. Delete-account only opens a separate screen.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.DeleteAccountActivity;
import com.meizu.smarthome.bean.UserInfoBean;
import com.meizu.smarthome.dialog.ConfirmDialog;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

@SuppressLint("LogNotTimber")
public class UserInfoActivity extends BaseActivity {
    private static final String TAG = "SM_UserInfoActivity";

    private Dialog mLogoutDialog;
    private TextView mNickName;
    private RemoteUriImageView mHeadIcon;
    private TextView mUserId;

    /**
     * Prefers the biz id and falls back to the uid when the biz id is null or empty. For example,
     * a null biz id with uid "42" shows "42".
     */
    private static void loadAndShow(UserInfoActivity activity) {
        UserInfoBean userInfo = FlymeAccountManager.getSavedUserInfo();
        String bizId = FlymeAccountManager.getBizId();
        String uid = FlymeAccountManager.getUid();
        // This writes straight into the bound views, so it may only run after onCreate has looked
        // them up.
        activity.onUserInfoLoaded(userInfo, TextUtils.isEmpty(bizId) ? uid : bizId);
    }

    public static Intent makeIntent(Context context) {
        return new Intent(context, UserInfoActivity.class);
    }

    private void onClickDeleteAccount() {
        ActivityJumpUtils.startActivitySafely(this, DeleteAccountActivity.makeIntent(this));
    }

    private void onClickLogout() {
        // An earlier dialog is dismissed before a new one is shown, so a second tap cannot leave
        // an untracked dialog on screen.
        if (mLogoutDialog != null) {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
        Log.i(TAG, "Show LogoutDialog");
        mLogoutDialog = ConfirmDialog.show(this,
                getString(R.string.logout_account),
                getString(R.string.confirm_logout_account),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (confirmed) -> {
                    // The field is cleared on every result, so onDestroy never dismisses a dialog
                    // that has already closed. Only a confirmed result logs out and closes this
                    // screen.
                    mLogoutDialog = null;
                    Log.i(TAG, "On LogoutDialog dismiss");
                    if (confirmed) {
                        FlymeAccountManager.doLogout(this, true);
                        finish();
                    }
                });
    }

    /**
     * A null userInfo leaves the nickname empty and passes a null icon. The icon string is parsed
     * only when it is non-null.
     */
    private void onUserInfoLoaded(@Nullable UserInfoBean userInfo, String ensuredUserId) {
        String nickname = null;
        Uri icon = null;
        if (userInfo != null) {
            nickname = userInfo.nickname;
        }
        if (userInfo != null && userInfo.icon != null) {
            icon = Uri.parse(userInfo.icon);
        }
        mNickName.setText(nickname);
        // The default user icon resource is passed as the placeholder argument alongside the
        // possibly null Uri.
        mHeadIcon.setUriWithPlaceHolder(icon, R.drawable.setting_user_icon_default);
        mUserId.setText(ensuredUserId);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.personal_info);
        }

        View root = findViewById(R.id.root);
        mHeadIcon = root.findViewById(R.id.head_icon_img);
        mNickName = root.findViewById(R.id.nick_name);
        mUserId = root.findViewById(R.id.user_id);
        root.findViewById(R.id.logout_account)
                .setOnClickListener(v -> onClickLogout());

        findViewById(R.id.delete_account)
                .setOnClickListener(v -> onClickDeleteAccount());

        loadAndShow(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing while the activity is destroyed is dismissed here so it does not
        // outlive its window.
        if (mLogoutDialog != null) {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up button behaves like back. Any other item returns false, so it is
        // left for other handlers.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

}
