/*
 * Stand-in for remote.IrCommandAction, an rx Action1 that biz/ir/IrRemoteManager.register
 * subscribes to the IR-remote allot request: it keeps the 14 values of the registration and hands
 * them, with the server's answer, to IrRemoteManager.onAllotResponse.
 */
package remote;

import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.bean.IotResponse;
import com.meizu.smarthome.bean.RemoteAllotInfo;
import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.biz.ir.IrRemoteManager;

import rx.functions.Action1;
import rx.functions.Action2;

public class IrCommandAction implements Action1<IotResponse<RemoteAllotInfo>> {
    private final String token;
    private final String type;
    private final String serialNo;
    private final String model;
    private final String modelId;
    private final String attribute;
    private final long roomId;
    private final String roomName;
    private final long remoteId;
    private final int controlType;
    private final String irCode;
    private final boolean isForwardRemote;
    private final DeviceInfo matchDeviceInfo;
    private final Action2<Boolean, AddDeviceBean> onResult;

    public IrCommandAction(String token, String type, String serialNo, String model, String modelId,
                           String attribute, long roomId, String roomName, long remoteId, int controlType,
                           String irCode, boolean isForwardRemote, DeviceInfo matchDeviceInfo,
                           Action2<Boolean, AddDeviceBean> onResult) {
        this.token = token;
        this.type = type;
        this.serialNo = serialNo;
        this.model = model;
        this.modelId = modelId;
        this.attribute = attribute;
        this.roomId = roomId;
        this.roomName = roomName;
        this.remoteId = remoteId;
        this.controlType = controlType;
        this.irCode = irCode;
        this.isForwardRemote = isForwardRemote;
        this.matchDeviceInfo = matchDeviceInfo;
        this.onResult = onResult;
    }

    @Override
    public void call(IotResponse<RemoteAllotInfo> response) {
        IrRemoteManager.onAllotResponse(token, type, serialNo, model, modelId, attribute, roomId, roomName,
                remoteId, controlType, irCode, isForwardRemote, matchDeviceInfo, onResult, response);
    }
}
