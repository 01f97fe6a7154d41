/*
 * Base for the extra option views in a timing editor. init chooses a subclass from the "from"
 * string and a container, clears the container, and hides it when there is no strategy. Otherwise
 * init inflates the subclass view, adds it full size, and binds the timing. Callers later call
 * updateSettingData to write the user's choice back. addCallBack registers an optional listener,
 * and onDestroy drops the stored Context and timing.
 */
package com.meizu.smarthome.timing.strategy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meizu.smarthome.bean.TimingTaskBean;

public abstract class EditTimingStrategy {
    public static final String FROM_DEFAULT = "";
    public static final String FROM_CURTAIN = "curtain";
    public static final String FROM_SWITCH = "switch";
    public static final String FROM_FAN_LIGHT = "fan_light";
    public static final String FROM_OTHER_LIGHT = "other_light";

    protected Context context;

    public interface IViewActionCallBack {
        void onSwitchSelect(int select);
    }

    protected TimingTaskBean.Timing mTimingBean;
    protected IViewActionCallBack callBack;

    private static EditTimingStrategy getStrategyByFrom(String from) {
        EditTimingStrategy strategy = null;
        // Only FROM_CURTAIN yields a strategy; every other value returns null.
        if (FROM_CURTAIN.equals(from)) {
            strategy = new CurtainStrategy();
        } else if (FROM_FAN_LIGHT.equals(from)) {
        }
        return strategy;
    }

    private static ViewGroup getViewByFrom(ViewGroup fanLightContainerView, ViewGroup defaultContainerView, String from) {
        ViewGroup view = defaultContainerView;
        // FROM_FAN_LIGHT uses its own container; any other value, null included, uses the default
        // one.
        if (FROM_FAN_LIGHT.equals(from)) {
            view = fanLightContainerView;
        }
        return view;
    }

    public static EditTimingStrategy init(ViewGroup fanLightContainerView, ViewGroup defaultContainerView
            , String from, TimingTaskBean.Timing timingBean) {
        EditTimingStrategy strategy = getStrategyByFrom(from);
        ViewGroup container = getViewByFrom(fanLightContainerView, defaultContainerView, from);
        // Clearing first removes any earlier strategy's view. With no strategy the container is
        // hidden instead of being left empty and visible.
        container.removeAllViews();
        container.setVisibility(strategy == null ? View.GONE : View.VISIBLE);
        if (strategy != null) {
            // Inflation must come first, because onBindData uses the views and Context that
            // onInflateView sets up.
            View contentView = strategy.onInflateView(container);
            container.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            strategy.onBindData(timingBean);
        }
        return strategy;
    }

    protected abstract View onInflateView(ViewGroup container);

    protected abstract void onBindData(TimingTaskBean.Timing timingBean);

    public abstract void updateSettingData(TimingTaskBean.Timing timingBean);

    public void addCallBack(IViewActionCallBack callBack) {
        this.callBack = callBack;
    }

    public void onDestroy() {
        // Releases the Context reference so a strategy that outlives its screen does not keep that
        // Context reachable.
        context = null;
        mTimingBean = null;
    }
}
