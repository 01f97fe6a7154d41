/*
 * Runs mesh provisioning for a list of nodes one at a time through a shared singleton. startConfig
 * builds the App and Network from stored keys, queues one MeshConfigTask per non-root node and
 * posts the first one after 500 ms. Each task reports back through mStateChangeListener, which
 * updates the success, failed and retry bookkeeping and calls scheduleNextTask. That method
 * reports progress on the main looper, then either posts the next task 2000 ms later or delivers
 * onComplete and resets. The root node is configured last, and mIsRunning blocks a second
 * startConfig until reset.
 */
package com.meizu.smarthome.manager.mesh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.espressif.blemesh.model.App;
import com.espressif.blemesh.model.Network;
import com.espressif.blemesh.utils.MeshUtils;
import com.meizu.smarthome.bean.MeshAllotInfo;
import com.meizu.smarthome.bean.MeshNode;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class MeshConfigExecutor {
    /**
     * Retries granted after a node's first onRetry. With 5, a node gets its first attempt plus
     * five retries, since getRetryTask takes the count 5→4→3→2→1→0. The next onRetry at 0 moves
     * the node to the failed set.
     */
    private static final int MAX_RETRY_COUNT = 5;
    private static final String TAG = "SM_MeshConfig";

    /**
     * Snapshot of the App, Network, group address and node of the most recent success. One
     * instance is reused and overwritten on each onSuccess, and only onDestroy clears it.
     */
    public static class LastConfigSucceedInfo {
        public App app;
        public Network network;
        public long groupAddress;
        public MeshNode node;
    }

    /**
     * Both callbacks are posted to the main looper through mMainHandle. onProgressChanged receives
     * the current success count, and onComplete receives lists copied from the success and failed
     * sets.
     */
    public interface OnConfigStateChangeListener {
        void onComplete(ArrayList<MeshNode> successArray, ArrayList<MeshNode> failedArray);

        void onProgressChanged(int configSuccessCount);
    }

    private static class SingletonHolder {
        @SuppressLint("StaticFieldLeak")
        private static final MeshConfigExecutor instance = new MeshConfigExecutor();
    }

    public static MeshConfigExecutor getInstance() {
        return MeshConfigExecutor.SingletonHolder.instance;
    }

    private AtomicBoolean mIsRunning;
    /**
     * Set once the root node's task has been handed out, so getTask generates it at most once per
     * run; reset clears it.
     */
    private AtomicBoolean mStartConfigLastNode;
    /**
     * Node count of the run, taken before the root node is removed from the list, so the root
     * counts toward completion.
     */
    private int allTaskSize;

    private App mApp;  // 当前 APP
    private LastConfigSucceedInfo mLastSucceedInfo;
    private Network mNetwork;  // 当前使用的网络

    private MeshConfigTask mCurrentTask;  // 当前执行中的配网任务
    private Subscription mPostSub;  // 延迟队列消息订阅者

    private MeshAllotInfo mAllotInfo;

    private MeshNode mRootNode;
    private OnConfigStateChangeListener mOnConfigStateChangeListener;
    private Context mContext;
    private String mWifiSsid;
    private String mWifiPwd;

    private final Handler mMainHandle = new Handler(Looper.getMainLooper());
    private final Set<MeshNode> successNodeSet;
    private final Set<MeshNode> failedNodeSet;
    /**
     * Remaining retries per node. A node that has used them all stays here with 0, and
     * getRetryTask skips it.
     */
    private final Map<MeshNode, Integer> retryNodeRecord;
    private final LinkedList<MeshConfigTask> taskQueue;

    private final MeshConfigTask.OnTaskStateChangeListener mStateChangeListener = new MeshConfigTask.OnTaskStateChangeListener() {
        @Override
        public void onFailed(MeshNode node) {
            // A failure reported through onFailed is final: the node is never put into
            // retryNodeRecord, so it is not tried again.
            failedNodeSet.add(node);
            scheduleNextTask();
        }

        @Override
        public void onRetry(MeshNode node) {
            // 将当前的任务加入到重试等待队列
            if (retryNodeRecord.containsKey(node)) {
                Integer count = retryNodeRecord.get(node);
                if ((count == null ? 0 : count) < 1) {
                    // 重试次数已用完，添加到失败队列
                    failedNodeSet.add(node);
                }
            } else {
                retryNodeRecord.put(node, MAX_RETRY_COUNT);  // 加入重试队列
            }

            scheduleNextTask();
        }

        @Override
        public void onSuccess(MeshNode node) {
            if (mLastSucceedInfo == null) {
                mLastSucceedInfo = new LastConfigSucceedInfo();
            }

            mLastSucceedInfo.app = mApp;
            mLastSucceedInfo.network = mNetwork;
            mLastSucceedInfo.groupAddress = mAllotInfo.groupAddress;
            mLastSucceedInfo.node = node;

            // 更新数据
            successNodeSet.add(node);
            // A node that succeeds after earlier retries leaves the failed and retry bookkeeping,
            // so it is counted only as a success.
            failedNodeSet.remove(node);
            retryNodeRecord.remove(node);

            scheduleNextTask();
        }
    };

    private MeshConfigExecutor() {
        mIsRunning = new AtomicBoolean();
        mStartConfigLastNode = new AtomicBoolean();

        successNodeSet = new HashSet<>();
        failedNodeSet = new HashSet<>();
        retryNodeRecord = new HashMap<>();
        taskQueue = new LinkedList<>();
    }

    @Nullable
    public LastConfigSucceedInfo getLastSucceedInfo() {
        return mLastSucceedInfo;
    }

    private MeshConfigTask generateTask(MeshNode node) {
        if (node == null) {
            return null;
        }

        MeshConfigTask task = new MeshConfigTask(
                mContext,
                mApp,
                mNetwork,
                mAllotInfo.groupAddress,
                node,
                mWifiSsid,
                mWifiPwd);
        task.setOnTaskStateChangeListener(mStateChangeListener);

        return task;
    }

    private MeshConfigTask getTask() {
        MeshConfigTask task = null;

        // Example: with 3 or 6 successes and a node awaiting retry, that retry runs before the
        // next queued node; at 4 successes the queue is used first.
        if (successNodeSet.size() > 0
                && successNodeSet.size() % 3 == 0
                && retryNodeRecord.size() > 0) {
            // 重试间隔是过了三个节点之后才会去重试
            task = getRetryTask();
        }

        if (task == null && taskQueue.peek() != null) {
            task = taskQueue.poll();
        }

        // 如果还没有任务，那么先重试一下之前没有重试的几个任务
        if (task == null) {
            task = getRetryTask();
        }

        // 现在重新去配网流程末尾的设备
        if (task == null && !mStartConfigLastNode.getAndSet(true) && mRootNode != null) {
            // The getAndSet runs before the null check, so the root slot is marked used even when
            // mRootNode is null.
            task = generateTask(mRootNode);
        }

        return task;
    }

    private MeshConfigTask getRetryTask() {
        MeshNode node = null;
        // Takes the first entry with retries left in HashMap iteration order, which is
        // unspecified, and decrements it before building the task. If none has retries left, node
        // stays null and generateTask returns null.
        for (Map.Entry<MeshNode, Integer> entry : retryNodeRecord.entrySet()) {
            int retryCount = entry.getValue();
            if (retryCount < 1) {
                continue;
            }

            node = entry.getKey();
            retryNodeRecord.put(node, retryCount - 1);
            break;
        }

        return generateTask(node);
    }

    private void postTask(final MeshConfigTask task, long delayTime) {
        mCurrentTask = task;

        // Cancels any pending timer, so at most one posted task waits to start.
        removePostedTask();

        mPostSub = Observable.timer(delayTime, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(aLong -> {
                    // After reset or onDestroy, mIsRunning is false, so a timer that still fires
                    // does nothing.
                    if (!mIsRunning.get()) {
                        return;
                    }

                    // A null task still drives scheduleNextTask, which then ends the run if
                    // nothing is left.
                    if (task == null) {
                        scheduleNextTask();
                    } else {
                        task.run();
                    }
                }, Throwable::printStackTrace);
    }

    private void removePostedTask() {
        if (mPostSub != null) {
            mPostSub.unsubscribe();
            mPostSub = null;
        }
    }

    /**
     * Clears run state so startConfig can begin again; mApp, mNetwork, mCurrentTask and
     * mLastSucceedInfo are kept.
     */
    private void reset() {
        Log.i(TAG, "reset");

        mIsRunning.set(false);
        mStartConfigLastNode.set(false);

        allTaskSize = 0;
        successNodeSet.clear();
        failedNodeSet.clear();
        retryNodeRecord.clear();
        taskQueue.clear();
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        reset();

        mOnConfigStateChangeListener = null;
        // Drops listener callbacks that were posted but have not run yet.
        mMainHandle.removeCallbacksAndMessages(null);
        mLastSucceedInfo = null;

        if (mCurrentTask != null) {
            mCurrentTask.onDestroy();
        }
        removePostedTask();

        mContext = null;
    }

    private void scheduleNextTask() {
        // After onDestroy the listener is null, so a late task callback schedules nothing.
        if (mOnConfigStateChangeListener == null) {
            return;
        }
        final OnConfigStateChangeListener listener = mOnConfigStateChangeListener;

        final int size = successNodeSet.size();
        // The run completes here only when every node, root included, has succeeded. Runs with
        // failures end through the null-task branch below.
        if (size == allTaskSize) {
            // 所有任务完成
            final ArrayList<MeshNode> arraySuccess = new ArrayList<>(successNodeSet);
            final ArrayList<MeshNode> arrayFailed = new ArrayList<>(failedNodeSet);
            mMainHandle.post(() -> {
                listener.onProgressChanged(size);

                listener.onComplete(new ArrayList<>(arraySuccess),
                        new ArrayList<>(arrayFailed));
            });

            reset();
        } else if (size < allTaskSize) {
            mMainHandle.post(() -> listener.onProgressChanged(size));

            // 下一个任务
            MeshConfigTask task = getTask();
            if (task == null) {
                // Nothing is left to try (queue empty, no retries left, root already used), so the
                // run ends with partial results.
                final ArrayList<MeshNode> arraySuccess = new ArrayList<>(successNodeSet);
                final ArrayList<MeshNode> arrayFailed = new ArrayList<>(failedNodeSet);
                mMainHandle.post(() -> listener.onComplete(arraySuccess, arrayFailed));

                reset();
            } else {
                postTask(task, 2000);
            }
        } else {
            // A success count above allTaskSize is only logged; no task is posted and no reset
            // happens.
            Log.w(TAG, "configCount count error" + size);
        }
    }

    public void startConfig(Context context, MeshAllotInfo allotInfo, String wifiSsid, String wifiPwd,
                            MeshNode rootNode,
                            List<MeshNode> nodeList, OnConfigStateChangeListener listener) {
        // An empty list returns before mIsRunning is touched, so no run starts.
        if (nodeList.isEmpty()) {
            // 没有任何设备等待配网
            Log.w(TAG, "mesh node list count error");
            return;
        }

        // getAndSet checks and claims the run in one step. A call made while a run is active is
        // ignored and its listener is never notified.
        if (mIsRunning.getAndSet(true)) {
            return;
        }

        // The copy lets the root be removed without changing the caller's list.
        List<MeshNode> taskNodes = new ArrayList<>(nodeList);

        mOnConfigStateChangeListener = listener;
        mContext = context;
        mAllotInfo = allotInfo;
        mWifiSsid = wifiSsid;
        mWifiPwd = wifiPwd;
        allTaskSize = taskNodes.size();

        mRootNode = rootNode;
        taskNodes.remove(rootNode);

        // App
        byte[] appKey = MeshUtils.generateKeyByte(SharedUtil.getString("app_key", ""));
        short appAddress = 0x0001;
        mApp = new App(appKey, appAddress);
        mApp.setUnicastAddr(appAddress);  // 设置手机APP地址(单播地址)，addr为自定义

        // Network
        String netKey = SharedUtil.getString("net_key", ""); // 获取当前使用的网络的netKey，初始化网络的默认netKey为空
        byte[] netKeyBytes = MeshUtils.generateKeyByte(netKey);
        short ivIndex = 0x0001;
        // The sequence value is stored per net key, so a network resumes from its own last saved
        // seq; it starts at 0 when none is stored.
        int seq = SharedUtil.getInt(netKey + "_network_seq", 0);  // 取出该网络最后一次存储的seq值
        mNetwork = new Network(netKeyBytes, ivIndex, WelnoNexMeshConstants.NET_NAME_DEFAULT, 0x0000, seq);

        for (MeshNode meshNode : taskNodes) {
            MeshConfigTask task = generateTask(meshNode);
            taskQueue.offer(task);
        }

        // 延时500ms，首个任务执行
        postTask(getTask(), 500);
    }
}
