/*
 * Receives provisioning results from ProvisionMessageParser, which passes 0 for success and -1 for
 * failure in most status calls. Every method has an empty default body.
 */
package com.meizu.smarthome.iot.mesh.connect.parser.callback;

import com.meizu.smarthome.iot.mesh.connect.data.FeatureInfo;
import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;

/**
 * 配网管理回调
 */
public interface IProvisionCallback extends IParseCallback {
    /**
     * 配网结果
     */
    default void onNetConfigStatus(int status, int nodeStatus) {
    }

    /**
     * 设置根节点状态
     */
    default void onSetRootNodeStatus(int status) {
    }

    /**
     * 设置组地址状态
     */
    default void onGetGroupAddressStatus(int status) {
    }

    /**
     * 网关绑定主动上报
     */
    default void onGetGatewayNotification(GatewayInfo gatewayInfo) {
    }

    /**
     * 添加入网网关的状态
     */
    default void onGetGatewayStatus(int status) {

    }

    /**
     * isNextPage comes from the reply content; pageNow and totalPages come from 16-bit fields of
     * the packet.
     */
    default void onGetAddrList(int isNextPage, int pageNow, int totalPages) {
    }

    /**
     * ProvisionMessageParser always passes 0 here.
     */
    default void onAdjustTimeStatus(int state) {
    }

    default void onGetFeature(FeatureInfo info) {
    }

    /**
     * Matter 状态
     */
    default void onGetMatterStatus(int status) {
    }
}
