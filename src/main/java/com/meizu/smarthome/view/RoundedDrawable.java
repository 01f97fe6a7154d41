/*
 * Paints a bitmap through a BitmapShader whose matrix places it by an ImageView scale type,
 * filling a rounded-corner path and optionally stroking the same path as a border. Changes that
 * move the image (bounds, scale type, tile modes, border width) only mark the shader dirty, and
 * draw rebuilds it once before painting. Corner radii and border color are read when drawing, so
 * changing them needs no rebuild. fromDrawable turns other drawables into bitmaps so they can be
 * shown this way.
 */
package com.meizu.smarthome.view;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * Draws a bitmap clipped to a rectangle with its own radius per corner, placed by an ImageView
 * scale type, with an optional border. {@link #fromDrawable} wraps any drawable (each layer of a
 * LayerDrawable separately).
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    private final RectF mDrawRect = new RectF();
    private final Path mPath = new Path();
    /** top-left, top-right, bottom-right, bottom-left */
    private final float[] mRadii = new float[4];
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private Shader.TileMode mTileModeX = Shader.TileMode.CLAMP;
    private Shader.TileMode mTileModeY = Shader.TileMode.CLAMP;
    private float mBorderWidth;
    /**
     * Transparent until a color is set, so a border width alone shows nothing; isStateful follows
     * this list.
     */
    private ColorStateList mBorderColor = ColorStateList.valueOf(0);
    private boolean mShaderDirty = true;

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * A RoundedDrawable showing drawable: null and RoundedDrawable stay as they are, layers of a
     * LayerDrawable are wrapped one by one, anything else is drawn into a bitmap first. A drawable
     * with no size is returned unchanged.
     */
    public static Drawable fromDrawable(Drawable drawable) {
        if (drawable == null || drawable instanceof RoundedDrawable) {
            return drawable;
        }
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // The layer drawable is changed in place and returned as is; nested layer
                // drawables are handled by the recursion.
                layers.setDrawable(i, fromDrawable(layers.getDrawable(i)));
            }
            return layers;
        }
        Bitmap bitmap = toBitmap(drawable);
        return bitmap == null ? drawable : new RoundedDrawable(bitmap);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, so taking the larger of the size and 2 keeps
        // the bitmap at least 2 by 2 px.
        int w = Math.max(drawable.getIntrinsicWidth(), 2);
        int h = Math.max(drawable.getIntrinsicHeight(), 2);
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds are restored after drawing, so the drawable still draws where it did
            // wherever else it is used.
            Rect old = new Rect(drawable.getBounds());
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            drawable.setBounds(old);
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    public RoundedDrawable setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == null) {
            scaleType = ImageView.ScaleType.FIT_CENTER;
        }
        if (mScaleType != scaleType) {
            mScaleType = scaleType;
            mShaderDirty = true;
            invalidateSelf();
        }
        return this;
    }

    public RoundedDrawable setBorderWidth(float width) {
        mBorderWidth = Math.max(0, width);
        mBorderPaint.setStrokeWidth(mBorderWidth);
        // The image box is inset by half the border width, so a new width moves the image.
        mShaderDirty = true;
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setBorderColor(ColorStateList colors) {
        mBorderColor = colors != null ? colors : ColorStateList.valueOf(0);
        mBorderPaint.setColor(mBorderColor.getColorForState(getState(), mBorderColor.getDefaultColor()));
        invalidateSelf();
        return this;
    }

    public RoundedDrawable setTileModeX(Shader.TileMode mode) {
        if (mode != null && mTileModeX != mode) {
            mTileModeX = mode;
            mShaderDirty = true;
            invalidateSelf();
        }
        return this;
    }

    public RoundedDrawable setTileModeY(Shader.TileMode mode) {
        if (mode != null && mTileModeY != mode) {
            mTileModeY = mode;
            mShaderDirty = true;
            invalidateSelf();
        }
        return this;
    }

    public RoundedDrawable setCornerRadius(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        mRadii[0] = topLeft;
        mRadii[1] = topRight;
        mRadii[2] = bottomRight;
        mRadii[3] = bottomLeft;
        // Radii are only read when draw builds the path, so the shader stays valid.
        invalidateSelf();
        return this;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        mShaderDirty = true;
    }

    @Override
    public boolean isStateful() {
        return mBorderColor.isStateful();
    }

    @Override
    protected boolean onStateChange(@NonNull int[] state) {
        int color = mBorderColor.getColorForState(state, mBorderColor.getDefaultColor());
        if (mBorderPaint.getColor() != color) {
            mBorderPaint.setColor(color);
            // Returning true tells the caller the look changed and a redraw is needed.
            return true;
        }
        return false;
    }

    private void updateShader() {
        Rect bounds = getBounds();
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        // The stroke is centred on the path, so insetting by half its width keeps it inside the
        // bounds: bounds 0 to 100 with a 4 px border give a box from 2 to 98.
        float inset = mBorderWidth / 2f;
        RectF box = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        mShaderMatrix.reset();
        switch (mScaleType) {
            case CENTER:
                mDrawRect.set(box);
                // No scaling, only centring rounded to whole pixels; the path covers the whole
                // box, so a larger bitmap is cut off and around a smaller one the tile mode fills
                // in (CLAMP repeats the edge pixels).
                mShaderMatrix.setTranslate(Math.round(box.left + (box.width() - bw) / 2f),
                        Math.round(box.top + (box.height() - bh) / 2f));
                break;
            case CENTER_CROP: {
                mDrawRect.set(box);
                // The larger ratio covers the box: a 200x200 bitmap in a 100x50 box scales by 0.5
                // to 100x100 and is shifted up 25 px, with the overflow cut off.
                float scale = Math.max(box.width() / bw, box.height() / bh);
                mShaderMatrix.setScale(scale, scale);
                mShaderMatrix.postTranslate(box.left + (box.width() - bw * scale) / 2f,
                        box.top + (box.height() - bh * scale) / 2f);
                break;
            }
            case FIT_XY:
                mDrawRect.set(box);
                mShaderMatrix.setRectToRect(new RectF(0, 0, bw, bh), box, Matrix.ScaleToFit.FILL);
                break;
            default: {
                // FIT_CENTER, FIT_START, FIT_END, CENTER_INSIDE and MATRIX: the whole bitmap,
                // kept in proportion; CENTER_INSIDE never enlarges it.
                float scale = Math.min(box.width() / bw, box.height() / bh);
                // A 40x40 bitmap in a 100x50 box would get 1.25 here; the cap keeps it at 40x40,
                // centred.
                if (mScaleType == ImageView.ScaleType.CENTER_INSIDE) {
                    scale = Math.min(scale, 1f);
                }
                // For a 200x200 bitmap in a 100x50 box the scale is 0.25, giving 50x50 placed at
                // left 25 when centred, 0 for FIT_START and 50 for FIT_END.
                float w = bw * scale;
                float h = bh * scale;
                float left = box.left + (box.width() - w) / 2f;
                float top = box.top + (box.height() - h) / 2f;
                if (mScaleType == ImageView.ScaleType.FIT_START) {
                    left = box.left;
                    top = box.top;
                } else if (mScaleType == ImageView.ScaleType.FIT_END) {
                    left = box.right - w;
                    top = box.bottom - h;
                }
                // The path follows the placed image, so the corners round the image itself, not
                // the empty box around it.
                mDrawRect.set(left, top, left + w, top + h);
                mShaderMatrix.setScale(scale, scale);
                mShaderMatrix.postTranslate(left, top);
                break;
            }
        }
        BitmapShader shader = new BitmapShader(mBitmap, mTileModeX, mTileModeY);
        shader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint.setShader(shader);
        mShaderDirty = false;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (mShaderDirty) {
            updateShader();
        }
        mPath.reset();
        // Each radius serves as both the x and the y radius, giving circular corners.
        mPath.addRoundRect(mDrawRect, new float[]{
                mRadii[0], mRadii[0], mRadii[1], mRadii[1],
                mRadii[2], mRadii[2], mRadii[3], mRadii[3]}, Path.Direction.CW);
        canvas.drawPath(mPath, mBitmapPaint);
        if (mBorderWidth > 0) {
            canvas.drawPath(mPath, mBorderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter reach only the bitmap paint; the border keeps its own color.
        mBitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mBitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels, so the result is never reported as opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }
}
