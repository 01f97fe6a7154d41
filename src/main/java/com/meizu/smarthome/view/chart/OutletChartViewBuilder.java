/*
 * Sets up the histogram view for an outlet usage chart in either week or month mode. The
 * constructor stores the bar height, paddings, bar drawable, mode, y-axis maximum and average.
 * createDecoratorHistogramView applies the paddings and fills a FrameLayout parent. onCreate picks
 * the labels and layout manager by mode and sets a stateful gradient factory and a decorators
 * presenter on the builder.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meizu.smarthome.R;

public class OutletChartViewBuilder extends BaseHistogramViewBuildDirector {
    private final int mAxisYMaxVal;
    private final boolean mIsWeek;
    private final int mBarHeight;
    private final int mBarDrawableId;
    private final Rect mPaddingRect;
    private final float mAverage;

    public OutletChartViewBuilder(int barHeight, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int barDrawableId, boolean isWeek, int axisYMaxVal, float average) {
        mBarHeight = barHeight;
        mBarDrawableId = barDrawableId;
        // The Rect only holds four paddings: its right and bottom are padding sizes, not
        // coordinates.
        mPaddingRect = new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
        mIsWeek = isWeek;
        mAxisYMaxVal = axisYMaxVal;
        mAverage = average;
    }

    @Override
    public DecoratorHistogramView createDecoratorHistogramView(Context context) {
        DecoratorHistogramView view = super.createDecoratorHistogramView(context);
        view.setPadding(mPaddingRect.left, mPaddingRect.top, mPaddingRect.right, mPaddingRect.bottom);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    public void onCreate(Context context, DecoratorHistogramView.Builder builder) {
        super.onCreate(context, builder);
        Resources res = context.getResources();
        int height = mBarHeight;
        int marginTop = res.getDimensionPixelOffset(R.dimen.outlet_divider_label_margin_top);
        // The mode chooses both the label array and the matching week or month layout manager, so
        // the labels and bar slots agree.
        String[] labels = res.getStringArray(mIsWeek ? R.array.outlet_weeks : R.array.outlet_month);
        LayoutManager layoutManager = mIsWeek ? new AverageWeekLayoutManager(context, height) : new AverageMonthLayoutManager(context, height);
        HistogramFactory factory = new StatefulGradientHistogramFactory(mBarDrawableId);
        // The presenter gets the labels, the label margin, the mode, the y-axis maximum and the
        // average.
        OutletDecoratorsPresenter presenter = new OutletDecoratorsPresenter(context, labels, marginTop, mIsWeek, mAxisYMaxVal, mAverage);
        builder.setLayoutManager(layoutManager)
                .setFactory(factory)
                .setBackgroundPresenter(presenter);
    }

}
