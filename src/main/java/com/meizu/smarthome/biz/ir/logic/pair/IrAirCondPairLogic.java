/*
 * Pairs a remote by brand through an IrPairComponent: onCreate sets the screen titles, turns on
 * the switch controls and installs a view listener. Each tap sends the current key's command and
 * opens a confirm dialog, whose answer goes to onKeyTestOK or onKeyTestFail. The arrows go to
 * onSwitchNext and onSwitchPrev. The auto-pair base class calls back into the overrides below to
 * show or hide the arrows, to build the match query and to show each key under test.
 */
package com.meizu.smarthome.biz.ir.logic.pair;

import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.biz.ir.base.pair.BaseAutoPairLogic;
import com.meizu.smarthome.biz.ir.component.pair.IIrPairComponent;
import com.meizu.smarthome.biz.ir.component.pair.IrPairComponent;
import com.meizu.smarthome.ir.IrRemoteKeyResource;
import com.meizu.smarthome.ir.R;
import com.meizu.smarthome.util.StringUtil;
import com.tiqiaa.icontrol.util.LanguageUtils;
import com.tiqiaa.remote.entity.Page;

public class IrAirCondPairLogic extends BaseAutoPairLogic {
    /**
     * Set in onCreate and null before it; the arrow and key-test overrides check for null.
     */
    private IrPairComponent mComponent;



    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        // Assumes getComponent() returns an IrPairComponent; any other type throws
        // ClassCastException here.
        mComponent = (IrPairComponent) getComponent();
        mComponent.setActionBarTitle(getContext().getString(R.string.ir_add_ic_rc_by_brand,getContext().getString(R.string.ir_air_cond)));
        mComponent.setPairTitle(getContext().getString(R.string.ir_pair_title_by_brand,getContext().getString(R.string.ir_air_cond)));
        mComponent.initSwitchFunction();
        mComponent.setOnViewListener(new IIrPairComponent.OnViewListener() {

            @Override
            public void onClick() {
                // The command is sent before the dialog opens, so the user confirms after the
                // device has had a chance to react.
                sendKeyCommand();
                mComponent.showPairConfirmDialog(getKeyType());
            }

            @Override
            public void onPairConfirm(boolean isSuccess) {
                if (isSuccess) {
                    onKeyTestOK();
                } else {
                    onKeyTestFail();
                }
            }

            @Override
            public void onSwitchNext() {
                // Qualified with the outer class because the listener has its own onSwitchNext; an
                // unqualified call would recurse into itself.
                IrAirCondPairLogic.this.onSwitchNext();
            }

            @Override
            public void onSwitchPrev() {
                IrAirCondPairLogic.this.onSwitchPrev();
            }

        });
    }

    @Override
    protected void updateLeftArrowState(int visible) {
        if (mComponent == null) return;
        mComponent.setIvPrevVisibility(visible);
    }

    @Override
    protected void updateRightArrowState(int visible) {
        if (mComponent == null) return;
        mComponent.setIvNextVisibility(visible);
    }

    @Override
    protected Page setupMatchCondition() {
        // Match query: appliance type 2, the brand from getBrandId() and the current UI language.
        Page page = new Page();
        page.setAppliance_type(2);
        page.setBrand_id(getBrandId());
        page.setLang(LanguageUtils.getLang());
        return page;
    }

    @Override
    protected void executeKeyTest(int id, int allKeyCount) {
        if (mComponent != null) {
            // Clears the loading tip before the next key is shown.
            mComponent.dismissLoadingTip();
            mComponent.setPairKeyName(IrRemoteKeyResource.getKeyDescByType(getKeyType()));
            mComponent.setPairKeyIcon(IrRemoteKeyResource.getKeyPairIconByType(getKeyType()));
            // id and allKeyCount fill the summary format's arguments in that order.
            mComponent.setPariSummary(String.format(StringUtil.getString(R.string.ir_pair_remote_summary), id, allKeyCount));
        }
    }
}
