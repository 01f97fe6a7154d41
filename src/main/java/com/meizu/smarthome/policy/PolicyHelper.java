/*
 * Drives consent for the privacy policy and user agreement through KvUtil keys that every dialog
 * here reads or writes. policy_allowed and basic_mode hold the user's choices, and privacy_version
 * and service_version record the policy versions the user last accepted. showPolicyDialog asks for
 * first-time consent and, on refusal, offers basic mode or leaves the app. checkNewestPolicy
 * fetches the server's versions and, for any document stored as older, either records the new
 * version silently (nothing stored, -1) or shows the re-grant dialog, whose answer stores or
 * clears the version keys. showWithdrawalDialog revokes consent by switching to basic mode and
 * clearing the versions.
 */
package com.meizu.smarthome.policy;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.meizu.smarthome.MainActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.bean.PrivacyBean;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.net.NetRequest;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.NetWorkUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import flyme.support.v7.app.PermissionDialogBuilder;

import rx.functions.Action1;

/**
 * 首次隐私授权和政策更新授权等授权逻辑类
 */
public class PolicyHelper {
    private static final String TAG = "SM_PolicyHelper";
    /**
     * KvUtil key for the basic-mode flag: set true when the user picks basic mode or withdraws
     * consent, and false after first-time consent.
     */
    public static final String KEY_BASIC_MODE = "basic_mode";
    /**
     * KvUtil key for whether the user agreed to the policies; written by the first-time, re-grant
     * and withdrawal dialogs.
     */
    public static final String KEY_POLICY_ALLOW = "policy_allowed";
    /**
     * Application context taken once at class load; the withdrawal dialog reads its strings from
     * it rather than from the activity.
     */
    private static final Context sAppContext = SmartHomeApp.getApp();
    /**
     * Update types passed to showReGrantDialog and on to
     * PolicyResource.customPrivacyChangeContent; there, any value other than 0 or 1 is worded as
     * both documents having changed.
     */
    public final static int TYPE_USER_PRIVACY = 0;
    public final static int TYPE_SERVE_PROTOCOL = 1;
    public final static int TYPE_SERVE_AND_PRIVACY = 2;

    /**
     * 查询网络最新的政策版本号，若和本地不一至，弹框进行展示提醒作用
     */
    public static void checkNewestPolicy(final Activity activity) {
        // When NetWorkUtil.checkNetworkPermission is false no request is made and no stored value
        // changes.
        if (!NetWorkUtil.checkNetworkPermission(activity)) {
            return;
        }
        LogUtil.i(TAG, "checkNewestPolicy");
        try {
            // The request is subscribed on the IO scheduler and observed on AndroidMain, so the
            // subscriber that builds dialogs runs there; request errors reach the second lambda
            // and are only logged.
            NetRequest.checkPrivacyVersion().subscribeOn(WorkerScheduler.IO.GET).observeOn(WorkerScheduler.AndroidMain.GET)
                    .subscribe(privacyBean -> {
                        // Responses with a code other than 200, or with no value, are ignored
                        // without any change.
                        if (privacyBean != null && 200 == privacyBean.code && privacyBean.value != null) {
                            // -1 means no version is stored, either never recorded or removed by
                            // clearPrivacyVersionInfo after a refusal or withdrawal.
                            long privacyVersionLocal = KvUtil.decodeLong("privacy_version", -1);
                            long protocolVersionLocal = KvUtil.decodeLong("service_version", -1);
                            PrivacyBean.PrivacyInterBean value = privacyBean.value;
                            long privacyVersionNet = value.pp;
                            long protocolVersionNet = value.up;
                            // Using >= treats a local version equal to or newer than the server's
                            // as current; e.g. local pp 3, up 5 against server pp 3, up 5 returns
                            // here with no dialog.
                            if (privacyVersionLocal >= privacyVersionNet && protocolVersionLocal >= protocolVersionNet) {
                                return;
                            }
                            // Example: local pp 4, up 2 against server pp 4, up 3 takes this
                            // branch, so only the user agreement is handled.
                            if (privacyVersionLocal >= privacyVersionNet) {
                                //仅用户协议已更新
                                hasUpdateOnlyUp(activity, protocolVersionLocal, value);
                            } else if (protocolVersionLocal >= protocolVersionNet) {//仅隐私政策已更新
                                hasUpdateOnlyPp(activity, privacyVersionLocal, value);

                            } else {//用户协议一起都已更新
                                // Reached only when both local versions are older than the
                                // server's.
                                hasUpdateWithAll(activity, privacyVersionLocal, protocolVersionLocal, value);
                            }
                        }
                    }, throwable -> LogUtil.e(TAG, "checkNewestPolicy", throwable));
        } catch (Exception e) {
            // Exceptions thrown while building the request are printed and dropped, so no dialog
            // appears.
            e.printStackTrace();
        }
    }

    /**
     * 清除隐私政策版本信息
     */
    private static void clearPrivacyVersionInfo() {
        // With both keys removed, the next checkNewestPolicy reads -1 for each and records the
        // server versions without asking again.
        KvUtil.removeKey("privacy_version");
        KvUtil.removeKey("service_version");
    }

    /**
     * 仅隐私政策已更新
     */
    private static void hasUpdateOnlyPp(Activity activity, long privacyVersionLocal, PrivacyBean.PrivacyInterBean privacyBean) {
        // With no stored version there is no earlier consent to renew, so the server version is
        // recorded without a prompt; otherwise the user must accept the change.
        if (-1 == privacyVersionLocal) {
            KvUtil.encode("privacy_version", privacyBean.pp);
        } else {
            showReGrantDialog(activity, privacyBean, TYPE_USER_PRIVACY);
        }
    }

    /**
     * 仅用户协议已更新
     */
    private static void hasUpdateOnlyUp(Activity activity, long protocolVersionLocal, PrivacyBean.PrivacyInterBean privacyBean) {
        // Same rule as hasUpdateOnlyPp, applied to service_version and the user agreement.
        if (-1 == protocolVersionLocal) {
            KvUtil.encode("service_version", privacyBean.up);
        } else {
            showReGrantDialog(activity, privacyBean, TYPE_SERVE_PROTOCOL);
        }
    }

    /**
     * Handles both documents being newer on the server.
     */
    private static void hasUpdateWithAll(Activity activity, long privacyVersionLocal, long protocolVersionLocal, PrivacyBean.PrivacyInterBean privacyBean) {
        if (-1 != protocolVersionLocal && -1 != privacyVersionLocal) {
            //两者本地都有版本记录时，一起提醒重新授权
            showReGrantDialog(activity, privacyBean, TYPE_SERVE_AND_PRIVACY);
        } else {
            // If either version is missing, each document is handled alone; e.g. local pp -1 and
            // up 2 records pp silently and shows the agreement-only dialog, while both -1 records
            // both with no dialog.
            hasUpdateOnlyPp(activity, privacyVersionLocal, privacyBean);
            hasUpdateOnlyUp(activity, protocolVersionLocal, privacyBean);
        }
    }

    /**
     * Reads the flag set when the user chose basic mode or withdrew consent.
     */
    public static boolean isBasicMode() {
        return KvUtil.decodeBoolean(KEY_BASIC_MODE);
    }

    /**
     * Reads the consent flag written by the first-time, re-grant and withdrawal dialogs.
     */
    public static boolean isCtaAllowed() {
        return KvUtil.decodeBoolean(KEY_POLICY_ALLOW);
    }

    /**
     * 请求首次同意隐私政策授权弹框展示
     */
    public static Dialog showPolicyDialog(final Activity activity, Action1<Boolean> callback) {
        LogUtil.i(TAG, "showPolicyDialog");
        // Stays null if building the dialog throws, and that null is what the method returns.
        Dialog mPermissionDialog = null;
        try {
            //权限描述留空，只显示定制内容
            final String[] permissionDesc = new String[]{""};
            // The single INTERNET entry pairs with the one blank description in the two arrays
            // passed to setPermission.
            final String[] permissions = new String[]{Manifest.permission.INTERNET};
            String reminderContent = activity.getString(R.string.policy_dialog_reminder);
            // Clickable privacy-policy and user-agreement text from PolicyResource, used as the
            // dialog body.
            CharSequence customTerms = PolicyResource.testCustomTerms(activity);
            final PermissionDialogBuilder.OnPermissionClickListener listener = new PermissionDialogBuilder.OnPermissionClickListener() {
                @Override
                public void onPermissionClick(DialogInterface dialog, boolean alwaysSelected, boolean allow) {
                    LogUtil.i(TAG, "onPermissionClick: allow = " + allow + ", alwaysDeny " + alwaysSelected);
                    // Agreeing sets consent, leaves basic mode, reports true to the caller, then
                    // runs checkNewestPolicy to record or check the server versions.
                    if (allow) {
                        KvUtil.encode(KEY_POLICY_ALLOW, true);
                        KvUtil.encode(KEY_BASIC_MODE, false);
                        if (callback != null) {
                            callback.call(true);
                        }

                        //隐私政策和政策版本值更新
                        PolicyHelper.checkNewestPolicy(activity);
                    } else {
                        // Refusing stores no consent and clears the stored versions, then offers
                        // basic mode in a second dialog.
                        KvUtil.encode(KEY_POLICY_ALLOW, false);
                        clearPrivacyVersionInfo();

                        String appName = activity.getString(R.string.txt_basic_mode);
                        CharSequence customTerms = PolicyResource.testBasicCustomTerms(activity);
                        String positiveButtonText = activity.getString(R.string.enter_basic_mode);
                        String negativeButtonText = activity.getString(R.string.txt_quit);

                        Dialog customIntegrationDialog = new PermissionDialogBuilder(activity)
                                .setAppName(appName)
                                .setCustomPositiveButtonText(positiveButtonText)
                                .setCustomNegativeButtonText(negativeButtonText)
                                .setCustomTerms(customTerms)
                                .setOnPermissionListener(new PermissionDialogBuilder.OnPermissionClickListener() {
                                    @Override
                                    public void onPermissionClick(DialogInterface dialog, boolean alwaysSelected, boolean allow) {
                                        LogUtil.d(TAG, "onClickShowBasicDialog: allow = " + allow);
                                        // The caller receives false whichever button is pressed in
                                        // the basic-mode dialog, since full consent was not given.
                                        if (callback != null) {
                                            callback.call(false);
                                        }

                                        // Accepting basic mode only sets the flag; refusing it
                                        // finishes MainActivity when that is the current activity.
                                        if (allow) {
                                            KvUtil.encode(KEY_BASIC_MODE, true);
                                        } else {
                                            //不同意基本模式，需要退出App
                                            if (activity instanceof MainActivity) {
                                                activity.finish();
                                            } else {
                                                // From any other activity, MainActivity is started
                                                // with exit_app set to true instead of finishing the
                                                // current screen.
                                                Intent intent = new Intent(activity, MainActivity.class);
                                                intent.putExtra("exit_app", true);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                                })
                                .create();
                        if (customIntegrationDialog != null && !customIntegrationDialog.isShowing()) {
                            customIntegrationDialog.show();
                        }
                    }
                }
            };

            // The first-time dialog is titled with the app's own name and shows the reminder
            // string with the terms.
            mPermissionDialog = new PermissionDialogBuilder(activity)
                    .setPermission(permissions, permissionDesc)
                    .setOnPermissionListener(listener)
                    .setAppName(AppUtil.getAppName(activity, activity.getPackageName()))
                    .setSecondaryConfirmation(true)
                    .setCustomTerms(customTerms)
                    .setReminder(reminderContent)
                    .create();
            if (mPermissionDialog != null && !mPermissionDialog.isShowing()) {
                mPermissionDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mPermissionDialog;
    }

    /**
     * 显示重新授权提醒Dialog
     *
     * @param updateType 更新类型
     */
    public static void showReGrantDialog(Activity activity, PrivacyBean.PrivacyInterBean privacyBean, int updateType) {

        try {
            //权限描述留空，只显示定制内容
            final String[] permissionDesc = new String[]{""};
            final String[] permissions = new String[]{Manifest.permission.INTERNET};
            // Titled with the reauthorize string; the body text and its links depend on
            // updateType.
            String appName = activity.getString(R.string.txt_reauthorize);
            CharSequence customTerms = PolicyResource.customPrivacyChangeContent(activity, updateType);

            Dialog customIntegrationDialog = new PermissionDialogBuilder(activity)
                    .setAppName(appName)
                    .setCustomTerms(customTerms)
                    .setSecondaryConfirmation(true)
                    .setPermission(permissions, permissionDesc)
                    .setOnPermissionListener(new PermissionDialogBuilder.OnPermissionClickListener() {
                        @Override
                        public void onPermissionClick(DialogInterface dialog, boolean alwaysSelected, boolean allow) {
                            // The consent flag follows the answer either way.
                            KvUtil.encode(KEY_POLICY_ALLOW, allow);
                            if (allow) {
                                // Accepting stores both server versions from the bean, even when
                                // only one document changed, so the next check finds both current.
                                updateVersionInfo(privacyBean);
                            } else {
                                //不同意，退出登录，并需要把政策信息清除
                                AccountStore.INSTANCE.doLogout(activity);
                                // Refusal logs the user out through AccountStore before both
                                // versions are cleared.
                                clearPrivacyVersionInfo();
                            }
                        }
                    })
                    .create();
            if (customIntegrationDialog != null && !customIntegrationDialog.isShowing()) {
                customIntegrationDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 撤回隐私授权弹框
     */
    public static Dialog showWithdrawalDialog(final Activity activity, Action1<Boolean> callback) {
        LogUtil.i(TAG, "showWithdrawalDialog");
        try {
            // Strings come from the application context, while the dialog and its terms are built
            // with the activity.
            String appName = sAppContext.getString(R.string.withdrawal_privacy_policy);
            CharSequence customTerms = PolicyResource.testWithdrawCustomTerms(activity);
            String positiveButtonText = sAppContext.getString(R.string.permission_withdrawal);
            String negativeButtonText = sAppContext.getString(R.string.txt_cancel);

            Dialog customIntegrationDialog = new PermissionDialogBuilder(activity)
                    .setAppName(appName)
                    .setCustomTerms(customTerms)
                    .setCustomPositiveButtonText(positiveButtonText)
                    .setCustomNegativeButtonText(negativeButtonText)
                    .setCancelable(true)
                    .setOnPermissionListener(new PermissionDialogBuilder.OnPermissionClickListener() {
                        @Override
                        public void onPermissionClick(DialogInterface dialog, boolean alwaysSelected, boolean allow) {
                            // Confirming revokes consent, switches to basic mode, clears the
                            // versions and reports true; cancelling reports false and changes
                            // nothing.
                            if (allow) {
                                KvUtil.encode(KEY_POLICY_ALLOW, false);
                                KvUtil.encode(KEY_BASIC_MODE, true);
                                clearPrivacyVersionInfo();
                                if (callback != null) {
                                    callback.call(true);
                                }
                            } else {
                                if (callback != null) {
                                    callback.call(false);
                                }
                            }
                        }
                    })
                    .create();
            if (customIntegrationDialog != null && !customIntegrationDialog.isShowing()) {
                customIntegrationDialog.show();
            }

            return customIntegrationDialog;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when building or showing the dialog threw.
        return null;
    }

    /**
     * Writes both version keys from the server response; called only when the user accepts the
     * re-grant dialog.
     */
    private static void updateVersionInfo(PrivacyBean.PrivacyInterBean privacyBean) {
        KvUtil.encode("privacy_version", privacyBean.pp);
        KvUtil.encode("service_version", privacyBean.up);
    }
}
