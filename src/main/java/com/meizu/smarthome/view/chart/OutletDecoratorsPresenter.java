/*
 * Draws the decorations around a histogram: a baseline, vertical dashed-free divider lines, one x
 * label centred under each divider, the "0" and maximum y labels, and a dashed average line with
 * its text. The constructor loads colours, sizes and paints from resources. onLayout turns the
 * view's size and paddings into the pixel arrays and positions that the draw methods read.
 * onLayout must therefore run, with a non-null view and at least one x label, before onDraw, which
 * otherwise meets null arrays.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.MotionEvent;

import androidx.core.content.res.ResourcesCompat;

import com.meizu.smarthome.R;

public class OutletDecoratorsPresenter implements DecoratorsPresenter {
  /**
   * Divider lines stop 3 * 2 = 6 px above the baseline, so they do not touch it.
   */
  private static final int DIVIDER_WIDTH_2_PX = 2;
  /**
   * Dash pattern for the average line: 6 px drawn, then 6 px skipped.
   */
  private static final float[] INTERVALS = new float[]{6, 6};
  private static final boolean DRAW_Y_DIVIDER_LABEL = true;

  private final int mDividerSize;// 分隔线的数量
  private final int mLabelMarginTop;
  private final String[] mXLabels;// 横坐标的文字

  private final int mDividerColor;// 线的颜色
  private final int mAxisXPaddingStart;// x轴的padding
  private final int mAxisXPaddingEnd;
  private int mBottomLineStartX;// 底部参考线（实际上是x轴）
  private int mBottomLineEndX;
  private final int mPaddingTop;
  private TextPaint mTextXAxisPaint;// 坐标轴文字的画笔
  private TextPaint mTextAveragePaint;// 平均值文字的画笔
  private Paint mAveragePaint;
  private Paint mDividerLinePaint;

  private final String[] mYLabels;// y轴的文字
  private final int mAxisYMax;// y轴的最大值
  private final int mAxisXToLabelY;
  /**
   * After onLayout holds two entries: [0] is the baseline y (mHeight), and [1] is the top of the
   * plot (mPaddingTop).
   */
  private int mAxisYPoints[];// y轴上的数字的纵坐标
  private int mAxisYLabelXPosition;
  private final int mMonthBarGap;
  private final boolean mIsWeek;
  private final String mAverageLabel;// 平均值的文本
  private int[] mDividerXPoints;// 每条分隔线的x坐标
  private int mHeight;// 绘制区域的高度
  private int mWidth;// 绘制区域的宽度

  protected HistogramView mHistogramView;

  private float mAverageLabelHeight;// 平均值的文本高度
  private int[] mAxisXPoints;
  private float mAveragePower;// 平均耗电量
  /**
   * -1 means no average line is drawn; onLayout sets it whenever the average works out to less
   * than one pixel.
   */
  private int mAverageLineY = -1;// 平均线的y坐标
  private int mAverageLineXEnd = -1;// 虚线终点的横坐标

  public OutletDecoratorsPresenter(Context context, String[] labels, int labelMarginTop, boolean isWeek, int axisYMax, float averagePower) {
    mXLabels = labels;
    mDividerSize = mXLabels.length;
    mLabelMarginTop = labelMarginTop;
    mIsWeek = isWeek;
    mAxisYMax = axisYMax;
    mAveragePower = averagePower;
    Resources resources = context.getResources();
    mDividerColor = ResourcesCompat.getColor(resources, R.color.outlet_chart_divider_color, null);
    final int textSize = resources.getDimensionPixelOffset(R.dimen.outlet_divider_label_text_size);
    final int labelColor = ResourcesCompat.getColor(resources, R.color.outlet_chart_divider_text_color, null);

    final int averageColor = ResourcesCompat.getColor(resources, R.color.outlet_month_average_line, null);

    if (mIsWeek) {
      mAxisXPaddingStart = resources.getDimensionPixelOffset(R.dimen.week_axis_x_padding_start);
      mAxisXPaddingEnd = resources.getDimensionPixelOffset(R.dimen.week_axis_x_padding_end);
    } else {
      mAxisXPaddingStart = resources.getDimensionPixelOffset(R.dimen.month_axis_x_padding_start);
      mAxisXPaddingEnd = resources.getDimensionPixelOffset(R.dimen.month_axis_x_padding_end);
    }
    mAxisXToLabelY = resources.getDimensionPixelOffset(R.dimen.axis_x_to_label_y);
    mPaddingTop = resources.getDimensionPixelOffset(R.dimen.outlet_card_top_view_height);
    mAverageLabel = resources.getString(R.string.outlet_average_txt1);
    mMonthBarGap = resources.getDimensionPixelOffset(R.dimen.month_gap_width);

    // Only two y labels exist, so the y axis is marked only at zero and at the maximum.
    mYLabels = new String[]{"0", "" + axisYMax};

    if (mTextXAxisPaint == null) {
      mTextXAxisPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      mTextXAxisPaint.setColor(labelColor);
      mTextXAxisPaint.setTextSize(textSize);
    }
    if (mTextAveragePaint == null) {
      mTextAveragePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      mTextAveragePaint.setColor(averageColor);
      mTextAveragePaint.setTextSize(resources.getDimensionPixelOffset(R.dimen.outlet_average_font_size));
    }

    if (mAveragePaint == null) {
      mAveragePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mAveragePaint.setStyle(Paint.Style.STROKE);
      mAveragePaint.setColor(averageColor);
      PathEffect effect = new DashPathEffect(INTERVALS, 0);
      mAveragePaint.setPathEffect(effect);
      mAveragePaint.setStrokeWidth(2);
      mAveragePaint.setAntiAlias(true);
    }

    if (mDividerLinePaint == null) {
      mDividerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mDividerLinePaint.setStyle(Paint.Style.STROKE);
      mDividerLinePaint.setColor(mDividerColor);
      mDividerLinePaint.setStrokeWidth(2);
    }
  }

  private void drawAverageLine(Canvas canvas) {
    // A zero maximum has no scale, and -1 marks an average too small to show.
    if (mAxisYMax == 0 || mAverageLineY == -1) return;
    canvas.drawLine(10, mAverageLineY, mAverageLineXEnd, mAverageLineY, mAveragePaint);
    // The label is drawn only if the line lies more than 35 px inside a gap between two adjacent y
    // labels; with the two labels this keeps it clear of both "0" and the maximum. Example:
    // baseline 500 and top 100 allow label drawing for line y values from 136 to 464.
    for (int i = 0; i <= mAxisYPoints.length - 2; i++) {
      if (mAverageLineY < mAxisYPoints[i] - 35 && mAverageLineY > mAxisYPoints[i + 1] + 35) {
        // Placed 10 px right of the line's end; half the text height is added to the baseline so
        // the text sits roughly centred on the line.
        canvas.drawText(mAverageLabel, mAverageLineXEnd + 10, mAverageLineY + mAverageLabelHeight / 2, mTextAveragePaint);
        break;
      }
    }
  }

  protected void drawDividers(Canvas canvas) {
    canvas.drawLine(mBottomLineStartX, mHeight, mBottomLineEndX, mHeight, mDividerLinePaint);
    for (final int x : mDividerXPoints) {
      canvas.drawLine(x, mPaddingTop, x, mHeight - DIVIDER_WIDTH_2_PX * 3, mDividerLinePaint);
    }
  }

  protected void drawLabel(Canvas canvas) {
    // Adding the ascent to the baseline places the top of the text mLabelMarginTop below the x
    // axis.
    final float y = mHeight + mLabelMarginTop + Math.abs(mTextXAxisPaint.getFontMetrics().ascent);
    for (int i = 0; i < mXLabels.length; i++) {
      final int x = mAxisXPoints[i];
      canvas.drawText(mXLabels[i], x, y, mTextXAxisPaint);
    }
  }

  protected void drawYAxisLabel(Canvas canvas) {
    if (mAxisYMax == 0) {
      return;
    }
    if (DRAW_Y_DIVIDER_LABEL) {
      for (int i = 0; i < mYLabels.length; i++) {
        final int y = mAxisYPoints[i];
        canvas.drawText(mYLabels[i], mAxisYLabelXPosition, y, mTextXAxisPaint);
      }
    }
  }

  protected int getDividerColor() {
    return mDividerColor;
  }

  public int getHeight() {
    return mHeight;
  }

  public int getWidth() {
    return mWidth;
  }

  @Override public void onDraw(Canvas canvas) {
    drawAverageLine(canvas);
    drawDividers(canvas);
    drawLabel(canvas);
    drawYAxisLabel(canvas);
  }

  /**
   * Clearing the view zeroes the size and leaves the earlier arrays untouched; with no labels,
   * nothing is recomputed.
   */
  @Override public void onLayout(HistogramView histogramView) {
    mHistogramView = histogramView;
    if (mHistogramView == null) {
      mWidth = 0;
      mHeight = 0;
      return;
    }
    if (mXLabels == null || mXLabels.length == 0) {
      return;
    }

    // mHeight excludes only the bottom padding and serves as the baseline y; the plot itself runs
    // from mPaddingTop down to it.
    mWidth = mHistogramView.getWidth() - mHistogramView.getPaddingStart() - mHistogramView.getPaddingEnd();
    mHeight = mHistogramView.getHeight() - mHistogramView.getPaddingBottom();
    int heightExceptLabel = mHistogramView.getHeight() - mPaddingTop - mHistogramView.getPaddingBottom();

    mDividerXPoints = new int[mDividerSize];
    if (mIsWeek) {
      // 将分隔线均分
      int gap = (mHistogramView.getWidth() - mAxisXPaddingStart - mAxisXPaddingEnd) / mDividerSize;
      for (int i = 0; i < mDividerSize; i++) {
        mDividerXPoints[i] = mAxisXPaddingStart + gap * i;
      }
    } else {
      // The first gap is six bar gaps wide and each later gap is seven. Example: start 40 and gap
      // 10 give x = 40, 100, 170, 240.
      for (int i = 0; i < mDividerSize; i++) {
        if (i == 0) {// 第一个点为开始位置
          mDividerXPoints[0] = mAxisXPaddingStart;
        } else if (i == 1) {
          mDividerXPoints[1] = (int) (mAxisXPaddingStart + mMonthBarGap * 6);
        } else {
          // 从第三个开始，每一个都是上一个加七个间隔的宽度
          mDividerXPoints[i] = mDividerXPoints[i - 1] + mMonthBarGap * 7;
        }
      }
    }
    mBottomLineStartX = 0;
    // The baseline starts at x 0 but is shortened by both paddings, so the y labels and average
    // text fit to its right.
    mBottomLineEndX = mHistogramView.getWidth() - mAxisXPaddingStart - mAxisXPaddingEnd;

    final int labels = mXLabels.length;
    mAxisXPoints = new int[labels];
    // 标签以分隔线的位置为中心
    for (int i = 0; i < labels; i++) {
      int labelWidth = (int) mTextXAxisPaint.measureText(mXLabels[i]);
      // Shifting left by half the measured width centres each label on its divider.
      mAxisXPoints[i] = mDividerXPoints[i] - labelWidth / 2;
    }

    mAxisYLabelXPosition = mBottomLineEndX + mAxisXToLabelY;

    final int yLabels = mYLabels.length;
    // With two y labels the divisor is 1, so the step is the whole plot height, and the top label
    // lands at mHeight - heightExceptLabel, which equals mPaddingTop.
    final int averageHeightInt = heightExceptLabel / (yLabels - 1);// yLabels-1相当于纵坐标最大数量为值减一，通过减一的数量计算单位刻度像素点
    mAxisYPoints = new int[yLabels];

    for (int i = 0; i < yLabels; i++) {
      mAxisYPoints[i] = mHeight - i * averageHeightInt;
    }

    int averageHeight = 0;
    if (mAxisYMax != 0) {
      // The product is cast to int before the integer division. Example: plot height 400, average
      // 2.5 and maximum 10 give 1000 / 10 = 100 px above the baseline.
      averageHeight = (int) (averageHeightInt * mAveragePower) / mAxisYMax;
    }

    // Any result under one pixel, including a zero average, hides the line and its label.
    if (averageHeight == 0) {
      mAverageLineY = -1;
    } else {
      mAverageLineY = mAxisYPoints[0] - averageHeight;
    }

    mAverageLineXEnd = mBottomLineEndX - 10;

    Rect rect = new Rect();
    mTextAveragePaint.getTextBounds(mAverageLabel, 0, mAverageLabel.length(), rect);
    // The 5 px trim shrinks the measured text height that drawAverageLine uses to centre the
    // label.
    mAverageLabelHeight = rect.height() - 5;

  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Never consumes touches, so the view handles them all itself.
    return false;
  }
}
