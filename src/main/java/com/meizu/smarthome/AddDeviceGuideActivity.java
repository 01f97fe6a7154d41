/*
 * Shows a pre-pairing guide for one device configuration and hands the same configuration back to
 * the caller only after the user ticks the confirmation box. The configuration arrives as a
 * parcelable extra under KEY_CONFIG_BEAN; without it the screen closes at once. Pressing the start
 * button finishes with RESULT_OK and the bean under the same key.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

/**
 * 添加指定设备前的指引步骤确认.
 */
@SuppressLint("LogNotTimber")
public class AddDeviceGuideActivity extends BaseActivity {

    private static final String TAG = "SM_AddDeviceGuideActivity";

    /**
     * Used both for the incoming extra and for the result intent, so the caller reads the bean
     * back with this key.
     */
    public static final String KEY_CONFIG_BEAN = "device_config_bean";

    public static Intent makeIntent(Context ctx, DeviceConfigBean bean) {
        Intent it = new Intent(ctx, AddDeviceGuideActivity.class);
        it.putExtra(KEY_CONFIG_BEAN, bean);
        return it;
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_guide);
        // Falls back to an empty intent so the extra lookup below returns null instead of failing
        // on a null intent.
        Intent it = getIntent() != null ? getIntent() : new Intent();
        final DeviceConfigBean bean = it.getParcelableExtra(KEY_CONFIG_BEAN);
        if (bean == null) {
            Log.w(TAG, "onCreate bean is null!!");
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(null);
        }

        Log.i(TAG, "Request deviceConfigBean is " + DeviceConfigBean.strOfConfigBean(bean));

        View rootView = findViewById(R.id.root);
        TextView deviceName = rootView.findViewById(R.id.device_type_name);
        RemoteUriImageView banner = rootView.findViewById(R.id.image);
        TextView guideText = rootView.findViewById(R.id.guide_text);
        CheckBox checkBox = rootView.findViewById(R.id.check_box);
        View checkBox_cnt = rootView.findViewById(R.id.check_box_container);
        TextView startBtn = rootView.findViewById(R.id.start_btn);

        deviceName.setText(bean.name);

        //load banner
        if (bean.bannerUrl != null) {
            // The error drawable is set before loading so a failed remote load still shows the
            // default guide image.
            banner.setErrorDrawableId(R.drawable.img_pair_guide);
            banner.setImageURI(Uri.parse(bean.bannerUrl));
        } else {
            banner.setImageResource(R.drawable.img_pair_guide);
        }

        //text
        String text = bean.text;
        // Replaces each literal backslash-n pair in the text with a real line break; a null text
        // clears the view.
        guideText.setText(text != null ? text.replace("\\n", "\n") : null);
        guideText.setMovementMethod(ScrollingMovementMethod.getInstance());

        // The start button is enabled exactly while the box is checked; tapping the surrounding
        // container toggles the box too.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> startBtn.setEnabled(isChecked));
        checkBox_cnt.setOnClickListener(v -> checkBox.setChecked(!checkBox.isChecked()));

        startBtn.setEnabled(false); //initial disabled
        startBtn.setOnClickListener(v -> {
            Log.i(TAG, "OnClick startBtn");
            // Checked again on click as a guard, so only a confirmed state returns the bean.
            if (checkBox.isChecked()) {
                setResult(RESULT_OK, new Intent().putExtra(KEY_CONFIG_BEAN, bean));
                finish();
            }
        });
    }

    @Override protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like Back, leaving without setting a result, so the caller gets
            // no RESULT_OK.
            onBackPressed();
            return true;
        }

        return false;
    }
}
