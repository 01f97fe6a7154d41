/*
 * Keeps the signed-in account's tokens, business id, login type and user profile in KvUtil
 * storage, and announces login, logout and token refresh to the rest of the app. The first time
 * the object is used, its init block moves any values left in SharedUtil into KvUtil. Each do*
 * method writes storage before it sends its local broadcast. The getters read KvUtil on every call
 * and keep no cached copy.
 */
package com.meizu.smarthome.manager

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.jeremyliao.liveeventbus.LiveEventBus
import com.meizu.smarthome.auth.AuthProvider
import com.meizu.smarthome.bean.UserInfoBean
import com.meizu.smarthome.event.custom.PhoneUpdateEvent
import com.meizu.smarthome.iot.mesh.MeshNetworkManager
import com.meizu.smarthome.report.Reporter
import com.meizu.smarthome.util.KvUtil
import com.meizu.smarthome.util.LogUtil
import com.meizu.smarthome.util.SharedUtil

/**
 * 统一账号状态管理
 * 职责：存储 / 读取 token、broadcast 登录 / 登出事件、清理本地数据
 * 不做：网络请求、UI 更新
 */
object AccountStore {

    private const val TAG = "SM_AccountStore"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_BIZ_ID = "biz_uid"
    private const val KEY_USER_INFO = "user_info"
    private const val KEY_IS_FLYME_LOGIN = "is_flyme_login"

    // 将旧版 SharedPreferences 中的账号数据迁移到 KvUtil
    init {
        val accessToken = SharedUtil.getString(KEY_ACCESS_TOKEN, null)
        val refreshToken = SharedUtil.getString(KEY_REFRESH_TOKEN, null)
        val bizId = SharedUtil.getString(KEY_BIZ_ID, null)
        val userInfo = SharedUtil.getString(KEY_USER_INFO, null)
        // User info is stored as JSON text. A blank string or a parse failure leaves it null, so
        // it is not moved and its SharedUtil entry is kept.
        val oldUserInfo = if (userInfo.isNullOrEmpty()) null else try {
            FlymeAccountManager.GSON.fromJson(userInfo, UserInfoBean::class.java)
        } catch (e: Exception) {
            LogUtil.e(TAG, "getSavedUserInfo error: ", e)
            null
        }
        // Moving either token also sets the Flyme-login flag to true.
        if (getAccessToken().isNullOrEmpty() && accessToken != null) {
            KvUtil.encode(KEY_ACCESS_TOKEN, accessToken)
            KvUtil.encode(KEY_IS_FLYME_LOGIN, true)
            SharedUtil.setString(KEY_ACCESS_TOKEN, null)
        }
        if (getRefreshToken().isNullOrEmpty() && refreshToken != null) {
            KvUtil.encode(KEY_REFRESH_TOKEN, refreshToken)
            KvUtil.encode(KEY_IS_FLYME_LOGIN, true)
            SharedUtil.setString(KEY_REFRESH_TOKEN, null)
        }
        if (getBizId().isEmpty() && bizId != null) {
            KvUtil.encode(KEY_BIZ_ID, bizId)
            SharedUtil.setString(KEY_BIZ_ID, null)
        }
        if (getUserInfo() == null && oldUserInfo != null) {
            saveUserInfo(oldUserInfo)
            SharedUtil.setString(KEY_USER_INFO, null)
        }
    }

    /**
     * 登录成功
     * 1. 存 token
     * 2. broadcast ACTION_ON_LOGIN
     */
    fun doLogin(context: Context, refreshToken: String, accessToken: String, bizId: String, isFlymeLogin: Boolean) {
        // All four values are written before the ON_LOGIN broadcast, so a receiver that calls
        // getAccessToken or getBizId already gets the new account.
        KvUtil.encode(KEY_ACCESS_TOKEN, accessToken)
        KvUtil.encode(KEY_REFRESH_TOKEN, refreshToken)
        KvUtil.encode(KEY_BIZ_ID, bizId)
        KvUtil.encode(KEY_IS_FLYME_LOGIN, isFlymeLogin)
        LogUtil.i(TAG, "Broadcast ACTION_ON_LOGIN")
        val intent = Intent("com.meizu.smarthome.action.ON_LOGIN")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        AuthProvider.notifyUpdate(context, 2)
        Reporter.setUserId(bizId)
    }

    /**
     * 登出
     * 1. 清理本地存储中的账号信息
     * 2. broadcast ACTION_ON_LOGOUT
     */

    fun doLogout(context: Context) {
        // Every stored key, user info included, is cleared before the mesh network and reporter
        // user id are reset and ON_LOGOUT is sent.
        KvUtil.encode(KEY_REFRESH_TOKEN, null)
        KvUtil.encode(KEY_ACCESS_TOKEN, null)
        KvUtil.encode(KEY_BIZ_ID, null)
        KvUtil.encode(KEY_USER_INFO, null)
        KvUtil.encode(KEY_IS_FLYME_LOGIN, null)
        MeshNetworkManager.clear()
        Reporter.clearUserId()
        LogUtil.i(TAG, "Broadcast ACTION_ON_LOGOUT")
        val intent = Intent("com.meizu.smarthome.action.ON_LOGOUT")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        AuthProvider.notifyUpdate(context, 2)
    }

    /**
     * token 刷新
     * 1. 存 token
     * 2. broadcast ACTION_ON_TOKEN_REFRESH
     */
    fun doTokenRefresh(context: Context, refreshToken: String, accessToken: String) {
        // Only the two tokens change; bizId, user info and the Flyme-login flag stay as they were.
        // Unlike login and logout, no AuthProvider update is sent.
        KvUtil.encode(KEY_ACCESS_TOKEN, accessToken)
        KvUtil.encode(KEY_REFRESH_TOKEN, refreshToken)
        LogUtil.i(TAG, "Broadcast ACTION_ON_TOKEN_REFRESH")
        val intent = Intent("com.meizu.smarthome.action.ON_TOKEN_REFRESH")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    fun getAccessToken(): String? {
        return KvUtil.decodeString(KEY_ACCESS_TOKEN)
    }

    /**
     * 更新 bizId
     */
    fun saveBizId(bizId: String) {
        KvUtil.encode(KEY_BIZ_ID, bizId)
    }

    fun updatePhone(newPhone: String) {
        // If no user info is stored, the new phone is not saved anywhere, but the phone_update
        // event is still posted.
        getUserInfo()?.apply {
            setPhone(newPhone)
            saveUserInfo(this)
        }
        LiveEventBus.get("phone_update", PhoneUpdateEvent::class.java).post(PhoneUpdateEvent(newPhone))
    }

    fun getRefreshToken(): String? {
        return KvUtil.decodeString(KEY_REFRESH_TOKEN)
    }

    fun getBizId(): String {
        // A missing id comes back as an empty string instead of null, which is the case the
        // migration checks with isEmpty.
        return KvUtil.decodeString(KEY_BIZ_ID) ?: ""
    }

    fun isFlymeLogin(): Boolean {
        return KvUtil.decodeBoolean(KEY_IS_FLYME_LOGIN)
    }

    fun getUserInfo(): UserInfoBean? {
        return KvUtil.decodeParcelable(KEY_USER_INFO, UserInfoBean::class.java)
    }


    fun saveUserInfo(userInfo: UserInfoBean?) {
        KvUtil.encodeParcelable(KEY_USER_INFO, userInfo)
    }

}
