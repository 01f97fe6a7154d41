/*
 * Draws a countdown dial: a ring of radial bars whose lit part shrinks as time runs out, the
 * remaining time as digits, and below them the end time or a label. startTimer checks the seconds,
 * then starts the CountDownTimer and a linear ValueAnimator that sweeps mBarPosition from the
 * started share of 360 down to 0. Each animator frame updates mDegree and invalidates, which also
 * repaints the digits that the timer's onTick writes. mState goes from PREPARE to START, between
 * START and PAUSE, to STOP when the timer finishes, and back to PREPARE through cancelTimer, with
 * each change sent to the optional listener.
 */
package com.meizu.smarthome.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;

import androidx.core.content.res.ResourcesCompat;

import com.meizu.smarthome.R;
import com.meizu.smarthome.util.CountDownTimer;
import com.meizu.smarthome.util.TimeUtil;
import com.meizu.smarthome.util.TypefaceHelper;
import com.meizu.smarthome.util.ViewUtil;

/**
 * 倒计时控件: 圆形进度, 数字时分显示
 */

public class TimerProgress extends View {

    /**
     * startTimer rejects any start or total value above this many seconds.
     */
    private static final int MAX_TIMER = 14400; //4小时

    /**
     * Dial centre in pixels, set in onMeasure to half the measured width and height; every drawing
     * step is positioned from it.
     */
    private float mCx;
    private float mCy;

    private Paint mCirclePaint;
    private Paint mTimerNumberPaint;
    private Paint mEndTextPaint;
    private CountDownTimer mTimer;          //执行倒计时功能
    /**
     * Created anew on each start in startProgressAnim, paused and resumed with the timer, and set
     * to null on finish or cancel.
     */
    private ValueAnimator mAnimator;

    private OnTimerStateChangeListener mTimerListener;

    /**
     * HH:mm clock time at which the countdown ends; recomputed on start and resume, and shown only
     * in START.
     */
    private String mEndTimeText = "";
    /**
     * Remaining time as formatted by TimeUtil.formatTime; written at start and on each timer tick.
     */
    private String mTimerNumberText = "";

    private Paint mInfoTextPaint;
    private Paint mIconPaint;
    private Paint mInfoIconPaint;

    private Bitmap mIcon;
    private Rect mIconSrc;
    private Rect mIconDst;
    private int mIconSize;

    private Bitmap mInfoIcon;
    private Rect mInfoIconSrc;
    private Rect mInfoIconDst;
    private int mInfoIconSize;

    private int mStartSecond;   //开始计时时间, 单位秒
    /**
     * The ring starts at mStartSecond / mTotalSecond of 360 degrees, and the finished screen shows
     * this value in whole minutes.
     */
    private int mTotalSecond;   //闹钟设置时间总长度, 单位秒

    public enum STATE {
        PREPARE, START, PAUSE, STOP
    }

    /**
     * startTimer only proceeds from PREPARE or STOP, pauseTimer only from START, and resumeTimer
     * only from PAUSE.
     */
    private STATE mState;

    /**
     * Animated angle in degrees, from the start share of 360 down to 0; 360 means a fully lit
     * ring, used before any start and after cancel.
     */
    private float mBarPosition = 0f;
    private float mDegree;//进度条比例

    // attr
    private float mCircleRadius;	//灰色背景的半径
    private float mLineLength;//柱形长度
    private int   mCircleBgColor;	//背景色


    private int mLineNumSize;//一圈几个柱形
    private int mLineColor;
    private int mNumberTextColor;
    private float mNumberTextSize;
    private float mInfoTextSize;
    private int mInfoTextColor;
    private float mInfoTextTop;
    private float mEndTextSize;

    //起始处最大线宽
    private float mLineStrokeWidthStartMax;
    //起始处最小线宽
    private float mLineStrokeWidthStartMin;
    //结束处最大线宽
    private float mLineStrokeWidthEndMax;
    //结束处最小线宽
    private float mLineStrokeWidthEndMin;
    //起始处最大alpha
    private float mLineStrokeAlphaStartMax;
    //起始处最小alpha
    private float mLineStrokeAlphaStartMin;
    //结束处最大alpha
    private float mLineStrokeAlphaEndMax;
    //结束处最小alpha
    private float mLineStrokeAlphaEndMin;


    public TimerProgress(Context context) {
        this(context, null);
    }

    public TimerProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the style attributes, falling back to the defaults given; stroke width defaults are
     * raw pixel numbers not passed through dpToPx, and alphas are fractions from 0 to 1 that
     * onDraw later scales by 255.
     */
    public TimerProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TimerProgress, defStyleAttr, 0);


        mCircleRadius = ta.getDimension(R.styleable.TimerProgress_meizu_circle_radius, ViewUtil.dpToPx(context,120));
        mLineLength = ta.getDimension(R.styleable.TimerProgress_meizu_line_length, ViewUtil.dpToPx(context, 12));
        mCircleBgColor = ta.getColor(R.styleable.TimerProgress_meizu_circle_bg_color, 0xFFF9F9F9);

        mLineNumSize =  ta.getInteger(R.styleable.TimerProgress_meizu_line_num_size, 190);
        mLineColor   = ta.getColor(R.styleable.TimerProgress_meizu_line_color, 0xFF1BD4A8);

        mNumberTextColor = ta.getColor(R.styleable.TimerProgress_meizu_number_text_color, 0xFF000000);
        mNumberTextSize = ta.getDimension(R.styleable.TimerProgress_meizu_number_text_size, ViewUtil.dpToPx(context, 42));

        mInfoTextSize = ta.getDimension(R.styleable.TimerProgress_meizu_info_text_size, ViewUtil.dpToPx(context, 14));
        mInfoTextColor = ta.getColor(R.styleable.TimerProgress_meizu_info_text_color, 0x72000000);
        mInfoTextTop = ta.getDimension(R.styleable.TimerProgress_meizu_info_text_top, ViewUtil.dpToPx(context, 30));

        mEndTextSize = ta.getDimension(R.styleable.TimerProgress_meizu_end_text_size, ViewUtil.dpToPx(context, 15));

        mLineStrokeWidthStartMax = ta.getDimension(R.styleable.TimerProgress_meizu_line_stroke_width_start_max, 8);
        mLineStrokeWidthStartMin = ta.getDimension(R.styleable.TimerProgress_meizu_line_stroke_width_start_min, 4);

        mLineStrokeWidthEndMax = ta.getDimension(R.styleable.TimerProgress_meizu_line_stroke_width_end_max, 2);
        mLineStrokeWidthEndMin = ta.getDimension(R.styleable.TimerProgress_meizu_line_stroke_width_end_min, 3);

        mLineStrokeAlphaStartMax = ta.getFloat(R.styleable.TimerProgress_meizu_line_stroke_alpha_start_max, 1.0f);
        mLineStrokeAlphaStartMin = ta.getFloat(R.styleable.TimerProgress_meizu_line_stroke_alpha_start_min, 0.7f);

        mLineStrokeAlphaEndMax = ta.getFloat(R.styleable.TimerProgress_meizu_line_stroke_alpha_end_max, 1.0f*0.3f);
        mLineStrokeAlphaEndMin = ta.getFloat(R.styleable.TimerProgress_meizu_line_stroke_alpha_end_min, 1.0f*0.5f);

        ta.recycle();

        // init must run after the attributes are read, because setPaint copies the colours and
        // text sizes into the paints.
        init();
    }

    /**
     * 结束时间字符串
     * @return String
     */
    @SuppressLint("SimpleDateFormat")
    private String getEndTimeText() {
        // With no timer this returns an empty string. Example: at 14:20 with 5400 seconds left,
        // the calendar moves 90 minutes ahead and the result is "15:50".
        if (mTimer != null) {

            int curTime = mTimer.getCurSecond();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, curTime);

            return new SimpleDateFormat("HH:mm").format(calendar.getTime());
        }
        return "";
    }

    /**
     * Returns the backing bitmap only for a BitmapDrawable; any other drawable type gives null.
     */
    private Bitmap getResIcon(Resources res, int ResID) {
        Drawable drawable = ResourcesCompat.getDrawable(res, ResID, null);
        if (drawable instanceof BitmapDrawable){
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    private void init() {
        setPaint();

        // A full 360 degrees makes mDegree 1, so the idle dial shows every bar lit.
        mBarPosition = 360f;

        mDegree = (mBarPosition / 360);

        mState = STATE.PREPARE;
        // No listener can be registered yet during construction, so this call reaches no one.
        notifyStateChange();


        // The tick callback only updates the digit text; the repaint comes from the running
        // animator's invalidate.
        mTimer = new CountDownTimer(){
            @Override
            public void onTick(int curSecond) {
                onCountDowning(curSecond);
            }

            @Override
            public void onFinish() {
                onCountDownFinish();
            }
        };
    }


    /**
     * Clears every earlier setting on the shared paint and turns antialiasing back on, so the ring
     * pass and each bar start from the same blank state.
     */
    private void initPaint(Paint mPaint) {
        if (mPaint == null) {
            return;
        }

        mPaint.reset();
        mPaint.setAntiAlias(true);
    }

    private void notifyStateChange() {
        if (mTimerListener != null) {
            mTimerListener.onTimerStateChange(mState);
        }
    }

    public interface OnTimerStateChangeListener {
        void onTimerStateChange(STATE timerState);
    }


    /**
     * The int second from onTick arrives widened to long and is narrowed back before formatting.
     */
    private void onCountDowning(long millis) {

        mTimerNumberText = TimeUtil.formatTime(Long.valueOf(millis).intValue());

    }

    /**
     * Stops the sweep and switches to STOP so onDraw shows the finished screen; it repaints once
     * here because no animator is left to do it.
     */
    private void onCountDownFinish() {

        if (mAnimator != null) {    //结束进度条动画
            mAnimator.cancel();
            mAnimator = null;
        }

        mState = STATE.STOP;
        notifyStateChange();

        invalidate();
    }

    /**
     * 设置画笔，完成一些初始参数的设定
     */
    private void setPaint() {
        //圆 画笔
        mCirclePaint = new Paint();

        //计时 画笔
        mTimerNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimerNumberPaint.setColor(mNumberTextColor);
        mTimerNumberPaint.setTextSize(mNumberTextSize);
        mTimerNumberPaint.setTextAlign(Paint.Align.CENTER);

        Typeface sfdinRegular = TypefaceHelper.getInstance().getSFDINRegular();
        // Keeps the default typeface when the helper returns null.
        if(sfdinRegular != null){
            mTimerNumberPaint.setTypeface(sfdinRegular);
        }

        //信息画笔
        mInfoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInfoTextPaint.setColor(mInfoTextColor);
        mInfoTextPaint.setTextSize(mInfoTextSize);
        mInfoTextPaint.setTextAlign(Paint.Align.CENTER);

        mInfoIconPaint = new Paint();
        mInfoIconPaint.setDither(true);
        mInfoIconPaint.setFilterBitmap(true);

        // The drawables must resolve to bitmaps, because their width and height are read at once
        // to build the source rectangles used by drawBitmap.
        mInfoIcon = getResIcon(getResources(), R.drawable.ic_alarm_grey);
        mInfoIconSize = ViewUtil.dpToPx(getContext(), 15);
        mInfoIconSrc = new Rect(0, 0, mInfoIcon.getWidth(), mInfoIcon.getHeight());
        mInfoIconDst = new Rect();

        //结束画笔
        mEndTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mEndTextPaint.setColor(mNumberTextColor);
        mEndTextPaint.setTextSize(mEndTextSize);
        mEndTextPaint.setTextAlign(Paint.Align.CENTER);

        mIconPaint = new Paint();
        mIconPaint.setDither(true);
        mIconPaint.setFilterBitmap(true);

        mIcon = getResIcon(getResources(), R.drawable.ic_alarm);
        mIconSize = ViewUtil.dpToPx(getContext(), 75);
        mIconSrc = new Rect(0, 0, mIcon.getWidth(), mIcon.getHeight());
        // Destination rectangles are filled in onDraw from the dial centre; only their sizes are
        // fixed here.
        mIconDst = new Rect();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reports this view's own class name to accessibility services instead of the base View's.
        info.setClassName(getClass().getName());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both spec sizes are taken as they come, whatever the measure mode, so the view always
        // claims the full size it was offered.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        mCx = width / 2f; //刻度表中心X
        mCy = height / 2f; //刻度表中心Y

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops the countdown and the sweep when leaving the window; mState is left unchanged and
        // no listener call is made.
        if (mTimer != null) {
            mTimer.cancel();
        }

        if (mAnimator != null) {    //结束进度条动画
            mAnimator.cancel();
        }

    }

    /**
     * 画 画布
     * @param canvas 画布
     */
    @Override
    protected void onDraw(Canvas canvas) {


        float circleRadius = mCircleRadius;//灰色背景的半径
        float lineLength   = mLineLength;//柱形长度

        //画背景圈
        //抗锯齿
        initPaint(mCirclePaint);
        mCirclePaint.setStrokeWidth(lineLength);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(mCircleBgColor);
        // A stroke as wide as a bar, centred at the radius minus half that width, paints a band
        // from radius minus lineLength out to the radius, the same span the bars cover.
        canvas.drawCircle(mCx, mCy, circleRadius - lineLength / 2, mCirclePaint);

        // Head and tail widths and alphas move linearly with mDegree. With the default values and
        // mDegree 1, the head bar is 8 wide at alpha 1.0 and the tail bar 2 wide at alpha 0.3; at
        // mDegree 0.5 the alphas become 0.85 and 0.4.
        float strokeWidthStart = mLineStrokeWidthStartMax - mLineStrokeWidthStartMin;
        float lineWidthStart = mLineStrokeWidthStartMin + strokeWidthStart * mDegree;
        float lineWidthEnd = mLineStrokeWidthEndMin + (mLineStrokeWidthEndMax - mLineStrokeWidthEndMin) * mDegree;

        float lineAlphaStart = mLineStrokeAlphaStartMin + (mLineStrokeAlphaStartMax - mLineStrokeAlphaStartMin) * mDegree;
        float lineAlphaEnd = mLineStrokeAlphaEndMin + (mLineStrokeAlphaEndMax - mLineStrokeAlphaEndMin) * mDegree;

        // Number of lit bars, counted from bar 0; with 190 bars and mDegree 0.5 this gives 95.
        int finalCount = Math.round(mLineNumSize * mDegree);

        float widthRange = lineWidthStart - lineWidthEnd;
        float alphaRange = lineAlphaStart - lineAlphaEnd;

        // 柱形的宽度与透明度沿进度逐渐变化
        float deltaWidthRate = (widthRange)/Math.max(finalCount-1, 1);
        // Per-bar step from head to tail; dividing by at least 1 avoids division by zero when zero
        // or one bar is lit. With 95 lit bars the alpha step is (0.85 - 0.4) / 94.
        float deltaAlphaRate = (alphaRange)/Math.max(finalCount-1, 1);

        for (int i = 0;i < mLineNumSize;i++){
            canvas.save();
            // Each bar is drawn upright above the centre and the canvas is turned clockwise by its
            // index times 360 / mLineNumSize, so bar 0 sits at the top and later bars follow
            // clockwise.
            canvas.rotate(360f/mLineNumSize * i, mCx, mCy);

            // lineTop is the end nearer the centre, so each bar is lineLength long and ends at the
            // radius.
            float lineTop = mCy - (circleRadius - lineLength);
            float lineBottom = mCy - circleRadius;

            if(finalCount > i) {    //进度范围内画线
                //划线流程:待划线改 alpha->改线宽->划直立线->矩阵重置
                initPaint(mCirclePaint);
                mCirclePaint.setColor(mLineColor);
                // Bar 0 gets the head alpha and width and bar finalCount - 1 the tail values;
                // setAlpha comes after setColor because setColor also replaces the alpha.
                float alphaRate = (finalCount - i-1) * deltaAlphaRate + lineAlphaEnd;//透明渐变
                mCirclePaint.setAlpha((int) (255 * alphaRate));
                float lineWidth = lineWidthEnd + (finalCount - i-1) * deltaWidthRate;//线宽渐变
                mCirclePaint.setStrokeWidth(lineWidth);
                mCirclePaint.setStyle(Paint.Style.STROKE);

                canvas.drawLine(mCx, lineTop, mCx, lineBottom, mCirclePaint);
            }

            // Undoes this bar's rotation before the next one, so the rotations never add up.
            canvas.restore();
        }

        //倒计时数字
        if(STATE.STOP == mState){

            int cx = Float.valueOf(mCx).intValue();
            int cy = Float.valueOf(mCy).intValue();

            int iconSize = mIconSize/2;

            int iconPaddingBottom = ViewUtil.dpToPx(getContext(),20);
            int endTextPaddingTop = ViewUtil.dpToPx(getContext(),50);
            int infoTextPaddingTop = ViewUtil.dpToPx(getContext(),70);

            mIconDst.left = cx - iconSize;
            mIconDst.top = cy - iconSize - iconPaddingBottom;
            mIconDst.right = cx + iconSize;
            mIconDst.bottom = cy + iconSize - iconPaddingBottom;
            canvas.drawBitmap(mIcon, mIconSrc, mIconDst, mIconPaint);

            canvas.drawText(getContext().getString(R.string.txt_timer_end), mCx, mCy + endTextPaddingTop, mEndTextPaint);

            // Whole minutes by integer division: a 5400-second timer shows 90, and 90 seconds
            // would show 1.
            String infoText = getContext().getString(R.string.txt_minute_value, mTotalSecond/60);
            canvas.drawText(infoText, mCx, mCy + infoTextPaddingTop, mInfoTextPaint);

        } else{

            canvas.save();

            int infoIconPaddingRight = ViewUtil.dpToPx(getContext(),20);
            int infoTextPaddingLeft = ViewUtil.dpToPx(getContext(),10);

            // The info icon is centred 20 dp left of the dial centre and 5 dp above the info text
            // baseline at mCy + mInfoTextTop.
            int cx = Float.valueOf(mCx).intValue() - infoIconPaddingRight;
            int cy = Float.valueOf(mCy).intValue() + Float.valueOf(mInfoTextTop).intValue() - ViewUtil.dpToPx(getContext(),5);

            int infoIconSize = mInfoIconSize/2;

            mInfoIconDst.left = cx - infoIconSize;
            mInfoIconDst.top = cy - infoIconSize;
            mInfoIconDst.right = cx + infoIconSize;
            mInfoIconDst.bottom = cy + infoIconSize;

            canvas.drawText(mTimerNumberText, mCx, mCy, mTimerNumberPaint);

            // Only START shows the icon and end time; PREPARE and PAUSE show the txt_countdown
            // string centred instead.
            if(STATE.START == mState) {
                canvas.drawBitmap(mInfoIcon, mInfoIconSrc, mInfoIconDst, mInfoIconPaint);
                canvas.drawText(mEndTimeText, mCx + infoTextPaddingLeft, mCy + mInfoTextTop, mInfoTextPaint);
            } else{
                canvas.drawText(getContext().getString(R.string.txt_countdown), mCx, mCy + mInfoTextTop, mInfoTextPaint);
            }
            canvas.restore();

        }
    }

    /**
     * 当前状态
     */
    public STATE getState() {
        return mState;
    }

    //开始倒计时
    public void startTimer(int second) {
        startTimer(second, second);
    }

    //开始倒计时
    // @startSecond 当前倒计时时间, 单位秒
    // @totalSecond 倒计时总时间, 单位秒
    public void startTimer(int startSecond, int totalSecond) {

        // Ignored while running or paused; a new run starts only from PREPARE or STOP.
        if (mState != STATE.PREPARE && mState != STATE.STOP) {
            return;
        }

        // Each value is checked on its own and must be 1 to 14400 seconds, so startTimer(0) or
        // startTimer(14401) does nothing and leaves the state unchanged.
        if (totalSecond <= 0 || totalSecond > MAX_TIMER || startSecond <= 0 || startSecond > MAX_TIMER) {
            return;
        }

        if (mTimer != null) {
            // The timer starts before the end time is read, since getEndTimeText asks the timer
            // for its current seconds.
            mTimer.start(startSecond);
        }

        //记录设定的属性
        mStartSecond = startSecond;
        // Both fields are set before startProgressAnim, which reads them to pick the starting
        // angle.
        mTotalSecond = totalSecond;

        //结束时间
        mEndTimeText = getEndTimeText();
        // The digits show the start value at once instead of waiting for the first tick.
        mTimerNumberText = TimeUtil.formatTime(Long.valueOf(startSecond).intValue());

        //开始动画
        startProgressAnim(startSecond);

        mState = STATE.START;
        notifyStateChange();
    }

    /**
     * Works from any state: stops the timer and sweep, refills the ring to 360 degrees and returns
     * to PREPARE, so the next startTimer is accepted.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }


        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }

        mBarPosition = 360f;
        mDegree = (mBarPosition / 360);

        mState = STATE.PREPARE;
        notifyStateChange();

        invalidate();
    }

    // 暂停计时
    public void pauseTimer() {
        if (mState != STATE.START) {
            return;
        }


        if (mTimer != null) {
            mTimer.pause();
        }

        if (mAnimator != null) {
            // Pausing the animator freezes mDegree, so the ring holds its current share until
            // resume.
            mAnimator.pause();
        }

        mState = STATE.PAUSE;
        notifyStateChange();

        invalidate();
    }

    //重新启动倒计时
    public void resumeTimer() {
        if (mState != STATE.PAUSE) {
            return;
        }


        if (mTimer != null) {
            mTimer.resume();
        }

        if (mAnimator != null) {
            mAnimator.resume();
        }

        // Wall-clock time passed while paused, so the end time is recomputed from the timer's
        // remaining seconds.
        mEndTimeText = getEndTimeText();

        mState = STATE.START;
        notifyStateChange();

        invalidate();
    }

//    表盘转动动画, 时间是匀速的

    public void startProgressAnim(long sec) {
        // Sweeps linearly from the started share of the total down to 0 over sec seconds;
        // mStartSecond and mTotalSecond must be set first. Example: start 1800 of total 3600
        // begins at 180 degrees (mDegree 0.5) and reaches 0 after 1,800,000 ms.
        mAnimator = ValueAnimator.ofFloat(mStartSecond*1f / mTotalSecond * 360, 0.0f);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration(sec * 1000);

        mAnimator.addUpdateListener(animation -> {
            // Each frame turns the angle into the 0-to-1 fraction onDraw uses and requests a
            // redraw.
            mBarPosition = (float) animation.getAnimatedValue();
            mDegree = (mBarPosition / 360);
            invalidate();
        });
        mAnimator.start();
    }

    public void setOnTimerListener(OnTimerStateChangeListener stateChangeListener) {
        // The listener is only stored; the current state is not sent until the next change.
        mTimerListener = stateChangeListener;
    }
}
