/*
 * Guide screen shown before pairing a device type. It reads a DeviceConfigBean from the intent,
 * shows its name, banner image and guide text, and lets the user continue only after ticking a
 * confirmation box. Continuing returns RESULT_OK with the same bean under KEY_CONFIG_BEAN, so the
 * caller gets back the config that was confirmed. Back or up just closes the screen, which leaves
 * the Android default result, RESULT_CANCELED.
 */
package com.meizu.smarthome.biz.scan.activity;

import android.app.Activity;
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

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.view.RemoteUriImageView;

import flyme.support.v7.app.ActionBar;

public class DeviceGuideActivity extends BaseActivity {
    private static final String TAG = "SM_AddDeviceGuideActivity";
    /**
     * The same key is used for the incoming extra and for the bean in the result intent.
     */
    public static final String KEY_CONFIG_BEAN = "device_config_bean";

    public static Intent makeIntent(Context context, DeviceConfigBean bean) {
        return new Intent(context, DeviceGuideActivity.class)
                .putExtra(KEY_CONFIG_BEAN, bean);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_guide);

        final Intent intent = (getIntent() == null) ? new Intent() : getIntent();
        final DeviceConfigBean configBean = intent.getParcelableExtra(KEY_CONFIG_BEAN);
        // Without a bean there is nothing to show, so the screen closes before any view is
        // touched.
        if (configBean == null) {
            Log.w(TAG, "onCreate bean is null!!");
            finish();
            return;
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        Log.i(TAG, "Request deviceConfigBean is " + DeviceConfigBean.strOfConfigBean(configBean));
        
        // init view
        View root = this.findViewById(R.id.root);
        TextView deviceTypeName = (TextView) root.findViewById(R.id.device_type_name);
        RemoteUriImageView image = (RemoteUriImageView) root.findViewById(R.id.image);
        TextView guideText = (TextView)root.findViewById(R.id.guide_text);
        CheckBox checkBox = (CheckBox) root.findViewById(R.id.check_box);
        View checkBoxContainer = root.findViewById(R.id.check_box_container);
        TextView startButton = (TextView)root.findViewById(R.id.start_btn);
        
        deviceTypeName.setText(configBean.name);
        // A remote banner falls back to the local guide image if loading fails; with no URL the
        // local image is shown at once.
        if (configBean.bannerUrl != null) {
            image.setErrorDrawableId(R.drawable.img_pair_guide);
            image.setImageURI(Uri.parse(configBean.bannerUrl));
        } else {
            image.setImageResource(R.drawable.img_pair_guide);
        }

        // Each two-character sequence of backslash and n in the config text becomes a real line
        // break, so text written as one line with that escape between two steps displays on two
        // lines. Null text leaves the view empty.
        String text = configBean.text != null ? configBean.text.replace("\\n", "\n") : null;
        guideText.setText(text);
        // Lets long guide text scroll inside the TextView.
        guideText.setMovementMethod(ScrollingMovementMethod.getInstance());

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            startButton.setEnabled(isChecked);
        });

        // Tapping anywhere on the container toggles the box, which fires the listener above and so
        // updates the button.
        checkBoxContainer.setOnClickListener(v -> checkBox.setChecked(! checkBox.isChecked()));

        // Start stays disabled until the box is checked, and the click handler checks the box
        // again before it sets the result.
        startButton.setEnabled(false);
        startButton.setOnClickListener(v -> {
            Log.i(TAG, "OnClick startBtn");
            if (checkBox.isChecked()) {
                setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_CONFIG_BEAN, configBean));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
