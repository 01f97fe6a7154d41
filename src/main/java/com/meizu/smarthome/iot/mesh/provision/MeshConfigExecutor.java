/*
 * Runs mesh provisioning for a list of nodes one task at a time on the main thread, as a single
 * shared instance. start() builds one MeshConfigTask per node into a queue and posts the first
 * after 500 ms; every task callback is posted to the main handler and ends in scheduleNextTask().
 * That method reports the success count, finishes when it equals the node count, and otherwise
 * runs a node awaiting retry before any queued task, each after a 2000 ms delay. The success set,
 * retry counts, queue and current task are shared state that stop() clears, and start() and stop()
 * must be called on the UI thread.
 */
package com.meizu.smarthome.iot.mesh.provision;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;

import com.meizu.smarthome.iot.mesh.provision.data.MeshNode;
import com.meizu.smarthome.iot.mesh.provision.processor.core.ProcessorConfig;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

/**
 * 具体任务执行需要在ui线程（连接配网请求发起都在ui线程）
 */
public class MeshConfigExecutor {

    private static final String TAG = "IOT_MeshConfigExecutor";
    /**
     * Retry budget a node gets on its first retry report.
     */
    private static final int MAX_RETRY_COUNT = 10;
    /**
     * Delay in milliseconds before each task after the first.
     */
    private static final int NODE_PERIOD = 2000;

    /**
     * Class initialisation creates the single instance once, on the first call to get().
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MeshConfigExecutor instance = new MeshConfigExecutor();
    }

    public static MeshConfigExecutor get() {
        return InstanceHolder.instance;
    }

    /**
     * 主线程Handler
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * A set, so a node reported successful twice is counted once; its size is compared with
     * mAllTaskCount.
     */
    private final Set<MeshNode> successNodeSet = new HashSet<>();
    /**
     * Remaining retries per node; an entry at 0 stays in the map but is never picked again.
     */
    private final Map<MeshNode, Integer> retryNodeRecord = new HashMap<>();
    /**
     * 待执行的配置任务
     */
    private final LinkedList<MeshConfigTask> taskQueue = new LinkedList<>();
    private OnConfigStateChangeListener mOnConfigStateChangeListener;
    /**
     * Task most recently posted; it is cleared and disconnected when replaced or stopped.
     */
    private MeshConfigTask mCurrentTask;

    private boolean mIsRunning;
    private String mWifiSsid;
    private String mWifiPwd;
    private String mUid;
    private int mAllTaskCount;
    /**
     * A fresh config per start(), shared by every task of that run.
     */
    private ProcessorConfig mConfig;
    private Subscription mPostSub;

    private MeshConfigExecutor() { }

    /**
     * 在主线程调用此方法
     * 为节点创建配置任务
     *
     * @param meshNode 需要配置的节点
     */
    private MeshConfigTask generateTask(MeshNode meshNode) {
        LogUtil.i(TAG, "generateTask");
        if (meshNode == null) {
            return null;
        }
        boolean isRoot = meshNode.isRoot;
        MeshConfigTask task = MeshConfigTask.create(meshNode, mWifiSsid, mWifiPwd, mUid, mConfig, isRoot);
        task.setOnTaskStateChangeListener(mStateChangeListener);
        return task;
    }


    /**
     * 生成重试任务
     * 在主线程调用此方法
     */
    private MeshConfigTask generateRetryTask() {
        LogUtil.i(TAG, "generateRetryTask");
        MeshNode meshNode = null;
        for (Map.Entry<MeshNode, Integer> entry : retryNodeRecord.entrySet()) {
            int count = entry.getValue();
            if (count >= 1) {
                meshNode = entry.getKey();
                retryNodeRecord.put(meshNode, (count - 1));
                break;
            }
        }
        return generateTask(meshNode);
    }

    /**
     * 在主线程调用此方法
     */
    private MeshConfigTask getTask() {
        LogUtil.i(TAG, "getTask");
        MeshConfigTask task = null;
        if (retryNodeRecord.size() > 0) {
            task = generateRetryTask();
        }
        //没有重试任务时取队列中的任务
        if (task == null && taskQueue.peek() != null) {
            task = taskQueue.poll();
        }
        return task;
    }

    /**
     * 在主线程调用此方法
     */
    private void postTask(MeshConfigTask task, long delayMillis) {
        LogUtil.i(TAG, "postTask");
        removePostedTask();
        mCurrentTask = task;
        mPostSub = Observable.timer(delayMillis, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET).subscribe(tick -> {
            if (task == null) {
                scheduleNextTask();
            } else {
                task.run();
            }
        }, Throwable::printStackTrace);
    }

    /**
     * 在主线程调用此方法
     */
    private void removePostedTask() {
        LogUtil.i(TAG, "removePostedTask");
        if (mCurrentTask != null) {
            mCurrentTask.clear();
            mCurrentTask.disconnect();
            mCurrentTask = null;
        }
        if (mPostSub != null) {
            mPostSub.unsubscribe();
            mPostSub = null;
        }
    }

    /**
     * 失败成功回调，重试都需要切换下一个任务
     * 在ui线程调用此方法
     */
    private void scheduleNextTask() {
        LogUtil.i(TAG, "scheduleNextTask");
        int configCount = successNodeSet.size();
        if (configCount == mAllTaskCount) {
            //配网完成了（成功数量为节点数量）
            if (mOnConfigStateChangeListener != null) {
                mOnConfigStateChangeListener.onProgressChanged(configCount);
                mOnConfigStateChangeListener.onComplete(true);
            }
            stop();
        } else if (configCount < mAllTaskCount) {
            //还没有配置完
            if (mOnConfigStateChangeListener != null) {
                mOnConfigStateChangeListener.onProgressChanged(configCount);
            }
            MeshConfigTask task = getTask();
            // A node that failed without a retry record is not queued again, so reaching here
            // means some nodes cannot be configured.
            if (task == null) {
                //重试任务都没有，任务队列也为null，但还有节点没有配上，直接提示配网失败
                if (mOnConfigStateChangeListener != null) {
                    mOnConfigStateChangeListener.onComplete(false);
                }
                stop();
            } else {
                postTask(task, NODE_PERIOD);
            }
        } else {
            LogUtil.w(TAG, "configCount count error" + configCount);
        }
    }

    /**
     * 在ui线程调用
     */
    public void start(String wifiSsid, String wifiPwd, String uid,
                      List<MeshNode> meshNodes, OnConfigStateChangeListener mOnConfigStateChangeListener) {
        // An empty list or a running executor returns without touching any state.
        if (meshNodes.isEmpty()) {
            LogUtil.w(TAG, "mesh node list count error");
            return;
        }
        if (mIsRunning) {
            LogUtil.w(TAG, "skip when is running");
            return;
        }
        // Resets anything left from an earlier run before the new state is set.
        stop();

        LogUtil.i(TAG, "start");
        this.mOnConfigStateChangeListener = mOnConfigStateChangeListener;
        this.mWifiSsid = wifiSsid;
        this.mWifiPwd = wifiPwd;
        this.mUid = uid;
        mConfig = new ProcessorConfig();
        //内部存储需要配置的所有的MeshNode的副本
        List<MeshNode> meshNodesCopy = new ArrayList<>(meshNodes);
        mAllTaskCount = meshNodesCopy.size();
        //提前生成所有的配置任务
        for (MeshNode meshNode : meshNodesCopy) {
            MeshConfigTask task = generateTask(meshNode);
            taskQueue.offer(task);
        }
        // The first task runs after 500 ms; mIsRunning is set only after it is posted.
        postTask(getTask(), 500);
        mIsRunning = true;
    }

    /**
     * 在ui线程调用
     */
    public void stop() {
        LogUtil.i(TAG, "stop");
        mIsRunning = false;
        // Dropping the listener means callbacks that arrive after stop() report nothing to the
        // caller.
        mOnConfigStateChangeListener = null;
        mAllTaskCount = 0;
        taskQueue.clear();
        successNodeSet.clear();
        retryNodeRecord.clear();
        removePostedTask();
    }

    /**
     * 状态变更监听
     */
    public interface OnConfigStateChangeListener {

        void onConnectFailed(String deviceMac);

        void onSingleDeviceConnected();

        void onSingleDeviceProvisioned();

        /**
         * Receives the number of succeeded nodes.
         */
        void onProgressChanged(int index);

        void onComplete(boolean success);
    }

    /**
     * 任务状态回调，切换到主线程处理
     */
    private final MeshConfigTask.OnTaskStateChangeListener mStateChangeListener = new MeshConfigTask.OnTaskStateChangeListener() {

        @Override
        public void onDeviceConnectFailed(String deviceMac) {
            mMainHandler.post(() -> handleConnectFailed(deviceMac));
        }

        @Override
        public void onDeviceConnected() {
            mMainHandler.post(() -> handleDeviceConnected());
        }

        @Override
        public void onDeviceProvisioned() {
            mMainHandler.post(() -> handleDeviceProvisioned());
        }

        @Override
        public void onMeshConfigFailed(MeshNode meshNode) {
            mMainHandler.post(() -> handleConfigFailed(meshNode));
        }

        @Override
        public void onMeshConfigRetry(MeshNode meshNode) {
            mMainHandler.post(() -> handleConfigRetry(meshNode));
        }

        @Override
        public void onMeshConfigSucceed(MeshNode meshNode) {
            mMainHandler.post(() -> handleConfigSucceed(meshNode));
        }

        private void handleConnectFailed(String deviceMac) {
            if (mOnConfigStateChangeListener != null) {
                mOnConfigStateChangeListener.onConnectFailed(deviceMac);
            }
        }

        // Connection and provisioning events are forwarded only when exactly one node is being
        // configured.
        private void handleDeviceConnected() {
            if (mAllTaskCount == 1) {
                if (mOnConfigStateChangeListener != null) {
                    mOnConfigStateChangeListener.onSingleDeviceConnected();
                }
            }
        }

        private void handleDeviceProvisioned() {
            if (mAllTaskCount == 1) {
                if (mOnConfigStateChangeListener != null) {
                    mOnConfigStateChangeListener.onSingleDeviceProvisioned();
                }
            }
        }

        // No retry record is added, so the node is rerun only if it already had retries left.
        private void handleConfigFailed(MeshNode meshNode) {
            LogUtil.i(TAG, "onFailed: " + (meshNode == null ? "null" : meshNode.getBleMac()));
            scheduleNextTask();
        }

        private void handleConfigRetry(MeshNode meshNode) {
            LogUtil.i(TAG, "onRetry: " + (meshNode == null ? "null" : meshNode.getBleMac()));
            // A node with no record is given MAX_RETRY_COUNT; a node with a record keeps its
            // count.
            Integer alreadyCount = retryNodeRecord.get(meshNode);
            if (alreadyCount == null) {
                //重置该节点的重试次数
                retryNodeRecord.put(meshNode, MAX_RETRY_COUNT);
            }
            scheduleNextTask();
        }

        // Removing the retry record keeps a succeeded node from being rerun.
        private void handleConfigSucceed(MeshNode meshNode) {
            LogUtil.i(TAG, "onSuccess: " + (meshNode == null ? "null" : meshNode.getBleMac()));
            successNodeSet.add(meshNode);
            retryNodeRecord.remove(meshNode);
            scheduleNextTask();
        }

    };
}
