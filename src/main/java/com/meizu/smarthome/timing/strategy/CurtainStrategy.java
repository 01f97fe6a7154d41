/*
 * Shows two mutually exclusive options for curtain timing and maps them to and from the schedule's
 * evt list. The base class init calls onInflateView, which builds two styled labels and attaches
 * click handlers, then calls onBindData, which reads evt to pick the checked option. Clicks switch
 * the pair through setCheckboxChecked, which also records normalMode. updateSettingData later
 * writes normalMode back as a fixed pair of event codes.
 */
package com.meizu.smarthome.timing.strategy;

import android.annotation.SuppressLint;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.TimingTaskBean;
import com.meizu.smarthome.util.ViewUtil;

import java.util.ArrayList;

public class CurtainStrategy extends EditTimingStrategy implements View.OnClickListener {
    private CheckedTextView mCheck1View;
    private CheckedTextView mCheck2View;
    /**
     * True when the first option is checked; read by updateSettingData.
     */
    private boolean normalMode;

    private void setTriggerContent(CheckedTextView editTextView, String originValue) {
        // Expects "title|subtitle". Text without a "|" leaves the view's own text, and any parts
        // after the second are ignored.
        if (TextUtils.isEmpty(originValue) || originValue.split("\\|").length < 2) {
            return;
        }
        final String content[] = originValue.split("\\|");
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(content[0]);
        builder.append("\n");
        builder.append(content[1]);
        int contentFontSize = ViewUtil.dpToPx(context, 15f);
        // For "Open|Fully" the text is "Open\nFully": 15dp black_90 spans cover 0..5 including the
        // newline, and 12dp black_45 spans cover 4..10.
        builder.setSpan(new AbsoluteSizeSpan(contentFontSize, false), 0,
                content[0].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int contentFontColor = context.getResources().getColor(R.color.black_90);
        builder.setSpan(new ForegroundColorSpan(contentFontColor), 0, content[0].length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int subtitleStart = content[0].length();
        int subtitleEnd = builder.length();
        int subtitleFontSize = ViewUtil.dpToPx(context, 12f);
        builder.setSpan(new AbsoluteSizeSpan(subtitleFontSize, false), subtitleStart, subtitleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int subtitleFontColor = context.getResources().getColor(R.color.black_45);
        builder.setSpan(new ForegroundColorSpan(subtitleFontColor), subtitleStart, subtitleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        editTextView.setText(builder);
    }

    @Override
    protected void onBindData(TimingTaskBean.Timing timingBean) {
        // A missing or short evt selects the first option. Otherwise the first option is chosen
        // when evt starts with 100 or 101, and any other value selects the second.
        if (null == timingBean.schedule.evt || timingBean.schedule.evt.size() < 2) {
            setCheckboxChecked(true);
        } else {
            setCheckboxChecked(101 == timingBean.schedule.evt.get(0) || 100 == timingBean.schedule.evt.get(0));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_check_box1:
                setCheckboxChecked(true);
                break;
            case R.id.layout_check_box2:
                setCheckboxChecked(false);
                break;
        }
    }

    @Override
    protected View onInflateView(ViewGroup container) {
        // Context is stored here for the base class and setTriggerContent; the check views found
        // below must exist before setCheckboxChecked runs.
        context = container.getContext();
        View contentView = View.inflate(context, R.layout.layout_curtain_timing_mode, null);
        mCheck1View = contentView.findViewById(R.id.check_box1);
        mCheck2View = contentView.findViewById(R.id.check_box2);
        setTriggerContent(mCheck1View, context.getResources().getString(R.string.txt_timing_checked_1));
        setTriggerContent(mCheck2View, context.getResources().getString(R.string.txt_timing_checked_2));

        // Clicks are taken on the wrapping layouts, whose ids onClick matches, rather than on the
        // check boxes.
        View layoutCheckBox1View = contentView.findViewById(R.id.layout_check_box1);
        View layoutCheckBox2View = contentView.findViewById(R.id.layout_check_box2);
        layoutCheckBox1View.setOnClickListener(this);
        layoutCheckBox2View.setOnClickListener(this);
        return contentView;
    }

    public void setCheckboxChecked(boolean isChecked) {
        // The two boxes are set opposite each other, so exactly one is checked.
        mCheck1View.setChecked(isChecked);
        mCheck2View.setChecked(!isChecked);
        normalMode = isChecked;
    }

    @Override
    public void updateSettingData(TimingTaskBean.Timing timingBean) {
        if (timingBean == null || timingBean.schedule == null) {
            return;
        }
        // A missing list is created first. Earlier contents are then cleared, so the codes replace
        // evt rather than add to it.
        if (timingBean.schedule.evt == null) {
            timingBean.schedule.evt = new ArrayList<Integer>();
        }
        timingBean.schedule.evt.clear();
        // The first option writes 100 and 101, and the second writes 102 and 103.
        if (normalMode) {
            timingBean.schedule.evt.add(100);
            timingBean.schedule.evt.add(101);
        } else {
            timingBean.schedule.evt.add(102);
            timingBean.schedule.evt.add(103);
        }
    }
}
