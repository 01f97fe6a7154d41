/*
 * Opens policy documents in the in-app PolicyContainerActivity or in an external browser. openPp
 * and openUp choose between an online page and a bundled asset page by network availability and by
 * whether the language is Chinese. openPcpi, openPicl and openTisl go through
 * openPolicyByCategory, which maps a PolicyCategoryType code to a fixed online link. jumpToWebView
 * pairs each link with a title looked up from the same category code.
 */
package com.meizu.smarthome.policy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.PolicyContainerActivity;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.LanguageUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;

/**
 * 隐私政策和用户协议等政策相关跳转封装类
 */
public class PolicyLink {
    private static final String TAG = "SM_PolicyLink";

    /** 中文用户隐私协议的在线链接 */
    private final static String LINK_USER_PRIVACY = "https://policy.example/static/userPrivacy";
    /** 中文用户协议的在线链接 */
    private final static String LINK_USER_PROTOCOL = "https://policy.example/static/userProtocol";
    /** 英文用户隐私协议的在线链接 */
    private final static String LINK_EN_USER_PRIVACY = "https://policy.example/static/en/userPrivacy";
    /** 英文用户协议的在线链接 */
    private final static String LINK_EN_USER_PROTOCOL = "https://policy.example/static/en/userProtocol";
    /** 用户个人信息清单的在线链接 */
    private final static String LINK_USER_INFO_LIST = "https://policy.example/static/userInfoList";
    /** 共享信息清单的在线链接 */
    private final static String LINK_SHARE_INFO_LIST = "https://policy.example/static/shareInfoList";
    /** 儿童隐私保护清单的在线链接 */
    private final static String LINK_CHILD_PROTECT_RULE = "https://policy.example/static/childProtectRule";

    /** 默认用户隐私协议的本地路径 */
    private final static String DEFAULT_PP_LOCAL_PATH = "file:////android_asset/pp_1.html";
    /** 默认用户协议的本地路径 */
    private final static String DEFAULT_UP_LOCAL_PATH = "file:////android_asset/up_1.html";
    /** 默认英文用户隐私协议的本地路径 */
    private final static String DEFAULT_PP_EN_LOCAL_PATH = "file:////android_asset/pp_en_1.html";
    /** 默认英文用户协议的本地路径 */
    private final static String DEFAULT_UP_EN_LOCAL_PATH = "file:////android_asset/up_en_1.html";

    /**
     * Maps a category code to its localized title; a null, empty or unknown code gives an empty
     * title.
     */
    private static String getAppbarTextContent(Context context, String categoryType) {
        if (TextUtils.isEmpty(categoryType)) {
            return "";
        }

        switch (categoryType) {
            case PolicyCategoryType.pp:
                return context.getString(R.string.user_privacy);
            case PolicyCategoryType.up:
                return context.getString(R.string.user_protocol);
            case PolicyCategoryType.pcpi:
                return context.getString(R.string.child_info_protect_rule);
            case PolicyCategoryType.picl:
                return context.getString(R.string.personal_information_collected);
            case PolicyCategoryType.tisl:
                return context.getString(R.string.data_sharing_with_third_parties);
        }

        return "";
    }

    /**
     * 使用浏览器方式跳转到用户协议或隐私政策等链接，
     */
    @SuppressLint("UnsafeImplicitIntentLaunch")
    private static void jumpBrowser(Context context, String url) {
        // Any failure, such as no app able to view the URI, is logged and swallowed so the caller
        // never sees it.
        try {
            Uri target = Uri.parse(url);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(target);
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, "jumpBrowser fail");
            e.printStackTrace();
        }
    }

    /**
     * 使用WebView加载各类策略链接展示出来
     *
     * @param categoryType 政策类型
     * @param link         政策链接地址
     */
    private static void jumpToWebView(Context context, String categoryType, String link) {
        // The title comes from categoryType, so openPp and openUp still get their titles even
        // though they choose their own links.
        String appBarTextContent = getAppbarTextContent(context, categoryType);
        Intent intent = PolicyContainerActivity.makeIntent(context, appBarTextContent, link);
        ActivityJumpUtils.startActivitySafely(context, intent);
    }

    public static void openPcpi(Context context) {
        openPolicyByCategory(context, PolicyCategoryType.pcpi, true);
    }

    public static void openPicl(Context context) {
        openPolicyByCategory(context, PolicyCategoryType.picl, true);
    }

    /**
     * 根据政策类型跳转
     *
     * @param categoryType 政策类型
     * @param useWebView   外部跳转浏览器还是内部跳转 WebView
     */
    private static void openPolicyByCategory(Context context, String categoryType, boolean useWebView) {
        // Stays null for codes outside the five categories, which the check below turns into a
        // logged warning and no navigation.
        String link = null;
        // categoryType must not be null, since a switch on a null String throws
        // NullPointerException.
        switch (categoryType) {
            // pp and up map here only to the Chinese links; openPp and openUp choose by language
            // themselves.
            case PolicyCategoryType.pp:
                link = LINK_USER_PRIVACY;
                break;
            case PolicyCategoryType.up:
                link = LINK_USER_PROTOCOL;
                break;
            case PolicyCategoryType.pcpi:
                link = LINK_CHILD_PROTECT_RULE;
                break;
            case PolicyCategoryType.picl:
                link = LINK_USER_INFO_LIST;
                break;
            case PolicyCategoryType.tisl:
                link = LINK_SHARE_INFO_LIST;
                break;
        }

        if (TextUtils.isEmpty(link)) {
            LogUtil.w(TAG, "unknown category: " + categoryType);
            return;
        }

        // openPcpi, openPicl and openTisl each pass true, so they open the in-app viewer.
        if (useWebView) {
            // 内部跳转WebView
            jumpToWebView(context, categoryType, link);
        } else {
            // 外部跳转浏览器
            jumpBrowser(context, link);
        }
    }

    public static void openPp(Context context) {
        // Online pages need a connection; offline, the bundled asset pages are loaded instead.
        // Example: offline with a non-Chinese language picks DEFAULT_PP_EN_LOCAL_PATH.
        boolean isConnectedNetWork = NetWorkUtil.isNetworkAvailable(context);
        boolean isChinese = LanguageUtil.isZh();
        String localPath = null;
        if (isConnectedNetWork) {
            localPath = isChinese ? LINK_USER_PRIVACY : LINK_EN_USER_PRIVACY;
        } else {
            localPath = isChinese ? DEFAULT_PP_LOCAL_PATH : DEFAULT_PP_EN_LOCAL_PATH;
        }
        jumpToWebView(context, PolicyCategoryType.pp, localPath);
    }

    /**
     * 打开第三方信息共享清单页面
     */
    public static void openTisl(Context context) {
        openPolicyByCategory(context, PolicyCategoryType.tisl, true);
    }

    /**
     * 打开用户协议 没网默认加载本地用户协议
     */
    public static void openUp(Context context) {
        // A null context is ignored here, before the network check would use it.
        if (context == null) {
            return;
        }

        // Same online-or-asset choice as openPp; e.g. online in Chinese gives LINK_USER_PROTOCOL.
        boolean isConnectedNetWork = NetWorkUtil.isNetworkAvailable(context);
        boolean isChinese = LanguageUtil.isZh();
        String localPath = null;
        if (isConnectedNetWork) {
            localPath = isChinese ? LINK_USER_PROTOCOL : LINK_EN_USER_PROTOCOL;
        } else {
            localPath = isChinese ? DEFAULT_UP_LOCAL_PATH : DEFAULT_UP_EN_LOCAL_PATH;
        }

        jumpToWebView(context, PolicyCategoryType.up, localPath);
    }
}
