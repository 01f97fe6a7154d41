/*
 * A remote-control key view that inflates an icon-and-label layout into itself and switches the
 * icon between enabled and disabled drawables. The attribute constructor reads the key name, both
 * drawables and big mode from XML, then calls initView. initView picks the layout, adds a press
 * animation in normal mode, and applies the label and enabled icon. setEnabled then swaps the icon
 * on each change.
 */
package com.meizu.smarthome.ir.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.smarthome.ir.R;

@Keep
public class RemoteKeyView extends FrameLayout {

    private ImageView mIvIcon;
    private TextView mTvName;

    private String mKeyName = "";

    private Drawable mEnableSrc;
    private Drawable mDisableSrc;

    private boolean mBigMode;

    /**
     * With no attributes, mBigMode is false, the name is empty and both drawables are null. The
     * normal layout is used and its own icon stays.
     */
    public RemoteKeyView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        View view;
        if (mBigMode) {
            view = View.inflate(context, R.layout.layout_remote_key_big, this);
        } else {
            view = View.inflate(context, R.layout.layout_remote_key, this);
        }

        mTvName = view.findViewById(R.id.tv_name);
        mIvIcon = view.findViewById(R.id.iv_icon);

        // Big mode gets no press animation. Normal mode scales the icon to 1.1 over 100 ms on
        // press and back to 1 on release or cancel, without consuming the event.
        if (!mBigMode) {
            setOnTouchListener((v, event) -> {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIvIcon.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mIvIcon.animate().scaleX(1).scaleY(1).setDuration(100).start();
                        break;
                }
                return false;
            });
        }

        if (!TextUtils.isEmpty(mKeyName)) {
            mTvName.setText(mKeyName);
        }

        setKeyIcon(mEnableSrc);
    }

    /**
     * A null drawable leaves the current icon in place, so setEnabled(false) with neither drawable
     * set changes nothing.
     */
    private void setKeyIcon(Drawable enabled) {
        if (null == enabled) {
            return;
        }
        mIvIcon.setImageDrawable(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            setKeyIcon(mDisableSrc);
        }else{
            setKeyIcon(mEnableSrc);
        }
    }

    public RemoteKeyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RemoteKeyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RemoteKeyView, defStyleAttr, 0);

        mKeyName = typedArray.getString(R.styleable.RemoteKeyView_keyName);
        mEnableSrc = typedArray.getDrawable(R.styleable.RemoteKeyView_enableSrc);
        mDisableSrc = typedArray.getDrawable(R.styleable.RemoteKeyView_disableSrc);
        mBigMode = typedArray.getBoolean(R.styleable.RemoteKeyView_bigMode, false);

        // Without a disabled drawable, the enabled one is used for both states.
        if (null == mDisableSrc) {
            mDisableSrc = mEnableSrc;
        }

        typedArray.recycle();

        // Must run after the attributes are read, because initView uses mBigMode to choose the
        // layout.
        initView(context);
    }
}
