/*
 * Draws a circular slider whose track leaves a 100-degree gap centred at the bottom, and maps
 * progress 0 to 100 onto the remaining 260 degrees. setCurrProgress and drag events both write the
 * same shared state (mProgress, mDegrees and the thumb coordinates) and then invalidate. onDraw
 * reads that state to paint the gray track, then the gradient progress arc from the track's start,
 * then the thumb on top. Touch is ignored until setEnable(true), and the listener hears the
 * progress when a drag ends or strays into the gap, not on each move.
 */
package com.meizu.smarthome.biz.ir.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meizu.smarthome.R;

public class CircleSeekBar extends View {
    public static final String TAG = CircleSeekBar.class.getSimpleName();
    /**
     * 渐变环
     */
    private int[] doughnutColors = {Color.parseColor("#20D6AB"), Color.parseColor("#8CECD5"), Color.parseColor("#6AE5C8")};
    /**
     * 画笔
     */
    private Paint paint = new Paint();

    /**
     * Called with mProgress when a drag ends or is cancelled, or when a touch lands in the gap;
     * while null, nobody is told.
     */
    OnProgressListener mOnProgressListener;
    /**
     * 当前进度
     */
    private int mProgress;
    /**
     * 当前角度
     */
    private int mCurrAngle = 0;
    /**
     * 灰色圆弧去除度数
     */
    private int mCurrAngleGap = 50;
    /**
     * 灰色大圆的半径
     */
    private int mGrideCircleRadius;
    /**
     * 灰色大圆圆弧边宽度
     */
    private int mGradientCircleWidth;
    /**
     * Padding in pixels between the track's stroke and the view edge; it is part of both the
     * centre coordinates and the measured size.
     */
    private int mMargin = 50;
    /**
     * 圆心x坐标
     */
    private int mCenterX;
    /**
     * 圆心y坐标
     */
    private int mCenterY;
    /**
     * 渲染环度数
     */
    private double mDegrees;
    /**
     * Radius of the circle the thumb travels on; initData sets it equal to the track radius, so
     * the thumb sits on the stroke's centre line.
     */
    private int mSmallCircleRadius;
    /**
     * 白色圆点x坐标
     */
    private float mThumbX;
    /**
     * 白色圆点y坐标
     */
    private float mThumbY;


    /**
     * While this is false, which is the initial state, onTouchEvent consumes nothing.
     */
    private boolean mEnable = false;

    public interface OnProgressListener {
        void onProgressChange(int progress);
    }

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initData(context, attrs);
    }
    /**
     * Draws the whole 260-degree track; both gradient stops are the same gray, so the sweep shader
     * gives one flat colour.
     */
    private void drawBgCircle(Canvas canvas) {
        int[] colors = {Color.parseColor("#D0D3DA"), Color.parseColor("#D0D3DA")};
        paint.reset();
        // 抗锯齿
        paint.setAntiAlias(true);
        // 画笔宽度
        paint.setStrokeWidth(mGradientCircleWidth);
        // 空心
        paint.setStyle(Paint.Style.STROKE);

        // 设置渐变色
        SweepGradient shader = new SweepGradient(mCenterX, mCenterY, colors, null);
        // The rotation by 90 degrees moves the gradient's starting seam from 3 o'clock to 6
        // o'clock.
        Matrix matrix = new Matrix();
        // 用于指定旋转因子
        matrix.setRotate(90f, mCenterX, mCenterY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 用于设置local matrix
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // 绘制灰色大圆
        RectF rectF = new RectF(mCenterX - mGrideCircleRadius, mCenterY - mGrideCircleRadius,
                mCenterX + mGrideCircleRadius, mCenterY + mGrideCircleRadius);
        // Canvas angles run clockwise from 3 o'clock, so 90 is straight down; starting at 90 + 50
        // = 140 and sweeping 360 - 2 * 50 = 260 leaves the 100 degrees around the bottom undrawn,
        // and the round caps push each end out by half the stroke width.
        canvas.drawArc(rectF, 90 + mCurrAngleGap, 360 - mCurrAngleGap * 2, false, paint);
    }
    /**
     * Uses the same rectangle and start angle as the track, so the progress arc grows clockwise
     * from the track's start for mDegrees degrees, 0 to 260.
     */
    private void drawGradientExCircle(Canvas canvas) {
        paint.reset();
        // 抗锯齿
        paint.setAntiAlias(true);
        // 画笔宽度
        paint.setStrokeWidth(mGradientCircleWidth);
        // 空心
        paint.setStyle(Paint.Style.STROKE);

        // 设置渐变色
        SweepGradient shader = new SweepGradient(mCenterX, mCenterY, doughnutColors, null);
        // Rotating the shader 90 degrees puts the colour seam at the bottom, inside the undrawn
        // gap.
        Matrix matrix = new Matrix();
        // 用于指定旋转因子
        matrix.setRotate(90f, mCenterX, mCenterY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 用于设置local matrix
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // 绘制渲染环
        RectF rectF = new RectF(mCenterX - mGrideCircleRadius, mCenterY - mGrideCircleRadius,
                mCenterX + mGrideCircleRadius, mCenterY + mGrideCircleRadius);
        canvas.drawArc(rectF, 90 + mCurrAngleGap, (float) mDegrees, false, paint);
    }
    /**
     * Draws the thumb at (mThumbX, mThumbY) in two passes: a gradient ring stroked at radius 0.6w
     * with width w, covering 0.1w to 1.1w, then a white disc of radius 0.6w over its inner part;
     * with the default w = 40 a gradient rim shows from 24 to 44 px.
     */
    private void drawThumb(Canvas canvas) {
        int[] colors = {Color.parseColor("#98EEDA"), Color.parseColor("#63E3C5"), Color.parseColor("#29D8AE"), Color.parseColor("#98EEDA")};
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, colors, null);

        // 绘制渐变环
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(sweepGradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(mGradientCircleWidth);
        canvas.drawCircle(mThumbX, mThumbY, mGradientCircleWidth * 0.6f, paint);

        // 绘制白色圆心
        paint.reset();
        // The reset just above clears the gradient shader; while a shader is set, the paint would
        // not use this white colour.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        canvas.drawCircle(mThumbX, mThumbY, mGradientCircleWidth * 0.6f, paint);
    }
    /**
     * Reads the track radius and stroke width from the CircleSeekBar styleable at indexes 0 and 1,
     * with defaults of 225 and 40 px, then places the centre so that margin, stroke and radius
     * fit: 225 + 40 + 50 = 315 with the defaults.
     */
    private void initData(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar);
        try {
            mGrideCircleRadius = typedArray.getDimensionPixelOffset(0, 225);
            mGradientCircleWidth = typedArray.getDimensionPixelOffset(1, 40);
        } finally {
            // In finally, so the pooled TypedArray goes back even if a read throws.
            typedArray.recycle();
        }
        mSmallCircleRadius = mGrideCircleRadius;

        mCenterX = mGrideCircleRadius + mGradientCircleWidth + mMargin;
        mCenterY = mGrideCircleRadius + mGradientCircleWidth + mMargin;
    }

    /**
     * The order is the paint order: track, then the progress arc over it, then the thumb on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBgCircle(canvas);
        drawGradientExCircle(canvas);
        drawThumb(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs and always requests a square of 2 * (margin + radius + width),
        // 630 x 630 px with the defaults, so the centre at 315 is its middle.
        setMeasuredDimension((mMargin + mGrideCircleRadius + mGradientCircleWidth) * 2, (mMargin + mGrideCircleRadius + mGradientCircleWidth) * 2);
    }

    /**
     * 触摸监听
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable) {
            return false;
        }
        // 指定点x轴相对坐标
        float moveX = event.getX();
        // 指定点y轴相对坐标
        float moveY = event.getY();
        // 判断触摸点是否在正确的响应区内, m是以x,y坐标系为参照的角度, 以y轴正半轴顺时针方向为正方向
        float m;
        // atan2(dx, cy - y) measures clockwise from 12 o'clock with screen y flipped; adding 360
        // and taking mod 360 gives 0 to 360, e.g. a touch right of centre gives 90 and one
        // straight below gives 180.
        m = (float) (Math.toDegrees(Math.atan2((moveX - mCenterX), mCenterY - moveY)) + 360) % 360;
        // A touch within 50 degrees of straight down (130 < m < 230) is in the gap: the listener
        // gets the unchanged progress and false is returned, which on ACTION_DOWN drops the rest
        // of the gesture.
        if (m < 180 + mCurrAngleGap && m > 180 - mCurrAngleGap) {
            if (mOnProgressListener != null) {
                mOnProgressListener.onProgressChange(mProgress);
            }
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                double dx = Math.pow(moveX - mCenterX, 2);
                double dy = Math.pow(moveY - mCenterY, 2);
                // A press counts only inside a ring, with squared distance at most (R + w)^2 and
                // at least half that, i.e. about 187 to 265 px from the centre with the defaults;
                // outside it false is returned and the gesture is not tracked.
                double dis = Math.pow(mGrideCircleRadius + mGradientCircleWidth, 2);
                double line = dis / 2;
                if (dx + dy > dis) {
                    return false;
                }
                if (dx + dy < line) {
                    return false;
                }
                // A valid press only claims the gesture; the thumb first moves on ACTION_MOVE.
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // Projects the thumb onto the track circle at the touch's angle, whatever the
                // touch distance; subtracting pi/2 turns the angle a from 12 o'clock into x = cx +
                // r sin a, y = cy - r cos a.
                mThumbX = (float) (mCenterX
                        + mSmallCircleRadius * Math.cos(Math.atan2((moveX - mCenterX), (mCenterY - moveY)) - Math.PI / 2));
                mThumbY = (float) (mCenterY
                        + mSmallCircleRadius * Math.sin(Math.atan2(moveX - mCenterX, mCenterY - moveY) - Math.PI / 2));
                // Raw atan2 runs -180 to 180 with 0 at the top, so adding 180 gives the clockwise
                // angle from the bottom, and subtracting the gap gives the sweep from the track
                // start; straight up gives 0 + 180 - 50 = 130.
                mDegrees = (Math.toDegrees(Math.atan2(moveX - mCenterX, mCenterY - moveY)) + Math.toDegrees(Math.PI)) - mCurrAngleGap;
                // Because of the gap check, mDegrees stays within 0 to 260, so progress spans 0 to
                // 100; straight up gives 130 / 260 * 100 = 50, truncated by the cast.
                mProgress = (int) (mDegrees / (360 - mCurrAngleGap * 2) * 100);
                invalidate();
                return true;
            }
            // Apart from the gap branch, this is the only place progress reaches the listener;
            // moves never report it.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                if (mOnProgressListener != null) {
                    mOnProgressListener.onProgressChange(mProgress);
                }
                break;
            }
        }
        return true;
    }

    /**
     * 更新刻度进度
     */
    public void setCurrProgress(int progress) {
        // Values below 0 or above 100 are ignored. The listener is not called.
        if (progress >= 0 && progress <= 100) {
            mProgress = progress;
            // Maps 0..100 onto 50..310 degrees clockwise from the bottom, truncated to whole
            // degrees: 50 gives 130 + 50 = 180, and 1 gives 52.6, stored as 52.
            mCurrAngle = (int) (mProgress * (360 - mCurrAngleGap * 2) / 100.0f + mCurrAngleGap);
            // Each of the four quadrant branches computes the same point, x = cx - r sin a and y =
            // cy + r cos a; a = 180 takes the third branch and gives (cx, cy - r), the top, just
            // as a drag straight up does.
            if (mCurrAngle >= 0 && mCurrAngle < 90) {
                mThumbX = (float) (mCenterX - mSmallCircleRadius * Math.sin(mCurrAngle * Math.PI / 180));
                mThumbY = (float) (mCenterY + mSmallCircleRadius * Math.cos(mCurrAngle * Math.PI / 180));
            } else if (mCurrAngle >= 90 && mCurrAngle < 180) {
                mThumbX = (float) (mCenterX - mSmallCircleRadius * Math.cos((mCurrAngle - 90) * Math.PI / 180));
                mThumbY = (float) (mCenterY - mSmallCircleRadius * Math.sin((mCurrAngle - 90) * Math.PI / 180));
            } else if (mCurrAngle >= 180 && mCurrAngle < 270) {
                mThumbX = (float) (mCenterX + mSmallCircleRadius * Math.sin((mCurrAngle - 180) * Math.PI / 180));
                mThumbY = (float) (mCenterY - mSmallCircleRadius * Math.cos((mCurrAngle - 180) * Math.PI / 180));
            } else {
                mThumbX = (float) (mCenterX + mSmallCircleRadius * Math.cos((mCurrAngle - 270) * Math.PI / 180));
                mThumbY = (float) (mCenterY + mSmallCircleRadius * Math.sin((mCurrAngle - 270) * Math.PI / 180));
            }
            // Converting to radians and back leaves mCurrAngle - 50, the sweep from the track
            // start in whole degrees, e.g. 130 for progress 50.
            mDegrees = Math.toDegrees((mCurrAngle - mCurrAngleGap) / 180.0 * Math.PI);
            invalidate();
        }
    }
    /**
     * Controls touch handling only; setCurrProgress works either way.
     */
    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        mOnProgressListener = onProgressListener;
    }
}
