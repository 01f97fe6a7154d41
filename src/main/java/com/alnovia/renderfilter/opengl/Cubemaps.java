/*
 * Builds a GL cube-map texture from face bitmaps decoded from app assets and binds it to a chosen
 * texture unit. Filter and wrap are fixed once at construction, and the same wrap is applied to
 * the S, T and R axes. The texture name is zero once disposed, and bind and dispose then return
 * early. createFromAssets decodes every asset first and only then builds the texture in the
 * constructor, so no GL object is created when an asset fails to open.
 */
package com.alnovia.renderfilter.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.alnovia.renderfilter.opengl.utils.Disposable;

import java.io.InputStream;

public final class Cubemaps implements Disposable {
    private int mTextureId;

    /**
     * Binds the new name to GL_TEXTURE_CUBE_MAP on the active unit and leaves it bound.
     */
    private Cubemaps(int filter, int wrap, Bitmap... bitmap) {
        final int[] tempBuffer = new int[1];
        GLES20.glGenTextures(1, tempBuffer, 0);
        mTextureId = tempBuffer[0];
        if (mTextureId == 0) {
            throw new IllegalStateException("glGenTextures failed");
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, mTextureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_WRAP_T, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES30.GL_TEXTURE_WRAP_R, wrap);

        int length = bitmap.length;
        for (int i = 0; i < length; i++) {
            // Face targets are consecutive GL enums starting at +X (+X, -X, +Y, -Y, +Z, -Z), so
            // array position picks the face. For example, index 2 is uploaded to +Y and index 5 to
            // -Z.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, 0, bitmap[i], 0);
        }
    }

    /**
     * assetNames follow the face order above. Returns null if any asset fails to open or
     * construction throws. Each opened stream is closed after decoding.
     */
    public static Cubemaps createFromAssets(Context context, int filter, int wrap, String... assetNames) {
        try {
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // Disables density scaling so each face keeps the pixel size stored in the asset.
            opts.inScaled = false;
            final Bitmap bitmaps[] = new Bitmap[assetNames.length];
            int length = bitmaps.length;
            for (int i = 0; i < length; i++) {
                InputStream is = context.getAssets().open(assetNames[i]);
                try {
                    bitmaps[i] = BitmapFactory.decodeStream(is, null, opts);
                } finally {
                    is.close();
                }
            }
            return new Cubemaps(filter, wrap, bitmaps);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only activates the unit and binds the texture; sampling state comes from construction.
     */
    public void bind(int unit) {
        if (mTextureId == 0) {
            return;
        }
        // unit is an offset from GL_TEXTURE0, so unit 2 activates GL_TEXTURE2. The active unit
        // stays changed after return.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, mTextureId);
    }

    @Override
    public void dispose() {
        if (mTextureId == 0) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        mTextureId = 0;
    }
}
