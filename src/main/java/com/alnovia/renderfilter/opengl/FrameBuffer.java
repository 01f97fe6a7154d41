/*
 * Provides an off-screen render target: a framebuffer object with a color texture attachment and
 * optional 16-bit depth and 8-bit stencil renderbuffers. Once drawn into, it can be sampled
 * through the Texture interface. begin saves the current framebuffer binding, viewport and scissor
 * box, then points all three at this target; end restores them. begin and end must therefore be
 * paired, and they cannot nest on one instance, because a second begin overwrites the saved state.
 * The constructor runs its own begin/end pair to attach storage, and mTempBuffer serves as the
 * one-slot scratch array for every single-name GL call.
 */
package com.alnovia.renderfilter.opengl;

import android.opengl.GLES20;

import com.alnovia.renderfilter.exception.RenderFilterException;
import com.alnovia.renderfilter.opengl.utils.Disposable;
import com.alnovia.renderfilter.utils.Utils;

public class FrameBuffer implements Disposable, Texture {
    private final Format mFormat;
    private final int mWidth;
    private final int mHeight;
    private final boolean mHasDepth;
    private final boolean mHasStencil;

    private final int mFrameBufferHandle;
    /**
     * Stays zero when the matching flag is false; dispose uses the flags, not the handle, to
     * decide what to delete.
     */
    private int mDepthBufferHandle;
    private int mStencilBufferHandle;
    private final int mColorTextureHandle;

    /**
     * Reused for GL calls that read or write one name, so those calls allocate nothing.
     */
    private final int[] mTempBuffer = new int[1];
    /**
     * Filled by each begin and read by end; only the latest begin's values are kept.
     */
    private int mPreFramebufferHandle;
    private final int[] mPreFramebufferViewPort = new int[4];
    private final int[] mPreScissor = new int[4];

    public FrameBuffer(Format format, int width, int height, boolean hasDepth, boolean hasStencil) {
        mFormat = format;
        mWidth = width;
        mHeight = height;
        mHasDepth = hasDepth;
        mHasStencil = hasStencil;

        GLES20.glGenFramebuffers(1, mTempBuffer, 0);
        mFrameBufferHandle = mTempBuffer[0];
        // Skips the completeness check because no attachments exist yet at this point.
        begin(false);
        {
            if (hasDepth) {
                GLES20.glGenRenderbuffers(1, mTempBuffer, 0);
                mDepthBufferHandle = mTempBuffer[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mDepthBufferHandle);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mDepthBufferHandle);
                // Unbinds the renderbuffer so later renderbuffer calls do not change this
                // attachment.
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            }
            if (hasStencil) {
                GLES20.glGenRenderbuffers(1, mTempBuffer, 0);
                mStencilBufferHandle = mTempBuffer[0];
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mStencilBufferHandle);
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_STENCIL_INDEX8, width, height);
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, mStencilBufferHandle);
                GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
            }
            GLES20.glGenTextures(1, mTempBuffer, 0);
            mColorTextureHandle = mTempBuffer[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mColorTextureHandle);
            // Allocates storage with null data, so pixel contents are undefined until drawn. One
            // Format value supplies both the internal and the pixel format. The texture remains
            // bound on the active unit.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format.getFormat(), width, height, 0, format.getFormat(), format.getType(), null);

            // glIsTexture reports true only for a name that has been bound, so this catches a
            // generation that returned no usable name.
            if (!GLES20.glIsTexture(mColorTextureHandle)) {
                throw new RenderFilterException("colorTextureHandle is not valid");
            }
            // Attaches texture level 0 as color attachment 0 while this framebuffer is bound by
            // begin(false).
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mColorTextureHandle, 0);
        }
        // Restores the framebuffer, viewport and scissor captured by the constructor's begin.
        end();
    }

    /**
     * Public entry that also runs the framebuffer check after binding.
     */
    public final void begin() {
        begin(true);
    }

    @Override
    public void bindTexture(int unit, int filter, int wrap) {
        if (mColorTextureHandle == 0) {
            return;
        }
        Texture.doBindTexture(unit, mColorTextureHandle, filter, wrap);
    }

    /**
     * Deletes the color texture, then any depth and stencil renderbuffers, then the framebuffer,
     * reusing the scratch array for each single-name call.
     */
    @Override
    public void dispose() {
        mTempBuffer[0] = mColorTextureHandle;
        GLES20.glDeleteTextures(1, mTempBuffer, 0);
        if (mHasDepth) {
            mTempBuffer[0] = mDepthBufferHandle;
            GLES20.glDeleteRenderbuffers(1, mTempBuffer, 0);
        }
        if (mHasStencil) {
            mTempBuffer[0] = mStencilBufferHandle;
            GLES20.glDeleteRenderbuffers(1, mTempBuffer, 0);
        }
        mTempBuffer[0] = mFrameBufferHandle;
        GLES20.glDeleteFramebuffers(1, mTempBuffer, 0);
    }

    public final void end() {
        // Restores the values saved by the most recent begin, in the same order it captured them.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mPreFramebufferHandle);
        GLES20.glViewport(mPreFramebufferViewPort[0], mPreFramebufferViewPort[1], mPreFramebufferViewPort[2], mPreFramebufferViewPort[3]);
        GLES20.glScissor(mPreScissor[0], mPreScissor[1], mPreScissor[2], mPreScissor[3]);
    }

    public Format getFormat() {
        return mFormat;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    public boolean hasDepth() {
        return mHasDepth;
    }

    public boolean hasStencil() {
        return mHasStencil;
    }

    @Override
    public String toString() {
        return "FrameBuffer{" +
                "mFormat=" + mFormat +
                ", mWidth=" + mWidth +
                ", mHeight=" + mHeight +
                ", mHasDepth=" + mHasDepth +
                ", mHasStencil=" + mHasStencil +
                ", mFrameBufferHandle=" + mFrameBufferHandle +
                ", mDepthBufferHandle=" + mDepthBufferHandle +
                ", mStencilBufferHandle=" + mStencilBufferHandle +
                ", mColorTextureHandle=" + mColorTextureHandle +
                '}';
    }

    /**
     * Queries the previous binding, viewport and scissor box before rebinding. Only the scissor
     * box is saved; the scissor-test enable state is left untouched.
     */
    private void begin(boolean checkFramebuffer) {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mTempBuffer, 0);
        mPreFramebufferHandle = mTempBuffer[0];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mPreFramebufferViewPort, 0);
        GLES20.glGetIntegerv(GLES20.GL_SCISSOR_BOX, mPreScissor, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferHandle);
        // Covers the whole target; a 512x256 buffer gets viewport and scissor (0, 0, 512, 256).
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glScissor(0, 0, mWidth, mHeight);
        if (checkFramebuffer) {
            Utils.checkFramebufferIfNeed();
        }
    }
}
