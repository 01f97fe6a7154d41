/*
 * Holds account fields that each default to an empty string. Info counts as available when account
 * or phone is non-empty, and the account counts as live when userId is non-empty.
 */
package com.meizu.iot.sdk.account;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class AccountEntry {

    public String userId = "";
    public String account = "";
    public String phone = "";
    public String nickName = "";
    public String icon = "";

    public boolean isAccountInfoAvailable() {
        return !TextUtils.isEmpty(account) || !TextUtils.isEmpty(phone);
    }


    public boolean isAccountLive() {
        return !TextUtils.isEmpty(userId);
    }

}
