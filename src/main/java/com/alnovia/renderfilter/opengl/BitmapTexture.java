/*
 * Uploads a decoded Bitmap into a GL 2D texture and exposes its size and its binding through the
 * Texture interface. The texture name stays live until dispose deletes it and sets it to zero.
 * After that, bindTexture and dispose both do nothing. Construction makes GL calls, so it must run
 * on a thread with a current GL context.
 */
package com.alnovia.renderfilter.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.alnovia.renderfilter.opengl.utils.Disposable;

import java.io.InputStream;

public final class BitmapTexture implements Disposable, Texture {
    private final int mWidth;
    private final int mHeight;
    private int mTextureId;

    /**
     * Generates a texture name, binds it to GL_TEXTURE_2D on the active unit and uploads level 0
     * from the bitmap, leaving that binding in place. No filter or wrap is set here; bindTexture
     * applies them each time.
     */
    private BitmapTexture(Bitmap bitmap) {
        final int[] tempBuffer = new int[1];
        GLES20.glGenTextures(1, tempBuffer, 0);
        mTextureId = tempBuffer[0];
        // Zero is never a valid texture name, so it signals that generation failed.
        if (mTextureId == 0) {
            throw new IllegalStateException("glGenTextures failed");
        }
        mWidth = bitmap.getWidth();
        mHeight = bitmap.getHeight();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public static BitmapTexture create(Bitmap bitmap) {
        return new BitmapTexture(bitmap);
    }

    /**
     * Decodes at the source's pixel size. Any failure, whether a null decode or an exception from
     * the constructor, is caught and yields null. The caller keeps ownership of the stream.
     */
    public static BitmapTexture create(InputStream is) {
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false; // No pre-scaling

            // Read in the resource
            final Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
            if (bitmap == null) {
                throw new IllegalStateException("loadTexture failed");
            }
            return create(bitmap);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void bindTexture(int unit, int filter, int wrap) {
        // Zero marks a disposed texture.
        if (mTextureId == 0) {
            return;
        }
        Texture.doBindTexture(unit, mTextureId, filter, wrap);
    }

    @Override
    public void dispose() {
        if (mTextureId == 0) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        // Clearing the name makes a repeated dispose a no-op.
        mTextureId = 0;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }
}
