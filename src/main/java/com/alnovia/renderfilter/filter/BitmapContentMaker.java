/*
 * Uses a fixed bitmap as the filter input. The bitmap is uploaded to a texture once in onCreate,
 * and that same texture is returned on every frame without redrawing. Because bitmap rows run in
 * the opposite vertical direction from GL texture coordinates, it reports a vertical-flip matrix
 * as its transform.
 */
package com.alnovia.renderfilter.filter;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.alnovia.renderfilter.functor.DrawGlInfo;
import com.alnovia.renderfilter.opengl.BitmapTexture;
import com.alnovia.renderfilter.opengl.Texture;
import com.alnovia.renderfilter.utils.Utils;

public class BitmapContentMaker extends ContentMaker {

    private static final Matrix FLIP_MATRIX = new Matrix();

    static {
        // Scales y by -1 about (0.5, 0.5), which maps texture coordinate v to 1 - v; for example,
        // 0.2 becomes 0.8, while x is left unchanged.
        FLIP_MATRIX.setScale(1, -1, 0.5f, 0.5f);
    }

    private final Bitmap mBitmap;
    private BitmapTexture mBitmapTexture;

    public BitmapContentMaker(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    protected String getDebugName() {
        return "BitmapContentMaker";
    }

    @Override
    public Matrix getTransformMatrix() {
        return FLIP_MATRIX;
    }

    @Override
    protected Texture makeContent(DrawGlInfo info) {
        // Does no work per frame; it returns the texture built in onCreate, or null once onDestroy
        // has run.
        return mBitmapTexture;
    }

    @Override
    protected void onCreate() {
        mBitmapTexture = BitmapTexture.create(mBitmap);
    }

    @Override
    public void onDestroy() {
        Utils.dispose(mBitmapTexture);
        mBitmapTexture = null;
    }
}
