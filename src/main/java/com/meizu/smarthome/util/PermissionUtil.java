/*
 * Handles runtime permission checks and requests. The check methods answer synchronously through
 * PermissionChecker or checkSelfPermission. The request methods build a permission list suited to
 * the SDK level, sometimes show an explanatory Snackbar first, then request through PermissionX
 * and report the result asynchronously through rx Action1 or Action2 callbacks, after dismissing
 * any Snackbar. jumpToPermissionSetting tries a vendor permission screen first and falls back to
 * the standard app details settings page.
 */
package com.meizu.smarthome.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.permissionx.guolindev.PermissionX;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Action2;

@SuppressLint("LogNotTimber")
public class PermissionUtil {//权限工具类
    private static final String TAG = "SM_PermissionUtil";//tag

    /**
     * 检测权限集合是否被授予，有一个未授权，则为未授权状态
     */
    public static int checkOpPermission(Application application, String[] permissions) {
        // Boxed so that null can mean "no denial seen yet".
        Integer result = null;
        if (permissions != null && permissions.length > 0) {//有对应的权限信息
            for (String permission : permissions) {//遍历之前的权限
                int permissionChecker = PermissionChecker.checkSelfPermission(application, permission);//检测权限是否支持，AppOpsManager应用操作管理
                // An app-op denial always overrides a plain denial, whatever the order: both [A
                // denied, B app-op denied] and [A app-op denied, B denied] return
                // PERMISSION_DENIED_APP_OP.
                if (permissionChecker == PermissionChecker.PERMISSION_DENIED_APP_OP) {
                    result = permissionChecker;//保存权限管理信息，权限拒绝了
                } else if (permissionChecker == PermissionChecker.PERMISSION_DENIED) {
                    // A plain denial is recorded only when nothing has been recorded yet, so it
                    // never replaces an app-op denial.
                    if (result == null) {//没有AppOpsManager应用操作管理
                        result = permissionChecker;
                    }
                }
            }
        }
        // A null or empty array, or one where every permission is granted, returns
        // PERMISSION_GRANTED.
        return result != null ? result : PermissionChecker.PERMISSION_GRANTED;//如果有拒绝结果，则返回相应信息；否则为0，即已授权
    }

    /**
     * 判定权限组是否全部被授权了
     * @param permissions 权限组
     */
    public static boolean isAllPermissionGranted(Application context, String[] permissions) {
        // A null or empty array counts as all granted. Otherwise the loop returns false at the
        // first permission that is not granted.
        if (permissions != null && permissions.length > 0) {//权限有数据
            for (String permission: permissions) {//遍历权限
                int permissionStatus = context.checkSelfPermission(permission);//检测对应的权限检测结果
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {//如果这个权限没有被授权
                    return false;//返回没有被授权
                }
            }
        }
        return true;//返回都被授权了
    }

    /**
     * 跳转到权限设置界面，如果有异常了，通过系统设置跳转
     */
    public static void jumpToPermissionSetting(Activity act) {
        try {
            // If no activity handles this vendor-specific action, startActivity throws and the
            // catch falls back to the standard settings page.
            act.startActivity(new Intent("com.meizu.flyme.permissioncontroller.SHOW_APPSEC")
                    .putExtra("style_full_lite", false)
                    .putExtra("packageName", act.getPackageName()));//用intent的方式启动应用权限受限界面
            Log.i(TAG, "Jumped to flyme permission controller");//过滤打印信息
        } catch (Exception e) {
            Log.w(TAG, "jumpToPermissionSetting: " + e.getMessage());//过滤打印警告信息
            try {
                Intent intent = new Intent();//初始化一个intent
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//设置flag为始终以新任务栈来启动activity
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);//设置action为查看详情设置
                // Builds a "package:<this app>" URI so that the settings page opens on this app's
                // details.
                intent.setData(Uri.fromParts("package", act.getPackageName(), null));//设置数据为当前应用的包信息
                act.startActivity(intent);//启动全新的设置activity
                Log.i(TAG, "Jumped to app details settings");//过滤打印信息
            } catch (Exception e2) {
                Log.e(TAG, "jumpToPermissionSetting error: " + e2.getMessage());//过滤打印异常信息
            }
        }
    }

    /**
     * 请求蓝牙权限，蓝牙权限都在s之后需要特殊处理
     * PermissionX 是 android 端用于 Runtime Permissions 权限管理的库（开源）
     * @param activity 当前activity
     * @param action 要完成的事件
     */
    public static void requestBluetoothPermission(FragmentActivity activity, Action1<Boolean> action) {
        List<String> permissions = new ArrayList<>();//权限列表
        // Below API 31, Bluetooth scanning needs the legacy permissions plus fine location; from
        // 31 onward it uses the three newer Bluetooth runtime permissions instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {//如果系统版本小于31
            permissions.add(Manifest.permission.BLUETOOTH);//蓝牙权限
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);//蓝牙管理员权限
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);//精确定位权限
        } else {//31及以上版本
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);//蓝牙扫描权限
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);//蓝牙广播权限
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);//蓝牙连接权限
        }

        // The lambda runs later, once the user has answered, so this method returns before the
        // result is known.
        PermissionX.init(activity).permissions(permissions).request((allGranted, grantedList, deniedList) -> {
            LogUtil.i(TAG, "requestBluetoothPermission result: allGranted = " + allGranted + ", grantedList = " + grantedList + ", deniedList = " + deniedList);//打印允许、允许的列表、拒绝的列表
            if(action != null) action.call(allGranted);//回调是否全部授权
        });
    }
    /**
     * 请求定位权限，PermissionX 是 android 端用于 Runtime Permissions 权限管理的库（开源）
     * @param activity 当前activity
     * @param action 要完成的事件
     */
    public static void requestLocationPermission(FragmentActivity activity, Action1<Boolean> action) {
        PermissionX.init(activity).permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).request((allGranted, grantedList, deniedList) -> {
            LogUtil.i(TAG, "requestLocationPermission result: allGranted = " + allGranted + ", grantedList = " + grantedList + ", deniedList = " + deniedList);//打印允许、允许的列表、拒绝的列表
            // The callback gets true only when allGranted is true, at least one permission was
            // granted and none were denied.
            if(action != null) action.call(allGranted && !grantedList.isEmpty() && deniedList.isEmpty());//回调是否全部授权且没有被拒绝的权限
        });
    }
    /**
     * 请求wifi权限，PermissionX 是 android 端用于 Runtime Permissions 权限管理的库（开源）
     * @param activity 当前activity
     * @param action 要完成的事件
     */
    public static void requestWifiPermission(FragmentActivity activity, Action1<Boolean> action) {
        // The explanation is shown before the request and dismissed in the result callback, so it
        // stays visible while the system dialog is open.
        Snackbar snackbar = SnackBarUtil.show(activity, "位置权限使用说明", "用于扫描添加设备、获取当地的运营商列表");//显示文本信息
        PermissionX.init(activity).permissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION).request((allGranted, grantedList, deniedList) -> {
            LogUtil.i(TAG, "requestWifiPermission result: allGranted = " + allGranted + ", grantedList = " + grantedList + ", deniedList = " + deniedList);//打印允许、允许的列表、拒绝的列表
            if(snackbar != null) snackbar.dismiss();//关闭提示信息
            if(action != null)  action.call(allGranted);//回调是否全部授权

        });
    }

    /**
     * 判断权限是否不会在显示了
     */
    public static boolean wontShowPermissionDialog(Activity activity, String[] permissions) {
        // Returns true as soon as any permission is both not granted and has no rationale to show.
        // A null or empty array returns false. shouldShowRequestPermissionRationale is also false
        // for a permission that has never been requested, so such a permission counts here too.
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                boolean alwaysDenied = activity.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED
                        && !activity.shouldShowRequestPermissionRationale(permission);//未授权且不再显示请求说明，即被永久拒绝

                Log.i(TAG, permission + " always denied=" + alwaysDenied);//打印是否永久拒绝过
                if (alwaysDenied) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 请求蓝牙权限，可以加上是否需要用户定位权限，及是否定位权限在后续软件内支持
     * @param needLocation 是否需要用户定位权限
     * @param action 用2个Boolean来表示2个权限
     */
    public static void requestBluetoothPermission(FragmentActivity activity, boolean needLocation, Action2<Boolean, Boolean> action) {
        List<String> permissions = new ArrayList<>();//权限申请列表
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {//Android版本低于S的
            permissions.add(Manifest.permission.BLUETOOTH);//蓝牙使用权限
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);//蓝牙权限管理权限
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);//高精度定位权限
        } else {//Android版本高于等于S的
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);//蓝牙扫描检测权限
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);//蓝牙广播权限
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);//蓝牙连接权限
            // Fine location is always in the list below API 31; from 31 onward it is added only
            // when needLocation is set.
            if (needLocation) {//需要用户定位权限信息
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);//高精度定位权限
            }
        }
        Snackbar snackbar = null;//设置默认值
        // The location explanation appears exactly when fine location is part of the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || needLocation) {//需要定位权限
            snackbar = SnackBarUtil.show(activity, "位置权限使用说明", "用于扫描添加设备、获取当地的运营商列表");//设置需要显示的位置权限信息
        }

        // The lambda needs an effectively final variable, and snackbar is reassigned above.
        final Snackbar finalSnackbar = snackbar;//把不可变的数据复制一份，用于lambda表达式的使用
        PermissionX.init(activity).permissions(permissions).request((allGranted, grantedList, deniedList) -> {
            LogUtil.i(TAG, "requestBluetoothPermission result: allGranted = " + allGranted + ", grantedList = " + grantedList + ", deniedList = " + deniedList);//打印信息
            if (finalSnackbar != null)  finalSnackbar.dismiss();//关闭位置权限使用说明
            if(action == null){//监听事件不在
                return;//直接不继续处理了
            }

            /*
             * 下面三个是根据权限管理结果获得对应的信息
             */
            if (allGranted) {//允许所有的权限
                action.call(true, true);//两个需要处理的权限，都同意
            } else if (deniedList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {//不允许定位权限
                action.call(deniedList.size() == 1, false);//只拒绝了定位权限时，蓝牙权限为同意
            } else {//其他权限
                action.call(false, true);//只同意的定位权限
            }
        });
    }
}
