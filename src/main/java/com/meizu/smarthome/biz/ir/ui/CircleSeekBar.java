/*
 * Draws a circular slider with a gap at the bottom and reports a 0–100 progress. Two styled
 * dimensions read in the constructor fix the radius and stroke width, and the center and measured
 * size follow from them, so the view is always a fixed square. onDraw paints a grey track, a
 * gradient arc whose sweep is mDegrees and a thumb at mThumbX/mThumbY. Touch moves and
 * setCurrProgress both update these fields and mProgress, then invalidate. Touches are ignored
 * until setEnable(true).
 */
package com.meizu.smarthome.biz.ir.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.ViewUtil;

public class CircleSeekBar extends View {
    public static final String TAG = "CircleSeekBar";
    /**
     * Radius of the track's stroke centerline in pixels; defaults to 93dp.
     */
    private int mGrideCircleRadius;
    /**
     * Stroke width of both arcs; the thumb size scales with it. Defaults to 15dp.
     */
    private int mGradientCircleWidth;
    private Paint paint;
    private int[] doughnutColors = {Color.parseColor("#20D6AB"), Color.parseColor("#09DBA9")};//渐变
    /**
     * Set equal to the track radius, so the thumb center rides on the track.
     */
    private int mSmallCircleRadius;//小圆半径
    private int mCurrAngle = 0;//当前角度
    /**
     * This is the half-gap on each side of the bottom: 35 leaves 360-70=290 degrees of track.
     */
    private int mCurrAngleGap = 35;//缺口角度
    /**
     * Both thumb coordinates stay 0,0 until a move or setCurrProgress sets them.
     */
    private float mThumbX;//小圆x坐标
    private float mThumbY;//小圆y坐标
    /**
     * The initial margin of 10 is replaced by 3dp in initData.
     */
    private int mCenterX, mCenterY, mMargin = 10;//mMargin为控件边距
    private int mProgress;//当前进度 0-100
    /**
     * Sweep of the gradient arc from the track start, from 0 to 290 degrees.
     */
    private double mDegrees;
    private boolean mEnable = false;
    OnProgressListener mOnProgressListener;

    public interface OnProgressListener {
        void onProgressChange(int progress);
    }

    public CircleSeekBar(Context context) {
        this(context, null);
    }

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        initData(context, attrs);
    }

    private void drawBgCircle(Canvas canvas) {
        int[] colors = new int[]{Color.parseColor("#EEF0F3"), Color.parseColor("#EEF0F3")};
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(mGradientCircleWidth);
        paint.setStyle(Paint.Style.STROKE);
        Shader shader = new SweepGradient(mCenterX, mCenterY, colors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(90, mCenterX, mCenterY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        RectF rect = new RectF(mCenterX - mGrideCircleRadius, mCenterY - mGrideCircleRadius, mCenterX + mGrideCircleRadius, mCenterY + mGrideCircleRadius);
        // Android angles run clockwise from 3 o'clock, so 90 is straight down; with a 35 gap the
        // track runs from 125 through 415.
        canvas.drawArc(rect, 90 + mCurrAngleGap, 360 - 2 * mCurrAngleGap, false, paint);
    }
    private void drawGradientExCircle(Canvas canvas) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(mGradientCircleWidth);
        paint.setStyle(Paint.Style.STROKE);
        Shader shader = new SweepGradient(mCenterX, mCenterY, doughnutColors, null);
        Matrix matrix = new Matrix();
        matrix.setRotate(90, mCenterX, mCenterY);
        paint.setStrokeCap(Paint.Cap.ROUND);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        RectF rectF = new RectF(mCenterX - mGrideCircleRadius, mCenterY - mGrideCircleRadius, mCenterX + mGrideCircleRadius, mCenterY + mGrideCircleRadius);
        // Starts where the track starts, so the arc grows clockwise from the gap's left edge.
        canvas.drawArc(rectF, 90 + mCurrAngleGap, (float) mDegrees, false, paint);
    }

    /**
     * Two circles of radius 0.4×width share a center: a stroked ring whose 0.8×width stroke spans
     * radius 0 to 0.8×width, then a white fill over the inner half.
     */
    private void drawThumb(Canvas canvas){
        int[] colors1 = new int[]{Color.parseColor("#07EBB5"), Color.parseColor("#07EBB5")};
        Shader shader2 = new SweepGradient(mCenterX, mCenterY, colors1, null);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setShader(shader2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.8f * mGradientCircleWidth);
        canvas.drawCircle(mThumbX, mThumbY, 0.4f * mGradientCircleWidth, paint);

        paint.reset();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        canvas.drawCircle(mThumbX, mThumbY, 0.4f * mGradientCircleWidth, paint);
    }

    private void initData(Context context, AttributeSet attrs) {
        // Reads indexes 0 and 1 of the styleable; the finally block recycles the TypedArray even
        // if a read throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleSeekBar);
        try {
            mGrideCircleRadius = typedArray.getDimensionPixelOffset(0, ViewUtil.dpToPx(context, 93));
            mGradientCircleWidth = typedArray.getDimensionPixelOffset(1, ViewUtil.dpToPx(context, 15));
        } finally {
            typedArray.recycle();
        }
        mMargin = ViewUtil.dpToPx(context, 3);
        mSmallCircleRadius = mGrideCircleRadius;
        // With the defaults, 93+15+3 gives a 111dp center and a 222dp square, leaving room for the
        // stroke and margin.
        mCenterX = mGrideCircleRadius + mGradientCircleWidth + mMargin;
        mCenterY = mGrideCircleRadius + mGradientCircleWidth + mMargin;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs for every event, even while disabled, so a scrolling parent cannot take over drags
        // on the ring.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBgCircle(canvas);
        drawGradientExCircle(canvas);
        drawThumb(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //测量
        int width = 2 * mCenterX;
        // The measure specs are ignored.
        int height = 2 * mCenterY;
        setMeasuredDimension(width, height);
    }





    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable) return false;
        float centerXY = mCenterX;
        float centerYXY = mCenterY;
        float tpX = event.getX();
        float tpY = event.getY();
        // Clockwise from 12 o'clock: atan2(dx, -dy) gives 0 up, 90 right and 180 down; +360 and
        // mod keep it in [0,360).
        float angle = (float) ((float) (Math.toDegrees(Math.atan2(tpX - centerXY, centerYXY - tpY)) + 360.0) % 360.0);
        //点击缺口部分 无效
        if(angle < mCurrAngleGap + 180 && angle > (180 - mCurrAngleGap)){

            // With a 35 gap, angles strictly between 145 and 215 fall in the gap; the listener
            // still gets the current progress, and the event is not consumed.
            if(mOnProgressListener!=null)
                mOnProgressListener.onProgressChange(mProgress);
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //点击圆环外 无效
                double dis = (Math.pow((tpX - mCenterX), 2) + Math.pow((tpY - mCenterY), 2));
                // Squared-distance hit test: beyond (radius+width)² is outside; below half of it,
                // closer than about 0.71×(radius+width), is inside. Returning false on down means
                // no move events for this gesture.
                if (dis > Math.pow(mGrideCircleRadius + mGradientCircleWidth, 2)) return false;
                //点击圆环内 无效
                if (dis < (Math.pow(mGrideCircleRadius + mGradientCircleWidth, 2) / 2)) return false;

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Progress is reported only on lift or cancel, not on each move.
                if(mOnProgressListener!=null)
                    mOnProgressListener.onProgressChange(mProgress);
                break;
            case MotionEvent.ACTION_MOVE:
                // The touch angle minus π/2 turns back into screen cos/sin, so the thumb snaps
                // onto the track whatever the touch distance.
                mThumbX = (float) (mCenterX + mSmallCircleRadius * Math.cos(Math.atan2(tpX - mCenterX, mCenterY - tpY) - Math.PI / 2));
                mThumbY = (float) (mCenterY + mSmallCircleRadius * Math.sin(Math.atan2(tpX - mCenterX, mCenterY - tpY) - Math.PI / 2));
                // Gives 0 to 290 across the track; a touch straight up gives 0+180-35=145.
                mDegrees = (Math.toDegrees(Math.atan2(tpX - mCenterX, mCenterY - tpY)) + Math.toDegrees(Math.PI)) - mCurrAngleGap;
                // The cast truncates: 145 gives 50, and 144 gives 49.65, which becomes 49.
                mProgress = (int) ((mDegrees / (360 - 2 * mCurrAngleGap)) * 100);//当前的角度算出进度
                invalidate();
                break;
        }
        return true;
    }


    /**
     * Does not call the listener; only touch paths do.
     */
    public void setCurrProgress(int curProgress) {
        // Values below 0 or above 100 leave the state and the display unchanged.
        if (curProgress >= 0 && curProgress <= 100) {
            mProgress = curProgress;
            // This angle runs clockwise from the bottom: progress 50 gives (int)(145)+35=180, the
            // top. The range is 35 to 325.
            mCurrAngle = (int) (curProgress * (360 - 2 * mCurrAngleGap) / 100f) + mCurrAngleGap; //真实角度 包括缺口部门
            if (mCurrAngle>=0 &&mCurrAngle < 90) {
                // All four branches reduce to x=cx−r·sin(a) and y=cy+r·cos(a), just split by
                // quadrant.
                mThumbX = (float) (mCenterX - mSmallCircleRadius * Math.sin(mCurrAngle * Math.PI / 180));
                mThumbY = (float) (mCenterY + mSmallCircleRadius * Math.cos(mCurrAngle * Math.PI / 180));
            } else if (mCurrAngle>=90 && mCurrAngle < 180) {
                mThumbX = (float) (mCenterX - mSmallCircleRadius * Math.cos((mCurrAngle - 90) * Math.PI / 180));
                mThumbY = (float) (mCenterY - mSmallCircleRadius * Math.sin((mCurrAngle - 90) * Math.PI / 180));
            } else if (mCurrAngle>=180 && mCurrAngle < 270) {
                mThumbX = (float) (mCenterX + mSmallCircleRadius * Math.sin((mCurrAngle - 180) * Math.PI / 180));
                mThumbY = (float) (mCenterY - mSmallCircleRadius * Math.cos((mCurrAngle - 180) * Math.PI / 180));
            } else {
                mThumbX = (float) (mCenterX + mSmallCircleRadius * Math.cos((mCurrAngle - 270) * Math.PI / 180));
                mThumbY = (float) (mCenterY + mSmallCircleRadius * Math.sin((mCurrAngle - 270) * Math.PI / 180));
            }
                // toDegrees undoes the radian conversion, so this is mCurrAngle−gap, e.g. 145 for
                // progress 50, the same value a touch straight up gives.
                mDegrees = Math.toDegrees((mCurrAngle - mCurrAngleGap) / 180.0 * Math.PI);
            invalidate();
        }
    }

    public void setOnProgressListener(OnProgressListener listener){
        this.mOnProgressListener = listener;

    }
    /**
     * While false, onTouchEvent returns false at once, so the bar only displays progress.
     */
    public void setEnable(boolean enable) {
        this.mEnable = enable;
    }

}
