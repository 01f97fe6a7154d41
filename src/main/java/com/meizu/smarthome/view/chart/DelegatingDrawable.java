/*
 * Wraps another Drawable and passes almost every call straight to it, so the wrapped drawable does
 * the drawing, holds the state and answers every query. Three hooks are not passed on:
 * onBoundsChange does nothing, and onLevelChange and onStateChange return false. Bounds, state and
 * visibility reach the wrapped drawable only through the setter overrides. The level does not
 * reach it, because setLevel is not overridden here.
 */
package com.meizu.smarthome.view.chart;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class DelegatingDrawable extends Drawable {
  /**
   * Stored as given with no null check; every forwarding method dereferences it, so it must be
   * non-null before any call reaches the wrapper.
   */
  protected Drawable mDrawable;// 真正画画的地方

  public DelegatingDrawable(Drawable drawable) {
    mDrawable = drawable;
  }

  @Override public void applyTheme(@NonNull final Resources.Theme t) {
    mDrawable.applyTheme(t);
  }

  @Override public boolean canApplyTheme() {
    return mDrawable.canApplyTheme();
  }

  @Override public void clearColorFilter() {
    mDrawable.clearColorFilter();
  }

  @Override public void draw(@NonNull final Canvas canvas) {
    mDrawable.draw(canvas);
  }

  @Override public int getAlpha() {
    return mDrawable.getAlpha();
  }

  /**
   * Reports the wrapped drawable's callback. setCallback is not overridden, so a callback set on
   * the wrapper is not the one returned here.
   */
  @Override @Nullable public Callback getCallback() {
    return mDrawable.getCallback();
  }

  @Override public int getChangingConfigurations() {
    return mDrawable.getChangingConfigurations();
  }

  @Override @Nullable public ColorFilter getColorFilter() {
    return mDrawable.getColorFilter();
  }

  /**
   * Returns the wrapped drawable's state, so newDrawable() on it builds a copy of the inner
   * drawable without this wrapper around it.
   */
  @Override @Nullable public ConstantState getConstantState() {
    return mDrawable.getConstantState();
  }

  /**
   * The wrapped drawable's current drawable is returned, never this wrapper itself.
   */
  @NonNull @Override public Drawable getCurrent() {
    return mDrawable.getCurrent();
  }

  @NonNull @Override public Rect getDirtyBounds() {
    return mDrawable.getDirtyBounds();
  }

  @SuppressLint("NewApi") @Override public void getHotspotBounds(@NonNull final Rect outRect) {
    mDrawable.getHotspotBounds(outRect);
  }

  @Override public int getIntrinsicHeight() {
    return mDrawable.getIntrinsicHeight();
  }

  @Override public int getIntrinsicWidth() {
    return mDrawable.getIntrinsicWidth();
  }

  @SuppressLint("NewApi") @Override public int getLayoutDirection() {
    return mDrawable.getLayoutDirection();
  }

  @Override public int getMinimumHeight() {
    return mDrawable.getMinimumHeight();
  }

  @Override public int getMinimumWidth() {
    return mDrawable.getMinimumWidth();
  }

  @Override public int getOpacity() {
    return mDrawable.getOpacity();
  }

  @Override public void getOutline(@NonNull final Outline outline) {
    mDrawable.getOutline(outline);
  }

  @Override public boolean getPadding(@NonNull final Rect padding) {
    return mDrawable.getPadding(padding);
  }

  @NonNull @Override public int[] getState() {
    return mDrawable.getState();
  }

  @Override @Nullable public Region getTransparentRegion() {
    return mDrawable.getTransparentRegion();
  }

  @Override
  public void inflate(@NonNull final Resources r, @NonNull final XmlPullParser parser, @NonNull final AttributeSet attrs) throws XmlPullParserException, IOException {
    // The wrapped drawable parses the XML itself, so inflated attributes end up on it rather than
    // on the wrapper.
    mDrawable.inflate(r, parser, attrs);
  }

  @Override public void invalidateSelf() {
    // Invalidation goes through the wrapped drawable and therefore through the callback registered
    // on it.
    mDrawable.invalidateSelf();
  }

  @Override public boolean isAutoMirrored() {
    return mDrawable.isAutoMirrored();
  }

  @SuppressLint("NewApi") @Override public boolean isFilterBitmap() {
    return mDrawable.isFilterBitmap();
  }

  @Override public boolean isStateful() {
    return mDrawable.isStateful();
  }

  @Override public void jumpToCurrentState() {
    mDrawable.jumpToCurrentState();
  }

  @NonNull @Override public Drawable mutate() {
    // Returns whatever the wrapped drawable's mutate returns, not this wrapper, so callers that
    // chain on the result continue with the inner drawable.
    return mDrawable.mutate();
  }

  /**
   * Left empty: the setBounds overrides pass bounds straight to the wrapped drawable, and the
   * wrapper's own getBounds keeps whatever the base class holds.
   */
  @Override protected void onBoundsChange(final Rect bounds) {
  }

  @SuppressLint("NewApi") @Override public boolean onLayoutDirectionChanged(final int layoutDirection) {
    return mDrawable.onLayoutDirectionChanged(layoutDirection);
  }

  @Override protected boolean onLevelChange(final int level) {
    // When setLevel is called on the wrapper, the base class records the level and calls this;
    // returning false means no redraw, and the wrapped drawable's level stays unchanged.
    return false;
  }

  @Override protected boolean onStateChange(final int[] state) {
    // Never reached through setState, which is overridden to forward; returning false reports no
    // visible change.
    return false;
  }

  @Override public void scheduleSelf(@NonNull final Runnable what, final long when) {
    mDrawable.scheduleSelf(what, when);
  }

  @Override public void setAlpha(final int alpha) {
    mDrawable.setAlpha(alpha);
  }

  @Override public void setAutoMirrored(final boolean mirrored) {
    mDrawable.setAutoMirrored(mirrored);
  }

  @Override public void setBounds(final int left, final int top, final int right, final int bottom) {
    mDrawable.setBounds(left, top, right, bottom);
  }

  @Override public void setChangingConfigurations(final int configs) {
    mDrawable.setChangingConfigurations(configs);
  }

  @Override public void setColorFilter(@Nullable final ColorFilter colorFilter) {
    mDrawable.setColorFilter(colorFilter);
  }

  @Override public void setFilterBitmap(final boolean filter) {
    mDrawable.setFilterBitmap(filter);
  }

  @Override public void setHotspot(final float x, final float y) {
    mDrawable.setHotspot(x, y);
  }

  @Override public void setHotspotBounds(final int left, final int top, final int right, final int bottom) {
    mDrawable.setHotspotBounds(left, top, right, bottom);
  }

  @Override public boolean setState(@NonNull final int[] stateSet) {
    // The wrapped drawable's result tells the caller whether a redraw is needed.
    return mDrawable.setState(stateSet);
  }

  @Override public void setTint(final int tintColor) {
    mDrawable.setTint(tintColor);
  }

  @Override public void setTintList(@Nullable final ColorStateList tint) {
    mDrawable.setTintList(tint);
  }

  @Override public void setTintMode(@NonNull final PorterDuff.Mode tintMode) {
    mDrawable.setTintMode(tintMode);
  }

  @Override public boolean setVisible(final boolean visible, final boolean restart) {
    // Returns whether the wrapped drawable's visibility actually changed.
    return mDrawable.setVisible(visible, restart);
  }

  @Override public void unscheduleSelf(@NonNull final Runnable what) {
    mDrawable.unscheduleSelf(what);
  }

  @Override
  public void inflate(@NonNull final Resources r, @NonNull final XmlPullParser parser, @NonNull final AttributeSet attrs, @Nullable final Resources.Theme theme)
      throws XmlPullParserException, IOException {
    mDrawable.inflate(r, parser, attrs, theme);
  }


  @Override public void setBounds(@NonNull final Rect bounds) {
    mDrawable.setBounds(bounds);
  }

  @Override public void setColorFilter(final int color, @NonNull final PorterDuff.Mode mode) {
    mDrawable.setColorFilter(color, mode);
  }

}
