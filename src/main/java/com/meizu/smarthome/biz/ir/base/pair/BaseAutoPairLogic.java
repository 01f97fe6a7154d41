/*
 * Runs an automatic remote-matching loop. startPair builds a query from the subclass, fetches
 * candidate remotes, and then walks them one at a time, picking a key to test on each. The
 * subclass reports each test through onKeyTestOK or onKeyTestFail, or moves between candidates
 * with onSwitchNext and onSwitchPrev. All four do nothing until a non-empty first fetch has
 * enabled pairing. mRemoteIndex, mRemoteList, remoteStateMap, mLastRemote and mLastKey are shared
 * by these paths, and once a remote runs out of keys after at least one confirmed key, that remote
 * is downloaded and registered.
 */
package com.meizu.smarthome.biz.ir.base.pair;

import android.view.View;

import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.Page;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 自动模式配对基类
 */
public abstract class BaseAutoPairLogic extends BaseIrPairLogic {
    private static final String TAG = "SM_BaseAutoPairLogic";
    private static final int MAX_PAGE_SIZE = 30;

    private final LivedRef<BaseAutoPairLogic> mLiveRef = new LivedRef<>(this);

    /**
     * One-based position of the remote being shown: it equals its list index plus one, and it is
     * also the key into remoteStateMap.
     */
    private int mRemoteIndex;
    /**
     * Set when a key test succeeds and cleared by the manual prev/next switches; once a remote
     * runs out of keys, it decides between registering and failing.
     */
    private boolean mHasMatch;

    private Page mPage;

    private final List<Remote> mRemoteList = new ArrayList<>();
    /**
     * Keys still to be tested for each remote, keyed by the one-based position, so a remote
     * revisited through prev/next keeps the keys already removed by successful tests.
     */
    private final HashMap<Integer, List<Key>> remoteStateMap = new HashMap<>();

    /**
     * Last remote shown; used to skip an adjacent identical entry and as the remote handed to
     * downloadAndRegister.
     */
    private Remote mLastRemote;
    private Key mLastKey;

    /**
     * 构造查询参数
     *
     * @see #setBrandId(long)
     */
    protected abstract Page setupMatchCondition();

    /**
     * 驱动当前功能按键
     */
    protected abstract void executeKeyTest(int current, int total);

    /**
     * 更新下一个的可见性
     *
     * @see #onSwitchNext
     */
    protected abstract void updateRightArrowState(int visibility);

    /**
     * 更新上一个的可见性
     *
     * @see #onSwitchPrev
     */
    protected abstract void updateLeftArrowState(int visibility);

    /**
     * 加载远程信息：进入的页面第一个展示的远程号
     */
    @Override
    protected void startPair() {
        mPage = setupMatchCondition();
        loadRemote();
    }

    /**
     * Returns -1 while no key has been chosen yet.
     */
    protected int getKeyType() {
        return null == mLastKey ? -1 : mLastKey.getType();
    }

    /**
     * @see #showRemoteList(List)
     */
    private void loadRemote() {
        // Only this first-page result starts the walk; a null or empty list disables pairing and
        // fails through onNoRemote.
        IrdnaManager.autoMatchRemotes(mPage, mLiveRef.createOneshotAction2((aVoid, errCode, list) -> {
            // 有，则显示
            if (null != list && list.size() > 0) {
                showRemoteList(list);
                setPairEnable(true);
                return;
            }

            // 没有，则提示
            onNoRemote();
        }));
    }

    /**
     * @see #showRemoteList(List)
     */
    private void loadMoreRemote() {
        LogUtil.i(TAG, "loadMoreRemote");
        // Advances the page on the shared query, so the results are appended to the list already
        // being walked instead of restarting it.
        mPage.setPage(mPage.getPage() + 1);
        IrdnaManager.autoMatchRemotes(mPage, mLiveRef.createOneshotAction2((aVoid, errCode, list) -> {
            LogUtil.i(TAG, " on loadMoreRemote size: " + (null == list ? "0" : list.size()));
            if (null != list && list.size() > 0) {
                mRemoteList.addAll(list);
            }
        }));
    }

    /**
     * @see #showRemoteKey(boolean)
     */
    private void showRemoteList(List<Remote> list) {
        // Resets the per-remote key state, because positions taken from an older list would no
        // longer line up.
        mRemoteList.clear();
        mRemoteList.addAll(list);
        remoteStateMap.clear();

        showNextRemote();
    }

    /**
     * @see #showRemoteKey(boolean)
     */
    private void showNextRemote() {
        LogUtil.i(TAG, "mRemoteIndex = " + mRemoteIndex + ", mRemoteList: " + mRemoteList.size());
        // Past the end of the list no candidate is left, so pairing fails.
        if (mRemoteIndex < mRemoteList.size()) {
            Remote remote = mRemoteList.get(mRemoteIndex);
            // 避免重复展示同一遥控器
            if (remote == mLastRemote) {
                mRemoteIndex++;
                // Skipping recurses, so a run of identical consecutive entries is passed over in
                // one go.
                showNextRemote();
                return;
            }
            mLastRemote = remote;

            ++mRemoteIndex;

            // 初始化遥控器待测按键：完成一个遥控器的配对时需要
            List<Key> keyList = remoteStateMap.get(mRemoteIndex);
            // Only seeded on the first visit; an existing entry keeps the keys already removed by
            // successful tests.
            if (null == keyList) {
                remoteStateMap.put(mRemoteIndex, remote.getKeys());
            }

            showRemoteKey(false);

            // 需要加载更多
            if (mRemoteIndex == mRemoteList.size() - 10 && mRemoteList.size() >= MAX_PAGE_SIZE) {
                // With a full first page of 30 remotes, this fires when position 20 is shown,
                // leaving ten remotes to test while the next page loads; lists shorter than 30
                // never trigger it.
                loadMoreRemote();
            }
            return;
        }
        onNoRemote();
    }

    /**
     * @see #showRemoteKey(boolean)
     */
    private void showPrevRemote() {
        // Position 1 is the first remote, so nothing lies before it; after the decrement, the new
        // remote sits at list index mRemoteIndex - 1.
        if (mRemoteIndex > 1) {
            --mRemoteIndex;
            Remote remote = mRemoteList.get(mRemoteIndex - 1);
            if (remote == mLastRemote) {
                showPrevRemote();
                return;
            }
            mLastRemote = remote;
            showRemoteKey(false);
        }
    }

    /**
     * Chooses the next key to test for the current remote. After a success, it first removes from
     * the stored list the last key with the same type as the key just tested, so that type is not
     * offered again.
     */
    private void showRemoteKey(boolean isPairSuccess) {
        List<Key> keyList = remoteStateMap.get(mRemoteIndex);
        LinkedList<Key> list = new LinkedList<>();
        if (null != keyList) {
            if (isPairSuccess && null != mLastKey) {
                for (int i = keyList.size() - 1; i >= 0; --i) {
                    if (keyList.get(i).getType() == mLastKey.getType()) {
                        keyList.remove(i);
                        break;
                    }
                }
            }
            list.addAll(keyList);
        }

        // An empty key list ends this remote: with no confirmed key pairing fails, otherwise the
        // remote shown last is registered.
        if (null == list.peek()) {
            if (!mHasMatch) {
                // 按键为空则判断是否有成功的，有则完成配对
                onPairFailed();
            } else {
                if (mLastRemote != null) {
                    downloadAndRegister(mLastRemote);
                } else {
                    LogUtil.i(TAG, "remote not found");
                }
            }
            return;
        }

        // 按类型优先级选取待测按键，都没有则取第一个
        mLastKey = list.stream().filter(key -> key.getType() == 800)
                .findFirst().orElse(null);
        if (null == mLastKey) {
            mLastKey = list.stream().filter(key -> key.getType() == 832)
                    .findFirst().orElse(null);
        }
        if (null == mLastKey) {
            mLastKey = list.stream().filter(key -> key.getType() == 811)
                    .findFirst().orElse(null);
        }
        if (null == mLastKey) {
            mLastKey = list.stream().filter(key -> key.getType() == 812)
                    .findFirst().orElse(null);
        }
        if (null == mLastKey) {
            // Polling changes only the local copy; the stored list keeps this key until a test on
            // it succeeds.
            mLastKey = list.poll();
        }

        // Passes the one-based position and the total, for example 3 of 12.
        executeKeyTest(mRemoteIndex, mRemoteList.size());
        updateSwitchFunctionState();
    }

    private void onNoRemote() {
        LogUtil.i(TAG, "onNoRemote");

        setPairEnable(false);
        onPairFailed();
    }

    // 更新上下切换状态
    private void updateSwitchFunctionState() {
        // The arrows are left untouched with zero or one remote. With 3 remotes, position 1 hides
        // the left arrow and shows the right one, and position 3 hides the right arrow.
        if (getRemoteListSize() <= 1) {
            return;
        }
        int visible = mRemoteIndex == getRemoteListSize() ? View.GONE : View.VISIBLE;
        updateRightArrowState(visible);
        visible = 1 == mRemoteIndex ? View.GONE : View.VISIBLE;
        updateLeftArrowState(visible);
    }

    public int getRemoteListSize() {
        return mRemoteList.size();
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        // Clears the holder that wraps the pending fetch callbacks before the base teardown runs.
        mLiveRef.clear();
        super.onDestroy(owner);
    }

    protected void onKeyTestOK() {
        // Ignored until a first fetch has returned remotes and enabled pairing.
        if (!isPairEnable()) {
            return;
        }
        mHasMatch = true;
        showRemoteKey(true);
    }

    // 不支持此品牌则显示下一个
    protected void onKeyTestFail() {
        if (!isPairEnable()) {
            return;
        }
        // Unlike the manual switches, this leaves mHasMatch unchanged.
        showNextRemote();
    }

    protected void onSwitchNext() {
        if (!isPairEnable()) {
            return;
        }
        // Manual switching discards any earlier confirmation, so the new remote must be confirmed
        // on its own.
        mHasMatch = false;
        showNextRemote();
    }

    protected void onSwitchPrev() {
        if (!isPairEnable()) {
            return;
        }
        mHasMatch = false;
        showPrevRemote();
    }

    @Override
    protected void sendKeyCommand() {
        Remote remote = mLastRemote;
        Key key = mLastKey;
        if (null == remote || null == key) {
            return;
        }

        // Sends either through the device's own driver or through the gateway identified by
        // getGatewayDeviceId.
        if (isUseDeviceDriver()) {
            IrdnaManager.emitKeyTestCommand(remote, key);
        } else {
            IrdnaManager.sendKeyTestCommand(remote, key, getGatewayDeviceId());
        }
    }
}
