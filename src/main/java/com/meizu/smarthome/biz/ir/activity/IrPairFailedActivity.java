/*
 * Shows a pair-failed page whose retry view simply finishes this screen, which returns to the
 * screen below. makeIntent adds no extras.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;

public class IrPairFailedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBar("");
        setContentView(R.layout.activity_ir_pair_failed);
        findViewById(R.id.v_repair).setOnClickListener(v -> finish());
    }

    public static Intent makeIntent(Context context) {
        return new Intent(context, IrPairFailedActivity.class);
    }
}
