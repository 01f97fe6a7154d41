/*
 * Asks the server for the latest app version on the IO scheduler and passes the result to a
 * callback on the Android main scheduler. A response with code 200 and non-null info is returned
 * with hasNewVersion set; any other response, or an error, gives the callback null.
 */
package com.meizu.smarthome.manager;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.meizu.smarthome.bean.UpdateBean;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.VersionUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import rx.functions.Action1;

@SuppressLint("LogNotTimber")
public class CheckUpdateManager {
    private static final String TAG = "SM_"+CheckUpdateManager.class.getSimpleName();

    public static void checkAppUpdate(@NonNull Action1<UpdateBean.VersionInfo> complete) {
        NetRequest.checkAppVersion()
                .subscribeOn(WorkerScheduler.IO.GET)
                .observeOn(WorkerScheduler.AndroidMain.GET)
                .subscribe(serverResponse -> {
            if(serverResponse != null && serverResponse.code == 200 && serverResponse.info != null){
                UpdateBean.VersionInfo versionInfo = serverResponse.info;
                // Only a positive result from VersionUtil.compare sets hasNewVersion; zero or a
                // negative result leaves it false.
                versionInfo.hasNewVersion = VersionUtil.compare(versionInfo.versionName, getCurVersionName()) > 0;
                complete.call(versionInfo);
            }else{
                complete.call(null);
            }
        }, e->{
            LogUtil.e(TAG, "checkAppUpdate", e);
            complete.call(null);
        });
    }

    /**
     * Returns a fixed literal instead of reading the installed package, so the comparison is made
     * against this string.
     */
    private static String getCurVersionName(){
        return "2.24.3";
    }
}
