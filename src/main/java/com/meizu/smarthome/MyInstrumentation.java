package com.meizu.smarthome;

import android.app.Instrumentation;
import android.util.Log;

import com.meizu.smarthome.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * The app's Instrumentation, installed by SmartHomeApp in place of the process's own. It takes
 * over the state of the one it replaces (so activities start exactly as before) and writes every
 * exception thrown by an activity or service lifecycle call to the app log before the default
 * handling (a crash) goes on.
 */
public class MyInstrumentation extends Instrumentation {
    private static final String TAG = "SM_MyInstrumentation";

    public MyInstrumentation() {
        copyStateFrom(currentInstrumentation());
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        LogUtil.e(TAG, "exception in " + obj, e);
        return super.onException(obj, e);
    }

    private static Instrumentation currentInstrumentation() {
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = clazz.getDeclaredMethod("currentActivityThread");
            Object thread = method.invoke(null);
            if (thread == null) {
                return null;
            }
            Field field = thread.getClass().getDeclaredField("mInstrumentation");
            field.setAccessible(true);
            return (Instrumentation) field.get(thread);
        } catch (Exception e) {
            Log.w(TAG, "current instrumentation not readable: " + e);
            return null;
        }
    }

    private void copyStateFrom(Instrumentation base) {
        if (base == null) {
            return;
        }
        for (Field field : Instrumentation.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(this, field.get(base));
            } catch (Exception e) {
                Log.w(TAG, "can not copy " + field.getName() + ": " + e);
            }
        }
    }
}
