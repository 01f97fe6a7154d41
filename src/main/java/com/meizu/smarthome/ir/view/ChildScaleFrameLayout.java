/*
 * A FrameLayout that scales its direct ImageView children up while they are pressed. Each
 * constructor posts addDefaultClickScale, which gives every direct ImageView child present when
 * the task runs a touch listener through addClickScale. The needChildListener attribute decides
 * whether that listener is set on the child or on the layout itself.
 */
package com.meizu.smarthome.ir.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.ir.R;

@Keep
public class ChildScaleFrameLayout extends FrameLayout {

    public static final String TAG = "ChildScaleFrameLayout";
    /**
     * Read only from XML by the attribute constructor, so the context-only constructor keeps true.
     */
    private boolean needChildListener = true;

    public ChildScaleFrameLayout(@NonNull Context context) {
        super(context);
        // Posting defers the scan to a later message, so children added before it runs are covered
        // and children added afterwards get no listener.
        post(() -> addDefaultClickScale());
    }

    private void addDefaultClickScale() {
        int childCount = getChildCount();
        Log.i(TAG, "childCount   " + childCount);
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            if (view instanceof ImageView) {
                addClickScale(view);
            }
        }
    }

    private void initAttrs(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChildScaleFrameLayout, defStyleAttr, 0);

        needChildListener = typedArray.getBoolean(R.styleable.ChildScaleFrameLayout_needChildListener, true);

        typedArray.recycle();
    }

    public void addClickScale(View view) {
        addClickScale(view, 1.2f, 100);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void addClickScale(View view, float scale, long duration) {
        // When needChildListener is false, the listener is set on the layout. Each call replaces
        // the previous listener, so after the scan only the last ImageView passed here animates
        // when the layout is touched.
        if (!needChildListener) {

            setOnTouchListener((v, event) -> {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1).scaleY(1).setDuration(duration).start();
                        break;
                }
                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            });
        } else {
            view.setOnTouchListener((v, event) -> {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.animate().scaleX(scale).scaleY(scale).setDuration(duration).start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        view.animate().scaleX(1).scaleY(1).setDuration(duration).start();
                        break;
                }
                return false;
            });
        }
    }

    public ChildScaleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChildScaleFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read before the post is queued, so addDefaultClickScale sees the XML
        // value of needChildListener.
        initAttrs(context, attrs, defStyleAttr);
        post(() -> addDefaultClickScale());
    }
}
