/*
 * Creates the pairing logic for a remote from the same integer type codes as the control factory,
 * returning null for any code without a case. A created logic receives the type code, the brand
 * id, the retry flag as its match-power setting, and the gateway device id. It also learns whether
 * to pair through the device driver.
 */
package com.meizu.smarthome.biz.ir.base;

import android.text.TextUtils;

import com.meizu.smarthome.biz.ir.base.pair.BaseIrPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrAirCondPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrApmPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrDvdPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrFanPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrOttBoxPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrProjectorPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrStbPairLogic;
import com.meizu.smarthome.biz.ir.logic.pair.IrTvPariLogic;

public class IrPairLogicFactory {
    public static BaseIrPairLogic get(int remoteType, long brandId, boolean isRetryPairGateway, String gatewayDeviceId) {
        BaseIrPairLogic pairLogic = null;
        switch (remoteType) {
            case 1:
                pairLogic = new IrTvPariLogic();
                break;
            case 2:
                pairLogic = new IrAirCondPairLogic();
                break;
            case 3:
                pairLogic = new IrFanPairLogic();
                break;
            case 4:
                pairLogic = new IrProjectorPairLogic();
                break;
            case 5:
                pairLogic = new IrStbPairLogic();
                break;
            case 6:
                pairLogic = new IrDvdPairLogic();
                break;
            case 9:
                pairLogic = new IrApmPairLogic();
                break;
            case 11:
                pairLogic = new IrOttBoxPairLogic();
                break;
        }
        if (pairLogic != null) {
            pairLogic.setRemoteType(remoteType);
            pairLogic.setBrandId(brandId);
            pairLogic.setMatchPower(isRetryPairGateway);
            // The device-driver path is chosen whenever gatewayDeviceId is null or empty. The id
            // is still passed on the next line, so the logic holds it in that case too.
            pairLogic.setUseDeviceDriver(TextUtils.isEmpty(gatewayDeviceId));
            pairLogic.setGatewayDeviceId(gatewayDeviceId);
        }
        return pairLogic;
    }
}
