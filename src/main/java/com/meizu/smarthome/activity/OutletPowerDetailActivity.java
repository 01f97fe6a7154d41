/*
 * Shows a smart outlet's current power, today's energy figure and per-day usage charts, with one
 * tab paging through recent weeks and another through recent months. `onCreate` reads the device
 * id and today's figure from the intent, builds the views and starts a background load. The loaded
 * bean is turned into two lists of chart beans, oldest first. Two view pagers show these lists,
 * and each page holds one `OutletEnergyFragment` for one week or month. The selected page index of
 * each pager and the current tab decide which bean fills the date, total and average texts.
 * Switching tabs moves the other pager to the matching period.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meizu.smarthome.DebugActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.OutletChartBean;
import com.meizu.smarthome.bean.OutletPowerInfoBean;
import com.meizu.smarthome.fragment.OutletEnergyFragment;
import com.meizu.smarthome.manager.SmartOutletManager;
import com.meizu.smarthome.util.DateUtils;
import com.meizu.smarthome.util.HtmlUtil;
import com.meizu.smarthome.util.LivedRef;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Screen for one outlet's energy history. Clicks and tab switches do nothing until `mLoaded` is
 * set, because the pager adapters and chart lists are only built once data arrives.
 */
@SuppressLint("LogNotTimber")
public class OutletPowerDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SM_OutletPowerDetail";
    private static final String KEY_DEGREE = "degree";
    private static final int MAX_PAGE_COUNT = 3;
    private static final int WEEK_DAY = 7;

    /**
     * Read from the intent, but the load below does not use it.
     */
    private String mDeviceId;
    private TextView mDegreeTxt;
    private TextView mPowerTxt;
    private TextView mTabWeek;
    private TextView mTabMonth;
    /**
     * Passed in by the caller and shown as-is; the loaded bean does not replace it.
     */
    private float mTodayDegree;
    private boolean mLoaded;
    private OutletPowerInfoBean mBean;
    private TextView mDateTxt;
    private TextView mChartDegreeTxt;
    private TextView mTxtAverage;
    private ViewPager mWeekViewPager, mMonthViewPager;
    private FragmentStatePagerAdapter mWeekPagerAdapter, mMonthPagerAdapter;
    /**
     * Chart beans ordered oldest first, so the last index is the current week. The same order
     * holds for the month list below.
     */
    private final List<OutletChartBean> mWeekChartBeans = new ArrayList<>();
    private final List<OutletChartBean> mMonthChartBeans = new ArrayList<>();

    /**
     * Indices of the shown page in each pager. They are always set before `setCurrentItem`, so the
     * page listeners see no change and skip a second refresh.
     */
    private int mSelectWeekPosition, mSelectMonthPosition;
    /**
     * Holds this activity for the async load callback. `onDestroy` clears it.
     */
    private final LivedRef<OutletPowerDetailActivity> mLivedRef = new LivedRef<>(this);

    /**
     * 上一次选中的是周的tab，否则是月
     */
    private boolean mIsWeekTabSelect = false;

    @Override
    protected void onCreate(Bundle compatInfo) {
        super.onCreate(compatInfo);
        setContentView(R.layout.activity_outlet_power_detail);
        setActionBar(getString(R.string.txt_outlet_power_statistic));
        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("device_id");
        // Defaults to 0 when the caller passed no degree extra.
        mTodayDegree = intent.getFloatExtra(KEY_DEGREE, 0);
        initView();
        // The view setup must come first, because `onDataLoaded` writes into these views and
        // pagers.
        loadDataAsync();
    }

    @Override
    protected void onDestroy() {
        mLivedRef.clear();
        super.onDestroy();
    }

    /**
     * Entry point for other screens; the two extras are the ones `onCreate` reads back.
     */
    public static void jumpToPage(Context context, String deviceId, float degree) {
        Intent intent = new Intent(context, OutletPowerDetailActivity.class)
                .putExtra("device_id", deviceId)
                .putExtra(KEY_DEGREE, degree);
        context.startActivity(intent);
    }

    private void initView() {
        // A tap anywhere on the root clears the highlighted bar in the fragment for the page now
        // shown.
        findViewById(R.id.root_layout).setOnClickListener(v -> {
            if (!mLoaded) {
                return;
            }
            final OutletEnergyFragment fragment;
            if (mIsWeekTabSelect) {
                // `FragmentStatePagerAdapter.instantiateItem` returns the fragment already
                // attached for that position, so the visible page's chart is reset rather than a
                // new one.
                fragment = (OutletEnergyFragment) mWeekPagerAdapter.instantiateItem(mWeekViewPager, mSelectWeekPosition);
            } else {
                fragment = (OutletEnergyFragment) mMonthPagerAdapter.instantiateItem(mMonthViewPager, mSelectMonthPosition);
            }

            fragment.resetBarSelection();
        });

        mPowerTxt = findViewById(R.id.power);
        mDegreeTxt = findViewById(R.id.degree);

        mTabWeek = findViewById(R.id.tab_week);
        mTabMonth = findViewById(R.id.tab_month);
        mTabWeek.setOnClickListener(this);
        mTabMonth.setOnClickListener(this);

        mDateTxt = findViewById(R.id.txt_date);
        mChartDegreeTxt = findViewById(R.id.chart_degree);
        mTxtAverage = findViewById(R.id.txt_average);
        // If setting the typeface throws, the exception is logged and the views keep the layout's
        // typeface.
        try {
            Typeface typeface = Typeface.create("SFDIN-medium", Typeface.NORMAL);
            mPowerTxt.setTypeface(typeface);
            mDegreeTxt.setTypeface(typeface);
            mChartDegreeTxt.setTypeface(typeface);
        } catch (Exception e) {
            Log.w(TAG, e + "");
        }
        // Starts on the month tab, because `mIsWeekTabSelect` is false here, so the month pager is
        // shown and the week pager hidden.
        updateTab(mIsWeekTabSelect);
        mMonthViewPager = findViewById(R.id.month_vp);
        mMonthViewPager.setVisibility(View.VISIBLE);
        mMonthViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected:" + (position));
                // The equality check skips calls made after the code has already stored the
                // position itself.
                if (mSelectMonthPosition != position) {
                    mSelectMonthPosition = position;
                    handleMonthPageSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mWeekViewPager = findViewById(R.id.week_vp);
        mWeekViewPager.setVisibility(View.GONE);
        mWeekViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected:" + (position));
                if (mSelectWeekPosition != position) {
                    mSelectWeekPosition = position;
                    // Both pagers share this handler, which only refreshes the summary texts from
                    // the current tab's selection.
                    handleMonthPageSelected();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void loadDataAsync() {
        // The load result comes back through a one-shot action made from `mLivedRef`, so the
        // callback is tied to that reference, which `onDestroy` clears.
        SmartOutletManager.runSingleThreaded(mLivedRef.createOneshotAction1((activity, v) -> activity.onDataLoaded(v)));
    }

    private void onDataLoaded(OutletPowerInfoBean bean) {
        // A null result is replaced by a default bean, so the screen still gets chart pages.
        if (bean == null) {
            bean = OutletPowerInfoBean.createPowerInfo();
        }
        mBean = bean;
        mLoaded = true;
        updateOutletInfo();
    }

    private OutletEnergyFragment createMonthFragment(int position) {
        return OutletEnergyFragment.createInstance(false, mMonthChartBeans.get(position));
    }

    private OutletEnergyFragment createWeekFragment(int position) {
        return OutletEnergyFragment.createInstance(true, mWeekChartBeans.get(position));
    }

    private void updateWeekViewPager() {
        // Selects the newest week, the last element. `Math.max` keeps the index at 0 if the list
        // were empty.
        mSelectWeekPosition = Math.max(0, mWeekChartBeans.size() - 1);
        // A new adapter is built on every call, and its count and items read the shared list
        // directly.
        mWeekPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return mWeekChartBeans.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return createWeekFragment(position);
            }
        };
        mWeekViewPager.setAdapter(mWeekPagerAdapter);
        mWeekViewPager.setCurrentItem(mSelectWeekPosition);
    }

    private void updateMonthViewPager() {
        // Selects the newest month, which is the last element.
        mSelectMonthPosition = Math.max(0, mMonthChartBeans.size() - 1);
        mMonthPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return mMonthChartBeans.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return createMonthFragment(position);
            }
        };
        mMonthViewPager.setAdapter(mMonthPagerAdapter);
        mMonthViewPager.setCurrentItem(mSelectMonthPosition);
    }

    @SuppressLint("SetTextI18n")
    private void updateOutletInfo() {
        // Must run first, because both pagers and the summary read the chart lists it fills.
        calculateOutletShownInfo();
        mPowerTxt.setText(String.format("%.1f", mBean.nowPower));
        mDegreeTxt.setText(String.format("%.1f", mTodayDegree) + " ");
        updateMonthViewPager();
        updateWeekViewPager();
        // Called after both pagers are rebuilt, because it reads the selected positions they
        // reset.
        updatePowerInfoView();
    }

    @SuppressLint("DefaultLocale")
    private void updatePowerInfoView() {

        final OutletChartBean bean;
        // Picks the bean for the tab now shown, using that pager's saved index.
        if (mIsWeekTabSelect) {
            bean = mWeekChartBeans.get(mSelectWeekPosition);
        } else {
            bean = mMonthChartBeans.get(mSelectMonthPosition);
        }

        Object[] dateArg = new Object[]{bean.getTitle()};
        final float total = bean.getTotal();
        final float average = bean.getAverage();
        mDateTxt.setText(getString(R.string.use_degree, dateArg));
        mChartDegreeTxt.setText(String.format("%.1f", total));

        // The average is wrapped in a colored font tag and turned into styled text by `HtmlUtil`.
        String topStr = getString(R.string.outlet_average_txt) + "<font color='#1BD4A8'> "
                + String.format("%.1f", average) + " </font>"
                + getString(R.string.degree);
        mTxtAverage.setText(HtmlUtil.fromHtml(topStr));
    }

    private void updateTab(boolean isWeek) {

        // Only the flag and the tab backgrounds change here; `handleTabClick` swaps the pager
        // visibility.
        mIsWeekTabSelect = isWeek;

        if (mIsWeekTabSelect) {
            ViewCompat.setBackground(mTabWeek, ContextCompat.getDrawable(this,
                    R.drawable.outlet_tab_bg));
            ViewCompat.setBackground(mTabMonth, ContextCompat.getDrawable(this,
                    com.meizu.smarthome.wifi.R.drawable.transparent));

        } else {
            ViewCompat.setBackground(mTabWeek, ContextCompat.getDrawable(this,
                    com.meizu.smarthome.wifi.R.drawable.transparent));
            ViewCompat.setBackground(mTabMonth, ContextCompat.getDrawable(this,
                    R.drawable.outlet_tab_bg));
        }
    }

    private void handleMonthPageSelected() {
        updatePowerInfoView();
    }

    private void handleTabClick(boolean isWeek) {
        // Clicking the tab already shown does nothing.
        if (mIsWeekTabSelect == isWeek) {
            return;
        }

        updateTab(isWeek);

        if (!isWeek) {
            // Going to months, the month page chosen is the one whose key prefix (the first six
            // chars of its first day) appears in the week's Sunday key, `times[6]`. A week that
            // spans two months therefore opens the month holding its Sunday. If nothing matches,
            // the month selection stays as it was.
            OutletChartBean bean = mWeekChartBeans.get(mSelectWeekPosition);
            final String time = bean.getTime()[6];

            int position = mSelectMonthPosition;

            for (int i = 0; i < mMonthChartBeans.size(); ++i) {
                OutletChartBean monthBean = mMonthChartBeans.get(i);
                if (time.contains(monthBean.getTime()[0].substring(0, 6))) {
                    position = i;
                    break;
                }
            }

            // The index is stored before `setCurrentItem`, so the page listener sees no change and
            // the summary is refreshed once below.
            if (position != mSelectMonthPosition) {
                mSelectMonthPosition = position;
                mMonthViewPager.setCurrentItem(position);
            }


        } else {
            OutletChartBean bean = mMonthChartBeans.get(mSelectMonthPosition);
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.setTime(new Date());

            // Going to weeks, the calendar starts from the month's first day key. It then moves to
            // the Monday of that month's last week, counting weeks from Monday.
            calendar.setTime(DateUtils.parseDate(bean
                    .getTime()[0], 1));

            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.WEEK_OF_MONTH, calendar.getActualMaximum(Calendar.WEEK_OF_MONTH));
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            // This Monday is matched against each week's first day key, `times[0]`. If no week
            // matches, the week selection stays as it was.
            String time = DateUtils.getDateYYYYMMDD(calendar.getTimeInMillis());

            int position = mSelectWeekPosition;

            for (int i = 0; i < mWeekChartBeans.size(); ++i) {
                OutletChartBean weekBean = mWeekChartBeans.get(i);
                if (Objects.equals(time, weekBean.getTime()[0])) {
                    position = i;
                    break;
                }
            }

            if (position != mSelectWeekPosition) {
                mSelectWeekPosition = position;
                mWeekViewPager.setCurrentItem(position);
            }
        }

        // Refreshed after both the tab flag and the positions are final, so the texts match the
        // pager about to be shown.
        updatePowerInfoView();

        mWeekViewPager.setVisibility(isWeek ? View.VISIBLE : View.GONE);
        mMonthViewPager.setVisibility(isWeek ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("DefaultLocale")
    private void calculateOutletShownInfo() {
        // Builds both chart lists from the loaded daily entries. Each entry's `t` is used as a day
        // key, and its first six chars are used as a month key.
        List<OutletPowerInfoBean.HistoryPowerInfo> chartData = mBean.energyList;
        if (chartData == null) {
            chartData = new ArrayList<>();
        }

        // With no history, a zero entry for today is added so the rest of the method runs the same
        // way.
        if (chartData.size() == 0) {
            chartData.add(new OutletPowerInfoBean.HistoryPowerInfo(DateUtils.getTodayYMD(), 0));
        }

        List<OutletChartBean> monthChartDataList = new ArrayList<>();
        Map<String, Float> eNergyMap = new HashMap<>();
        final List<String> monthList = new ArrayList<>();

        long s = SystemClock.elapsedRealtime();

        for (OutletPowerInfoBean.HistoryPowerInfo bean : chartData) {
            if (!monthList.contains(bean.t.substring(0, 6))) {
                monthList.add(bean.t.substring(0, 6));
            }
            // Keyed by the full `t`. A duplicate day keeps the last value.
            eNergyMap.put(bean.t, bean.v);
        }

        /**
         * 限制显示的近3个月
         */
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMM", Locale.CHINA);
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        final List<String> threeMonth = new ArrayList<>();

        String curMonth = "";

        // Collects the month keys for the current month and the two before it. Index 0 is the
        // current month.
        for (int i = 0; i < MAX_PAGE_COUNT; ++i) {
            String month = format.format(calendar.getTime());

            if (i == 0) {
                curMonth = month;
            }

            threeMonth.add(month);
            calendar.add(Calendar.MONTH, -1);
        }

        List<String> deleteMonthList = new ArrayList<>();
        for (String month : monthList) {
            if (!threeMonth.contains(month)) {
                deleteMonthList.add(month);
            }
        }

        // Keeps only data months within that window. The current month is then always added, so
        // `monthCount` below is between 1 and 3.
        monthList.removeAll(deleteMonthList);

        if (!monthList.contains(curMonth)) {
            monthList.add(curMonth);
        }

        // Only this count is used; the pages are always the newest months counting back from now.
        // For example, data only in the current month gives one page.
        final int monthCount = Math.min(MAX_PAGE_COUNT, monthList.size());

        calendar.setTime(new Date());

        // The pattern `#.#` with ROOT symbols rounds to one decimal with a dot separator, so
        // `Float.valueOf` can parse the result in any locale.
        NumberFormat numberFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));

        for (int i = 0; i < monthCount; i++) {
            calendar.clear();
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -i);
            int actualMaximum = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            // Builds a month key with a zero-padded month, matching the day keys in `eNergyMap`.
            final String monthStr = year + (month < 10 ? "0" : "") + month;

            long[] powers = new long[actualMaximum];
            String[] times = new String[actualMaximum];

            float max = 0;
            float total = 0;

            int zeroCount = 0;
            for (int j = 1; j <= actualMaximum; ++j) {
                final String time = monthStr + (j < 10 ? "0" : "") + j;
                float power = eNergyMap.get(time) == null ? 0 : eNergyMap.get(time);
                // Bar heights are stored as tenths. For example, 2.46 rounds to "2.5", which
                // becomes 25.
                powers[j - 1] = (long) (Float.valueOf(numberFormat.format(power)) * 10);
                times[j - 1] = time;
                max = Math.max(max, power);
                total += power;

                // Days with zero usage are counted so the average only covers days that had use.
                if (power == 0) {
                    ++zeroCount;
                }
            }

            total = Float.valueOf(numberFormat.format(total));
            int days = actualMaximum - zeroCount;
            // For example, 30 days with 20 of them zero give total / 10. If all days are zero, the
            // average is 0.
            final float average = Float.valueOf(numberFormat.format(days <= 0 ? 0 : total / days));

            String title;
            // The current month gets a fixed label, other months in the same year get a short
            // month name, and older months get a year-month pattern.
            if (TextUtils.equals(monthStr, curMonth)) {
                title = getString(R.string.title_month);
            } else {
                if (curMonth.substring(0, 4).equals(monthStr.substring(0, 4))) {
                    title = calendar.getDisplayName(
                            Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                } else {
                    Time timeHelper = new Time();
                    timeHelper.set(calendar.getTimeInMillis());
                    title = timeHelper.format(getString(flyme.support.v7.appcompat.R.string.mc_pattern_year_month));
                }
            }

            // Sets the chart ceiling to at least 1 and above the peak. For example, a peak of 3.4
            // gives 4.
            int maxHeight = (max <= 1) ? 1 : (int) (max + 1);
            // Inserting at index 0 puts the oldest month first.
            monthChartDataList.add(0,
                    new OutletChartBean(title, total, average, powers, times, maxHeight));
        }
        mMonthChartBeans.clear();
        mMonthChartBeans.addAll(monthChartDataList);

        int dayCount = 0;
        // Counts the days the week pages must cover. For the current month this is today's day of
        // month plus the days left until Sunday, (8 - DAY_OF_WEEK) % 7, which is 0 on Sunday and 6
        // on Monday. Each earlier month adds its full length.
        for (int i = 0; i < monthCount; i++) {
            calendar.clear();
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -i);
            if (i == 0) {
                dayCount += calendar.get(Calendar.DAY_OF_MONTH)
                        + (Calendar.SATURDAY + 1 - calendar.get(Calendar.DAY_OF_WEEK)) % WEEK_DAY;
            } else {
                dayCount += calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
        }
        // Rounds up to whole weeks. For example, a Wednesday the 15th gives 15 + 4 = 19, and
        // adding 31 and 30 gives 80 days, which is 12 weeks.
        int weekCount = dayCount % WEEK_DAY == 0 ? dayCount / WEEK_DAY : (dayCount / WEEK_DAY) + 1;

        Calendar calendarMonday = Calendar.getInstance(Locale.CHINA);
        Time time = new Time();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        List<OutletChartBean> weekChartDatas = new ArrayList<>();

        for (int i = 0; i < weekCount; i++) {
            String[] times = new String[7];
            long[] powers = new long[7];
            calendar.clear();
            calendar.setTime(new Date());
            // Steps back i weeks from today, then moves to that week's Monday. The first day of
            // the week was set to Monday above, and `clear` does not reset that setting.
            calendar.add(Calendar.DAY_OF_YEAR, -i * WEEK_DAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            Date monday = calendar.getTime();
            String dateStr = simpleDateFormat.format(calendar.getTime());

            // Sunday of the same week, which is its last day because weeks start on Monday. It is
            // used only for the title.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            Date sunday = calendar.getTime();
            calendarMonday.setTime(monday);

            float max = 0;
            float total = 0;
            int zeroCount = 0;

            // Walks the seven day keys from Monday. A day with no entry counts as zero.
            for (int j = 0; j < 7; j++) {
                String key = simpleDateFormat.format(calendarMonday.getTime());
                float power = eNergyMap.containsKey(key) ? eNergyMap.get(key) : 0;
                powers[j] = (long) (Float.valueOf(numberFormat.format(power)) * 10);
                max = Math.max(max, power);
                total += power;
                times[j] = key;
                if (power == 0) {
                    ++zeroCount;
                }
                calendarMonday.add(Calendar.DAY_OF_YEAR, 1);
            }


            total = Float.valueOf(numberFormat.format(total));

            // Averages over non-zero days only, in the same way as the month average.
            int dd = 7 - zeroCount;
            final float average = Float.valueOf(numberFormat.format(dd <= 0 ? 0 : total / dd));

            String title;
            if (i == 0) {
                title = getString(R.string.title_week);
            } else {
                // Years are compared between the current month and this week's Monday. A week in
                // another year shows full dates, with a line break between them.
                final boolean sameYear = curMonth.substring(0, 4).equals(dateStr.substring(0, 4));
                time.set(monday.getTime());
                final String mondayStr = time.format(getString(sameYear ? flyme.support.v7.appcompat.R.string.mc_pattern_month_day : flyme.support.v7.appcompat.R.string.mc_pattern_year_month_day));
                time.set(sunday.getTime());
                final String sundayStr = time.format(getString(sameYear ? flyme.support.v7.appcompat.R.string.mc_pattern_month_day : flyme.support.v7.appcompat.R.string.mc_pattern_year_month_day));
                title = mondayStr + (sameYear ? "-" : "-\n") + sundayStr;
            }

            int maxHeight = (max <= 1) ? 1 : (int) (max + 1);
            // Inserting at index 0 puts the oldest week first, so the current week is last.
            weekChartDatas.add(0,
                    new OutletChartBean(title, total, average, powers, times, maxHeight));
        }

        mWeekChartBeans.clear();
        mWeekChartBeans.addAll(weekChartDatas);

        Log.d(TAG, "cost time:" + (SystemClock.elapsedRealtime() - s));
        // The full chart lists are logged only when the debug entry is enabled.
        if (DebugActivity.showDebugEntry()) {
            Log.d(TAG, "week chart data:" + mWeekChartBeans);
            Log.d(TAG, "month chart data:" + mMonthChartBeans);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab clicks before the data loads are ignored, because the chart lists and adapters are
        // still empty.
        if (!mLoaded) {
            return;
        }
        if (v == mTabWeek) {
            handleTabClick(true);
        } else if (v == mTabMonth) {
            handleTabClick(false);
        }
    }

}
