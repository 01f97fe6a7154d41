/*
 * Shows a body sensor's name, its state as one text or as two texts split by a guide line, a
 * low-battery tip and a list of history records. onCreate must run first: it inflates the layout
 * into the parent and binds the views and the record adapter that the setters then update.
 * @AutoService registers the class as a provider of IBodySensorControlComponent, so it can be
 * found through ServiceLoader.
 */
package com.meizu.smarthome.component.control.bodysensor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.SensorRecordAdapter;
import com.meizu.smarthome.bean.SensorHistoryBean;
import com.meizu.smarthome.component.base.BaseControlComponent;
import com.meizu.smarthome.view.AppLinearLayoutManager;
import com.meizu.smarthome.view.AppRecyclerView;

import java.util.List;

@AutoService(IBodySensorControlComponent.class)
public class BodySensorControlComponent extends BaseControlComponent implements IBodySensorControlComponent {
    private TextView mTvDeviceName;
    private TextView mTvState;
    private TextView mTvFirstState;
    private TextView mTvSecondState;
    private View mGuideLine;
    private TextView mTvLowBattery;
    private AppRecyclerView mRecyclerView;
    private SensorRecordAdapter mAdapter;

    @Override
    public void onCreate(@NonNull Context context, @NonNull ViewGroup parent) {
        super.onCreate(context, parent);
        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_component_control_body_sensor, parent, true);
        mTvDeviceName = contentView.findViewById(R.id.tv_device_name);
        mTvState = contentView.findViewById(R.id.tv_state);
        mTvFirstState = contentView.findViewById(R.id.tv_first_state);
        mTvSecondState = contentView.findViewById(R.id.tv_second_state);
        mTvLowBattery = contentView.findViewById(R.id.tv_battery_tip);
        mGuideLine = contentView.findViewById(R.id.v_state_line);

        mRecyclerView = contentView.findViewById(R.id.rv_record);
        mRecyclerView.setLayoutManager(new AppLinearLayoutManager(context));
        // The adapter is created once here; setBodySensorRecord only replaces its data.
        mAdapter = new SensorRecordAdapter(context, 3);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setEnable(boolean enable) {

    }

    @Override
    public void setBodySensorRecord(List<SensorHistoryBean> list) {
        mAdapter.setData(list);
    }

    @Override
    public void setDeviceName(String name) {
        mTvDeviceName.setText(name);
    }

    /**
     * Two-part form: shows both state texts and the guide line and hides the single state.
     * INVISIBLE keeps the hidden view's space, so the layout does not shift when the form changes.
     */
    @Override
    public void setDeviceState(String state1, String state2) {
        mTvFirstState.setText(state1);
        mTvSecondState.setText(state2);
        mTvState.setVisibility(View.INVISIBLE);
        mTvFirstState.setVisibility(View.VISIBLE);
        mTvSecondState.setVisibility(View.VISIBLE);
        mGuideLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void setLowBatteryVisible(boolean visible) {
        // GONE removes the tip from the layout instead of leaving an empty gap.
        mTvLowBattery.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Single-text form, the reverse of the two-part setDeviceState. Each call sets all four views,
     * so the most recent call decides which form is shown.
     */
    @Override
    public void setDeviceState(String state) {
        mTvState.setText(state);
        mTvState.setVisibility(View.VISIBLE);
        mTvFirstState.setVisibility(View.INVISIBLE);
        mTvSecondState.setVisibility(View.INVISIBLE);
        mGuideLine.setVisibility(View.INVISIBLE);
    }
}
