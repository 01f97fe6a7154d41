/*
 * Presents the DVD remote's button panel: taps become integer key codes for an OnViewListener, and
 * setKeyEnable enables or dims buttons by the same codes. onCreate inflates the layout into the
 * parent, routes every button to onClick, and adds a press-scale animation to the play/pause,
 * rewind and forward buttons. Besides single buttons, setKeyEnable also toggles the container
 * around the volume pair and the one around the track pair. So the last call for either key of a
 * pair decides that container's state. The listener and the inflated root are the only state, and
 * setKeyEnable does nothing before onCreate. AutoService lists the class as an
 * IIrDvdControlComponent provider for ServiceLoader.
 */
package com.meizu.smarthome.biz.ir.component.control.dvd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.auto.service.AutoService;
import com.meizu.smarthome.R;
import com.meizu.smarthome.biz.ir.base.control.BaseIrControlComponent;
import com.meizu.smarthome.biz.ir.base.control.IIrControlComponent;
import com.meizu.smarthome.biz.ir.bean.RemoteKey;

@AutoService(IIrDvdControlComponent.class)
public class IrDvdControlComponent extends BaseIrControlComponent implements IIrDvdControlComponent, View.OnClickListener {
    /**
     * Receives click events; while null, taps and forwarded extra keys are dropped.
     */
    private OnViewListener mListener;
    /**
     * Holds what inflate returned in onCreate; null before that, making setKeyEnable a no-op.
     */
    private View mRoot;


    /**
     * Mirrors a key's enabled state onto the container shared with its partner key, so the last
     * call wins: setKeyEnable(809, false) followed by setKeyEnable(810, true) leaves v_vol_control
     * enabled at full opacity. Assumes mRoot is non-null, which setKeyEnable checks before
     * calling; codes outside the two pairs change nothing here.
     */
    private void changeViewGroupEnableIfNeed(int key, boolean enable) {
        // volume up / down
        if (809 == key || 810 == key) {
            View volControlCfl = mRoot.findViewById(R.id.v_vol_control);
            // The two code pairs cannot both match, so returning here only skips this container.
            if (volControlCfl == null) {
                return;
            }
            volControlCfl.setEnabled(enable);
            volControlCfl.setAlpha(enable ? 1f : 0.5f);
        }
        // track previous / next
        if (830 == key || 831 == key) {
            View trackControlCfl = mRoot.findViewById(R.id.track_cfl);
            if (trackControlCfl == null) {
                return;
            }
            trackControlCfl.setEnabled(enable);
            trackControlCfl.setAlpha(enable ? 1f : 0.5f);
        }

    }


    /**
     * Grows the view to 1.1 times its size over 100 ms on press and shrinks it back on release or
     * cancel. The listener returns false, so the touch is not consumed and the view's click
     * listener still reaches onClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setScaleListener(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration( 100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration( 100).start();
                    break;
                default:
                    break;
            }
            return false;
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // Returning here also skips haptic feedback, so a tap without a listener has no effect.
        if (mListener == null) return;
        // Stays -1 only for a view with no case; every view wired in onCreate except v_more has
        // one, and v_more returns before the switch.
        int key = -1;
        if (v.getId() == R.id.v_more) {
            mListener.onExtraButtonClick();
            return;
        }
        // IR base key codes
        switch (v.getId()) {
            case R.id.v_power:
                key = 800;
                break;
            case R.id.v_vol_up:
                key = 809;
                break;
            case R.id.v_vol_down:
                key = 810;
                break;
            case com.meizu.smarthome.ir.R.id.v_ok:
                key = 817;
                break;
            case com.meizu.smarthome.ir.R.id.v_top:
                key = 818;
                break;
            case com.meizu.smarthome.ir.R.id.v_bottom:
                key = 819;
                break;
            case com.meizu.smarthome.ir.R.id.v_left:
                key = 820;
                break;
            case com.meizu.smarthome.ir.R.id.v_right:
                key = 821;
                break;
            case R.id.v_slip_top:
                key = 830;
                break;
            case R.id.v_slip_bottom:
                key = 831;
                break;
            case R.id.iv_play_pause:
                key = 826;
                break;
            case R.id.v_rewind:
                key = 825;
                break;
            case R.id.v_forward:
                key = 824;
                break;
        }
        // Feedback fires before the listener is told, for every code that reaches this point.
        performHapticFeedback(v);
        mListener.onBaseKeyClick(key);
    }

    @Override
    public void onCreate(Context context, ViewGroup parent) {
        super.onCreate(context, parent);
        // With attachToRoot true, inflate returns parent itself, so view and later mRoot are the
        // parent group and every findViewById searches all of it.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_component_ir_ctrl_dvd, parent, true);
        view.findViewById(R.id.v_power).setOnClickListener(this);
        view.findViewById(R.id.v_more).setOnClickListener(this);
        view.findViewById(R.id.iv_play_pause).setOnClickListener(this);
        view.findViewById(R.id.v_forward).setOnClickListener(this);
        view.findViewById(R.id.v_rewind).setOnClickListener(this);
        view.findViewById(R.id.v_slip_bottom).setOnClickListener(this);
        view.findViewById(R.id.v_slip_top).setOnClickListener(this);
        view.findViewById(R.id.v_vol_up).setOnClickListener(this);
        view.findViewById(R.id.v_vol_down).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_ok).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_top).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_bottom).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_left).setOnClickListener(this);
        view.findViewById(com.meizu.smarthome.ir.R.id.v_right).setOnClickListener(this);
        // These are touch listeners, so they work alongside the click listeners set above rather
        // than replacing them.
        setScaleListener(view.findViewById(R.id.iv_play_pause));
        setScaleListener(view.findViewById(R.id.v_rewind));
        setScaleListener(view.findViewById(R.id.v_forward));
        mRoot = view;
    }

    @Override
    protected void onExtraKeyClick(RemoteKey remoteKey) {
        if (mListener != null) mListener.onExtraKeyClick(remoteKey);
    }

    @Override
    public void setOnViewListener(OnViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setEnable(boolean enable) {

    }

    @Override
    public void setKeyEnable(int key, boolean enable) {
        // Ignored before onCreate.
        if (mRoot == null) return;
        View view = null;
        switch (key) {
            case 817:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_ok);
                break;
            case 818:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_top);
                break;
            case 819:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_bottom);
                break;
            case 820:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_left);
                break;
            case 821:
                view = mRoot.findViewById(com.meizu.smarthome.ir.R.id.v_right);
                break;
            case 800:
                view = mRoot.findViewById(R.id.v_power);
                break;
            case 809:
                view = mRoot.findViewById(R.id.v_vol_up);
                break;
            case 810:
                view = mRoot.findViewById(R.id.v_vol_down);
                break;
            case 826:
                view = mRoot.findViewById(R.id.iv_play_pause);
                break;
            case 825:
                view = mRoot.findViewById(R.id.v_rewind);
                break;
            case 824:
                view = mRoot.findViewById(R.id.v_forward);
                break;
            case 830:
                view = mRoot.findViewById(R.id.v_slip_top);
                break;
            case 831:
                view = mRoot.findViewById(R.id.v_slip_bottom);
                break;
            default:
                break;
        }
        // Unknown codes leave view null, and returning here also skips the container update.
        if (view == null) return;
        view.setEnabled(enable);
        // Dimmed to half opacity when disabled; e.g. setKeyEnable(826, false) disables
        // iv_play_pause and sets its alpha to 0.5.
        view.setAlpha(enable ? 1f : 0.5f);
        // Runs after the single button, so the pair's container ends in the same state as the key
        // just set.
        changeViewGroupEnableIfNeed(key, enable);
    }
}
