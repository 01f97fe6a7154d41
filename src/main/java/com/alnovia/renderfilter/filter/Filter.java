/*
 * Base class for pipeline stages that turn one texture into another. fire runs the shared
 * LifeCycle step with the previous result and frame info, then passes that previous result to the
 * subclass's filterInput, inside nested trace sections, and returns the subclass's output texture.
 */
package com.alnovia.renderfilter.filter;

import android.os.Trace;

import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.opengl.Texture;

/**
 * 滤镜的抽象，提供一个Texture输入和输出
 */
public abstract class Filter extends LifeCycle {
    /**
     * 滤镜输入
     * @param cachedResult 输入
     * @return 结果
     */
    @RenderThread
    protected abstract Texture filterInput(Texture cachedResult);

    @RenderThread
    public Texture fire(Texture lastResult, DrawGlInfo info) {
        Trace.beginSection(getDebugName());
        super.fire(lastResult, info);
        Trace.beginSection("filterInput");
        // Only the texture reaches the subclass; frame info is consumed by the LifeCycle step
        // above.
        Texture output = filterInput(lastResult);
        Trace.endSection();
        Trace.endSection();
        return output;
    }
}
