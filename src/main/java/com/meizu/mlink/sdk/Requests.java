/*
 * Shared keys and action values for the Bundle requests and replies exchanged with the link
 * service, plus two helpers used around binding. A request puts an ACTION_* value under KEY_ACTION
 * and its parameters under KEY_* names, and replies and callbacks reuse the same KEY_* names.
 * getCurrentProcessName picks a process-name lookup by API level. getServiceIntent builds an
 * explicit service intent by trying candidate package and service pairs in a fixed order.
 */
package com.meizu.mlink.sdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Requests Data Format
 * Bundle: {
 *     "action" : <action_value>,
 *     "key1": "value1",
 *     "key2": "value2"
 * }
 */
public class Requests {
    /**
     * Candidate packages and service classes that getServiceIntent tries in turn.
     */
    private static final String PKG_WEAR_APP_PHONE = "com.meizu.wear";
    private static final String PKG_MLINK_APP_PHONE = "com.meizu.mlink";
    private static final String PKG_MLINK_APP_WEARABLE = "com.meizu.wearable.mlink";
    private static final String SERVICE_MLINK_INSIDE = "com.meizu.android.mlink.impl.MLinkService";
    private static final String SERVICE_NAME_PHONE = "com.meizu.mlink.phone.MLinkPhoneService";
    private static final String SERVICE_NAME_WEARABLE = "com.meizu.wearable.mlink.MLinkWearService";
    public static final String KEY_APP_KEY = "com.meizu.mlink.appkey";
    public static final String KEY_APP_ID = "appId";
    public final static String KEY_AUTH = "key.auth";
    public static final int PAIRING_RECEIVER_PRIORITY = 500;
    public final static String KEY_DATA = "data";
    public final static String KEY_STATE = "state";
    /**
     * Names the message kind in callbacks; the receiver in NodeApi compares it with KEY_DEVICE and
     * KEY_TRANSPORT.
     */
    public final static String KEY_TYPE = "type";
    public final static String KEY_ERROR = "error";
    public final static String KEY_RESULT_CODE = "resultCode";
    public final static String KEY_ADDRESS = "address";
    public final static String PATH_MLINK_DEVICE_STATE_CHANGED = "/mlink/deviceChanged";
    public final static String PATH_MLINK_CONNECTION_STATE_CHANGED = "/mlink/connectionStateChanged";
    public final static String PATH_MLINK_TRANSPORT_STATE_CHANGED = "/mlink/transportStateChanged";
    public final static String DEVICE_ID_ANY = "*";
    public final static String DEVICE_ID_ALL = "*";
    /**
     * Query action and reply key used by NodeApi.getLocalDevice; the reply holds one parcelled
     * device.
     */
    public final static String ACTION_QUERY_LOCAL_COMPANION = "get_local_companion";
    public final static String KEY_LOCAL_COMPANION = "key_local_companion";
    /**
     * Pair used by getRemoteDevices. The reply, like device-change callbacks, carries an ArrayList
     * of devices under KEY_REMOTE_COMPANIONS.
     */
    public final static String ACTION_QUERY_REMOTE_COMPANIONS = "get_remote_companions";
    public final static String KEY_REMOTE_COMPANIONS = "key_remote_companions";
    public final static String ACTION_QUERY_CONNECTIVITY = "get_connectivity";
    public final static String ACTION_SEND_DATA = "send_data";
    public final static String KEY_WRITE_PRIORITY = "writePriority";
    public final static String ACTION_OBSERVE_DATA = "observe_data";
    /**
     * KEY_TRANSPORT is the KEY_TYPE value for transport callbacks, whose state int is read under
     * KEY_TRANSPORT_STATE.
     */
    public final static String KEY_TRANSPORT = "key.transport";
    public final static String KEY_TRANSPORT_STATE = "key.transport.state";
    /**
     * Values delivered to onTransportStateChanged; NodeApi also falls back to 0 when a callback
     * carries no state.
     */
    public final static int TRANSPORT_STATE_IDLE = 0;
    public final static int TRANSPORT_STATE_UPSTREAM = 1;
    public final static int TRANSPORT_STATE_DOWNSTREAM = 2;
    public final static int TRANSPORT_STATE_STREAMING = 3;
    public final static String KEY_REMOTE_COMPANION = "key_remote_companion";
    public final static String ACTION_SAVE_REMOTE_COMPANION = "save_remote_companion";
    public final static String ACTION_REMOVE_REMOTE_COMPANION = "remove_remote_companion";
    /**
     * Serves both as a KEY_TYPE value in device-change callbacks and as the reply key for a device
     * decoded from a QR string.
     */
    public final static String KEY_DEVICE = "key.device";
    /**
     * Same text as KEY_IS_AVAILABLE, but this one goes under KEY_ACTION in the request, while the
     * other keys the boolean in the reply.
     */
    public final static String ACTION_IS_AVAILABLE = "isAvailable";
    public final static String KEY_DEVICE_ID = "deviceID";
    public final static String KEY_HAS_DEVICE = "hasDevice";
    /**
     * Sent by NodeApi.connectNode together with KEY_DEVICE_ID.
     */
    public final static String ACTION_START_AS_CENTRAL = "startCentral";
    public final static String ACTION_START_AS_PERIPHERAL = "startPeripheral";

    public final static String ACTION_STOP_SCANNER = "stopScanner";
    public final static String ACTION_START_SCANNER = "startScanner";

    @Deprecated
    public final static String ACTION_GET_INT = "action.get.int";
    @Deprecated
    public final static String ACTION_GET_LONG = "action.get.long";
    @Deprecated
    public final static String ACTION_GET_STRING = "action.get.string";
    @Deprecated
    public final static String ACTION_GET_FLOAT = "action.get.float";
    @Deprecated
    public final static String ACTION_GET_BOOLEAN = "action.get.boolean";

    @Deprecated
    public final static String ACTION_PUT_INT = "action.put.int";
    @Deprecated
    public final static String ACTION_PUT_LONG = "action.put.long";
    @Deprecated
    public final static String ACTION_PUT_STRING = "action.put.string";
    @Deprecated
    public final static String ACTION_PUT_FLOAT = "action.put.float";
    @Deprecated
    public final static String ACTION_PUT_BOOLEAN = "action.put.boolean";

    /**
     * Keys the app link in the request and, for encoding, the resulting string in the reply.
     */
    public final static String KEY_APP_LINK = "key.app_link";
    public final static String ACTION_DECODE_FROM_QR_CODE_STRING = "action.decode_from_qrcode_string";
    public final static String ACTION_ENCODE_FOR_QR_CODE_STRING = "action.encode_for_qrcode_string";
    public static final String KEY_IS_AVAILABLE = "isAvailable";

    /**
     * Each request built in NodeApi sets this key with exactly one ACTION_* value.
     */
    public final static String KEY_ACTION = "action";
    /**
     * Set as the type on whichever service intent getServiceIntent returns.
     */
    public final static String MIME_TYPE = "application/mlink";
    public static final String MLINK_PERMISSION = "meizu.permission.MLINK";
    public static final String ACTION_CHECK_DEVICE = "checkDevice";
    public static final String ACTION_CONNECT = "connect";
    public static final String ACTION_DISCONNECT = "disconnect";
    public static final String ACTION_DISCONNECT_ALL = "disconnect_all";
    public static final String ACTION_CONNECT_NODE = "connectNode";
    public static final String ACTION_WRITE = "WRITE";
    public static final String KEY_TRANSFER_DATA = "transferData";
    public static final String KEY_TRANSFER_DATA_IS_UP = "transferDataDirection";
    public static final String KEY_TRANSFER_DATA_STATE = "transferDataState";
    public final static String KEY_TIMEOUT_MILLS = "timeout_mills";
    public final static String ACTION_CONNECT_DEVICE = "connectDevice";
    public final static String ACTION_AUTH = "action.auth";

    @Deprecated
    public final static String KEY_CACHE_KEY = "key.cache.key";
    @Deprecated
    public final static String KEY_CACHE_TABLE = "key.cache.table";
    @Deprecated
    public final static String KEY_CACHE_VAL = "key.cache.val";

    public static String getCurrentProcessName() {
        String name;

        // From API 28 the public Application.getProcessName is used; older levels reach a hidden
        // static method of android.app.ActivityThread by reflection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                @SuppressLint("PrivateApi")
                Method currentProcessName = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName");
                // setAccessible lets the hidden method be invoked, and invoke(null) works because
                // the method is static.
                currentProcessName.setAccessible(true);
                name = (String) currentProcessName.invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // Any reflection failure is rethrown unchecked, so callers get a RuntimeException
                // rather than a null name.
                throw new RuntimeException(e);
            }
        } else {
            // Below API 18 only currentPackageName is looked up, so the result is the package name
            // rather than a process name.
            try {
                @SuppressLint("PrivateApi")
                Method currentPackageName = Class.forName("android.app.ActivityThread").getDeclaredMethod("currentPackageName");
                currentPackageName.setAccessible(true);
                name = (String) currentPackageName.invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

        return name;
    }

    /**
     * Candidates are tried in this order: PKG_MLINK_APP_WEARABLE, PKG_MLINK_APP_PHONE,
     * PKG_WEAR_APP_PHONE with SERVICE_MLINK_INSIDE, then the caller's own package with
     * SERVICE_MLINK_INSIDE. The first that resolves wins. For example, if only the caller's
     * package declares SERVICE_MLINK_INSIDE, the first three lookups return null and the fourth
     * intent is returned.
     */
    public static Intent getServiceIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent;

        // 优先连接 com.meizu.wearable.mlink
        intent = new Intent(PKG_MLINK_APP_WEARABLE).setClassName(PKG_MLINK_APP_WEARABLE, SERVICE_NAME_WEARABLE);
        // resolveService returns null when no installed service matches the explicit component, so
        // the next candidate is tried; the type is set only after a match.
        if (packageManager.resolveService(intent, 0) != null) {
            intent.setType(MIME_TYPE);
            return intent;
        }

        // 再连接 com.meizu.mlink
        intent = new Intent(SERVICE_NAME_PHONE).setClassName(PKG_MLINK_APP_PHONE, SERVICE_NAME_PHONE);
        if (packageManager.resolveService(intent, 0) != null) {
            intent.setType(MIME_TYPE);
            return intent;
        }

        // 再连接 com.meizu.wear
        intent = new Intent(SERVICE_MLINK_INSIDE).setClassName(PKG_WEAR_APP_PHONE, SERVICE_MLINK_INSIDE);
        if (packageManager.resolveService(intent, 0) != null) {
            intent.setType(MIME_TYPE);
            return intent;
        }

        // 最后才连接 自身应用
        intent = new Intent(SERVICE_MLINK_INSIDE).setClassName(context.getPackageName(), SERVICE_MLINK_INSIDE);
        // The caller's own package, taken from context.getPackageName(), is the last candidate.
        if (packageManager.resolveService(intent, 0) != null) {
            intent.setType(MIME_TYPE);
            return intent;
        }

        // Null when none of the four components resolves, so a caller that binds must check for it
        // first.
        return null;
    }
}
