/*
 * Calls View's hidden initNightMode(int) method through reflection, caching the looked-up Method
 * in a static field; any reflection failure is printed and ignored.
 */
package com.meizu.smarthome.util;

import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NightModeUtils {
    private static Method mMethod;
    public static void setNightModeOfView(View view, int type) {
        try {
            if(mMethod == null){
                mMethod = View.class.getDeclaredMethod("initNightMode", int.class);
            }
            mMethod.invoke(view, type);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
