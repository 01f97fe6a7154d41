/*
 * Draws an image clipped to a rounded rectangle in which each corner can be left square, with an
 * optional press tint and border stroke. onMeasure records the measured size and, whenever it
 * changes to a positive size, rebuilds a view-sized mask bitmap through createMaskBitmap. onDraw
 * draws the drawable into an offscreen layer, optionally rescaled for center-crop, and then
 * composites the mask with DST_IN so that only pixels under the mask shape remain, before it adds
 * the border. Nothing is drawn until a measure pass has built the mask. setPressed swaps color
 * filters only when the press-effect attribute was set.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.meizu.smarthome.R;

public class RoundCornerImageView extends AppCompatImageView {
    /**
     * Corner flags are single bits (1, 2, 4, 8) that combine with OR, and CORNER_ALL has all four
     * set.
     */
    public static final int CORNER_ALL = 15;
    public static final int CORNER_BOTTOM_LEFT = 4;
    public static final int CORNER_BOTTOM_RIGHT = 8;
    public static final int CORNER_TOP_LEFT = 1;
    public static final int CORNER_TOP_RIGHT = 2;
    private static final int DEFAULT_RADIUS = 0;
    /**
     * Default bleed, in dp, added on every side of the drawable bounds when the drawable is
     * stretched to the view instead of matrix-scaled.
     */
    private static final int EXTRA_BOUNDS = 3;
    /**
     * Added to the computed center-crop scale so the scaled image slightly overfills the view.
     */
    private static final float EXTRA_SCALE = 0.5f;
    public static final int TYPE_CENTER_CROP = 1;
    public static final int TYPE_NORMAL = 0;
    private Paint borderPaint;
    private RectF borderRectF;
    /**
     * Bit set of rounded corners; any bit cleared here is filled back square in the mask.
     */
    protected int corners;
    private int mBorder;
    private ColorMatrixColorFilter mNoPressColorFilter;
    private PorterDuffColorFilter mPressColorFilter;
    /**
     * Last measured size, used both to detect a size change and as the view size in the
     * center-crop math.
     */
    private int oldHeight;
    private int oldWidth;
    private Paint paint = new Paint();

    private int mScaleType;
    /**
     * DST_IN keeps the drawn image only where the mask bitmap is opaque, which is what clips the
     * corners.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private Bitmap maskBitmap = null;
    private RectF roundRect = new RectF();
    /**
     * A 4x5 color matrix with ones on the diagonal, so the released-state filter passes colors
     * through unchanged.
     */
    private final float[] BG_NOT_PRESSED = new float[] {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    private int xRadius;
    private int yRadius;
    private int mExtraBound;
    private boolean mNeedPressEffect;

    public RoundCornerImageView(Context context) {
        super(context);
        // This constructor reads no attributes, so the radii, border and press effect stay at zero
        // or false.
        initObjectAttribute();
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // corners always starts as CORNER_ALL here, because no attribute feeds it.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView, defStyleAttr, 0);
        xRadius = a.getDimensionPixelSize(R.styleable.RoundCornerImageView_x_radius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RADIUS, getResources().getDisplayMetrics()));
        yRadius = a.getDimensionPixelSize(R.styleable.RoundCornerImageView_y_radius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_RADIUS, getResources().getDisplayMetrics()));
        mExtraBound = a.getDimensionPixelSize(R.styleable.RoundCornerImageView_extra_bound,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EXTRA_BOUNDS, getResources().getDisplayMetrics()));
        corners = CORNER_ALL;
        mNeedPressEffect = a.getBoolean(R.styleable.RoundCornerImageView_pressEffect, false);
        mScaleType = a.getInt(R.styleable.RoundCornerImageView_scaleType, TYPE_NORMAL);
        mBorder = (int) a.getDimension(R.styleable.RoundCornerImageView_border, 0);
        a.recycle();
        // Must run after the attributes are read, since the press filters and border paint are
        // only built when those attributes enable them.
        initObjectAttribute();
    }



    /**
     * Any previous mask is recycled before a new ARGB_8888 one is made, so only one mask is held
     * at a time.
     */
    private void createMaskBitmap(int viewWidth, int viewHeight) {
        if (maskBitmap != null && !maskBitmap.isRecycled()) {
            maskBitmap.recycle();
            maskBitmap = null;
        }

        maskBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        RectF rect = new RectF(0f, 0f, viewWidth, viewHeight);
        canvas.drawRoundRect(rect, xRadius, yRadius, paint);
        // Corners that are not rounded get filled back in as square corners.
        int squaredCorners = (corners ^ CORNER_ALL);

        // XOR with CORNER_ALL gives the unrounded corners; for example, corners 3 (top two) gives
        // 12, so squares are drawn over the bottom-left and bottom-right arcs.
        if ((squaredCorners & CORNER_TOP_LEFT) != 0) {
            canvas.drawRect(0, 0, xRadius, yRadius, paint);
        }
        if ((squaredCorners & CORNER_TOP_RIGHT) != 0) {
            canvas.drawRect(rect.right -xRadius, 0, rect.right, yRadius, paint);
        }
        if ((squaredCorners & CORNER_BOTTOM_LEFT) != 0) {
            canvas.drawRect(0, rect.bottom - yRadius, xRadius, rect.bottom, paint);
        }
        if ((squaredCorners & CORNER_BOTTOM_RIGHT) != 0) {
            canvas.drawRect(rect.right - xRadius, rect.bottom - yRadius, rect.right, rect.bottom, paint);
        }
    }


    private void initObjectAttribute() {

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // The filters are created only here, and setPressed returns before using them when
        // mNeedPressEffect is false.
        if (mNeedPressEffect) {
            mPressColorFilter = new PorterDuffColorFilter(335544320, PorterDuff.Mode.SRC_ATOP);
            mNoPressColorFilter = new ColorMatrixColorFilter(BG_NOT_PRESSED);
        }

        // borderRectF and borderPaint exist only when mBorder is nonzero, so each later use is
        // guarded by the same check.
        if (mBorder != 0) {
            borderRectF = new RectF();
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(getResources().getColor(R.color.black_6));
            borderPaint.setStrokeWidth(mBorder);
            borderPaint.setStyle(Paint.Style.STROKE);
        }
    }


    protected void onDraw(Canvas canvas) {

        Drawable drawable = getDrawable();
        // Drawing is skipped when there is no drawable, when the drawable has a zero intrinsic
        // size, or when no mask has been built yet.
        if (drawable == null) {
            return;
        }

        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth == 0 || drawableHeight == 0) {
            return;
        }

        if (maskBitmap == null) {
            return;
        }


        // The offscreen layer makes the DST_IN mask act only on this view's drawing, not on
        // whatever lies beneath it.
        int saveCount = canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);

        // The inner save scopes the image matrix, so the mask and border below are drawn in plain
        // view coordinates.
        canvas.save();
        Matrix matrix = getImageMatrix();
        if (matrix != null) {
            float viewWidth = oldWidth;
            float viewHeight = oldHeight;

            switch (mScaleType) {
                // TYPE_NORMAL keeps the image view's own matrix unchanged.
                case TYPE_NORMAL:
                    break;
                case TYPE_CENTER_CROP:
                    float scale;
                    float dx = 0.0f;
                    float dy = 0.0f;

                    // Negative intrinsic sizes reach this point; the drawable is then stretched
                    // over the view plus mExtraBound on each side instead of being matrix-scaled.
                    if (drawableHeight <= 0 || drawableWidth <= 0) {
                        drawable.setBounds(-mExtraBound, -mExtraBound, (int) viewWidth + mExtraBound, (int) viewHeight + mExtraBound);
                        matrix = null;
                        break;
                    }


                    // The matrix is used only when the drawable is smaller than the view in some
                    // dimension; a drawable that is at least as large is stretched to the bounds
                    // instead.
                    if (drawableHeight < viewHeight || drawableWidth < viewWidth) {

                        // For example, a 100x50 drawable in a 200x200 view: 20000 > 10000, so
                        // scale = 200/50 + 0.5 = 4.5 and dx = (200 - 450) * 0.5 = -125, which
                        // centers the overflow horizontally.
                        if ((float) drawableWidth * viewHeight > viewWidth * (float) drawableHeight) {
                            scale = viewHeight / (float) drawableHeight + RoundCornerImageView.EXTRA_SCALE;
                            dx = (viewWidth - (float) drawableWidth * scale) * 0.5f;
                        } else {
                            scale = viewWidth / (float) drawableWidth + RoundCornerImageView.EXTRA_SCALE;
                            dy = (viewHeight - (float) drawableHeight * scale) * 0.5f;
                        }
                        matrix.setScale(scale, scale);
                        matrix.postTranslate(Math.round(dx), Math.round(dy));
                        break;
                    } else {
                        matrix = null;
                        drawable.setBounds(-mExtraBound, -mExtraBound, (int) viewWidth + mExtraBound, (int) viewHeight + mExtraBound);
                        break;
                    }


            }
        }

        if (matrix != null) {
            canvas.concat(matrix);
        }
        drawable.draw(canvas);
        canvas.restore();
        // The paint is shared with createMaskBitmap, so its xfermode is cleared right after the
        // mask is drawn.
        paint.setXfermode(xfermode);

        canvas.drawBitmap(maskBitmap, null, roundRect, paint);

        paint.setXfermode(null);

        // The border is drawn after the mask, so the DST_IN step does not clip it.
        if (mBorder != 0) {
            canvas.drawRoundRect(borderRectF, xRadius, yRadius, borderPaint);
        }

        canvas.restoreToCount(saveCount);
    }


    /**
     * roundRect and borderRectF follow every measure pass, but the mask is rebuilt only when the
     * size changes and both sides are positive.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        roundRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

        if (mBorder != 0) {
            borderRectF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

        if (oldWidth != getMeasuredWidth() || oldHeight != getMeasuredHeight()) {

            oldWidth = getMeasuredWidth();
            oldHeight = getMeasuredHeight();

            if (oldWidth > 0 && oldHeight > 0) {
                createMaskBitmap(oldWidth, oldHeight);
            }
        }
    }


    /**
     * This takes effect only at the next mask rebuild, which happens when onMeasure sees a size
     * change.
     */
    public void setCorners(int corners) {
        this.corners = corners;
    }

    /**
     * Used on the next draw in the branches that stretch the drawable to its bounds.
     */
    public void setExtraBound(int extraBound) {
        this.mExtraBound = extraBound;
    }


    /**
     * The filter is set on both the view and its drawable: the tint when pressed, the pass-through
     * matrix when released.
     */
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        if (!mNeedPressEffect) {
            return;
        }

        Drawable drawable = getDrawable();
        if (pressed) {
            setDrawingCacheEnabled(true);
            setColorFilter(mPressColorFilter);
            if (drawable != null) {
                drawable.setColorFilter(mPressColorFilter);
            }
        } else {
            setColorFilter(mNoPressColorFilter);
            if (drawable != null) {
                drawable.setColorFilter(mNoPressColorFilter);
            }
        }
    }


    /**
     * The border uses the new radii on the next draw, but the mask picks them up only when it is
     * rebuilt on a size change.
     */
    public void setRadius(int xRadius, int yRadius) {
        this.xRadius = xRadius;
        this.yRadius = yRadius;
    }

    /**
     * Any value other than TYPE_CENTER_CROP matches no cropping case and draws like TYPE_NORMAL.
     */
    public void setScaleType(int scaleType) {
        this.mScaleType = scaleType;
    }
}
