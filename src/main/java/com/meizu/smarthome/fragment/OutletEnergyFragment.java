/*
 * Shows an outlet's energy readings as a histogram and, while a bar is pressed, swaps a header for
 * a tip showing that bar's day and reading. createInstance stores a week flag and an
 * OutletChartBean as arguments. onCreate reads pixel sizes from resources. onCreateView reads the
 * arguments, finds the tip and header views in the container's parent and builds the chart. The
 * chart calls back onPressedHistogramBarChanged, which fills and positions the tip from the bean's
 * data and time arrays using the shared mCalendar.
 */
package com.meizu.smarthome.fragment;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.OutletChartBean;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.view.chart.HistogramView;
import com.meizu.smarthome.view.chart.OnPressedHistogramBarChangedListener;
import com.meizu.smarthome.view.chart.OutletChartViewBuilder;
import com.meizu.smarthome.view.chart.OutletPickMaxPolicy;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint({"LogNotTimber"})
public class OutletEnergyFragment extends Fragment implements OnPressedHistogramBarChangedListener {
    // Argument keys written by createInstance and read back by initData; both sides must use the
    // same strings.
    private static final String KEY_ALL_DATA = "all_data";
    private static final String KEY_WEEK_TAB = "is_week_tab";
    private static final String TAG = "SM_OutletEnergyFragment";
    private boolean isWeek;
    private int mBarMaxHeight;
    private ViewGroup mBarWrapper;
    private OutletChartBean mBean;
    // Reused on every bar press to turn the parsed time text into millis, so its contents are
    // overwritten each call.
    private Calendar mCalendar;
    private int mChartPaddingBottom;
    private int mChartTipsPaddingStart;
    private int mChartTipsWidth;
    private HistogramView mChartView;
    // Year taken when initData ran; a pressed bar whose time text starts with this year gets the
    // shorter month-day label.
    private int mCurYear;
    private ViewGroup mInfoLayout;
    private View mRoot;
    private TextView mSelectChartDegreeTxt;
    private TextView mSelectDayTxt;
    private ViewGroup mSelectTipLayout;
    private int mViewPagePaddingTop;
    private ViewGroup mViewPager;

    // The bean is stored as a Parcelable and cast back to OutletChartBean in initData, so callers
    // must pass that type.
    public static OutletEnergyFragment createInstance(boolean isWeek2, Parcelable bean) {
        OutletEnergyFragment fragment = new OutletEnergyFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ALL_DATA, bean);
        args.putBoolean(KEY_WEEK_TAB, isWeek2);
        fragment.setArguments(args);
        return fragment;
    }

    // Builds the histogram from the cached pixel sizes and the bean's max and average, then fills
    // it with the bean's data; onCreate must have run and mBarWrapper and mBean must be set.
    private void createWeekView() {
        OutletChartViewBuilder builder = new OutletChartViewBuilder(this.mBarMaxHeight, 0, this.mViewPagePaddingTop, 0, this.mChartPaddingBottom, R.drawable.outlet_bar, this.isWeek, this.mBean.getMax(), this.mBean.getAverage());
        // onCreateView can run again on the cached root, so a chart from an earlier pass is
        // removed first; without this the wrapper would hold two charts.
        if (this.mChartView != null) {
            this.mBarWrapper.removeView(this.mChartView);
        }
        this.mChartView = builder.createDecoratorHistogramView(getContext());
        this.mChartView.setDisplayPolicy(new OutletPickMaxPolicy(this.mBean.getMax()));
        this.mChartView.setOnPressedHistogramBarChangedListener(this);
        // -1 by -1 is MATCH_PARENT both ways; the chart is appended after any existing children of
        // the wrapper.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        this.mBarWrapper.addView(this.mChartView, this.mBarWrapper.getChildCount(), params);
        this.mChartView.setValues(this.mBean.getData());
    }

    // Missing arguments fall back to an empty Bundle, which gives isWeek false and a null mBean;
    // the method always returns true.
    private boolean initData() {
        Bundle args;
        if (getArguments() == null) {
            args = new Bundle();
        } else {
            args = getArguments();
        }
        this.isWeek = args.getBoolean(KEY_WEEK_TAB);
        this.mBean = (OutletChartBean) args.getParcelable(KEY_ALL_DATA);
        this.mCalendar = Calendar.getInstance(Locale.CHINA);
        this.mCalendar.setTime(new Date());
        // Calendar.get(1) is Calendar.YEAR, so this stores the current year.
        this.mCurYear = this.mCalendar.get(1);
        return true;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void initView(View view) {
        this.mBarWrapper = (ViewGroup) view.findViewById(R.id.wrapper);
        // The tip and header views are looked up in the parent of the container given to
        // onCreateView, outside this fragment's own layout; if that container has no parent they
        // stay unset.
        ViewGroup mViewPagerParent = (ViewGroup) this.mViewPager.getParent();
        if (mViewPagerParent != null) {
            this.mSelectTipLayout = (ViewGroup) mViewPagerParent.findViewById(R.id.select_chart_info_layout);
            this.mInfoLayout = (ViewGroup) mViewPagerParent.findViewById(R.id.chart_head_layout);
            this.mSelectDayTxt = (TextView) this.mSelectTipLayout.findViewById(R.id.select_day);
            this.mSelectChartDegreeTxt = (TextView) this.mSelectTipLayout.findViewById(R.id.select_day_degree);
            // A failure to create the typeface only logs a warning and leaves the default
            // typeface.
            try {
                Typeface typeface = Typeface.create("SFDIN-medium", 0);
                this.mSelectChartDegreeTxt.setTypeface(typeface);
            } catch (Exception e) {
                Log.w(TAG, "" + e);
            }
        }
        createWeekView();
    }

    // Pixel sizes are read once here; onCreate runs before onCreateView in the fragment lifecycle,
    // so createWeekView can rely on them.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources r = getResources();
        this.mBarMaxHeight = r.getDimensionPixelSize(R.dimen.chart_bar_max_height);
        this.mViewPagePaddingTop = r.getDimensionPixelOffset(R.dimen.outlet_card_top_view_height);
        this.mChartPaddingBottom = r.getDimensionPixelOffset(R.dimen.outlet_card_padding_bottom);
        this.mChartTipsPaddingStart = r.getDimensionPixelOffset(R.dimen.outlet_card_padding_start);
        this.mChartTipsWidth = r.getDimensionPixelOffset(R.dimen.chart_tips_width);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (this.mRoot == null) {
            this.mRoot = inflater.inflate(R.layout.fragment_outlet_chart, container, false);
        }
        this.mViewPager = container;
        // A reused root may still be attached to its previous parent; it is detached because a
        // view can have only one parent and the returned view will be attached again.
        ViewGroup parent = (ViewGroup) this.mRoot.getParent();
        if (parent != null) {
            parent.removeView(this.mRoot);
        }
        // initData runs on every view creation, so the bean and current year are re-read from the
        // arguments each time.
        if (initData()) {
            initView(this.mRoot);
        }
        Log.d(TAG, "onCreateView " + this.mBean.getTitle());
        return this.mRoot;
    }

    // position indexes both the bean's data and time arrays, so those must line up; barLeftX is
    // the bar's left edge in pixels and places the tip.
    @Override // com.meizu.smarthome.view.chart.OnPressedHistogramBarChangedListener
    public void onPressedHistogramBarChanged(int histogramId, int position, int barLeftX) {
        Log.d(TAG, "onPressedHistogramBarChanged: " + position);
        // A negative position means no bar is pressed: the header comes back and the tip is
        // hidden.
        if (position < 0) {
            this.mInfoLayout.setVisibility(View.VISIBLE);
            this.mSelectTipLayout.setVisibility(View.GONE);
            return;
        }
        this.mSelectTipLayout.setVisibility(View.VISIBLE);
        this.mInfoLayout.setVisibility(View.INVISIBLE);
        float value = this.isWeek ? (float) this.mBean.getData()[position] : (float) this.mBean.getData()[position];
        String timeText = this.isWeek ? this.mBean.getTime()[position] : this.mBean.getTime()[position];
        Date date = DateUtils.parseDate(timeText, 1);
        this.mCalendar.setTime(date);
        // The raw value is divided by ten and shown with one decimal, so 123 shows as 12.3.
        this.mSelectChartDegreeTxt.setText(String.format("%.1f", Float.valueOf(value / 10.0f)));
        Time t = new Time();
        t.set(this.mCalendar.getTimeInMillis());
        // The first four characters of the time text are compared with the current year: a match
        // uses the month-day pattern, anything else the pattern with the year.
        String dayText = TextUtils.equals("" + this.mCurYear, timeText.substring(0, 4)) ? t.format(getString(flyme.support.v7.appcompat.R.string.mc_pattern_month_day)) : t.format(getString(flyme.support.v7.appcompat.R.string.mc_pattern_year_month_day));
        this.mSelectDayTxt.setText(dayText);
        FrameLayout.LayoutParams selectP = (FrameLayout.LayoutParams) this.mSelectTipLayout.getLayoutParams();
        int tipsPaddingStart = this.mChartTipsPaddingStart;
        int leftMargin = barLeftX + tipsPaddingStart;
        int centerXDelta = this.mChartTipsWidth / 2;
        // The tip is centred on the bar's left edge plus padding but never placed left of the
        // padding. With barLeftX 100, padding 24 and tip width 120: 124 - 60 = 64, so the margin
        // is 64; with barLeftX 10, 34 - 60 is below 24, so it clamps to 24.
        selectP.leftMargin = leftMargin - centerXDelta >= tipsPaddingStart ? leftMargin - centerXDelta : tipsPaddingStart;
        this.mSelectTipLayout.setLayoutParams(selectP);
    }

    // mChartView is only set in createWeekView, so this needs the view to have been created.
    public void resetBarSelection() {
        this.mChartView.resetSelection();
    }
}
