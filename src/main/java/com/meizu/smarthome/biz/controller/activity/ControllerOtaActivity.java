/*
 * Shows the controller OTA screen: createModuleLogic supplies a ControllerOtaLogic as the module
 * logic, and onCreate sets the action bar title after the base class has set up the activity.
 */
package com.meizu.smarthome.biz.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseModuleActivity;
import com.meizu.smarthome.biz.controller.logic.ControllerOtaLogic;
import com.meizu.smarthome.logic.base.BaseModuleLogic;

public class ControllerOtaActivity extends BaseModuleActivity {

    /**
     * Builds an explicit intent for this activity with no extras.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, ControllerOtaActivity.class);
    }

    @Override
    public BaseModuleLogic createModuleLogic() {
        return new ControllerOtaLogic();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBar(getString(R.string.txt_controller_ota));
    }

}
