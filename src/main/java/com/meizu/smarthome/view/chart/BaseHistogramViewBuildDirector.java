/*
 * A template for building a DecoratorHistogramView. A fresh Builder is handed to onCreate for
 * configuration and is then built with the given context.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;

/**
 * 基础{@link DecoratorHistogramView} 创建器
 */
public abstract class BaseHistogramViewBuildDirector {

    public DecoratorHistogramView createDecoratorHistogramView(Context context) {
        DecoratorHistogramView.Builder builder = new DecoratorHistogramView.Builder();
        onCreate(context, builder);
        return builder.create(context);
    }

    /**
     * The default only sets a DefaultPickMaxPolicy. An override that skips super leaves the policy
     * null unless it sets one itself.
     */
    public void onCreate(Context context, DecoratorHistogramView.Builder builder) {
        builder.setPolicy(new DefaultPickMaxPolicy());
    }
}
