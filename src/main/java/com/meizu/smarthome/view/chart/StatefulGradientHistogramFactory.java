/*
 * Builds each histogram bar from a fresh drawable loaded from one resource ID with the context's
 * theme; every index gets the same resource, and the bar keeps that drawable together with its
 * value.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public class StatefulGradientHistogramFactory extends HistogramFactory {

  private final int mDrawableID;

  public StatefulGradientHistogramFactory(int drawableID) {
    mDrawableID = drawableID;
  }

  @Override public Drawable onCreateDrawable(Context context, int index) {
    return ResourcesCompat.getDrawable(context.getResources(), mDrawableID, context.getTheme());
  }

  @Override public HistogramBar onCreateHistogramBar(int i, Drawable drawable, long l) {
    return new HistogramBar(drawable, l);
  }
}
