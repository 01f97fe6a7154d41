/*
 * Abstract broadcast receiver for PDU broadcasts: it keeps a set of path globs and turns each
 * received intent into a PduProtos.Pdu for a subclass hook. Paths are added by the constructor or
 * by registerPath and read by computeIntentFilter, so the filter covers only paths registered
 * before it is built. onReceive converts and dispatches on a new thread while goAsync keeps the
 * broadcast open.
 */
package com.meizu.mlink.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.meizu.mlink.internal.PduProtos;
import com.meizu.mlink.sdk.scheme.PduUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 数据接收器
 */
public abstract class PduReceiver extends BroadcastReceiver {

    /** 接收器名称 */
    private String name;

    /**
     * 该接收器可接收的PDU数据路径
     */
    private final Set<String> paths = new HashSet<>();

    /**
     * 默认构造方法
     */
    public PduReceiver() {
    }

    /**
     * 构造函数
     * @param path 该接收器可以接收的数据路径
     */
    public PduReceiver(String path) {
        registerPath(path);
    }

    /**
     * 计算该receiver可接收的IntentFilter
     * @return IntentFilter
     */
    public IntentFilter computeIntentFilter() {
        IntentFilter filter = new IntentFilter("com.meizu.mlink.PDU_RECEIVED");
        filter.addCategory("meizu.intent.category.USE_PROTOBUF3");
        // Each path is matched as a simple glob, so ".*" inside a registered path matches any run
        // of characters.
        paths.forEach(path -> filter.addDataPath(path, PatternMatcher.PATTERN_SIMPLE_GLOB));
        return filter;
    }

    /**
     * 是否包含了指定路径的访问地址
     * @param path 路径
     * @return true为包含
     */
    public boolean containsPath(String path) {
        return paths.contains(path);
    }

    /**
     * 接收器是否为空
     * <p>
     * 无任何路径数据，则判为空
     * </p>
     * @return bool
     */
    public boolean isEmpty() {
        return paths.isEmpty();
    }

    /**
     * 接收到PDU数据，子类需覆写此方法
     * @param context 上下文
     * @param pdu PDU
     */
    public abstract void onPduReceived(Context context, PduProtos.Pdu pdu);

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast pending after onReceive returns, and finish() is called only
        // after onPduReceived returns, so the subclass hook runs off the main thread.
        PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PduProtos.Pdu pdu = PduUtils.intentToPdu(intent);
                onPduReceived(context, pdu);
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * 注册访问地址，使之能够接收到该访问地址的PDU数据
     * @param path 路径
     */
    public void registerPath(String path) {
        paths.add(path);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        if (!TextUtils.isEmpty(name)) {
            sb.append("name:").append(name).append(",");
        }
        sb.append("paths:[");

        for (String path : paths) {
            sb.append(path).append(",");
        }
        // Replaces the trailing character. With paths /a and /b, "[paths:[/a,/b," becomes
        // "[paths:[/a,/b]" and ends as "[paths:[/a,/b]]". With no paths, "[paths:[" becomes
        // "[paths:[]]". Path order follows HashSet iteration.
        sb.replace(sb.length()-1, sb.length(), paths.isEmpty() ? "[]" : "]");
        sb.append("]");
        return sb.toString();
    }

    /**
     * 取消路径注册
     * @param path 路径
     */
    public void unregisterPath(String path) {
        paths.remove(path);
    }
}
