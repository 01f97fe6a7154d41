/*
 * A histogram view that wraps the parent class's drawing, layout and touch handling with optional
 * background and foreground decorator presenters. Drawing runs background, then bars, then
 * foreground. Layout notifies the background presenter and then the foreground one, after the
 * parent has laid out. Touches go to the foreground first, then the parent view, then the
 * background. The nested Builder collects a factory, layout manager, display policy, top margin
 * and both presenters, and applies them to a new view in create.
 */
package com.meizu.smarthome.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;

public class DecoratorHistogramView extends PressedBalloonHistogramView {
    /**
     * Drawn before the bars and offered touch events last; it may be null, in which case that
     * layer is skipped.
     */
    private DecoratorsPresenter mBackgoundDecoratorPresenter;
    /**
     * Drawn after the bars and offered touch events first; it may be null.
     */
    private DecoratorsPresenter mForegoundDecoratorPresenter;


    /**
     * Each shorter constructor delegates with null attributes and zero styles, so all setup runs
     * in the four-argument constructor.
     */
    public DecoratorHistogramView(Context context) {
        this(context, null);
    }

    public DecoratorHistogramView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecoratorHistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public DecoratorHistogramView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        //使用软件绘制层
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }


    public DecoratorsPresenter getBackgoundDecoratorPresenter() {
        return mBackgoundDecoratorPresenter;
    }

    public DecoratorsPresenter getForegoundDecoratorPresenter() {
        return mForegoundDecoratorPresenter;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (mBackgoundDecoratorPresenter != null) {
            //背景
            mBackgoundDecoratorPresenter.onDraw(canvas);
        }

        // The parent class draws its content between the two presenter layers, so background
        // decorations sit under it and foreground decorations over it.
        super.onDraw(canvas);

        if (mForegoundDecoratorPresenter != null) {
            //前景
            mForegoundDecoratorPresenter.onDraw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Presenters are notified only after the parent's own layout has run, so the view's final
        // size is available when they receive it.
        super.onLayout(changed, left, top, right, bottom);

        if (mBackgoundDecoratorPresenter != null) {
            mBackgoundDecoratorPresenter.onLayout(this);
        }


        if (mForegoundDecoratorPresenter != null) {
            mForegoundDecoratorPresenter.onLayout(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The foreground presenter is offered the event first. If it consumes the event, neither
        // the parent class nor the background presenter sees it.
        if (mForegoundDecoratorPresenter != null && mForegoundDecoratorPresenter.onTouchEvent(event)) {
            return true;
        }

        final boolean onTouchEvent = super.onTouchEvent(event);
        if (onTouchEvent) {
            return true;
        }

        // The background presenter only sees events the parent class did not consume, and its
        // answer becomes the result.
        if (mBackgoundDecoratorPresenter != null) {
            return mBackgoundDecoratorPresenter.onTouchEvent(event);
        }

        // This line is reached only when there is no background presenter, and it returns false.
        return onTouchEvent;
    }

    /**
     * The new presenter takes effect at the next draw, layout or touch; this setter does not
     * request a redraw or relayout.
     */
    public void setBackgoundDecoratorPresenter(DecoratorsPresenter backgoundDecoratorPresenter) {
        this.mBackgoundDecoratorPresenter = backgoundDecoratorPresenter;
    }

    public void setForegoundDecoratorPresenter(DecoratorsPresenter foregoundDecoratorPresenter) {
        this.mForegoundDecoratorPresenter = foregoundDecoratorPresenter;
    }

    /**
     * Collects settings for create; references left unset stay null and ints left unset stay zero.
     */
    public static class Builder {
        private HistogramFactory mFactory;
        private LayoutManager mLayoutManager;
        private DisplayPolicy mPolicy;

        private int mBarsMarginTop;

        private DecoratorsPresenter mBackgroundPresenter;
        private DecoratorsPresenter mForegroundPresenter;

        private int mBalloonPaddingV;
        private int mBalloonPaddingH;
        //气球值文本字号大小
        private int mBalloonValueTextSize;
        //气球值文本颜色
        private int mBalloonValueTextColor;

        //气球标签文本字号大小
        private int mBalloonIndexLabelTextSize;
        //气球标签文本颜色
        private int mBalloonIndexLabelTextColor;

        //气球值距离气球边距距离
        private int mBalloonValueLabelMarginLeft;

        //气球高度
        private int mBalloonHeight;

        private int mBalloonMarginBottom;

        //气球(柱状图提示气泡)背景图
        private Drawable mBalloonDrawable;
        //气球(柱状图提示气泡)线色;
        private int mBalloonLineColor;

        /**
         * Every setter stores its argument and returns this, so calls can be chained in any order
         * before create.
         */
        public Builder setBackgroundPresenter(DecoratorsPresenter backgroundPresenter) {
            this.mBackgroundPresenter = backgroundPresenter;
            return this;
        }

        public Builder setBalloonDrawable(Drawable balloonDrawable) {
            this.mBalloonDrawable = balloonDrawable;
            return this;
        }

        public Builder setBalloonHeight(int balloonHeight) {
            this.mBalloonHeight = balloonHeight;
            return this;
        }

        public Builder setBalloonIndexLabelTextColor(int balloonIndexLabelTextColor) {
            this.mBalloonIndexLabelTextColor = balloonIndexLabelTextColor;
            return this;
        }

        public Builder setBalloonIndexLabelTextSize(int balloonIndexLabelTextSize) {
            this.mBalloonIndexLabelTextSize = balloonIndexLabelTextSize;
            return this;
        }

        public Builder setBalloonLineColor(int balloonLineColor) {
            this.mBalloonLineColor = balloonLineColor;
            return this;
        }

        public Builder setBalloonMarginBottom(int balloonMarginBottom) {
            this.mBalloonMarginBottom = balloonMarginBottom;
            return this;
        }

        public Builder setBalloonPaddingH(int balloonPaddingH) {
            this.mBalloonPaddingH = balloonPaddingH;
            return this;
        }

        public Builder setBalloonPaddingV(int balloonPaddingV) {
            this.mBalloonPaddingV = balloonPaddingV;
            return this;
        }

        public Builder setBalloonValueLabelMarginLeft(int balloonValueLabelMarginLeft) {
            this.mBalloonValueLabelMarginLeft = balloonValueLabelMarginLeft;
            return this;
        }

        public Builder setBalloonValueTextColor(int balloonValueTextColor) {
            this.mBalloonValueTextColor = balloonValueTextColor;
            return this;
        }

        public Builder setBalloonValueTextSize(int balloonValueTextSize) {
            this.mBalloonValueTextSize = balloonValueTextSize;
            return this;
        }

        public Builder setBarsMarginTop(int barsMarginTop) {
            this.mBarsMarginTop = barsMarginTop;
            return this;
        }

        public Builder setFactory(HistogramFactory factory) {
            this.mFactory = factory;
            return this;
        }

        public Builder setForegroundPresenter(DecoratorsPresenter foregroundPresenter) {
            this.mForegroundPresenter = foregroundPresenter;
            return this;
        }

        public Builder setLayoutManager(LayoutManager layoutManager) {
            this.mLayoutManager = layoutManager;
            return this;
        }

        public Builder setPolicy(DisplayPolicy policy) {
            this.mPolicy = policy;
            return this;
        }

        /**
         * Each call builds a new view, so one builder can produce several views that share the
         * same factory, layout manager, policy and presenter instances.
         */
        public DecoratorHistogramView create(Context context) {
            // Built with the single-argument constructor, so no XML attributes or styles apply.
            DecoratorHistogramView histogramView = new DecoratorHistogramView(context);
            histogramView.setLayoutManager(mLayoutManager);
            histogramView.setFactory(mFactory);
            histogramView.setDisplayPolicy(mPolicy);
            histogramView.setBarsMarginTop(mBarsMarginTop);

            histogramView.setBackgoundDecoratorPresenter(mBackgroundPresenter);
            histogramView.setForegoundDecoratorPresenter(mForegroundPresenter);
            return histogramView;
        }
    }
}
