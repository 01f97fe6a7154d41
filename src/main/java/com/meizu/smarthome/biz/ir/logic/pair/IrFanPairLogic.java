/*
 * Configures exact pairing in the base class with match type 3.
 */
package com.meizu.smarthome.biz.ir.logic.pair;

import com.meizu.smarthome.biz.ir.base.pair.BaseExactPairLogic;

public class IrFanPairLogic extends BaseExactPairLogic {

    @Override
    protected int setupMatchType() {
        return 3;
    }
}
