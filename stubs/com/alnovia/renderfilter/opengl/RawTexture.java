/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl;

import com.alnovia.renderfilter.opengl.utils.Disposable;

/** An empty texture of a size and format that is filled by copying from the framebuffer. */
public class RawTexture implements Texture, Disposable {
    private final Format mFormat;
    private final int mWidth;
    private final int mHeight;
    private final int mFilter;
    private final int mWrap;
    private boolean mDisposed;

    public RawTexture(Format format, int width, int height, int filter, int wrap) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mFilter = filter;
        mWrap = wrap;
    }

    @Override
    public void bindTexture(int unit, int filter, int wrap) {
        if (mDisposed) {
            throw new IllegalStateException("texture disposed");
        }
        Texture.doBindTexture(unit, 0, filter, wrap);
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    public Format getFormat() {
        return mFormat;
    }

    @Override
    public void dispose() {
        mDisposed = true;
    }
}
