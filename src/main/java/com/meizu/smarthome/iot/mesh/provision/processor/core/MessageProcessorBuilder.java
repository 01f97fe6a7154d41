/*
 * Assembles the fixed provisioning chain for one node and returns its head, which the caller
 * starts with execute. The ten steps run in the order listed, and each one starts only after the
 * previous step calls executeNextProcessor. A step that calls executeFailed ends the chain through
 * onFinish(false), and onFinish(true) follows the time adjustment step.
 */
package com.meizu.smarthome.iot.mesh.provision.processor.core;

import com.espressif.blemesh.client.IMeshMessenger;
import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Node;
import com.meizu.smarthome.iot.mesh.connect.parser.CusMessageDispatcher;
import com.meizu.smarthome.iot.mesh.provision.data.MeshNode;
import com.meizu.smarthome.iot.mesh.provision.processor.AppKeyProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.CompositionDataProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.FeatureProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.GatewayConfigProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.GroupAddressProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.GroupRootNodeProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.MatterBridgeProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.NetConfigProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.SearchGatewayProcessor;
import com.meizu.smarthome.iot.mesh.provision.processor.TimeAdjustProcessor;

public class MessageProcessorBuilder {

    public static MessageProcessor build(MeshNode meshNode, App app, Node node, ProcessorConfig config, String ssid, String pwd, String ic,
                                         IMeshMessenger messenger, CusMessageDispatcher parser, MessageProcessor.OnProcessCallback callback){
        // ssid, pwd and ic reach only NetConfigProcessor, while every other dependency is shared
        // by all ten processors; build also resets the static proxy filter flag so that this chain
        // posts its filter addresses again.
        return new MessageProcessor.Builder()
                .addProcessor(new AppKeyProcessor())
                .addProcessor(new CompositionDataProcessor())
                .addProcessor(new GroupAddressProcessor())
                .addProcessor(new FeatureProcessor())
                .addProcessor(new SearchGatewayProcessor())
                .addProcessor(new GatewayConfigProcessor())
                .addProcessor(new MatterBridgeProcessor())
                .addProcessor(new GroupRootNodeProcessor())
                .addProcessor(new NetConfigProcessor(ssid, pwd, ic))
                .addProcessor(new TimeAdjustProcessor())
                .addApp(app)
                .addNode(node)
                .addMeshNode(meshNode)
                .addConfig(config)
                .addMessenger(messenger)
                .addMessageParser(parser)
                .addProcessCallback(callback)
                .build();
    }
}
