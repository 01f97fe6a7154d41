/*
 * A progress strip that animates itself: each draw paints a rectangle slid in from the left, then
 * advances progress by 3 and schedules another draw 5 ms later until maxProgress is reached, where
 * the end listener is called once. The rectangle is as wide as the view and is rebuilt off-screen
 * to the left whenever the view is measured or laid out. setProgress moves its right edge to
 * progress / maxProgress of the width. Drawing uses the drawable and rectangle that init builds,
 * so it relies on measure and layout coming before the first draw.
 */
package com.meizu.smarthome.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.meizu.smarthome.R;

public class TedWebProgressBar extends View {

    private int width;
    private int height;

    private GradientDrawable drawable;
    private Rect progressRect;

    private int progress; //进度
    private int maxProgress = 100;
    private ProgressBarListener mProgressBarListener;
    /**
     * Makes the end callback fire once per run; cleared again whenever a draw finds progress below
     * the maximum.
     */
    private boolean mEndNotified;

    public TedWebProgressBar(Context context) {
        super(context);
    }

    private void init() {
        // Both gradient stops use the same color resource, so the strip is a uniform fill.
        int[] colors = new int[] {getContext().getResources().getColor(R.color.actionbar_progress_color), getContext().getResources().getColor(R.color.actionbar_progress_color)};
        drawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        drawable.setShape(GradientDrawable.RECTANGLE);
        int totalWidth = (int) (width * 1f);
        progressRect = new Rect(0, 0, totalWidth, height);
        // Starts fully left of the view, so nothing shows until setProgress moves it.
        progressRect.offsetTo(-totalWidth, 0);
    }

    public TedWebProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        Paint paint = new Paint();
        paint.setAntiAlias(true);


    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        this.invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.setBounds(progressRect.left, progressRect.top, progressRect.right, progressRect.bottom);
        drawable.draw(canvas);
        // Advancing inside onDraw drives the animation; the rectangle moves now but is painted at
        // its new spot on the next draw.
        this.setProgress(progress + 3);
        // E.g. from 0 with max 100, the 34th draw lifts progress to 102, clamped to 100, which
        // stops the redraws and calls the listener.
        if (progress < maxProgress) {
            mEndNotified = false;
            postInvalidateDelayed(5);
        } else if (progress == maxProgress && !mEndNotified){
            mEndNotified = true;
            if (mProgressBarListener != null) mProgressBarListener.onProgressBarEnd();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Re-running init resets the rectangle to its off-screen start on every layout while
        // progress keeps its value; the next draw's setProgress puts it back.
        init();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Every mode takes the offered size, so width and height equal the spec sizes.
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                width = widthSize;
                break;
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
        }
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                height = heightSize;
                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        init();
    }

    /**
     * 设置进度 （0 ~ maxProgress）
     * @param progress
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (this.progress > maxProgress) {
            this.progress = maxProgress;
        }
        // The right edge lands at progress / maxProgress of the width; e.g. width 300, max 100,
        // progress 30 gives 90, so the 300 px rectangle spans -210 to 90 and shows 90 px.
        int totalWidth = (int) ((float) (this.progress) / maxProgress * width);
        // Before the first measure there is no rectangle, so only the value is stored.
        if (progressRect != null) {
            progressRect.offsetTo(totalWidth - progressRect.width(), 0);
        }
    }

    public interface ProgressBarListener {
        public void onProgressBarEnd();
    }

    public void setOnProgressBarEndListener(ProgressBarListener progressBarListener) {
        mProgressBarListener = progressBarListener;
    }
}
