/*
 * Exposes user handles and ids by reading fields and methods of UserHandle through reflection.
 * Each failure is logged and replaced by a fallback: null, 0, 999 or Process.myUserHandle. The
 * public constants are filled in declaration order during class initialization, so ME already
 * relies on myUserId and its cached Method.
 */
package com.meizu.smarthome.util;

import android.annotation.SuppressLint;
import android.os.UserHandle;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

@SuppressLint("LogNotTimber")
public class UserHandleWrapper {
    private static final String TAG = "SM_UserHandleWrapper";
    /**
     * Is 999 when the reflective read fails.
     */
    public static final int FLYME_PARALLEL_SPACE_USER_ID = getFlymeParallelSpaceUserId();
    /**
     * May be null when the field cannot be read, unlike ME.
     */
    public static final UserHandle CURRENT = getCurrent();
    public static final UserHandle ALL = getAll();
    @NonNull
    public static final UserHandle ME = getMe();
    public static final int ORIGIN_ID = 0;
    public static final int CLONE_ID = 1;
    private static final int DEFAULT_FLYME_PARALLEL_SPACE_USER_ID = 999;

    /**
     * 系统用户所有用户
     */
    public static UserHandle getAll() {
        try {
            // Reads the static ALL field of UserHandle via Reflect; any exception is logged and
            // null is returned.
            return Reflect.on(UserHandle.class).get("ALL");
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }

        return null;
    }

    /**
     * 系统用户系统当前用户
     */
    private static UserHandle getCurrent() {
        try {
            return Reflect.on(UserHandle.class).get("CURRENT");
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }

        return null;
    }

    /**
     * 当前系统分身空间用户ID
     */
    private static int getFlymeParallelSpaceUserId() {
        int userId = DEFAULT_FLYME_PARALLEL_SPACE_USER_ID;
        try {
            // A missing field, or a null value that fails to unbox, lands in the catch and leaves
            // the default 999.
            return ((Integer) Reflect.on(UserHandle.class).get("FLYME_PARALLEL_SPACE_USER_ID"));
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
        return userId;
    }

    /**
     * 获取表示当前用户进程的用户句柄。
     */
    public static UserHandle getMe() {
        try {
            // Builds the handle with UserHandle.of on the id from myUserId. If that method cannot
            // be found or invoked, the process's own handle is used instead, so ME does not end up
            // null.
            return (UserHandle) UserHandle.class.getMethod("of", int.class).invoke(null, myUserId());
        } catch (Exception e) {
            Log.w(TAG, "", e);
            return android.os.Process.myUserHandle();
        }
    }

    /**
     * Has no initializer, so the Method cached while ME is being initialized is not overwritten
     * later in static initialization.
     */
    private static Method sMethod_myUserId;

    /**
     * Returns the user id of the current process
     *
     * @return user id of the current process
     */
    public static int myUserId() {
        // The lookup is retried on every call while it keeps failing; after one success the cached
        // Method is reused.
        if (sMethod_myUserId == null) {
            try {
                sMethod_myUserId = UserHandle.class.getDeclaredMethod("myUserId");
            } catch (final Exception e) {
                Log.d(TAG, "", e);
            }
        }
        if (sMethod_myUserId != null) {
            try {
                return (int) sMethod_myUserId.invoke(null);
            } catch (final Exception e) {
                Log.d(TAG, "", e);
            }
        }
        // Returned when the method cannot be found or invoked.
        return 0;
    }
}
