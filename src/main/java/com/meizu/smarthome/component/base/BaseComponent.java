/*
 * Base for UI components that keeps the host context between onCreate and onDestroy and offers
 * helpers that tolerate its absence.
 */
package com.meizu.smarthome.component.base;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.meizu.smarthome.activity.BaseActivity;

import flyme.support.v7.app.ActionBar;

@SuppressWarnings("unused")
public abstract class BaseComponent implements IComponent {
    protected Context context;

    protected Context getContext(){
        return context;
    }

    /**
     * Returns an empty string before create or after destroy instead of failing.
     */
    protected String getString(@StringRes int id) {
        if (context == null) {
            return "";
        }
        return context.getString(id);
    }
    protected ActionBar getSupportActionBar() {
        // Null unless the host is a BaseActivity, so callers must check the result.
        if (this.context instanceof BaseActivity) {
            return ((BaseActivity)this.context).getSupportActionBar();
        }
        return null;
    }

    /**
     * Subclasses overriding this must call super so the context is stored before the helpers run.
     */
    @CallSuper
    @Override
    public void onCreate(@NonNull Context context, @NonNull ViewGroup root) {
        this.context = context;
    }

    @CallSuper
    @Override
    public void onDestroy() {
        // After this the helpers return an empty string or null.
        this.context = null;
    }
}
