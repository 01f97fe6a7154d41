package com.meizu.iot.sdk.account;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Receives the signed-in user's info requested by FlymeEnviroment.requestUserInfo: keeps it in the
 * environment's cached fields and tells the user-info listeners. An error leaves the cache as it is.
 */
final class UserInfoCallback implements com.meizu.account.oauth.MzAuthenticator.UserInfoListener {

    private final FlymeEnviroment mEnv;

    UserInfoCallback(FlymeEnviroment env) {
        mEnv = env;
    }

    @Override
    public void onUserInfo(String userInfoJson) {
        FlymeEnviroment.RequestedUserInfo info;
        try {
            info = new Gson().fromJson(userInfoJson, FlymeEnviroment.RequestedUserInfo.class);
        } catch (JsonParseException e) {
            mEnv.log("getUserInfo, bad user info: " + e.getMessage());
            return;
        }
        if (info == null) {
            mEnv.log("getUserInfo, empty user info");
            return;
        }
        mEnv.logv("getUserInfo: " + info);
        mEnv.mUserInfo = info;
        mEnv.setFlymeUName(info.nickname);
        mEnv.mFlymePhoneNumber = info.phone;
        mEnv.mFlymeAccount = info.flyme;
        mEnv.mFlymeUserIcon = info.icon;
        mEnv.notifyUserInfoChange(info);
    }

    @Override
    public void onError(String error) {
        mEnv.log("getUserInfo error: " + error);
    }
}
