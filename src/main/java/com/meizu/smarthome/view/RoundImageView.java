/*
 * Image view that tints its drawable while pressed and pushes its scale type and rounding settings
 * down into RoundedDrawable instances. setPressed applies or clears a SRC_ATOP color filter when
 * the touch effect is on, before the base class updates its state. setScaleType stores a changed
 * type, then updateDrawableAttrs hands mDrawable to updateAttrs. updateAttrs copies border width
 * and color, tile modes and four corner radii onto a RoundedDrawable, or recurses into each layer
 * of a LayerDrawable.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {

    public static final float DEFAULT_BORDER_WIDTH = 1f;
    public static final float DEFAULT_RADIUS = 6f;
    public static final Shader.TileMode DEFAULT_TILE_MODE = Shader.TileMode.CLAMP;
    protected float mBorderWidth;
    protected ColorStateList mBorderColor;
    protected Drawable mDrawable;
    protected float[] mCornerRadii;
    protected boolean mIsTouchEffectEnable;
    protected PorterDuffColorFilter mPressedColorFilter;
    protected ImageView.ScaleType mScaleType;
    private Shader.TileMode mTileModeX;
    private Shader.TileMode mTileModeY;

    public RoundImageView(Context context) {
        super(context);
        // Both constructors set the same defaults: four radii of DEFAULT_RADIUS, border width 1,
        // CLAMP tiling and the touch effect off; only the three-argument one also calls
        // initValues.
        mCornerRadii = new float[4];
        mBorderColor = ColorStateList.valueOf(419430400);
        mBorderWidth = DEFAULT_BORDER_WIDTH;
        mTileModeX = DEFAULT_TILE_MODE;
        mTileModeY = DEFAULT_TILE_MODE;
        mCornerRadii[0] = DEFAULT_RADIUS;
        mCornerRadii[1] = DEFAULT_RADIUS;
        mCornerRadii[2] = DEFAULT_RADIUS;
        mCornerRadii[3] = DEFAULT_RADIUS;
        mIsTouchEffectEnable = false;
    }

    public RoundImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCornerRadii = new float[4];
        mBorderColor = ColorStateList.valueOf(419430400);
        mBorderWidth = DEFAULT_BORDER_WIDTH;
        mTileModeX = DEFAULT_TILE_MODE;
        mTileModeY = DEFAULT_TILE_MODE;
        mCornerRadii[0] = DEFAULT_RADIUS;
        mCornerRadii[1] = DEFAULT_RADIUS;
        mCornerRadii[2] = DEFAULT_RADIUS;
        mCornerRadii[3] = DEFAULT_RADIUS;
        mIsTouchEffectEnable = false;
        initValues();

    }

    private void initValues() {

        mPressedColorFilter = new PorterDuffColorFilter(
                0x19000000,
                PorterDuff.Mode.SRC_ATOP);


    }



    private void updateView(boolean isPressed) {

        // Does nothing unless the touch effect is enabled and a drawable is present; on release
        // the filter is set to null rather than restored to an earlier one.
        if (!mIsTouchEffectEnable) {
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        if (isPressed) {
            drawable.setColorFilter(mPressedColorFilter);
        } else {
            drawable.setColorFilter(null);
        }
    }


    public void setPressed(boolean isPressed) {
        // The drawable filter is changed before the base class records the new pressed state.
        updateView(isPressed);
        super.setPressed(isPressed);
    }


    public void setScaleType(ScaleType scaleType) {
        // An unchanged type returns early, skipping the drawable update and the invalidate.
        if (mScaleType == scaleType) {
            return;
        }
        mScaleType = scaleType;
        super.setScaleType(scaleType);
        updateDrawableAttrs();
        invalidate();
        return;

    }

    /**
     * Null drawables and drawables that are neither RoundedDrawable nor LayerDrawable are left
     * untouched, and nested LayerDrawables are handled by recursion at any depth.
     */
    protected void updateAttrs(Drawable drawable, ImageView.ScaleType scaleType) {
        if (drawable == null) {
            return;
        }

        if (drawable instanceof RoundedDrawable){
            RoundedDrawable roundedDrawable = (RoundedDrawable)drawable;
            roundedDrawable.setScaleType(scaleType)
                    .setBorderWidth(mBorderWidth).
                    setBorderColor(mBorderColor).
                    setTileModeX(mTileModeX).
                    setTileModeY(mTileModeY);
            if (mCornerRadii != null) {
                // The radii are passed in array order, index 0 through 3.
                roundedDrawable.setCornerRadius(mCornerRadii[0], mCornerRadii[1], mCornerRadii[2], mCornerRadii[3]);
            }

        }else if (drawable instanceof LayerDrawable){
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, size = layerDrawable.getNumberOfLayers(); i < size; i++) {
                updateAttrs((layerDrawable.getDrawable(i)), scaleType);
            }

        }

    }

    protected void updateDrawableAttrs() {
        updateAttrs(mDrawable, mScaleType);
    }


}
