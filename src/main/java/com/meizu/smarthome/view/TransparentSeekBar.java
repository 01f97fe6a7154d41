/*
 * Provides a seek bar that paints nothing, since onDraw, dispatchDraw and onDrawForeground are all
 * empty, while input handling is left to VerticalSeekBar. Each constructor makes it horizontal
 * through setIsVertical(false) and also writes false into AbsSeekBar's private mIsVertical by
 * reflection, repeated after every measure. The Field is looked up once and cached statically for
 * all instances; a failed lookup is logged and tried again on the next call.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.common.widget.AbsSeekBar;
import com.meizu.common.widget.VerticalSeekBar;

import java.lang.reflect.Field;

/**
 * 制造一个不显示的SeekBar
 */
@SuppressLint({"LogNotTimber", "AppCompatCustomView"})
public class TransparentSeekBar extends VerticalSeekBar {
    private static final String TAG = "SM_TransparentSeekBar";

    // Stays null until the lookup succeeds and is then shared by every instance.
    private static Field sField_isVertical;

    public TransparentSeekBar(@NonNull Context context) {
        super(context);
        setIsVertical(false);
        setTouchVertical(false);
    }

    public TransparentSeekBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setIsVertical(false);
        setTouchVertical(false);
    }

    public TransparentSeekBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setIsVertical(false);
        setTouchVertical(false);
    }

    private void setTouchVertical(boolean isVertical){
        if(sField_isVertical == null){
            try {
                //get declared field
                sField_isVertical = AbsSeekBar.class.getDeclaredField("mIsVertical");
                // setAccessible is needed because mIsVertical is private to AbsSeekBar.
                sField_isVertical.setAccessible(true);
            } catch (Exception e) {
                Log.e(TAG, "getDeclaredField: " + e.toString());
            }
        }

        if(sField_isVertical != null){
            try {
                sField_isVertical.set(this, isVertical);
            } catch (Exception e) {
                Log.e(TAG, "setIsVertical: " + e.toString());
            }
        }

    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Rewritten after each measure pass so the field reads false once super.onMeasure has run.
        setTouchVertical(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
    }
}
