/*
 * Builds the dialog texts PolicyHelper shows, each a SpannableStringBuilder whose policy names
 * become ClickableSpans. Each builder loads or formats a localized string, finds the localized
 * privacy-policy, user-agreement or account-center name inside it, and attaches a span that calls
 * PolicyLink.openPp, PolicyLink.openUp or opens the account screen. Every span turns the underline
 * off and draws in permission_custom_terms_color. searchAllIndex supplies every occurrence where a
 * name may repeat, while indexOf is used where only the first one is linked.
 */
package com.meizu.smarthome.policy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.meizu.smarthome.R;
import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.util.ActivityJumpUtils;
import com.meizu.smarthome.util.SysAuthHelper;

import flyme.support.v7.permission.PermissionManager;

import java.util.ArrayList;
import java.util.List;

public class PolicyResource {
    private static final String TAG = "SM_PolicyResource";
    /**
     * Application context taken at class load; used for permission names and for the withdrawal
     * text.
     */
    private static final Context sAppContext = SmartHomeApp.getApp();

    /**
     * Type 0 formats the privacy name into txt_privacy_change, type 1 the agreement name into the
     * same string, and any other value formats both into txt_privacy_change_all.
     */
    private static String createContentByChangeType(Context context, int updateType, String prvivacyType, String protocolType) {
        String policyChangeContent = "";
        if (updateType == PolicyHelper.TYPE_USER_PRIVACY) {
            policyChangeContent = String.format(context.getString(R.string.txt_privacy_change), prvivacyType);
        } else if (PolicyHelper.TYPE_SERVE_PROTOCOL == updateType) {//仅用户协议已更新
            policyChangeContent = String.format(context.getString(R.string.txt_privacy_change), protocolType);

        } else {//隐私政策与用户协议都已更新
            policyChangeContent = String.format(context.getString(R.string.txt_privacy_change_all), prvivacyType, protocolType);
        }
        return policyChangeContent;
    }

    /**
     * 用户隐私更新表述：更新需要重新授权
     *
     * @param updateType 更新类型
     */
    public static CharSequence customPrivacyChangeContent(Context context, int updateType) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String privacy = context.getString(R.string.txt_user_privacy);
        String protocol = context.getString(R.string.txt_user_protocol);
        String policyChangeContent = createContentByChangeType(context, updateType, privacy, protocol);
        builder.append(policyChangeContent);
        // indexOf finds only the first occurrence of each name and gives -1 when a name is absent,
        // as with the one an update type leaves out.
        final int privacyPos = policyChangeContent.indexOf(privacy);
        final int protocolPos = policyChangeContent.indexOf(protocol);

        // Only a match after position 0 gets a span, so an absent name (-1) adds nothing.
        if (privacyPos > 0) {
            // The span covers privacyPos up to privacyPos + privacy.length(); with
            // SPAN_EXCLUSIVE_INCLUSIVE, text appended right at its end would join the span.
            builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            PolicyLink.openPp(context);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(context.getResources().getColor(R.color.permission_custom_terms_color));
                        }
                    }, privacyPos, privacyPos + privacy.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        if (protocolPos > 0) {
            // Same span for the agreement name, opening PolicyLink.openUp.
            builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            PolicyLink.openUp(context);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(context.getResources().getColor(R.color.permission_custom_terms_color));
                        }
                    }, protocolPos, protocolPos + protocol.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return builder;
    }

    /**
     * Joins the display names of the permissions in array order; e.g. two permissions give
     * "nameA、nameB", and an empty array gives an empty string.
     */
    public static String getAllPermissionName(String[] permissions) {
        String allPermissionString = "";
        for (int i = 0; i < permissions.length; i++) {
            String permissionNameString = PermissionManager.getInstance(sAppContext).getPermissionName(sAppContext, permissions[i]);
            // The separator goes before every name except the first.
            if (i > 0) {
                allPermissionString = allPermissionString + "、" + permissionNameString;
            } else {
                allPermissionString = permissionNameString;
            }
        }
        return allPermissionString;
    }

    /**
     * 取在字符串str中，字符串item的位置，可能有多个，全部取出
     */
    @NonNull
    public static List<Integer> searchAllIndex(String str, String item) {
        List<Integer> indexList = new ArrayList<>();
        // A null or empty str leaves the list empty.
        if (str == null || str.length() <= 0) {
            if (str == null) ;
            else str.length();
        } else {
            // Each search restarts one character after the last match, so overlapping matches
            // count: "aaa" with item "aa" gives [0, 1], and "abab" with "ab" gives [0, 2].
            int index = str.indexOf(item);
            while (index != -1) {
                indexList.add(index);
                index = str.indexOf(item, index + 1);
            }
        }
        return indexList;
    }

    /**
     * Builds the basic-mode text from mz_basic_mode_msg as is, without formatting.
     */
    public static CharSequence testBasicCustomTerms(Activity activity) {
        String customTerms = activity.getString(R.string.mz_basic_mode_msg);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String privacy = activity.getString(R.string.txt_user_privacy);
        builder.append(customTerms);
        String agreement = activity.getString(R.string.txt_user_protocol);
        // Only the first agreement name is linked, and only when it is found after position 0.
        int index = customTerms.indexOf(agreement);

        // Every occurrence of the privacy name gets its own span, each opening PolicyLink.openPp.
        List<Integer> indexList = searchAllIndex(customTerms, privacy);
        for (int pos : indexList) {
            builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            PolicyLink.openPp(activity);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(activity.getColor(R.color.permission_custom_terms_color));
                        }
                    }, pos, pos + privacy.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        if (index > 0) {
            builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            PolicyLink.openUp(activity);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(activity.getColor(R.color.permission_custom_terms_color));
                        }
                    }, index, index + agreement.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return builder;
    }

    /**
     * Builds the first-time consent body: mz_permission_policy_description_f10 formatted with the
     * privacy and agreement names, with the first occurrence of each linked.
     */
    public static CharSequence testCustomTerms(Context context) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String privacy = context.getString(R.string.txt_user_privacy);
        String agreement = context.getString(R.string.txt_user_protocol);
        String customTerms = String.format(context.getString(R.string.mz_permission_policy_description_f10), privacy, agreement);
        builder.append(customTerms);
        // Both positions are used without a check for -1, so both names must appear in the
        // formatted text.
        int privacyPos = customTerms.indexOf(privacy);
        int agreementPos = customTerms.indexOf(agreement);
        builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        PolicyLink.openPp(context);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(context.getResources().getColor(R.color.permission_custom_terms_color));
                    }
                }, privacyPos, privacyPos + privacy.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        builder.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        PolicyLink.openUp(context);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(context.getResources().getColor(R.color.permission_custom_terms_color));
                    }
                }, agreementPos, agreementPos + agreement.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * 提撤回授权
     */
    public static CharSequence testWithdrawCustomTerms(Activity activity) {
        // Builds the withdrawal text by formatting mz_withdraw_text with the user_privacy title
        // and the account-center name.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Strings come from the application context, while colors and click targets use the
        // activity.
        String privacyPolicy = sAppContext.getString(R.string.user_privacy);
        String privacyName = sAppContext.getString(R.string.txt_user_privacy);
        String accountCenter = sAppContext.getString(R.string.account_center);
        String text = String.format(sAppContext.getString(R.string.mz_withdraw_text), privacyPolicy, accountCenter);
        builder.append(text);

        // Spans go on each occurrence of the txt_user_privacy string that searchAllIndex finds in
        // the formatted text.
        List<Integer> indexList = searchAllIndex(text, privacyName);
        for (int pos : indexList) {
            builder.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            PolicyLink.openPp(activity);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(activity.getColor(R.color.permission_custom_terms_color));
                        }
                    }, pos, pos + privacyName.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // Every occurrence of the account-center name gets a span leading to the account screen.
        List<Integer> indexListAccount = searchAllIndex(text, accountCenter);
        for (int pos : indexListAccount) {
            builder.setSpan(new ClickableSpan() {
                        @SuppressLint("UnsafeImplicitIntentLaunch")
                        @Override
                        public void onClick(@NonNull View widget) {
                            // When SysAuthHelper.supportAutoLogin is true, the account manager
                            // opens its account-center activity; otherwise a web page opens via
                            // ACTION_VIEW through startActivitySafely.
                            if (SysAuthHelper.supportAutoLogin(activity)) {
                                FlymeAccountManager.jumpAccountCenterActivity(activity, true);
                            } else {
                                Intent httpIntent = new Intent(Intent.ACTION_VIEW);
                                httpIntent.setData(Uri.parse("https://account.example/fac.html"));
                                ActivityJumpUtils.startActivitySafely(activity, httpIntent);
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                            ds.setColor(activity.getColor(R.color.permission_custom_terms_color));
                        }
                    }, pos, pos + accountCenter.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        return builder;
    }
}
