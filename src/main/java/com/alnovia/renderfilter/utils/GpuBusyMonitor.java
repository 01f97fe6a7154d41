/*
 * Keeps a cached GPU busy fraction for the render code to consult. requestUpdate schedules a
 * one-shot read of a sysfs file on the main looper one second later. mUpdateTask stores the parsed
 * ratio in mGpuBusy, which getGpuBusy and isGpuOverload return. The value stays 0 until the first
 * read and changes only when requestUpdate is called again.
 */
package com.alnovia.renderfilter.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

public final class GpuBusyMonitor {
    private static final GpuBusyMonitor sInstance = new GpuBusyMonitor();

    private float mGpuBusy = 0;

    private GpuBusyMonitor() {
    }

    /**
     * Takes the first two whitespace-separated numbers on the first line as busy and total and
     * returns busy / total; for example "300 1000" gives 0.3. A missing file, an absent line, a
     * single field or unparsable text all end in the catch and return 0. A total within isEqual's
     * tolerance of zero also returns 0.
     */
    private float getGpyBusyFromFile() {
        String[] gpyBusyList = null;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String gpyBusy;
        try {
            fileReader = new FileReader(GPU_BUSY_FILE);
            bufferedReader = new BufferedReader(fileReader, 1024);
            gpyBusy = bufferedReader.readLine();
            gpyBusy = gpyBusy.trim();
            if (!TextUtils.isEmpty(gpyBusy)) {
                gpyBusyList = gpyBusy.split("\\s+");
                float busy = Float.parseFloat(gpyBusyList[0]);
                float total = Float.parseFloat(gpyBusyList[1]);
                if (Utils.isEqual(total, 0f)) {
                    return 0f;
                } else {
                    return busy / total;
                }
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }

                if (bufferedReader != null) {
                    bufferedReader.close();
                }

            } catch (Exception ignore) {
            }
        }
    }

    public static GpuBusyMonitor getInstance() {
        return sInstance;
    }

    public float getGpuBusy() {
        return mGpuBusy;
    }

    public boolean isGpuOverload() {
        // The comparison is strict, so a value of exactly 0.95 does not count as overloaded.
        return mGpuBusy > 0.95f;
    }

    private static final int MSG_UPDATE = 0;

    private static final String GPU_BUSY_FILE = "/sys/class/kgsl/kgsl-3d0/gpubusy";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void requestUpdate() {
        // Drops the call while an update is still pending, so several calls within the same second
        // lead to a single read.
        if (mHandler.hasMessages(MSG_UPDATE)) {
            return;
        }

        Message msg = Message.obtain(mHandler, mUpdateTask);
        // Tagging the message with MSG_UPDATE is what lets hasMessages above find it.
        msg.what = MSG_UPDATE;
        mHandler.sendMessageDelayed(msg, 1000);
    }

    public Runnable mUpdateTask = new Runnable() {
        @Override
        public void run() {
            long t = System.currentTimeMillis();
            mGpuBusy = getGpyBusyFromFile();

            Log.d("RenderFilter", "GpuBusy=" + mGpuBusy + ", spent=" + (System.currentTimeMillis() - t));
        }
    };
}
