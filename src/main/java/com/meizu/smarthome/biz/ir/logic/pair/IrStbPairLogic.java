/*
 * Configures exact pairing in the base class with match type 5.
 */
package com.meizu.smarthome.biz.ir.logic.pair;

import com.meizu.smarthome.biz.ir.base.pair.BaseExactPairLogic;

public class IrStbPairLogic extends BaseExactPairLogic {
    @Override
    protected int setupMatchType() {
        return 5;
    }
}
