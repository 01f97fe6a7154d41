/*
 * Routes each incoming property reply, by property id, to one or two of four parsers that the
 * constructor builds and the dispatcher keeps for its whole life. setCallback registers a callback
 * on one parser, chosen by the callback's interface type, and clearCallback removes all of them at
 * once. Id 0 and ids 69, 70, 71 and 73 each go to two parsers in a fixed order. Unknown ids are
 * only logged.
 */
package com.meizu.smarthome.iot.mesh.connect.parser;

import com.espressif.blemesh.client.abs.IMessageParser;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IControlCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IInfoCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IParseCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IPropertyCallback;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IProvisionCallback;
import com.meizu.smarthome.util.HexUtil;
import com.meizu.smarthome.util.LogUtil;

public class CusMessageDispatcher implements IMessageParser {
    private static final String TAG = "MH_CusMessageDispatcher";
    private final PropertyMessageParser mPropParser;
    private final ProvisionMessageParser mProvisionParser;
    private final DeviceControlMessageParser mControlParser;
    private final InfoMessageParser mInfoParser;

    public CusMessageDispatcher() {
        mPropParser = new PropertyMessageParser();
        mProvisionParser = new ProvisionMessageParser();
        mControlParser = new DeviceControlMessageParser();
        mInfoParser = new InfoMessageParser();
    }

    /**
     * Passing null to setCallback matches no interface and changes nothing, so this method is the
     * only way here to detach callbacks.
     */
    public void clearCallback() {
        mPropParser.setCallback(null);
        mControlParser.setCallback(null);
        mProvisionParser.setCallback(null);
        mInfoParser.setCallback(null);
    }

    @Override
    public void parse(short propId, byte[] tid, byte[] data) {
        LogUtil.i(TAG, "parse prop id: " + propId + ", payload: " + HexUtil.encodeHexStr(data));

        switch (propId) {
            // Id 0 goes to the info parser first and then to the property parser, so both see the
            // same array.
            case 0:
                mInfoParser.parse(propId, tid, data);
                mPropParser.parse(propId, tid, data);
                break;
            case 2:
                mPropParser.parse(propId, tid, data);
                break;
            case 1:
            case 3:
                mInfoParser.parse(propId, tid, data);
                break;
            case 6:
            case 11:
            case 15:
                mProvisionParser.parse(propId, tid, data);
                break;
            // Ids 23 and 39, and 52 below, go to the control parser, which reads a sub-id from
            // data[4] for 39 and 52.
            case 23:
            case 39:
                mControlParser.parse(propId, tid, data);
                break;
            case 8:
            case 9:
            case 51:
            case 59:
            case 62:
            case 72:
                mProvisionParser.parse(propId, tid, data);
                break;
            case 52:
                mControlParser.parse(propId, tid, data);
                break;
            // Info runs before control. Both clear their callback after a 69 reply, and control
            // also clears its callback after 70, 71 and 73.
            case 69:
            case 70:
            case 71:
            case 73:
                //其他级联分发
                mInfoParser.parse(propId, tid, data);
                mControlParser.parse(propId, tid, data);
                break;

            default:
                LogUtil.w(TAG, "parse unknown prop id: " + propId);
                break;
        }

    }

    /**
     * The checks run in the order property, provision, control, info. A callback that implements
     * several interfaces is therefore set only on the first parser it matches, and anything else,
     * including null, is ignored.
     */
    public void setCallback(IParseCallback callback) {
        if (callback instanceof IPropertyCallback) {
            mPropParser.setCallback((IPropertyCallback) callback);
        } else if (callback instanceof IProvisionCallback) {
            mProvisionParser.setCallback((IProvisionCallback) callback);
        } else if (callback instanceof IControlCallback) {
            mControlParser.setCallback((IControlCallback) callback);
        } else if (callback instanceof IInfoCallback) {
            mInfoParser.setCallback((IInfoCallback) callback);
        }
    }
}
