package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class MarketUtils {
    public static final String TAG="MarketUtils";//市场工具类
    private static final String schemaUrl="market://details?id=";
    private static MarketUtils instance;//市场工具实例
    /**
     * Finds the store package by exact, case-sensitive equals against the BRAND constants, so the
     * caller must upper-case the brand first: "OPPO" matches but "oppo" falls through. Several
     * brands share one target: HONOR and HUAWEI, ONEPLUS and OPPO, SONY and GOOGLE. Because each
     * test calls equals on the constant, a null brand is also safe and returns "".
     */
    private String getBrandName(String deviceBrand){
        if(BRAND.HUAWEI_BRAND.equals(deviceBrand)){//华为相关
            return PACKAGE_NAME.HUAWEI_PACKAGE_NAME;//应用市场
        }else if(BRAND.OPPO_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.OPPO_PACKAGE_NAME;
        }else if(BRAND.VIVO_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.VIVO_PACKAGE_NAME;
        }else if(BRAND.XIAOMI_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.XIAOMI_PACKAGE_NAME;
        }else if(BRAND.LENOVO_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.LIANXIANG_PACKAGE_NAME;
        }else if(BRAND.QH360_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.QH360_PACKAGE_NAME;
        }else if(BRAND.MEIZU_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.MEIZU_PACKAGE_NAME;
        }else if(BRAND.HONOR_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.HUAWEI_PACKAGE_NAME;
        }else if(BRAND.XIAOLAJIAO_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.ZHUOYI_PACKAGE_NAME;
        }else if(BRAND.ZTE_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.ZTE_PACKAGE_NAME;
        }else if(BRAND.NIUBIA_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.NIUBIA_PACKAGE_NAME;
        }else if(BRAND.ONE_PLUS_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.OPPO_PACKAGE_NAME;// 一加手机的应用市场用的是oppo的
        }else if(BRAND.MEITU_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.MEITU_PACKAGE_NAME;
        }else if(BRAND.SONY_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.GOOGLE_PACKAGE_NAME;
        }else if(BRAND.GOOGLE_BRAND.equals(deviceBrand)){
            return PACKAGE_NAME.GOOGLE_PACKAGE_NAME;
        }else{
            // The result is empty rather than null, so startMarket's isEmpty check and
            // launchAppDetail's skipped setPackage both treat it as "no specific store".
            return "";
        }
    }
    /**
     * 获取当前设备品牌信息
     */
    private String getDeviceBrand(){
        // This value can be empty; startMarket checks for that before upper-casing.
        return android.os.Build.BRAND;
    }
    /**
     * Every value is upper case because it is compared with the upper-cased Build.BRAND; a new
     * entry in mixed case could never match.
     */
    public static class BRAND {//品牌
        public static final String SONY_BRAND = "SONY";//索尼品牌标识
        public static final String GOOGLE_BRAND = "GOOGLE";//谷歌品牌标识
        public static final String HUAWEI_BRAND = "HUAWEI";//华为品牌标识
        public static final String HONOR_BRAND = "HONOR";//荣耀品牌标识
        public static final String MEIZU_BRAND = "MEIZU";//魅族品牌标识
        public static final String XIAOMI_BRAND = "XIAOMI";//小米品牌标识
        public static final String QH360_BRAND = "360";//360品牌标识
        public static final String LENOVO_BRAND = "LENOVO";//联想品牌标识
        public static final String OPPO_BRAND = "OPPO";//oppo品牌标识
        public static final String VIVO_BRAND = "VIVO";//vivo品牌标识
        public static final String MEITU_BRAND = "MEITU";//美图品牌标识
        public static final String ONE_PLUS_BRAND = "ONEPLUS";//一加品牌标识
        public static final String NIUBIA_BRAND = "NUBIA";//纽比亚品牌标识
        public static final String ZTE_BRAND = "ZTE";//中兴品牌标识
        public static final String XIAOLAJIAO_BRAND = "XIAOLAJIAO";//小辣椒品牌标识
    }

    /**
     * Store app package names that getBrandName returns and launchAppDetail passes to
     * Intent.setPackage.
     */
    public static class PACKAGE_NAME {
        public static final String MEIZU_PACKAGE_NAME = "com.meizu.mstore";//应用市场包名
        public static final String HUAWEI_PACKAGE_NAME = "com.huawei.appmarket";//华为应用商城包名
        public static final String XIAOMI_PACKAGE_NAME = "com.xiaomi.market";//小米应用商城包名
        public static final String BAIDU_PACKAGE_NAME = "com.baidu.appsearch";//百度应用商城包名
        public static final String LIANXIANG_PACKAGE_NAME = "com.lenovo.leos.appstore";//联想应用商城包名
        public static final String TENCENT_PACKAGE_NAME = "com.tencent.android.qqdownloader";//腾讯应用商城包名
        public static final String QH360_PACKAGE_NAME = "com.qihoo.appstore";//360应用商城包名
        public static final String VIVO_PACKAGE_NAME = "com.bbk.appstore";//vivo应用商城包名
        public static final String OPPO_PACKAGE_NAME = "com.oppo.market";//op应用商城包名
        public static final String MEITU_PACKAGE_NAME = "com.android.mobile.appstore";//美图应用商城包名
        public static final String ZHUOYI_PACKAGE_NAME = "com.zhuoyi.market";//卓易应用商城包名
        public static final String NIUBIA_PACKAGE_NAME = "com.nubia.neostore";//纽比亚应用商城包名
        public static final String ZTE_PACKAGE_NAME = "zte.com.market";//中兴应用商城包名
        public static final String GOOGLE_PACKAGE_NAME = "com.android.vending";//谷歌应用商城包名
    }

    /**
     * 实例化产生 MarketUtils 对象
     */
    public static MarketUtils getInstance(){
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (instance == null) {
            instance = new MarketUtils();
        }
        return instance;
    }

    /**
     * 判断指定包名的应用是否已经在本设备上安装
     * @param packageName 要判断的包名
     * @return 安装了就为true，否则没有安装
     */
    private boolean isInstalled(@NonNull String packageName,Context context){
        // An empty name returns false before PackageManager is asked.
        if(TextUtils.isEmpty(packageName)){//如果包名为空字符串
            return false;//返回没有安装
        }
        PackageInfo packageInfo = null;//初始化为null
        try {
            // Flags 0 request only basic info. An unknown package throws NameNotFoundException,
            // which leaves packageInfo null, so the method returns false.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);//通过包名查看应用信息
        } catch (PackageManager.NameNotFoundException e) {

        }
        return packageInfo != null;//如果不是null，返回安装了，则为true，否则为false
    }

    /**
     * 打开浏览器
     */
    @SuppressLint("UnsafeImplicitIntentLaunch")
    public void jumpBrowser(Context context, String url) {
        // Any exception from parsing the URL or starting the activity is logged and swallowed, so
        // callers never see a failure; in that case nothing opens.
        try {
            Uri uri = Uri.parse(url);//解析url，成为一个uri
            Intent intent = new Intent();//初始化一个intent类型的，作为启动跳转浏览器的intent
            intent.setAction(Intent.ACTION_VIEW);//设置action为查看
            intent.setData(uri);//设置数据为uri
            // Starting an activity from a context that is not an Activity, such as the application
            // context, requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//设置flag为以新的任务栈方式加载
            context.startActivity(intent);//启动跳转到浏览器
        } catch (Exception e) {
            LogUtil.e(TAG,"jumpBrowser fail");
            e.printStackTrace();
        }
    }

    /**
     * 加载app details详情
     */
    public void launchAppDetail(Context context, String appPkg, String marketPkg,String fallbackUrl) {
        try {
            // An empty app package returns silently, without the browser fallback that the failure
            // paths below take.
            if (TextUtils.isEmpty(appPkg)) return;
            Uri uri = Uri.parse(schemaUrl+appPkg);//使用会涉及到包名，所以有分不同的应用市场
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Once a package is set, only that store can resolve the intent; if it is not
            // installed, startActivity throws ActivityNotFoundException, which is caught below.
            // With no package, the system picks any handler for market: URIs.
            if (!TextUtils.isEmpty(marketPkg)) intent.setPackage(marketPkg);//设置了包信息
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//设置flag为以新的任务栈方式加载
            context.startActivity(intent);//启动跳转到对应的应用市场信息的应用程序
        }catch (ActivityNotFoundException e2){
            LogUtil.e(TAG,"did not find market: ");
            e2.printStackTrace();
            jumpBrowser(context,fallbackUrl);//通过浏览器查看信息
        }
        catch (Exception e) {
            e.printStackTrace();
            jumpBrowser(context,fallbackUrl);//通过浏览器查看信息
        }
    }

    /**
     * 根据url通过浏览器打开
     */
    public void startMarket(Context context,String appUrl){
        // This overload skips the store lookup entirely and opens appUrl in the browser.
        jumpBrowser(context,appUrl);
    }

    /**
     * 启动应用市场
     */
    public void startMarket(Context context,String appPackageName,String appUrl){
        try {
            String deviceBrand = getDeviceBrand();//获取设备品牌
            if(TextUtils.isEmpty(deviceBrand)){//如果品牌信息为空，打印警告信息
                // TextUtils.isEmpty is true for null as well, so replacing the value with "" keeps
                // toUpperCase from being called on null.
                deviceBrand = "";
                LogUtil.w(TAG,"deviceBrand is Empty");
            }
            // Upper-casing lets getBrandName's exact matches work whatever case the device
            // reports, for example "Abc" becomes "ABC".
            deviceBrand = deviceBrand.toUpperCase();//转为大写
            String marketPackageName = getBrandName(deviceBrand);//根据品牌获得对应的应用市场包明
            // A missing store is only logged; the launch still goes ahead, untargeted, so the
            // system chooser or the browser fallback handles it.
            if(TextUtils.isEmpty(marketPackageName)){
                LogUtil.w(TAG,"marketPackageName is Empty");
            }
            LogUtil.i(TAG,"marketPackageName: "+marketPackageName);
            launchAppDetail(context,appPackageName,marketPackageName,appUrl);//启动app详情
        } catch (Exception e) {
            LogUtil.e(TAG,"error："+e.getMessage());//打印错误信息
            e.printStackTrace();//打印异常信息
            jumpBrowser(context,appUrl);//通过浏览器查看信息
        }
    }
}
