/*
 * Wraps the account endpoints of apiService as suspend functions: login, token refresh, account
 * info, verify codes, password and phone changes, and account deletion. There is also a local
 * password-strength check. Each call collects the device id from DeviceUtil, a signature from
 * sign, the current time and the app version name and code. It subscribes the RxJava request on
 * the IO scheduler, with callbacks on the Android main scheduler, and resumes the suspended
 * coroutine from the success or the error callback. Results use an integer status: 0 for success,
 * the server's code for a rejection, and a fixed local code when the request itself errors. Both
 * login calls also store user fields through AccountStore.
 */
package com.meizu.smarthome.manager

import android.app.Application
import com.meizu.smarthome.SmartHomeApp
import com.meizu.smarthome.bean.AccountInfo
import com.meizu.smarthome.bean.LoginResult
import com.meizu.smarthome.bean.RefreshTokenResult
import com.meizu.smarthome.bean.UserInfoBean
import com.meizu.smarthome.net.NetApiManager
import com.meizu.smarthome.util.AppUtil
import com.meizu.smarthome.util.DeviceUtil
import com.meizu.smarthome.util.Md5Util
import com.meizu.smarthome.util.WorkerScheduler
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Singleton whose app and apiService are resolved when the object is first accessed, so
 * SmartHomeApp.getApp() must already return the application by then.
 */
object AccountManager {

    private val app: Application = SmartHomeApp.getApp();
    private var apiService = NetApiManager.getInstance(app).apiService

    const val VERIFY_TYPE_REGISTER = 1// 注册
    const val VERIFY_TYPE_MODIFY_PASSWORD = 2 //修改密码
    const val VERIFY_TYPE_MODIFY_PHONE = 3 // 修改手机号
    const val VERIFY_TYPE_DELETE_ACCOUNT = 4 // 注销账号

    /**
     * 请求时的签名
     *
     * @param imei :手机imei
     */
    private fun sign(imei: String): String {
        // Passes the device id and a fixed salt to Md5Util.getSign. Each request sends this value
        // next to the same imei it was computed from, so both come from one
        // DeviceUtil.getPhoneId() call.
        return Md5Util.getSign(imei, "YOUR_SIGN_SALT")
    }


    suspend fun getAccountInfo(accessToken: String): Pair<Int, AccountInfo?> = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        // Epoch milliseconds taken just before the request is built.
        val time = System.currentTimeMillis()
        apiService.getAccountInfo(accessToken, sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app))
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                // A response without a parsed body is reported with the server's own code. So a
                // body-less response whose code is 0 still gives (0, null), and callers must check
                // the second value too.
                if (it.typedValue == null) {
                    continuation.resume(it.code to null)
                } else {
                    continuation.resume(0 to it.typedValue)
                }
            }, {
                it.printStackTrace()
                // Any thrown error, network or parsing, is reported as status 5 with no data.
                continuation.resume(5 to null)
            })
    }


    suspend fun refreshToken(): Pair<Int, RefreshTokenResult?> = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        // Unlike getAccountInfo, the token comes from FlymeAccountManager rather than from the
        // caller.
        val refreshToken = FlymeAccountManager.getRefreshToken()
        val time = System.currentTimeMillis()
        apiService.refreshToken(refreshToken, sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app))
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                if (it.typedValue == null) {
                    continuation.resume(it.code to null)
                } else {
                    continuation.resume(0 to it.typedValue)
                }
            }, {
                it.printStackTrace()
                continuation.resume(5 to null)
            })
    }


    /**
     *
     * @param phone 手机号
     * @param code 验证码
     */
    suspend fun loginByCode(phone: String, code: String): Pair<Int, LoginResult?> = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val time = System.currentTimeMillis()
        apiService.loginByCode(sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
            phone, code)
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                val data = it.typedValue
                // Login counts as successful only when a body exists and both tokens are
                // non-empty. A body with an empty refreshToken, for example, gives (server code,
                // null).
                val result = if (data == null ||
                    data.accessToken.isEmpty() ||
                    data.refreshToken.isEmpty()
                ) {
                    it.code to null
                } else {
                    0 to it.typedValue
                }
                // User info is stored whenever a body arrives, even when empty tokens make the
                // call report failure.
                if (data != null) {
                    AccountStore.saveUserInfo(
                        UserInfoBean(data.phone, data.flymeUserName, data.bizId, data.useWelnonexDays)
                    )
                }
                continuation.resume(result)
            }, {
                it.printStackTrace()
                continuation.resume(5 to null)
            })
    }

    /**
     * 重置密码
     *
     * @param newPassword 新密码
     * @param phone 手机号，为 null 时使用已保存的 token
     */
    suspend fun resetPassword(newPassword: String, phone: String?): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        // Read before branching, but only the phone == null path sends it.
        val token = FlymeAccountManager.getSavedToken()
        // With a phone number the request goes to resetPassword2, identified by that phone;
        // without one it goes to resetPassword, authorised by the saved token. Both send the MD5
        // hex of the new password's UTF-8 bytes rather than the plain text.
        if (phone != null) {
            val time = System.currentTimeMillis()
            apiService.resetPassword2(
                sign, imei, time,
                AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
                Md5Util.md5Hex(newPassword.toByteArray()), phone)
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe({
                    // Status 0 when the server reports success, otherwise the server's code; the
                    // error callback uses 5.
                    continuation.resume(if (it.isSucceed) 0 else it.code)
                }, {
                    it.printStackTrace()
                    continuation.resume(5)
                })
        } else {
            val time = System.currentTimeMillis()
            apiService.resetPassword(
                token, sign, imei, time,
                AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
                Md5Util.md5Hex(newPassword.toByteArray()))
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe({
                    continuation.resume(if (it.isSucceed) 0 else it.code)
                }, {
                    it.printStackTrace()
                    continuation.resume(5)
                })
        }
    }

    suspend fun checkPassword(password: String): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        // Checks the password against the account of the saved token, sending only its MD5 hex.
        val token = FlymeAccountManager.getSavedToken()

        val time = System.currentTimeMillis()
        apiService.checkPassword(token, sign, imei, time, AppUtil.getMyVersionName(app),
            AppUtil.getMyVersionCode(app), Md5Util.md5Hex(password.toByteArray()))
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                continuation.resume(5)
            })
    }

    suspend fun sendVerifyCode(token: String, phone: String, type: Int): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val time = System.currentTimeMillis()
        apiService.sendVerifyCode(
            sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
            token, "android", phone, type)
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                // This call reports a thrown error as 4, not the 5 used by the other methods.
                continuation.resume(4)
            })
    }

    suspend fun checkVerifyCode(phone: String, code: String): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val time = System.currentTimeMillis()
        apiService.checkVerifyCode(sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
            phone, code)
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                // Checks the code against the phone alone; no token is sent.
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                continuation.resume(5)
            })
    }

    suspend fun modifyPhone(accessToken: String, newPhone: String, code: String): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val time = System.currentTimeMillis()
        // Uses the caller's access token; the new phone and its code go as the last two arguments.
        apiService.modifyPhone(accessToken, sign, imei, time, AppUtil.getMyVersionName(app),
            AppUtil.getMyVersionCode(app), newPhone, code)
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                continuation.resume(5)
            })
    }

    suspend fun deleteAccountByCode(code: String): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val token = FlymeAccountManager.getSavedToken()
        val time = System.currentTimeMillis()
        // Authorised by the saved token; the verify code is sent with the fixed platform string
        // "android".
        apiService.deleteAccountByCode(token, sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), code, "android")
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                continuation.resume(5)
            })
    }

    suspend fun deleteAccountByToken(token: String): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val accessToken = FlymeAccountManager.getSavedToken()
        val time = System.currentTimeMillis()
        // Sends two tokens: the saved access token first, for authorisation, and the caller's
        // token as a separate argument after the version fields.
        apiService.deleteAccountByToken(accessToken, sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app), token, "android")
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                continuation.resume(5)
            })
    }

    /**
     * 密码必须是8到16位之间，必须包含大写字母、小写字母、数字以及特殊字符中的两种
     */
    fun isValidPassword(password: String?): Boolean {
        // Null and empty input are both rejected before any length or pattern check.
        if (password.isNullOrEmpty()) {
            return false
        }
        // Length is counted in UTF-16 chars, and both 8 and 16 are accepted.
        if (password.length < 8 || password.length > 16) {
            return false
        }
        // Counts how many of four classes appear at least once: digits, ASCII uppercase, ASCII
        // lowercase and the listed punctuation. Other characters, such as spaces, add nothing but
        // do not cause rejection.
        var charCount = 0
        if (Regex(".*\\d+.*").containsMatchIn(password)) {
            charCount ++
        }
        if (Regex(".*[A-Z]+.*").containsMatchIn(password)) {
            charCount ++
        }
        if (Regex(".*[a-z]+.*").containsMatchIn(password)) {
            charCount ++
        }
        if (Regex(".*[~!@#\$%^&*()\\-=_+|<>,.?/:;'\\[\\]{}\"]+.*").containsMatchIn(password)) {
            charCount ++
        }
        // At least two classes are needed. "abcdefgh" has only lowercase, so its count is 1 and it
        // is rejected. "abcdefg1" adds a digit for a count of 2 and is accepted, and "Abcdefg1!"
        // reaches 4.
        if (charCount < 2)
            return false
        return true
    }

    suspend fun setPassword(accessToken: String, newPassword: String): Int = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val time = System.currentTimeMillis()
        // Sends to the modifyPassword endpoint with the caller's access token, whereas
        // checkPassword and the no-phone path of resetPassword read the saved token.
        apiService.modifyPassword(accessToken, sign, imei, time, AppUtil.getMyVersionName(app),
            AppUtil.getMyVersionCode(app), Md5Util.md5Hex(newPassword.toByteArray()))
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                continuation.resume(if (it.isSucceed) 0 else it.code)
            }, {
                it.printStackTrace()
                continuation.resume(5)
            })
    }

    /**
     * 密码登录
     * @param phone 手机号
     * @param password 密码
     */
    suspend fun loginByPassword(phone: String, password: String): Pair<Int, LoginResult?> = suspendCoroutine { continuation ->
        val imei = DeviceUtil.getPhoneId()
        val sign = sign(imei)
        val time = System.currentTimeMillis()
        apiService.loginByPassword(sign, imei, time,
            AppUtil.getMyVersionName(app), AppUtil.getMyVersionCode(app),
            phone, Md5Util.md5Hex(password.toByteArray()))
            .subscribeOn(WorkerScheduler.IO.GET)
            .observeOn(WorkerScheduler.AndroidMain.GET)
            .subscribe({
                val result = it.typedValue
                // Same rule as loginByCode: a body plus two non-empty tokens.
                val success = result != null && result.accessToken.isNotEmpty() && result.refreshToken.isNotEmpty()
                    // Saved whenever a body exists, before success is known, so a failed login can
                    // still overwrite the stored user fields.
                    if (result != null) {
                        AccountStore.saveUserInfo(
                            UserInfoBean(result.phone, result.flymeUserName, result.bizId, result.useWelnonexDays)
                        )
                    }
                // Gives the same (0, data) or (server code, null) shape as loginByCode.
                val response = if (success) 0 to result else it.code to null
                continuation.resume(response)
            }, {
                it.printStackTrace()
                // A thrown error becomes (5, null), matching the other Pair-returning calls.
                continuation.resume(5 to null)
            })
    }

}
