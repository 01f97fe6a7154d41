/*
 * Configures exact pairing in the base class with match type 9.
 */
package com.meizu.smarthome.biz.ir.logic.pair;

import com.meizu.smarthome.biz.ir.base.pair.BaseExactPairLogic;

public class IrApmPairLogic extends BaseExactPairLogic {

    @Override
    protected int setupMatchType() {
        return 9;
    }
}
