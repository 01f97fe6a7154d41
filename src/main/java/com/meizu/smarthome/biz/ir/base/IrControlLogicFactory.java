/*
 * Builds and configures the control logic for a remote from an integer type code, creating one
 * BaseIrControlLogic subclass per supported code and returning null for any other code. The
 * returned logic gets its remote id, register flag and device id. It is then put into one of two
 * sending modes: through the device driver, or through a gateway whose remote and device ids are
 * stored on it. Callers must handle the null result.
 */
package com.meizu.smarthome.biz.ir.base;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.meizu.smarthome.biz.ir.base.control.BaseIrControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrAirCondControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrAmpControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrDvdControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrFanControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrOttBoxControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrProjectorControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrStbControlLogic;
import com.meizu.smarthome.biz.ir.logic.control.IrTvControlLogic;

public class IrControlLogicFactory {
    public static BaseIrControlLogic get(boolean isFromRegister, int type, String remoteId, @Nullable String gatewayRemoteId, @Nullable String gatewayDeviceId, String deviceId) {
        BaseIrControlLogic baseIrControlLogic = null;
        // Codes with no case, for example 7, 8 or 10, leave the logic null, so the configuration
        // block below is skipped and null is returned.
        switch (type) {
            case 1:
                baseIrControlLogic = new IrTvControlLogic();
                break;
            case 2:
                baseIrControlLogic = new IrAirCondControlLogic();
                break;
            case 3:
                baseIrControlLogic = new IrFanControlLogic();
                break;
            case 4:
                baseIrControlLogic = new IrProjectorControlLogic();
                break;
            case 5:
                baseIrControlLogic = new IrStbControlLogic();
                break;
            case 6:
                baseIrControlLogic = new IrDvdControlLogic();
                break;
            case 9:
                baseIrControlLogic = new IrAmpControlLogic();
                break;
            case 11:
                baseIrControlLogic = new IrOttBoxControlLogic();
                break;
        }

        if (baseIrControlLogic != null) {
            baseIrControlLogic.setRemoteId(remoteId);
            baseIrControlLogic.setFromRegister(isFromRegister);
            // Gateway mode needs both ids. If either is null or empty, the logic falls back to the
            // device driver and neither gateway id is stored. For example, a present
            // gatewayRemoteId with an empty gatewayDeviceId still selects the device driver.
            if (TextUtils.isEmpty(gatewayDeviceId) || TextUtils.isEmpty(gatewayRemoteId)) {
                baseIrControlLogic.setUseDeviceDriver(true);
            } else {
                baseIrControlLogic.setGatewayRemoteId(gatewayRemoteId);
                baseIrControlLogic.setGatewayDeviceId(gatewayDeviceId);
                baseIrControlLogic.setUseDeviceDriver(false);
            }
            baseIrControlLogic.setDeviceId(deviceId);
        }
        return baseIrControlLogic;
    }
}
