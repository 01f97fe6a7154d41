package com.meizu.smarthome.auth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.manager.AccountStore;

/**
 * Publishes the app's sign-in state: content://com.meizu.smarthome.auth/account gives one row
 * (logged_in, flyme_login). AccountStore calls {@link #notifyUpdate} on login and logout so
 * observers of the uri hear about it. No token or user data leaves through it; it is read-only.
 */
public class AuthProvider extends ContentProvider {
    public static final String AUTHORITY = "com.meizu.smarthome.auth";
    /** The sign-in state. */
    public static final int TYPE_ACCOUNT = 2;

    public static final String COLUMN_LOGGED_IN = "logged_in";
    public static final String COLUMN_FLYME_LOGIN = "flyme_login";

    private static final String PATH_ACCOUNT = "account";

    public static Uri getUri(int type) {
        String path = type == TYPE_ACCOUNT ? PATH_ACCOUNT : String.valueOf(type);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(path).build();
    }

    /** Tells the observers of the uri of this type that its data changed. */
    public static void notifyUpdate(Context context, int type) {
        context.getContentResolver().notifyChange(getUri(type), null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (!PATH_ACCOUNT.equals(uri.getLastPathSegment())) {
            return null;
        }
        String token = AccountStore.INSTANCE.getAccessToken();
        boolean loggedIn = token != null && !token.isEmpty();
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_LOGGED_IN, COLUMN_FLYME_LOGIN}, 1);
        cursor.addRow(new Object[]{loggedIn ? 1 : 0, loggedIn && AccountStore.INSTANCE.isFlymeLogin() ? 1 : 0});
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return PATH_ACCOUNT.equals(uri.getLastPathSegment())
                ? "vnd.android.cursor.item/vnd." + AUTHORITY + "." + PATH_ACCOUNT : null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
            @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
