/*
 * Base for screen logic objects that follow an Activity's lifecycle as a FullLifecycleObserver. On
 * onCreate it takes the owner as its Context, finds the container view, and loads, through
 * ServiceLoader, the first IComponent implementation of the type the subclass names, passing it
 * both. onDestroy drops the context, destroys that component and closes any loading dialog.
 * Subclasses that override lifecycle methods must call super; after destroy, the helpers that need
 * the context return empty or do nothing.
 */
package com.meizu.smarthome.logic.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.meizu.smarthome.R;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.manager.FullLifecycleObserver;

import java.util.Iterator;
import java.util.ServiceLoader;

public abstract class BaseModuleLogic implements FullLifecycleObserver {

    private Context context;

    private ViewGroup rootView;
    private IComponent component;
    private KProgressHUD mLoadingDialog;

    @NonNull
    protected abstract Class<? extends IComponent> setupComponentType();

    @CallSuper
    @Override
    public void onCreate(LifecycleOwner owner) {
        // The owner must be an Activity, since it is cast to Context here and to Activity on the
        // next line.
        context = (Context) owner;
        rootView = ((Activity) context).findViewById(R.id.container);

        // Runs only after context and rootView are set, because the component receives both.
        installComponent();
    }

    @CallSuper
    @Override
    public void onStart(LifecycleOwner owner) {

    }

    @CallSuper
    @Override
    public void onResume(LifecycleOwner owner) {

    }

    @CallSuper
    @Override
    public void onPause(LifecycleOwner owner) {

    }

    @CallSuper
    @Override
    public void onStop(LifecycleOwner owner) {

    }

    @CallSuper
    @Override
    public void onDestroy(LifecycleOwner owner) {
        context = null;
        if (component != null) {
            component.onDestroy();
        }
        dismissLoadingDialog();
    }

    private void installComponent() {
        IComponent component = null;

        // Only the first provider registered for the type is used; with none, creation fails with
        // an IllegalArgumentException.
        Iterator<? extends IComponent> iterator = ServiceLoader.load(setupComponentType()).iterator();
        if (iterator.hasNext()) {
            component = iterator.next();
        } else {
            throw new IllegalArgumentException("must setup component type when install!");
        }

        this.component = component;
        component.onCreate(context, rootView);
    }

    protected Activity getActivity() {
        return (Activity) context;
    }

    protected Context getContext() {
        return context;
    }

    protected String getString(int stringResId) {
        // Returns an empty string once onDestroy has cleared the context.
        if (getContext() == null) return "";
        return getContext().getString(stringResId);
    }

    protected String getString(int stringResId, String str) {
        if (getContext() == null) return "";
        return getContext().getString(stringResId, str);
    }

    protected IComponent getComponent() {
        return component;
    }

    public boolean onBackPressed() {
        return false;
    }

    protected void finish() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    protected void showLoadingDialog() {
        // Closing any earlier dialog first keeps at most one on screen.
        dismissLoadingDialog();

        // After onDestroy no dialog is shown.
        if (context != null) {
            mLoadingDialog = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getContext().getString(R.string.loading))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

    }

}
