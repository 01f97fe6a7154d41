/*
 * Keeps a background service running while at least one caller needs it, and tracks callers by a
 * source string. start adds a source and starts the service only when the list grows from empty to
 * one entry. stop removes a source and stops the service only when the list becomes empty. The
 * service does no work of its own beyond logging its lifecycle and asking to be restarted.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("LogNotTimber")
public class KeepService extends Service {
    private static final String TAG = "SM_KeepService";

    /**
     * Shared by start and stop and guarded by synchronizing on itself, so each source appears at
     * most once.
     */
    private static final List<String> RUNNING_SOURCES = new ArrayList<>();

    /**
     * 启动服务
     *
     * @param source 启动来源标记，用于记录其来源。
     */
    public static void start(Context context, String source) {
        boolean shouldStart = false;
        synchronized (RUNNING_SOURCES) {
            if (!RUNNING_SOURCES.contains(source)) {
                RUNNING_SOURCES.add(source);
                // True only for the first source: starting "a" then "b" issues one startService,
                // and a repeated "a" changes nothing.
                shouldStart = RUNNING_SOURCES.size() == 1;
            }
        }

        Log.i(TAG, "Request start service. shouldStart=" + shouldStart + ", source=" + source);

        if (shouldStart) {
            Intent serviceIntent = new Intent(context, KeepService.class);
            context.startService(serviceIntent);
        }
    }

    public static void stop(Context context, String source) {
        boolean shouldStop = false;
        synchronized (RUNNING_SOURCES) {
            if (RUNNING_SOURCES.contains(source)) {
                RUNNING_SOURCES.remove(source);
                // Only removing the last source stops the service; stopping an unknown source is
                // ignored.
                shouldStop = RUNNING_SOURCES.size() == 0;
            }
        }

        Log.i(TAG, "Request stop service. shouldStop=" + shouldStop + ", source=" + source);

        if (shouldStop) {
            Intent serviceIntent = new Intent(context, KeepService.class);
            context.stopService(serviceIntent);
        }
    }

    @Nullable @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand. intent=" + intent + ", startId=" + startId + ", flags=" + flags);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
