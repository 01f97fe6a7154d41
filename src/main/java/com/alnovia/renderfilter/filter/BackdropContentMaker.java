/*
 * Supplies the pixels already drawn on screen as the filter's input. On each frame it copies the
 * clipped screen region into a raw RGB texture and returns that texture. The texture is
 * reallocated when the draw size changes and released on destroy.
 */
package com.alnovia.renderfilter.filter;

import android.opengl.GLES20;

import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.opengl.Format;
import com.alnovia.renderfilter.opengl.RawTexture;
import com.alnovia.renderfilter.opengl.Texture;
import com.alnovia.renderfilter.utils.Utils;

public class BackdropContentMaker extends ContentMaker {

    /**
     * 屏幕内容
     */
    private RawTexture mRawTexture;

    @Override
    protected String getDebugName() {
        return "BackdropContentMaker";
    }

    @Override
    protected Texture makeContent(DrawGlInfo info) {
        mRawTexture.bindTexture(0, GLES20.GL_LINEAR, GLES20.GL_REPEAT);

        // GL reads the window from a bottom-left origin, so the clip's lower edge becomes height
        // minus clipBottom; for example, height 1000 and clipBottom 800 give a y of 200.
        int yOffset = info.height - info.clipBottom;
        // Writes into the texture bound just above, starting at texel (0,0), with the clip's width
        // and height, so the texture must be at least as large as the clip.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D,
                0, /* level */
                0, 0, /* offset */
                info.clipLeft, yOffset,
                info.clipRight - info.clipLeft, info.clipBottom - info.clipTop);

        return mRawTexture;
    }

    @Override
    protected void onCreate() {

    }

    @Override
    protected void onDestroy() {
        Utils.dispose(mRawTexture);
        mRawTexture = null;
    }

    @Override
    protected void onDrawSizeChanged(int width, int height) {
        // The old texture is released before the new one is allocated, so only one backing texture
        // is held at a time.
        Utils.dispose(mRawTexture);
        mRawTexture = new RawTexture(Format.RGB888, mDrawWidth, mDrawHeight,
                GLES20.GL_LINEAR, GLES20.GL_REPEAT);
    }
}
