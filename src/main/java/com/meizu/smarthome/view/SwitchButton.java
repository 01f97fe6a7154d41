/*
 * A composite switch tile inflated with a button, a power icon and room and device-name labels,
 * whose button background and icon follow a status. init picks one of three drawable sets and must
 * run first: until then setStatus returns early and the touch listener ignores events. A touch
 * shows the pressed drawable on down, toggles between lit and normal on up and restores on cancel;
 * the pressed look is never stored, so restores return to lit, normal or disabled. Wrapped click
 * listeners drop taps while disabled, and a long click suppresses the toggle.
 */
package com.meizu.smarthome.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.meizu.smarthome.R;

@SuppressLint("LogNotTimber")
public class SwitchButton extends FrameLayout {

    private static final String TAG = "SwitchButton";

    public static final int STATUS_LIGHT = 1; //点亮
    public static final int STATUS_NORMAL = 2; //常态
    public static final int STATUS_DISABLE = 3; //禁用
    /**
     * Shown only while a finger is down; setStatus never stores it in mCurrentStatus.
     */
    private static final int STATUS_PRESS = 4; //按下

    public static final int MODE_1 = 1, MODE_2 = 2, MODE_3 = 3;
    /**
     * Maps each status constant to its button background, filled once by initDrawable.
     */
    private final SparseArray<Drawable> mDrawableArray = new SparseArray<>(4);
    private Drawable mOnDrawable; //打开状态下的图标
    private Drawable mOffDrawable;//关闭状态下的图标

    /**
     * Last applied status other than STATUS_PRESS; 0 until init sets STATUS_DISABLE.
     */
    private int mCurrentStatus;

    private String mTag;


    private TextView mTvDeviceName, mTvRoom;
    private ImageView mIcon;
    private Button mButton;

    private boolean mInitMod = false; //如果不调用初始化，view将不会由反应
    /**
     * True from a long click until 800 ms later, so the up that ends the long press does not
     * toggle.
     */
    private boolean mLongClick = false;


    public SwitchButton(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public SwitchButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SwitchButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private Drawable getBackgroundDrawable(int status) {
        return mDrawableArray.get(status);
    }

    private void initDrawable(int mode) {
        Drawable drawableLight;
        Drawable drawableNormal;
        Drawable drawableDisable;
        Drawable drawablePress;
        switch (mode) {
            case MODE_1:
                drawableLight = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k1_light);
                drawableNormal = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k1_nor);
                drawableDisable = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k1_dis);
                drawablePress = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k1_pre);
                break;

            case MODE_2:
                drawableLight = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k2_light);
                drawableNormal = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k2_nor);
                drawableDisable = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k2_dis);
                drawablePress = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k2_pre);
                break;

            case MODE_3:
                drawableLight = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k3_light);
                drawableNormal = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k3_nor);
                drawableDisable = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k3_dis);
                drawablePress = ContextCompat.getDrawable(getContext(), R.drawable.img_switch_k3_pre);
                break;

            default:
                drawableLight = null;
                drawableNormal = null;
                drawableDisable = null;
                drawablePress = null;
                break;
        }
        // Keys are appended in ascending order 1 to 4; init only passes modes 1 to 3, so the null
        // set of the default branch is not reached from there.
        mDrawableArray.append(STATUS_LIGHT, drawableLight);
        mDrawableArray.append(STATUS_NORMAL, drawableNormal);
        mDrawableArray.append(STATUS_DISABLE, drawableDisable);
        mDrawableArray.append(STATUS_PRESS, drawablePress);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        View view = View.inflate(context, R.layout.layout_switch_button, this);
        mButton = view.findViewById(R.id.btn);
        mIcon = view.findViewById(R.id.iv_power);
        mTvRoom = view.findViewById(R.id.tv_room);
        mTvDeviceName = view.findViewById(R.id.tv_device_name);
        // The listener only changes the look and returns this layout's own onTouchEvent result,
        // not the button's; while that is false the button still runs its own handling, including
        // its click listeners.
        mButton.setOnTouchListener((v, event) -> {
            if (mInitMod && isEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setStatus(STATUS_PRESS);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!mLongClick) {
                            // Toggles from the stored status, so a press started while lit ends as
                            // normal, and one started while normal ends lit.
                            setStatus(mCurrentStatus == STATUS_LIGHT ? STATUS_NORMAL : STATUS_LIGHT);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Re-applies the stored status, replacing the pressed background.
                        setStatus(mCurrentStatus);
                        break;
                }
            }
            return super.onTouchEvent(event);
        });
    }

    public void init(int mode, String tag) {
        // Modes outside 1 to 3, and any call after the first, are ignored; the tile starts
        // disabled and needs setDisable(false) or setStatus to react.
        if (mode >= 1 && mode <= 3 && !mInitMod) {
            this.mInitMod = true;
            mTag = tag;
            initDrawable(mode);
            setStatus(STATUS_DISABLE);
        }
    }

    /**
     * 设置打开和关闭时的图标
     *
     * @param pair
     */
    public void setButtonIconDrawablePair(Pair<Drawable, Drawable> pair, boolean on) {
        if (pair == null) {
            this.mOnDrawable =  null;
            this.mOffDrawable = null;
            mIcon.setImageDrawable(null);
            return;
        }
        // The pair is kept for later switches between STATUS_LIGHT and STATUS_NORMAL; on only
        // picks the icon shown now.
        Drawable onDrawable = pair.first, offDrawable = pair.second;
        this.mOnDrawable =  onDrawable;
        this.mOffDrawable = offDrawable;
        mIcon.setImageDrawable(on ? onDrawable : offDrawable);
    }

    public void setButtonIconVisible(int visibility) {
        mIcon.setVisibility(visibility);
    }

    public void setButtonOnClickListener(OnClickListener listener){
        mButton.setOnClickListener((v) -> {
            // Disabling only calls setEnabled on this layout, which leaves mButton enabled, so
            // taps in the disabled status are dropped here.
            if (STATUS_DISABLE == mCurrentStatus)
                return;
            listener.onClick(v);
        });
    }

    public void setButtonOnLongClickListener(@NonNull OnLongClickListener listener) {
        mButton.setOnLongClickListener(v -> {
            mLongClick = true;
            // After 800 ms the stored status is re-applied, replacing the pressed background left
            // by the skipped up, and toggling is allowed again.
            postDelayed(() -> {
                setStatus(mCurrentStatus);
                mLongClick = false;
            }, 800L);
            return listener.onLongClick(v);
        });
    }

    public void setDeviceName(String name) {
        mTvDeviceName.setText(name);
    }

    public void setDeviceNameVisible(int visibility) {
        mTvDeviceName.setVisibility(visibility);
    }

    public void setDisable(boolean isDisable) {
        int status = mCurrentStatus;
        // Nothing changes when already in the requested state; e.g. setDisable(false) while lit
        // keeps the light status, and leaving the disabled status always goes to normal.
        if ((status == STATUS_DISABLE && isDisable) || (status != STATUS_DISABLE && !isDisable)) {
            return;
        }
        setStatus(isDisable ? STATUS_DISABLE : STATUS_NORMAL);
    }

    public void setRoomName(String name) {
        this.mTvRoom.setText(name);
    }

    public void setRoomVisible(int visibility) {
        mTvRoom.setVisibility(visibility);
    }

    public void setStatus(int status) {
        if (!mInitMod)
            return;
        Log.i(TAG, mTag + " : set status - " + status);
        if (status != STATUS_PRESS) {
            mCurrentStatus = status;
        }
        // Also sets this layout's enabled flag, which the touch listener checks; STATUS_PRESS
        // keeps it enabled.
        setEnabled(status != STATUS_DISABLE);
        Drawable background = null;
        switch (status) {
            case STATUS_DISABLE:
                background = getBackgroundDrawable(STATUS_DISABLE);
                break;
            case STATUS_PRESS:
                background = getBackgroundDrawable(STATUS_PRESS);
                break;
            case STATUS_LIGHT:
                background = getBackgroundDrawable(STATUS_LIGHT);
                // Only the lit and normal statuses change the icon; disabled and pressed keep the
                // icon last set.
                mIcon.setImageDrawable(this.mOnDrawable);
                break;

            case STATUS_NORMAL:
                background = getBackgroundDrawable(STATUS_NORMAL);
                mIcon.setImageDrawable(this.mOffDrawable);
                break;
        }
        // A status outside the four constants leaves background null, so the button's background
        // is cleared.
        mButton.setBackground(background);
    }

}
