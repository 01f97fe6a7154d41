/*
 * A vertical list that notices when scrolling stops on its last item and then asks an
 * OnLoadMoreListener for more data, optionally showing a footer view taken from a BaseLoadAdapter.
 * setAdapter must be given a BaseLoadAdapter for load-more to work, because mAdapter is only set
 * there and idle scroll events are ignored while it is null. mIsLoadMoreFinish acts as a gate: a
 * trigger sets it false, and onLoadMoreFinish or onLoadMoring set it true to allow the next
 * trigger. Pull-down refresh comes from a PtrPullRefreshLayout attached through setHeaderRefresh,
 * which routes its data request to the same listener.
 */
package com.meizu.ptrpullrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.meizu.ptrpullrefreshlayout.Listener.OnPullRefreshListener;
import com.meizu.ptrpullrefreshlayout.adapter.BaseLoadAdapter;

import flyme.support.v7.widget.MzRecyclerView;

public class DownLoadRecyclerView extends MzRecyclerView {


    /**
     * 布局管理器
     */
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * 适配器
     */
    private Adapter mAdapter;

    /**
     * 瀑布流各列最后可见的位置
     */
    private int[] mLastVisibleItemPositions;


    /**
     * Set by setHeaderRefresh; setEnablePull uses it without a check, so setHeaderRefresh has to
     * be called before setEnablePull.
     */
    public PtrPullRefreshLayout mPullRefreshLayout = null;

    private OnLoadMoreListener mOnLoadMoreListener = null;

    private onScrollStateChangedListener mOnScrollStateChangedListener = null;

    /**
     * Receives every onScrolled callback passed on by the internal scroll listener.
     */
    private ScrollListener mScrollListener = null;

    /**
     * 底部布局
     */
    public RelativeLayout mFooterView;
    /**
     * 上拉加载是否完成
     */
    private boolean mIsLoadMoreFinish = true;
    /**
     * 是否显示底部布局
     */
    private boolean mIsShowFooterView = true;

    /**
     * 底部布局的高度
     */
    private int mFooterHeight = 0;

    public DownLoadRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public DownLoadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DownLoadRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * @return 获取recyclerView对应的布局管理器
     */
    @Override
    public LayoutManager getLayoutManager() {
        // Returns the cached manager, which init sets to a LinearLayoutManager and
        // setStaggeredGridLayout replaces; a manager given straight to setLayoutManager is not
        // tracked here, and isBottom keeps inspecting the cached one.
        return mLayoutManager;
    }

    /**
     * @param positions 获取最大的位置
     * @return 返回int数组中的最大值
     */
    private int findMax(int[] positions) {
        // Assumes a non-empty array; the staggered layout set up in this class always has two
        // spans.
        int max = positions[0];
        for (int value : positions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    private void init(Context context) {
        mLayoutManager = new LinearLayoutManager(context);
        // 设置上下滑动
        setLayoutManager(mLayoutManager);
        // 设置固定大小
        setHasFixedSize(true);

        addOnScrollListener(onScrollListener);
        // Turns off the over-scroll edge effect at both ends of the list.
        setOverScrollMode(OVER_SCROLL_NEVER);

    }

    /**
     * Hides the footer and reopens the load gate, but clears mIsShowFooterView, so later bottom
     * hits fire the listener without showing the footer until setIsShownFooterView(true) or a
     * completed onLoadMoreFinish sets it again.
     */
    public void onLoadMoring() {
        if (mFooterView != null) {
            mFooterView.setVisibility(View.GONE);
            mIsLoadMoreFinish = true;
            mIsShowFooterView = false;
        }
    }

    public void onLoadMoreFinish() {
        // Acts only while a load is in progress, so a second call after the gate has reopened has
        // no effect.
        if (mFooterView != null && !mIsLoadMoreFinish) {
            mFooterView.setVisibility(View.GONE);
            mIsLoadMoreFinish = true;
            mIsShowFooterView = true;
        }
    }

    public void setIsShownFooterView(boolean isShownFooterView) {
        mIsShowFooterView = isShownFooterView;
    }

    public void setLoadMoreEnable(boolean isLoadMoreEnable) {
        // Writes the load gate directly: false stops bottom hits from triggering until
        // onLoadMoreFinish or onLoadMoring sets it back to true.
        this.mIsLoadMoreFinish = isLoadMoreEnable;
    }

    public void removeListener() {

        // After removal, neither load-more detection nor the forwarding to the external scroll
        // listeners runs.
        removeOnScrollListener(onScrollListener);

    }

    private OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Only the idle state counts, so a fling that reaches the end triggers once it settles
            // rather than on each scroll step.
            if (newState == SCROLL_STATE_IDLE && mAdapter != null) {
                if (isBottom() && mIsLoadMoreFinish) {
                    if (mFooterView != null && mIsShowFooterView && mIsLoadMoreFinish) {
                        // A footer that measured zero height in setAdapter is never made visible
                        // here.
                        if (mFooterHeight != 0 && mFooterView.getVisibility() != View.VISIBLE) {
                            mFooterView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (mOnLoadMoreListener != null) {
                        // The gate closes only when a listener exists; without one, each idle stop
                        // at the bottom can show the footer but fires nothing.
                        mIsLoadMoreFinish = false;
                        mOnLoadMoreListener.onPullUpLoadMorePre();
                    }
                }
            }
            // The external listener receives every state change, whether or not a load was
            // triggered.
            if (mOnScrollStateChangedListener != null) {
                mOnScrollStateChangedListener.onScrollStateChanged(recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (mScrollListener != null) {
                mScrollListener.onScrolled(recyclerView, dx, dy);
            }
        }
    };

    /**
     * @return 判断是否滑动到最底部
     */
    private boolean isBottom() {
        boolean result = false;
        // Number of trailing positions to skip when matching the bottom: 2 when the footer is
        // GONE, otherwise 1, including when there is no footer.
        int isHasFooter = 1;
        if (mFooterView != null && mFooterView.getVisibility() == View.GONE) {
            isHasFooter = 2;
        } else {
            isHasFooter = 1;
        }
        int lastVisibleItemPosition = -1;
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            mLastVisibleItemPositions = new int[((StaggeredGridLayoutManager) mLayoutManager).getSpanCount()];
            ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(mLastVisibleItemPositions);
            lastVisibleItemPosition = findMax(mLastVisibleItemPositions);
            // Example: two spans report 8 and 9 with 10 items; the maximum 9 is above 8, so it
            // drops to 8 and matches 10 minus 2 below.
            if (lastVisibleItemPosition > mAdapter.getItemCount() - 2) {
                lastVisibleItemPosition--;
            }
            // 瀑布流始终与倒数第二项比较
            isHasFooter = 2;
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
            Log.d("DownLoadRecyclerView", lastVisibleItemPosition + " " + (mAdapter.getItemCount() - isHasFooter));
        }
        // Example for the linear case: 10 items with the footer GONE gives target 8, so the bottom
        // counts when position 8 is the last visible one; with the footer visible the target is 9.
        // An empty list reports -1 and never counts.
        if (lastVisibleItemPosition != -1 && lastVisibleItemPosition == mAdapter.getItemCount() - isHasFooter) {
            result = true;
        }

        return result;
    }

    public void setAdapter(BaseLoadAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter;
        mFooterView = (RelativeLayout) adapter.getFooterView();
        // Measures with UNSPECIFIED specs to get the footer's natural height before layout; the
        // adapter's footer must be a non-null RelativeLayout or this cast and call fail.
        mFooterView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mFooterHeight = mFooterView.getMeasuredHeight();
    }

    /**
     * 配置瀑布流布局
     */
    public void setStaggeredGridLayout() {
        // Two vertical columns; isBottom then uses the largest last-visible position across both
        // columns.
        mLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        setLayoutManager(mLayoutManager);
        setHasFixedSize(false);
    }


    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener;
    }

    /**
     * onPullUpLoadMorePre is called at the bottom of the list, onPullDownRefreshPre when the
     * attached pull-refresh layout asks for data.
     */
    public interface OnLoadMoreListener {
        void onPullUpLoadMorePre();

        void onPullDownRefreshPre();
    }

    public void setHeaderRefresh(PtrPullRefreshLayout ptrPullRefreshLayout) {
        mPullRefreshLayout = ptrPullRefreshLayout;

        ptrPullRefreshLayout.setPullGetDataListener(new OnPullRefreshListener() {

            @Override
            public void startGetData() {
                // Requires setOnLoadMoreListener to have been called before the user first pulls
                // down.
                mOnLoadMoreListener.onPullDownRefreshPre();
            }
        });
    }

    public void onLoadRefreshFinish() {
        if (mPullRefreshLayout != null) {
            // Ends the pull-down refresh animation; does nothing if no refresh layout was
            // attached.
            mPullRefreshLayout.stopRefresh();
            Log.i("DownLoadRecyclerView", "mPullRefreshLayout.stopRefresh()");
        }

    }


    public void setEnablePull(boolean enable) {
        mPullRefreshLayout.setEnablePull(enable);
    }

    public void setOnScrollStateChangedListener(onScrollStateChangedListener mOnScrollStateChangedListener) {
        this.mOnScrollStateChangedListener = mOnScrollStateChangedListener;
    }

    public interface onScrollStateChangedListener {
        void onScrollStateChanged(RecyclerView recyclerView, int newState);
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.mScrollListener = scrollListener;
    }

    public interface ScrollListener {
        void onScrolled(RecyclerView recyclerView, int dx, int dy);
    }

}
