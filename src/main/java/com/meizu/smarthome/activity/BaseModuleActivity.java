/*
 * Base for screens whose behaviour lives in a BaseModuleLogic supplied by the subclass. onCreate
 * sets a shared layout, creates the logic once and registers it as a lifecycle observer. onDestroy
 * removes it before calling super. Activity results, back presses and the up arrow are forwarded
 * to the logic, which can consume back navigation.
 */
package com.meizu.smarthome.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.R;
import com.meizu.smarthome.logic.base.BaseModuleLogic;
import com.meizu.smarthome.util.DisplayUtil;
import com.meizu.smarthome.util.LogUtil;

public abstract class BaseModuleActivity extends BaseActivity {
    private static final String TAG = "SM_BaseModuleActivity";
    private BaseModuleLogic mModuleLogic;

    /**
     * May return null. The screen then runs with no logic, and every forwarding step is skipped.
     */
    public abstract BaseModuleLogic createModuleLogic();

    /**
     * Creates the logic only if none exists yet, so repeated calls keep the first instance.
     */
    private void initModuleLogic(){
        if(mModuleLogic == null){
            mModuleLogic = createModuleLogic();
        }
        if(mModuleLogic == null){
            LogUtil.w(TAG,"load module logic is null!");
        }
    }

    protected BaseModuleLogic getModuleLogic(){
        return mModuleLogic;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseModuleLogic logic = getModuleLogic();
        if(logic!=null){
            logic.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onBackPressed() {
        // If the logic doesn't consume the press, the screen calls finish() itself rather than
        // super.onBackPressed().
        BaseModuleLogic logic = getModuleLogic();
        if(logic!=null){
            //拦截事件
            if(logic.onBackPressed()){
                return;
            }
        }
        //否则执行默认操作
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = DisplayUtil.BuildContext(this, true, true);
        View rootView = LayoutInflater.from(context).inflate(R.layout.activity_base_module_container, null, false);
        setContentView(rootView);

        initModuleLogic();
        if(mModuleLogic != null){
            getLifecycle().addObserver(mModuleLogic);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the observer registration made in onCreate.
        if(mModuleLogic != null){
            getLifecycle().removeObserver(mModuleLogic);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow goes through onBackPressed, so the logic can intercept it the same way
            // as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
