/*
 * Decodes provisioning and network-setup replies by command number and reports each one as a call
 * on the IProvisionCallback stored by setCallback. parse dispatches on the command. Each handler
 * reads fixed offsets of the raw packet, or for command 15 walks type-length-value records. Most
 * handlers reduce the reply to 0 for success or -1 for failure. While no callback is set, the
 * handlers skip reporting, and commands not listed are ignored.
 */
package com.meizu.smarthome.iot.mesh.connect.parser;

import android.text.TextUtils;

import com.espressif.blemesh.client.abs.IMessageParser;
import com.espressif.blemesh.utils.DataUtil;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.iot.mesh.connect.data.FeatureInfo;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;
import com.meizu.smarthome.iot.mesh.connect.parser.callback.IProvisionCallback;
import com.meizu.smarthome.util.HexUtil;
import com.meizu.smarthome.util.LogUtil;

public class ProvisionMessageParser implements IMessageParser {
    private static final String TAG = "IOT_ProvisionMessageParser";
    private IProvisionCallback mCallback;

    @Override
    public void parse(short command, byte[] content, byte[] recvData) {
        if (command == 15) {
            parseNetConfigStatus(recvData);
        } else if (command == 9) {
            parseGroupAddress(recvData);
        } else if (command == 11) {
            parseGatewayStatus(recvData);
        } else if (command == 51) {
            parseGroupRootStatus(recvData);
        } else if (command == 8) {
            parseGatewayInfo(recvData);
        } else if (command == 59) {
            parseMatterStatus(recvData);
        } else if (command == 62) {
            parseFeature(content, recvData);
        } else if (command == 6) {
            parseAddrListInfo(content, recvData);
        } else if (command == 72) {
            parseAdjustTimeStatus();
        }
    }

    private void parseAdjustTimeStatus() {
        if (mCallback != null) {
            // The packet is not inspected for command 72; success is reported whenever this
            // handler runs.
            mCallback.onAdjustTimeStatus(0);
        }
    }

    private void parseAddrListInfo(byte[] content, byte[] recvData) {
        // Both counts are 16-bit big-endian, with bytes 5-6 holding the total and bytes 7-8 the
        // current page; e.g. 0x00 0x03 gives 3.
        int total_pages = ((recvData[5] & 0xff) << 8) | (recvData[6] & 0xff);
        int page_now = ((recvData[7] & 0xff) << 8) | (recvData[8] & 0xff);
        if (mCallback != null) {
            // The content payload, read as a big-endian number and narrowed to int, becomes the
            // next-page flag passed first to onGetAddrList.
            int isNextPage = (int) MeshUtils.bigEndianBytesToLong(content);
            mCallback.onGetAddrList(isNextPage, page_now, total_pages);
        }
    }

    /**
     * 网关绑定主动上报
     */
    private void parseGatewayInfo(byte[] recvData) {
        if (mCallback != null) {
            // GatewayInfo.from receives the whole packet and does all of the field decoding.
            GatewayInfo gi = GatewayInfo.from(recvData);
            mCallback.onGetGatewayNotification(gi);
        }
    }

    private void parseNetConfigStatus(byte[] recvData) {
        int net_status = -1;
        int node_status = -1;

        String otherMsg = null;
        // Records start at byte 4, each laid out as type, length, then that many value bytes; the
        // loop advances by length + 2, e.g. the record 0x25 0x01 0x00 at i = 4 moves i to 7.
        for (int i = 4; i < recvData.length; ) {
            int type = recvData[i] & 0xff;
            int length = recvData[i + 1] & 0xff;
            switch (type) {
                case 0x25:
                    // Only the first value byte is kept, as a signed byte, so values above 0x7F
                    // come out negative and fail the later >= 0 test.
                    net_status = recvData[i + 2];
                    break;
                case 0x26:
                    node_status = recvData[i + 2];
                    break;
                default:
                    // Unknown records are only logged, and when several appear only the last one
                    // is kept in otherMsg.
                    otherMsg = "cmd: " + type + ", " + HexUtil.encodeHexStr(DataUtil.subBytes(recvData, i + 2, length));
                    break;
            }
            i += length + 2;
        }
        // Both statuses start at -1, so a packet carrying only one of the two records reports
        // nothing.
        if (net_status >= 0 && node_status >= 0) {
            if (mCallback != null) {
                mCallback.onNetConfigStatus(net_status, node_status);
            }
        }
        if (!TextUtils.isEmpty(otherMsg)) {
            LogUtil.i(TAG, "other log: " + otherMsg);
        }
    }

    private void parseGroupAddress(byte[] recvData) {
        try {
            // Bytes 4-5 are read as a big-endian status: a positive value maps to 0 and zero maps
            // to -1. A packet too short to hold these bytes throws and is also reported as -1.
            int status = (int) MeshUtils.bigEndianBytesToLong(new byte[]{recvData[4], recvData[5]});
            if (mCallback != null) {
                if (status > 0) {
                    mCallback.onGetGroupAddressStatus(0);
                } else {
                    mCallback.onGetGroupAddressStatus(-1);
                }
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onGetGroupAddressStatus(-1);
            }
        }

    }

    private void parseGatewayStatus(byte[] recvData) {
        try {
            // Same two-byte rule as the group-address reply: positive means 0, while any other
            // value or a short packet means -1.
            int status = (int) MeshUtils.bigEndianBytesToLong(new byte[]{recvData[4], recvData[5]});
            if (mCallback != null) {
                if (status > 0) {
                    mCallback.onGetGatewayStatus(0);
                } else {
                    mCallback.onGetGatewayStatus(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onGetGatewayStatus(-1);
            }
        }
    }

    private void parseGroupRootStatus(byte[] recvData) {
        try {
            // Only the exact byte 0x01 at offset 4 counts as success.
            int status = recvData[4] == 0x01 ? 0 : -1;
            if (mCallback != null) {
                mCallback.onSetRootNodeStatus(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onSetRootNodeStatus(-1);
            }
        }

    }

    private void parseMatterStatus(byte[] recvData) {
        // Success here is a 0 in byte 5, the reverse of the positive-means-success rule above.
        byte status = recvData[5];
        if (mCallback != null) {
            mCallback.onGetMatterStatus(status == 0 ? 0 : -1);
        }
    }

    /**
     * content is accepted but not used; FeatureInfo.from receives the whole packet.
     */
    void parseFeature(byte[] content, byte[] recvData) {
        if (mCallback != null) {
            FeatureInfo featureInfo = FeatureInfo.from(recvData);
            mCallback.onGetFeature(featureInfo);
        }
    }

    /**
     * Replaces any earlier callback; passing null silences every handler, since each one checks
     * for null.
     */
    public void setCallback(IProvisionCallback callback) {
        this.mCallback = callback;
    }
}
