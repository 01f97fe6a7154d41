/*
 * Holds the Android context for an IR pairing view component between onCreate and onDestroy, and
 * subclasses must call both through super.
 */
package com.meizu.smarthome.biz.ir.base.pair;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.StringRes;

import com.meizu.smarthome.component.base.IComponent;

/**
 * 红外配对通用抽象类
 */
public abstract class BaseIrPairComponent implements IComponent {
    private Context mContext;
    private boolean mDestroyed;

    protected Context getContext() {
        return mContext;
    }

    protected String getString(@StringRes int id) {
        // Returns an empty string instead of a resource before onCreate or after onDestroy, when
        // no context is held.
        if (null == mContext) {
            return "";
        }
        return mContext.getString(id);
    }

    protected String getString(@StringRes int id, Object... args) {
        if (null == mContext) {
            return "";
        }
        return mContext.getString(id, args);
    }

    protected boolean isDestroyed() {
        return mDestroyed;
    }

    @CallSuper
    @Override
    public void onCreate(Context context, ViewGroup parent) {
        mContext = context;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // The flag stays set, so isDestroyed lets late callbacks recognize a torn-down component.
        mDestroyed = true;
        mContext = null;
    }
}
