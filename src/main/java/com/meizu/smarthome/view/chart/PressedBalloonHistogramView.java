/*
 * Extends HistogramView to draw a vertical indicator line from a fixed top down to the top of the
 * pressed bar. setValues registers an internal listener with the superclass. That listener stores
 * the pressed index, works out the line's x and redraws, then notifies the listener set from
 * outside. The outside listener is only stored when set, so it hears nothing until setValues has
 * run at least once.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.meizu.smarthome.R;

public class PressedBalloonHistogramView extends HistogramView {

  private static final int LINE_WIDTH = 4;
  private int mLineX = 0;
  private int mLineTop;
  /**
   * -1 means no bar is selected; updateBalloon may also store an index outside the range of bars,
   * and drawIndicatorLine ignores such an index.
   */
  private int mIndex = -1;// 标记选择的是哪一根条
  private boolean mShouldShowBalloon = false;// 决定是否显示balloon
  private Paint mPaint;// 用于绘制指示线
  private OnPressedHistogramBarChangedListener mRealListener;// 暴露出去调用
  private OnPressedHistogramBarChangedListener mLocalListener;// 用于覆写

  public PressedBalloonHistogramView(Context context) {
    super(context);
    init();
  }

  public PressedBalloonHistogramView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The two- and three-argument constructors chain to the four-argument one, so init runs exactly
   * once per construction.
   */
  public PressedBalloonHistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public PressedBalloonHistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init();
  }

  private void drawIndicatorLine(Canvas canvas, boolean shouldShowBalloon, int index, int lineX) {
    HistogramBar[] bars = getHistogramBars();
    if (bars == null || bars.length == 0) return;
    if (index < 0 || index >= bars.length) return;
    if (!shouldShowBalloon) return;
    if (lineX < 0) return;
    Rect displayBounds = bars[index].getDisplayBounds();
    // The x comes from the bar's original bounds, while the bottom end comes from its display
    // bounds, so the line meets the bar's drawn top.
    canvas.drawLine(lineX, mLineTop, lineX, displayBounds.top, mPaint);
  }

  private void init() {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setColor(ResourcesCompat.getColor(getContext().getResources(), R.color.outlet_chart_divider_color, null));
    mPaint.setStrokeWidth(LINE_WIDTH);
    mLineTop = getContext().getResources().getDimensionPixelOffset(R.dimen.chart_select_line_top);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    drawIndicatorLine(canvas, mShouldShowBalloon, mIndex, mLineX);
  }

  @Override public void setOnPressedHistogramBarChangedListener(OnPressedHistogramBarChangedListener listener) {
    mRealListener = listener;
  }

  @Override public void setValues(long... values) {
    super.setValues(values);
    // The listener parameters shadow the fields. The x passed on is mLineX, the centre of the last
    // bar with a nonzero value, not the x received.
    mLocalListener = new OnPressedHistogramBarChangedListener() {
      @Override public void onPressedHistogramBarChanged(final int mLastIndex, int mIndex, int x) {
        mShouldShowBalloon = updateBalloon(mLastIndex, mIndex);
        if (mRealListener != null) mRealListener.onPressedHistogramBarChanged(mLastIndex, mIndex, mLineX);
      }
    };
    super.setOnPressedHistogramBarChangedListener(mLocalListener);
  }

  protected boolean updateBalloon(final int mLastIndex, int mIndex) {
    HistogramBar[] bars = getHistogramBars();
    this.mIndex = mIndex;
    if (bars == null || bars.length == 0) {
      return false;
    } else {

      // A bar with value zero, or an index outside the bars, hides the line but keeps the previous
      // mLineX; both branches invalidate so that hiding also redraws.
      if (mIndex >= 0 && mIndex < bars.length && bars[mIndex].getValue() != 0) {
        Rect originalBounds = bars[mIndex].getOriginalBounds();
        mLineX = originalBounds.centerX();
        invalidate();
        return true;
      } else {
        invalidate();
        return false;
      }
    }
  }
}
