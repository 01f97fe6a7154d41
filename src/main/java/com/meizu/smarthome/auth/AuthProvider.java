package com.meizu.smarthome.auth;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jeremyliao.liveeventbus.LiveEventBus;
import com.meizu.smarthome.event.custom.OnAuthConfirmEvent;
import com.meizu.smarthome.event.custom.ShowAuthDialogEvent;
import com.meizu.smarthome.manager.AccountStore;

/**
 * The app's door for the scene-engine app. content://com.meizu.smarthome.auth/account gives the
 * sign-in state in one row (logged_in, flyme_login); AccountStore calls {@link #notifyUpdate} on
 * login and logout so observers of the uri hear about it. That app asks for authorisation with
 * call(uri, "request_auth"): the app posts show_auth_dialog, MainActivity asks the user, and the
 * answer (on_auth_confirm) is given at content://com.meizu.smarthome.auth/auth as one row (allowed),
 * whose observers are notified. No token or user data leaves through it; it is read-only.
 */
public class AuthProvider extends ContentProvider {
    public static final String AUTHORITY = "com.meizu.smarthome.auth";
    /** The answer to the last authorisation request. */
    public static final int TYPE_AUTH = 1;
    /** The sign-in state. */
    public static final int TYPE_ACCOUNT = 2;
    public static final String METHOD_REQUEST_AUTH = "request_auth";
    public static final String COLUMN_ALLOWED = "allowed";

    public static final String COLUMN_LOGGED_IN = "logged_in";
    public static final String COLUMN_FLYME_LOGIN = "flyme_login";

    private static final String PATH_ACCOUNT = "account";
    private static final String PATH_AUTH = "auth";

    /** The user's answer to the last request; null while none is given. */
    private static volatile Boolean sAuthAllowed;

    public static Uri getUri(int type) {
        String path = type == TYPE_ACCOUNT ? PATH_ACCOUNT : type == TYPE_AUTH ? PATH_AUTH : String.valueOf(type);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(path).build();
    }

    /** Tells the observers of the uri of this type that its data changed. */
    public static void notifyUpdate(Context context, int type) {
        context.getContentResolver().notifyChange(getUri(type), null);
    }

    @Override
    public boolean onCreate() {
        LiveEventBus.get("on_auth_confirm", OnAuthConfirmEvent.class).observeForever(event -> {
            sAuthAllowed = event.positive;
            notifyUpdate(getContext(), TYPE_AUTH);
        });
        return true;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        if (!METHOD_REQUEST_AUTH.equals(method)) {
            return super.call(method, arg, extras);
        }
        sAuthAllowed = null;
        LiveEventBus.get("show_auth_dialog", ShowAuthDialogEvent.class).post(new ShowAuthDialogEvent());
        return new Bundle();
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
            @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (PATH_AUTH.equals(uri.getLastPathSegment())) {
            Boolean allowed = sAuthAllowed;
            MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ALLOWED}, 1);
            if (allowed != null) {
                cursor.addRow(new Object[]{allowed ? 1 : 0});
            }
            return cursor;
        }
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
