/*
 * Base class for the first pipeline stage, which produces the texture that later filters consume.
 * fire runs the shared LifeCycle step with the previous result and frame info, then asks the
 * subclass for its content, inside nested trace sections. getTransformMatrix defaults to the
 * identity.
 */
package com.alnovia.renderfilter.filter;

import android.graphics.Matrix;
import android.os.Trace;

import com.alnovia.renderfilter.annotation.RenderThread;
import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.opengl.Texture;

/**
 * 模糊处理之前的内容输入
 */
public abstract class ContentMaker extends LifeCycle {

    /**
     * A single static instance shared by every subclass that does not override the transform, so
     * callers must not modify the matrix they receive.
     */
    private static final Matrix IDENTITY_MATRIX = new Matrix();

    /**
     * 生成一个内容
     * @return 内容所承载的Texture
     */
    @RenderThread
    protected abstract Texture makeContent(DrawGlInfo info);

    @RenderThread
    public Texture fire(Texture lastResult, DrawGlInfo info) {
        Trace.beginSection(getDebugName());
        super.fire(lastResult, info);
        Trace.beginSection("makeContent");
        Texture output = makeContent(info);
        // Trace sections close innermost first, matching the two begins above.
        Trace.endSection();
        Trace.endSection();
        return output;
    }

    public Matrix getTransformMatrix() {
        return IDENTITY_MATRIX;
    }
}
