/*
 * Holds the per-feature yes/no answers and the gateway that was found; one instance is shared by
 * every processor of a chain, so that steps can pass results to each other.
 */
package com.meizu.smarthome.iot.mesh.provision.processor.core;

import com.meizu.smarthome.iot.mesh.connect.data.GatewayInfo;

import java.util.ArrayList;
import java.util.List;

public class ProcessorConfig {

    //是否支持加入家居网关
    private final List<Boolean> checkGatewayFeatures = new ArrayList<>();

    //是否支持作为组播根节点
    private final List<Boolean> checkGroupRootFeatures = new ArrayList<>();

    //找到的网关信息
    private GatewayInfo mGatewayInfo;

    public void addFeatureForGateway(boolean cable){
        checkGatewayFeatures.add(cable);
    }

    public void addFeatureForGroupRoot(boolean ac){
        checkGroupRootFeatures.add(ac);
    }

    /**
     * True when no false answer was recorded, so an empty list also yields true; for example, the
     * answers true then false give false, and canSetGroupRoot works the same way.
     */
    public boolean canConfigGateway(){
        return checkGatewayFeatures.stream().filter(v->!v).findFirst().orElse(null) == null;
    }

    public boolean canSetGroupRoot(){
        return checkGroupRootFeatures.stream().filter(v->!v).findFirst().orElse(null) == null;
    }

    public GatewayInfo getGatewayInfo(){
        return mGatewayInfo;
    }

    public void setGatewayInfo(GatewayInfo gatewayInfo){
        mGatewayInfo = gatewayInfo;
    }
}
