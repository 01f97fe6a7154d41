/*
 * Drives a render-thread object through create, resize and destroy steps. fire compares the clip
 * size and input size with cached values, runs onCreate once, then the draw-size and input-size
 * hooks in that order. dispose calls onDestroy and clears the cache so the next fire starts over.
 */
package com.alnovia.renderfilter.filter;

import android.os.Trace;

import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.opengl.Texture;
import com.alnovia.renderfilter.opengl.utils.Disposable;

/**
 * onDrawSizeChanged 与 onInputSizeChanged 均在 onCreate 之后才触发
 */

public abstract class LifeCycle implements Disposable {

    private boolean mCreated = false;

    /**
     * Starts at -1 so the first fire always reports a draw size change.
     */
    protected int mDrawWidth = -1;

    protected int mDrawHeight = -1;

    // 上一级节点的输入宽度
    protected int mInputWidth = -1;

    // 上一级节点的输入高度
    protected int mInputHeight = -1;

    @RenderThread
    public Texture fire(Texture input, DrawGlInfo drawGlInfo) {

        boolean isDrawSizeChanged = false;

        if (mDrawWidth != drawGlInfo.getClipWidth() || mDrawHeight != drawGlInfo.getClipHeight()) {
            mDrawWidth = drawGlInfo.getClipWidth();
            mDrawHeight = drawGlInfo.getClipHeight();
            isDrawSizeChanged = true;
        }

        boolean isInputSizeChanged = false;
        // A null input leaves the cached input size and its hook untouched.
        if (input != null && (mInputWidth != input.getWidth() || mInputHeight != input.getHeight())) {
            mInputWidth = input.getWidth();
            mInputHeight = input.getHeight();
            isInputSizeChanged = true;
        }

        // Creation runs after the sizes are recorded but before either size hook, so the hooks can
        // use objects made in onCreate.
        if (!mCreated) {
            mCreated = true;
            Trace.beginSection("onCreate");
            onCreate();
            Trace.endSection();
        }

        if (isDrawSizeChanged) {
            Trace.beginSection("onDrawSizeChanged");
            onDrawSizeChanged(mDrawWidth, mDrawHeight);
            Trace.endSection();
        }

        if (isInputSizeChanged) {
            Trace.beginSection("onInputSizeChanged");
            onInputSizeChanged(mInputWidth, mInputHeight);
            Trace.endSection();
        }
        // Filter 进行复写
        return null;
    }

    /**
     * 上一级节点的输入尺寸变化时调用。
     */

    protected void onInputSizeChanged(int i, int i1) {

    }

    /**
     * 当前渲染尺寸，输出尺寸变化时调用。
     */

    protected void onDrawSizeChanged(int width, int height) {
    }

    protected abstract String getDebugName();

    protected abstract void onCreate();

    @Override
    public final void dispose() {
        onDestroy();
        // Reset to -1 so the next fire recreates and resends the sizes.
        mCreated = false;
        mDrawWidth = -1;
        mDrawHeight = -1;
        mInputHeight = -1;
        mInputWidth = -1;
    }

    protected abstract void onDestroy();
}
