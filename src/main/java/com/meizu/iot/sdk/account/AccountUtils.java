/*
 * Static helpers that find the first device account of type ACCOUNT_TYPE through AccountManager,
 * then use its name to read the userId, name, phone, nickname and icon columns from a content
 * provider into an AccountEntry. getFlymeAccountInfo relies on getMzAccount for the account name,
 * and failures in either step are printed rather than thrown, giving an empty entry or null. The
 * class also builds the explicit login Intent and checks an account array for the type.
 */
package com.meizu.iot.sdk.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class AccountUtils {

    public static final String ACCOUNT_TYPE = "com.meizu.account";
    private static final String ACCOUNT_URI = "content://com.meizu.account/account";
    private static final String KEY_FLYME_NAME = "flyme";
    private static final String KEY_NICK_NAME = "nickName";
    private static final String KEY_ICON = "icon";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_USER_ID = "userId";

    /**
     * Always returns a new AccountEntry. When no account exists or the query fails, its fields
     * keep their empty-string defaults.
     */
    public static AccountEntry getFlymeAccountInfo(Context context) {
        AccountEntry result = new AccountEntry();
        Account account = getMzAccount(context);
        if (account != null) {
            String name = account.name;
            // The account name is appended as a path segment, so the provider is asked for that
            // one account's row.
            Uri uri = Uri.withAppendedPath(Uri.parse("content://com.meizu.account/account"), name);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                // Only the first row is read. A null cursor or an empty result leaves the entry
                // unchanged.
                if (cursor != null && cursor.moveToFirst()) {
                    // Each column is copied only when the provider returns it, so a missing column
                    // keeps the default instead of passing -1 to getString.
                    if (cursor.getColumnIndex(KEY_USER_ID) != -1) {
                        result.userId = cursor.getString(cursor.getColumnIndex(KEY_USER_ID));
                    }
                    if (cursor.getColumnIndex(KEY_FLYME_NAME) != -1) {
                        result.account = cursor.getString(cursor.getColumnIndex(KEY_FLYME_NAME));
                    }
                    if (cursor.getColumnIndex(KEY_PHONE) != -1) {
                        result.phone = cursor.getString(cursor.getColumnIndex(KEY_PHONE));
                    }
                    if (cursor.getColumnIndex(KEY_NICK_NAME) != -1) {
                        result.nickName = cursor.getString(cursor.getColumnIndex(KEY_NICK_NAME));
                    }
                    if (cursor.getColumnIndex(KEY_ICON) != -1) {
                        result.icon = cursor.getString(cursor.getColumnIndex(KEY_ICON));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after an exception during the
                // query or the reads.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }


    public static Intent getLoginIntent() {
        Intent intent = new Intent("com.meizu.account.action.normal_login");
        intent.setComponent(
                new ComponentName("com.meizu.account", "com.meizu.account.login.activity.GrantActivity"));
        return intent;
    }

    /**
     * Returns the first account of the type, or null when there is none or the lookup throws.
     * getAccountsByType is called through reflection, so any lookup or invocation exception is
     * caught here.
     */
    public static Account getMzAccount(Context context) {
        Account result = null;
        try {
            AccountManager am = AccountManager.get(context);
            Method method = am.getClass().getMethod("getAccountsByType", String.class);
            Account[] accounts = (Account[]) method.invoke(am, ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                result = accounts[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static boolean hasFlymeAccount(Context context) {
        return getMzAccount(context) != null;
    }

    /**
     * Returns true at the first element whose type equals ACCOUNT_TYPE. A null or empty array
     * gives false.
     */
    public static boolean hasFlymeAccount(Account[] accounts) {
        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                if (android.text.TextUtils.equals(ACCOUNT_TYPE,account.type)) {
                    return true;
                }
            }
        }
        return false;
    }
}
