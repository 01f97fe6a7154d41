/*
 * Lets the user switch a timing editor between light and fan control with two selectable labels.
 * onInflateView wires both labels, and onBindData highlights the one named by the timing's select
 * value. A click goes through notifySelectChange, which highlights the chosen label and reports it
 * through the base class callBack.
 */
package com.meizu.smarthome.timing.strategy;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.TimingTaskBean;

public class FanLightStrategy extends EditTimingStrategy implements View.OnClickListener {
    public static final int STATE_LIGHT = 1;
    public static final int STATE_FAN = 2;
    private TextView lightTv;
    private TextView fanTv;

    private void notifySelectChange(int select) {
        // Without a registered callback a click changes nothing, not even the highlight.
        if (callBack != null) {
            setSelect(select);
            callBack.onSwitchSelect(select);
        }
    }

    /**
     * 设置光亮和风速控制
     */
    private void setSelect(int select) {
        // Any value other than STATE_LIGHT, such as STATE_FAN or 0, highlights the fan label. The
        // selected label gets white text and the other gets black_80.
        if (STATE_LIGHT == select) {
            lightTv.setSelected(true);
            lightTv.setTextColor(Color.WHITE);
            fanTv.setSelected(false);
            fanTv.setTextColor(context.getColor(R.color.black_80));
        } else {
            fanTv.setSelected(true);
            fanTv.setTextColor(Color.WHITE);
            lightTv.setSelected(false);
            lightTv.setTextColor(context.getColor(R.color.black_80));
        }
    }

    @Override
    public void updateSettingData(TimingTaskBean.Timing timingBean) {
    }

    @Override
    protected void onBindData(TimingTaskBean.Timing timingBean) {
        setSelect(timingBean.select);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.light_tv:
                notifySelectChange(STATE_LIGHT);
                break;
            case R.id.fan_tv:
                notifySelectChange(STATE_FAN);
                break;
        }
    }

    @Override
    protected View onInflateView(ViewGroup container) {
        // Context must be set here, because setSelect reads its colours from it during onBindData.
        context = container.getContext();
        View contentView = View.inflate(context, R.layout.layout_fan_light_select, null);
        lightTv = contentView.findViewById(R.id.light_tv);
        fanTv = contentView.findViewById(R.id.fan_tv);
        lightTv.setOnClickListener(this);
        fanTv.setOnClickListener(this);
        return contentView;
    }
}
