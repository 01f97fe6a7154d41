/*
 * Supplies a persistent phone identifier and the device model string. getPhoneId reads a memory
 * cache, then the KvUtil store under KEY_PHONE_ID, and only when both are empty creates a random
 * UUID and starts tryToGetOAID. If that lookup finds a valid OAID, it later overwrites both the
 * cache and the store. Model lookups prefer a cached or system-property Flyme model and fall back
 * to Build.DEVICE.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.meizu.flyme.openidsdk.OpenIdHelper;

import java.util.UUID;

import rx.Observable;

@SuppressLint("LogNotTimber")
public class DeviceUtil {

    private static final String TAG = "SM_DeviceUtil";
    /**
     * Both the generated UUID and any later OAID are persisted under this key.
     */
    private static final String KEY_PHONE_ID = "key_phone_id";
    /**
     * 未授权的OAID
     */
    private static final String sUnAuthorizedOAID = "00000000000000000000000000000000";
    /**
     * In-memory phone id, which tryToGetOAID's subscriber may replace after getPhoneId has already
     * returned.
     */
    private static String sPhoneId;

    /**
     * Persists the UUID before returning it, so later processes read it back instead of generating
     * another.
     */
    private static String generatePhoneIdByUUID() {
        String uniqueID = UUID.randomUUID().toString();
        KvUtil.encode(KEY_PHONE_ID, uniqueID);
        LogUtil.i(TAG, "generated PhoneId : " + uniqueID);
        return uniqueID;
    }

    private static String getDeviceModel() {
        return Build.DEVICE;
    }

    /**
     * A null stored value means not cached. The property is stored only when non-null, so a
     * missing property is read again on every call.
     */
    public static String getFlymeModel() {
        String model = SharedUtil.getString("flyme_model", null);
        // 未缓存时从系统属性读取并缓存
        if (model == null) {
            model = SystemProperties.get("ro.product.flyme.model", null);
            if (model != null) {
                SharedUtil.setString("flyme_model", model);
            }
        }
        return model;
    }

    /**
     * Falls back to Build.DEVICE when the Flyme model is null or empty; any exception yields an
     * empty string.
     */
    public static String getFlymeOrDeviceModel() {
        String model = "";
        try {
            model = getFlymeModel();
            if (model == null || model.length() <= 0) {
                model = getDeviceModel();
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            model = "";
        }
        return model;
    }

    /**
     * The first call on a fresh install returns the UUID even if the OAID lookup replaces it
     * later, so callers may see two different ids. Exceptions are logged and the current sPhoneId,
     * possibly null, is returned.
     */
    public static String getPhoneId() {
        try {
            if (TextUtils.isEmpty(sPhoneId)) {
                if (TextUtils.isEmpty(sPhoneId = KvUtil.decodeString(KEY_PHONE_ID))) {
                    sPhoneId = generatePhoneIdByUUID();
                    // 尝试获取OAID 作为phoneId
                    tryToGetOAID();
                }
            }
            LogUtil.i(TAG, "get PhoneId : " + sPhoneId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sPhoneId;
    }

    public static boolean isFlymeOs() {
        boolean isFlymeOs;
        try {
            String flymeModel = getFlymeModel();
            isFlymeOs = (flymeModel != null && flymeModel.length() > 0);
        } catch (Exception e) {
            isFlymeOs = false;
            Log.w(TAG, "isFlymeOs: " + e.getMessage());
        }
        return isFlymeOs;
    }

    /**
     * 尝试获取手机的OAID
     */
    public static void tryToGetOAID(){
        // Looks up the OAID on WorkerScheduler.IO.GET and handles the result on
        // WorkerScheduler.AndroidMain.GET; empty or unauthorized values map to null and change
        // nothing.
        Observable.just(0)
                .map(aVoid -> {
                    String oaid = OpenIdHelper.getOAID(UtilContext.getContext());
                    Log.i(TAG, "getOAID = " + oaid);
                    if (sUnAuthorizedOAID.equals(oaid) || TextUtils.isEmpty(oaid)) {
                        return null;
                    } else {
                        return oaid;
                    }
                })
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(oaid -> {
                    // A valid OAID replaces sPhoneId and is stored, so the next process starts
                    // from the OAID as well.
                    if (oaid != null) {
                        sPhoneId = oaid;
                        KvUtil.encode(KEY_PHONE_ID, oaid);
                    }
                });
    }
}
