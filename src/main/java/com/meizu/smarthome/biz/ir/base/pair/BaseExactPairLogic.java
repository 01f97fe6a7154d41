/*
 * Drives exact remote matching for one appliance type and brand. A MatchPage query is sent again
 * and again, each reply gives a batch of candidate remotes, and the user confirms whether the
 * first key of each candidate worked. Confirmations and rejections are written back into the same
 * MatchPage as ok and wrong marks, or as failed keys when a reply is empty, so each following
 * request carries them. Matching ends when a reply carries the code 6001. The last remote is then
 * registered after a confirmation and pairing fails otherwise, or brand search opens when no
 * remote was ever shown.
 */
package com.meizu.smarthome.biz.ir.base.pair;

import androidx.lifecycle.LifecycleOwner;

import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.biz.ir.component.pair.IIrPairComponent;
import com.meizu.smarthome.biz.ir.component.pair.IrPairComponent;
import com.meizu.smarthome.ir.IrRemoteKeyResource;
import com.meizu.smarthome.ir.R;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.StringUtil;
import com.tiqiaa.icontrol.util.LanguageUtils;
import com.tiqiaa.remote.entity.Key;
import com.tiqiaa.remote.entity.MatchPage;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.List;

/**
 * 精确配对逻辑
 */
public abstract class BaseExactPairLogic extends BaseIrPairLogic {
    private static final String TAG = "SM_BaseExactPairLogic";

    private final LivedRef<BaseExactPairLogic> mLiveRef = new LivedRef<>(this);

    /**
     * Null until onCreate assigns it; the base onCreate calls startPair before that assignment, so
     * the fetch callbacks check it before use.
     */
    private IrPairComponent mComponent;

    /**
     * Index of the next remote to test in mRemoteList; after testNextRemote it also equals the
     * one-based position of the remote on screen.
     */
    private int mRemoteIndex;

    /**
     * Shared query that collects the marks and failed keys across all requests.
     */
    private MatchPage mPage;

    private List<Remote> mRemoteList;

    private Remote mLastRemote;
    private Key mLastKey;

    /**
     * Set once any key is confirmed and never cleared in this class.
     */
    private boolean mHasMatch;

    protected abstract int setupMatchType();

    @Override
    public void onCreate(LifecycleOwner owner) {
        super.onCreate(owner);
        String categoryName = IrResourceManager.getCategoryName(setupMatchType());
        mComponent = (IrPairComponent) getComponent();

        // 设置标题
        mComponent.setActionBarTitle(getContext().getString(R.string.ir_add_ic_rc_by_brand, categoryName));
        mComponent.setPairTitle(getContext().getString(R.string.ir_pair_title_by_brand, categoryName));

        // The confirm dialog is the only input path; the prev/next switch callbacks do nothing in
        // this mode.
        mComponent.setOnViewListener(new IIrPairComponent.OnViewListener() {
            @Override
            public void onClick() {
                sendKeyCommand();
                mComponent.showPairConfirmDialog(getKeyType());
            }

            @Override
            public void onPairConfirm(boolean isHavePair) {
                if (isHavePair) {
                    onKeyTestOK();
                } else {
                    onKeyTestFail();
                }
            }

            @Override
            public void onSwitchPrev() {
            }

            @Override
            public void onSwitchNext() {
            }
        });
    }

    protected int getKeyType() {
        return null == mLastKey ? -1 : mLastKey.getType();
    }

    /**
     * @see #showRemoteList(List)
     */
    private void loadRemote() {
        IrdnaManager.exactMatchRemotes(mPage, isMatchPower(), mLiveRef.createOneshotAction2((aVoid, errCode, list) -> {
            // 6001 is handled as the end of matching, not as an error.
            if (errCode == 6001) {
                onMatchCompleted();
                return;
            }

            // Other errors are logged and end pairing as failed.
            if (errCode != 0) {
                LogUtil.w(TAG, "exactMatchRemotes failed!");
                if (null != mComponent) {
                    mComponent.dismissLoadingTip();
                }
                onPairFailed();
                return;
            }

            // 有，则显示
            if (null != list && list.size() > 0) {
                showRemoteList(list);
                setPairEnable(true);
                return;
            }

            // 当前按键无匹配远程
            onNoRemoteForCurrentKey();
        }));
    }

    /**
     * @see #loadRemote()
     */
    private MatchPage getMatchPage() {
        MatchPage page = new MatchPage();
        page.setAppliance_type(setupMatchType());
        page.setBrand_id(getBrandId());
        page.setLang(LanguageUtils.getLang());
        return page;
    }

    /**
     * @see #showRemoteList(List)
     */
    private void onNoRemoteForCurrentKey() {
        // Records the key the query asked to test as failed, and drops the wrong marks gathered
        // for it, before asking again.
        List<Integer> failedKeys = mPage.getFailedKeys();
        if (null == failedKeys) {
            failedKeys = new ArrayList<>();
            mPage.setFailedKeys(failedKeys);
        }

        failedKeys.add(mPage.getNext_key());
        List<MatchPage.IRMark> wrongMarks = mPage.getWrongMarks();
        if (null != wrongMarks) {
            wrongMarks.clear();
        }
        loadRemote();
    }

    /**
     * @see #testNextRemote()
     */
    private void showRemoteList(List<Remote> list) {
        // Each reply replaces the previous batch, and testing restarts at its first remote.
        mRemoteList = list;
        mRemoteIndex = 0;

        testNextRemote();
    }

    /**
     * @see #loadRemote()
     */
    private void onMatchCompleted() {
        // 匹配结束有遥控器：曾匹配成功则下载注册，否则配对失败
        if (null != mLastRemote) {
            if (!mHasMatch) {
                onPairFailed();
            } else {
                downloadAndRegister(mLastRemote);
            }
            return;
        }

        // 否则跳转搜索
        jumpToSearchRemote();
    }

    private void testNextRemote() {
        // Only the first key of each remote is tested. With a batch of 4, the first call reads
        // index 0 and leaves mRemoteIndex at 1, so the summary shows position 1 of 4.
        mLastRemote = mRemoteList.get(mRemoteIndex++);
        mLastKey = mLastRemote.getKeys().get(0);
        if (null != mComponent) {
            mComponent.dismissLoadingTip();
            mComponent.setPariSummary(StringUtil.getString(R.string.ir_pair_key_summary, mRemoteIndex, mRemoteList.size()));
            mComponent.setPairKeyName(IrRemoteKeyResource.getKeyDescByType(getKeyType()));
            mComponent.setPairKeyIcon(IrRemoteKeyResource.getKeyPairIconByType(getKeyType()));
        }
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        mLiveRef.clear();
        super.onDestroy(owner);
    }

    // 记录错误标记，继续测试下一个或重新加载
    protected void onKeyTestFail() {
        if (!isPairEnable()) {
            return;
        }

        // The mark is taken from the first infrared entry of the tested key.
        MatchPage.IRMark failed = new MatchPage.IRMark();
        failed.setKey_type(mLastKey.getType());
        failed.setIr_mark(mLastKey.getInfrareds().get(0).getIr_mark());

        List<MatchPage.IRMark> wrongMarks = mPage.getWrongMarks();
        if (null == wrongMarks) {
            wrongMarks = new ArrayList<>();
            mPage.setWrongMarks(wrongMarks);
        }
        wrongMarks.add(failed);

        // The remaining candidates in the batch are tried before a new request, and that request
        // then carries every wrong mark gathered so far.
        if (mRemoteIndex < mRemoteList.size()) {
            testNextRemote();
            return;
        }

        loadRemote();
    }

    protected void onKeyTestOK() {
        if (!isPairEnable()) {
            return;
        }

        // A confirmed key becomes an ok mark, and the wrong marks gathered for it are cleared
        // before the next request.
        mHasMatch = true;
        MatchPage.IRMark won = new MatchPage.IRMark();
        won.setKey_type(mLastKey.getType());
        won.setIr_mark(mLastKey.getInfrareds().get(0).getIr_mark());

        List<MatchPage.IRMark> okMarks = mPage.getOkMarks();
        if (okMarks == null) {
            okMarks = new ArrayList<>();
            mPage.setOkMarks(okMarks);
        }
        okMarks.add(won);

        List<MatchPage.IRMark> wrongMarks = mPage.getWrongMarks();
        if (null != wrongMarks) {
            wrongMarks.clear();
        }
        loadRemote();
    }

    @Override
    protected void sendKeyCommand() {
        Remote remote = mLastRemote;
        Key key = mLastKey;
        if (null == remote || null == key) {
            return;
        }

        if (isUseDeviceDriver()) {
            IrdnaManager.emitKeyTestCommand(remote, key);
        } else {
            IrdnaManager.sendKeyTestCommand(remote, key, getGatewayDeviceId());
        }
    }

    @Override
    protected void startPair() {
        // Builds a fresh query from the match type, brand id and language before the first fetch.
        mPage = getMatchPage();
        loadRemote();
    }
}
