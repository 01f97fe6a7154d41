/*
 * Runs a countdown-timer screen for one device: the user picks a preset minute value from a
 * two-column grid, then starts, pauses, resumes or cancels the timer through TimerManager, and a
 * TimerProgress view mirrors the countdown. The intent supplies the device id, the preset list and
 * whether a timer is already running; DeviceManager then restores the running or paused state.
 * Long-pressing a preset opens a selection mode with a bottom menu to edit or delete presets, and
 * each change to the list is pushed to the device. When the countdown stops, a ringtone plays and
 * a confirm button replaces the controls until the user or a rollback countdown returns to the
 * list.
 */
package com.meizu.smarthome.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.transition.AutoTransition;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.transition.Visibility;

import com.meizu.smarthome.R;
import com.meizu.smarthome.adapter.TimerAdapter;
import com.meizu.smarthome.bean.status.TimerState;
import com.meizu.smarthome.dialog.TimerDialog;
import com.meizu.smarthome.manager.DeviceManager;
import com.meizu.smarthome.manager.TimerManager;
import com.meizu.smarthome.util.CountDownTimer;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.RingtonePlayer;
import com.meizu.smarthome.util.ToastUtils;
import com.meizu.smarthome.view.AppRecyclerView;
import com.meizu.smarthome.view.BottomMenuLayout;
import com.meizu.smarthome.view.TimerProgress;

import flyme.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("LogNotTimber")
public class TimerActivity extends BaseActivity {

    private static final String TAG = "TimerActivity";

    private static final String KEY_DEVICE_ID = "device_id";

    private static final String KEY_TIMER_LIST = "timer_list";

    private static final String KEY_HAS_TIMER = "has_timer";

    /**
     * Every device callback is created through this reference and receives the activity as its
     * first argument.
     */
    private final LivedRef<TimerActivity> mLivedRef = new LivedRef<>(this);

    private String mDeviceId;

    private ConstraintLayout mRootView;

    private AppRecyclerView mRecyclerView;

    private TimerAdapter mAdapter;

    private GridLayoutManager mLayoutManager;

    private ViewGroup mTimerSelectLayout;

    private ViewGroup mTimerProgressLayout;

    private ViewGroup mBtnCancel;

    private ViewGroup mBtnTimerControl;

    private Button mBtnConfirm;

    private ViewGroup mMenuContainer;

    private TextView mTvEditTip;

    private TextView mTvTimerControl;

    private TimerProgress mTimerProgress;

    private MenuItem mMenuDone;

    private BottomMenuLayout mBottomMenuLayout;

    private Dialog mAddTimerDialog;

    private Dialog mDeleteTimerDialog;

    private boolean mHasTimer;

    /**
     * Holds the preset list last accepted by the device. saveTimerList replaces it only on
     * success, so onEditFinish compares the edited list against this one.
     */
    private List<Integer> mTimerList;

    private RingtonePlayer mPlayer;

    /**
     * True from the moment the countdown reaches STOP until backToTimerList. While true,
     * updateBtnStatus shows only the confirm button.
     */
    private boolean mShowEndTip;

    private CountDownTimer mRollbackTimer;

    /**
     * Tracks whether the soft keyboard was judged visible on the previous layout pass, so that
     * onEditFinish runs only on a change from visible to hidden.
     */
    private final AtomicBoolean mIsSoftInputVisible = new AtomicBoolean();

    /**
     * Order matters: initView reads the extras loaded by initData, and initTimerState needs the
     * progress view and buttons that initView binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        setActionBar(getString(R.string.txt_timer));
        initData();
        initView();
        initTimerState();
        addKeyBoardShowListener();
    }

    /**
     * The done item is tinted over its whole title with the themed colour. It stays hidden until
     * showSelectionMenu turns selection mode on. The title is taken from the menu's first item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        mMenuDone = menu.findItem(R.id.menu_done);
        SpannableString spanString = new SpannableString(menu.getItem(0).getTitle().toString());
        spanString.setSpan(new ForegroundColorSpan(getColor(R.color.color_themed)), 0, spanString.length(), 0);
        mMenuDone.setTitle(spanString);
        mMenuDone.setVisible(false);
        return true;
    }

    /**
     * Releases everything that could outlive the screen: pending rollback, both dialogs and the
     * ringtone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLivedRef.clear();
        removeRollbackTimer();
        if (mAddTimerDialog != null) {
            mAddTimerDialog.dismiss();
            mAddTimerDialog = null;
        }
        if (mDeleteTimerDialog != null) {
            mDeleteTimerDialog.dismiss();
            mDeleteTimerDialog = null;
        }

        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.menu_done) {
            // The done item leaves selection mode and hides the bottom menu with animation.
            showSelectionMenu(false, true);
        }
        return true;
    }

    /**
     * A missing intent is replaced by an empty one, so the extras fall back to a null device id,
     * false for the running flag, and a null list.
     */
    private void initData() {
        Intent intent = getIntent() == null ? new Intent() : getIntent();
        mDeviceId = intent.getStringExtra(KEY_DEVICE_ID);
        mHasTimer = intent.getBooleanExtra(KEY_HAS_TIMER, false);
        mTimerList = intent.getIntegerArrayListExtra(KEY_TIMER_LIST);
    }

    private void initView() {
        mRootView = findViewById(R.id.root);
        mTimerSelectLayout = findViewById(R.id.ll_timer_select);
        mTimerProgressLayout = findViewById(R.id.fl_timer_progress);
        mBtnCancel = findViewById(R.id.cv_cancel);
        mBtnTimerControl = findViewById(R.id.cv_control);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        mMenuContainer = findViewById(R.id.menu_container);

        mTvEditTip = findViewById(R.id.tv_edit_tip);
        mTvTimerControl = findViewById(R.id.tv_start_or_pause);
        mTimerProgress = findViewById(R.id.progress_timer);

        mRecyclerView = findViewById(R.id.rcl_timer_list);
        mAdapter = new TimerAdapter();
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setData(mTimerList);
        mAdapter.setOnItemListener(new TimerAdapter.OnItemListener() {
            @Override
            public void onItemClick() {
                updateBtnStatus();
            }

            @Override
            public void onItemLongClick() {
                showSelectionMenu(true, true);
            }

            @Override
            public void onCheckedChanged() {
                updateMenu();
            }

            @Override
            public void onAddTimerClick() {
                showAddTimerDialog();
            }
        });

        // Both buttons start disabled; updateBtnStatus enables them once a preset is chosen or a
        // timer is running.
        mBtnCancel.setEnabled(false);
        mBtnCancel.setOnClickListener(v -> cancelTimer());
        mBtnTimerControl.setEnabled(false);
        mBtnTimerControl.setOnClickListener(v -> timerControl());
        mBtnConfirm.setOnClickListener(v -> backToTimerList());

        // This is an early guess taken from the intent: with a timer running, the progress layout
        // and the Pause label show before the device state has loaded.
        mTvEditTip.setVisibility(mHasTimer ? View.INVISIBLE : View.VISIBLE);
        mTimerSelectLayout.setVisibility(mHasTimer ? View.INVISIBLE : View.VISIBLE);
        mTimerProgressLayout.setVisibility(mHasTimer ? View.VISIBLE : View.INVISIBLE);
        mTvTimerControl.setText(getString(mHasTimer ? R.string.pause : R.string.start));

        // Only the STOP state triggers the end sequence of tip, ringtone and rollback. Every state
        // change refreshes the buttons.
        mTimerProgress.setOnTimerListener(state -> {
            Log.i(TAG, "onTimerStateChange: " + state.name());
            boolean isEnd = state == TimerProgress.STATE.STOP;
            if (isEnd) {
                mShowEndTip = true;
                playRingtone();
                addRollbackTimer();
            }
            updateBtnStatus();
        });
    }

    /**
     * The stamps are compared against the current time in seconds, so they are treated as epoch
     * seconds. For a running timer with end 1000 at now 940, 60 seconds remain; once past the end,
     * Math.max clamps this to 0. For a paused timer with end 1000 and pause 880, 120 seconds
     * remain, and the view starts and then pauses at that point.
     */
    private void initTimerState() {
        if (!mHasTimer) {
            return;
        }
        DeviceManager.getDeviceInfo(mDeviceId, mLivedRef.createOneshotAction1((timerActivity, deviceInfo) -> {
            if ((deviceInfo != null) && deviceInfo.status != null) {
                long timerEndStamp = deviceInfo.status.timerEndStamp;
                long timerPauseStamp = deviceInfo.status.timerPauseStamp;
                int timerGear = deviceInfo.status.timerGear;
                if ((TimerState.STARTED == deviceInfo.status.timerState) && (timerEndStamp > 0) && (timerGear > 0)) {
                    long timerEnd = timerEndStamp;
                    long endTime = Math.max(0, timerEnd - (System.currentTimeMillis() / 1000));
                    int currentSecond = Long.valueOf(endTime).intValue();
                    Log.i(TAG, "cur running timer: " + currentSecond);
                    mTimerProgress.startTimer(currentSecond, timerGear);
                } else if (TimerState.PAUSED == deviceInfo.status.timerState) {
                    long timerPause = timerPauseStamp;
                    int currentSecond = Long.valueOf(timerEndStamp - timerPause).intValue();
                    Log.i(TAG, "cur paused timer: " + currentSecond);
                    mTimerProgress.startTimer(currentSecond, timerGear);
                    mTimerProgress.pauseTimer();
                }
                updateBtnStatus();

            }

        }));
    }

    /**
     * STOP is handled like PREPARE, so after a finished countdown the control button starts a new
     * run from the chosen preset.
     */
    private void timerControl() {
        TimerProgress.STATE state = mTimerProgress.getState();
        if (state == TimerProgress.STATE.PREPARE || state == TimerProgress.STATE.STOP) {
            startTimer();
        } else if (state == TimerProgress.STATE.START) {
            pauseTimer();
        } else if (state == TimerProgress.STATE.PAUSE) {
            resumeTimer();
        }
    }

    /**
     * The chosen preset is in minutes and the progress view counts in seconds, so 5 becomes 300. A
     * result of 0 means the device accepted the command; any other code is shown as an error tip
     * and leaves the view unchanged.
     */
    private void startTimer() {
        final int minute = mAdapter.getChooseItem();
        TimerManager.start(mDeviceId, minute, mLivedRef.createOneshotAction1((timerActivity, integer) -> {
            if (integer == 0) {
                setTimerProgressVis(true);
                mTimerProgress.startTimer(minute * 60);
                updateBtnStatus();
            } else {
                ToastUtils.showErrorTip(TimerActivity.this, integer);
            }
        }));

    }

    /**
     * As with the other commands, the local progress changes only after the device returns 0.
     */
    private void resumeTimer() {
        TimerManager.resume(mDeviceId, mLivedRef.createOneshotAction1((timerActivity, integer) -> {
            if (integer == 0) {
                mTimerProgress.resumeTimer();
                updateBtnStatus();
            } else {
                ToastUtils.showErrorTip(TimerActivity.this, integer);
            }
        }));
    }

    private void pauseTimer() {
        TimerManager.pause(mDeviceId, mLivedRef.createOneshotAction1((timerActivity, integer) -> {
            if (integer == 0) {
                mTimerProgress.pauseTimer();
                updateBtnStatus();
            } else {
                ToastUtils.showErrorTip(TimerActivity.this, integer);
            }
        }));
    }

    /**
     * On success the progress layout is swapped back for the preset grid before the view is reset.
     */
    private void cancelTimer() {
        TimerManager.cancel(mDeviceId, mLivedRef.createOneshotAction1((timerActivity, integer) -> {
            if (integer == 0) {
                setTimerProgressVis(false);
                mTimerProgress.cancelTimer();
                updateBtnStatus();
            } else {
                ToastUtils.showErrorTip(TimerActivity.this, integer);
            }
        }));
    }

    /**
     * Swaps the progress layout against the preset grid and edit tip as one 100 ms delayed
     * transition. The visibilities are set through a ConstraintSet applied to the root, so the
     * constraint layout and the transition both see the change.
     */
    private void setTimerProgressVis(boolean show) {
        TransitionSet set = new AutoTransition();
        Visibility fade = new Fade();
        fade.setMode(Visibility.MODE_OUT);
        set.addTransition(fade);
        set.setDuration(100);
        TransitionManager.beginDelayedTransition(mRootView, set);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mRootView);
        constraintSet.setVisibility(mTimerProgressLayout.getId(), show ? View.VISIBLE : View.INVISIBLE);
        constraintSet.setVisibility(mTimerSelectLayout.getId(), show ? View.INVISIBLE : View.VISIBLE);
        constraintSet.setVisibility(mTvEditTip.getId(), show ? View.INVISIBLE : View.VISIBLE);
        constraintSet.applyTo(mRootView);
    }

    /**
     * Recomputes the label, enabled state, visibility and position of the buttons from the
     * progress state, the chosen preset and mShowEndTip. It is called after every state change.
     */
    private void updateBtnStatus() {

        TimerProgress.STATE state = mTimerProgress.getState();

        String controlText;
        switch (state) {
            case START:
                controlText = getString(R.string.pause);
                break;
            case PAUSE:
                controlText = getString(R.string.txt_continue);
                break;
            case PREPARE:
            case STOP:
            default:
                controlText = getString(R.string.start);
        }
        mTvTimerControl.setText(controlText);

        boolean choose = mAdapter.getChooseItem() > 0;
        boolean start = state == TimerProgress.STATE.START;
        boolean pause = state == TimerProgress.STATE.PAUSE;

        // The control button works when a preset is chosen or a timer is running or paused;
        // otherwise it stays at half opacity.
        boolean enableCtrl = choose || start || pause;
        boolean enableCancel = mTimerProgress.getState() == TimerProgress.STATE.START || mTimerProgress.getState() == TimerProgress.STATE.PAUSE;
        mBtnTimerControl.setEnabled(enableCtrl);
        mBtnTimerControl.setAlpha(enableCtrl ? 1.0F : 0.5F);
        mBtnCancel.setEnabled(enableCancel);
        // A disabled cancel button gets alpha 0, so it is invisible but still occupies its slot in
        // the layout.
        mBtnCancel.setAlpha(enableCancel ? 1F : 0F);

        mBtnTimerControl.setVisibility(mShowEndTip ? View.INVISIBLE : View.VISIBLE);
        mBtnCancel.setVisibility(mShowEndTip ? View.INVISIBLE : View.VISIBLE);
        mBtnConfirm.setVisibility(mShowEndTip ? View.VISIBLE : View.INVISIBLE);

        final ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(mRootView);
        // With cancel available, the control button sits to the right of the v_guide anchor and
        // cancel to its left. Otherwise both are centred on the guide and overlap, with cancel
        // transparent.
        if (enableCancel) {

            constraintSet.clear(mBtnTimerControl.getId(), ConstraintSet.START);
            constraintSet.clear(mBtnTimerControl.getId(), ConstraintSet.END);

            constraintSet.clear(mBtnCancel.getId(), ConstraintSet.START);
            constraintSet.clear(mBtnCancel.getId(), ConstraintSet.END);

            constraintSet.connect(mBtnTimerControl.getId(), ConstraintSet.START, R.id.v_guide, ConstraintSet.END);
            constraintSet.connect(mBtnCancel.getId(), ConstraintSet.END, R.id.v_guide, ConstraintSet.START);
        } else {
            constraintSet.connect(mBtnTimerControl.getId(), ConstraintSet.START, R.id.v_guide, ConstraintSet.START);
            constraintSet.connect(mBtnTimerControl.getId(), ConstraintSet.END, R.id.v_guide, ConstraintSet.END);

            constraintSet.connect(mBtnCancel.getId(), ConstraintSet.START, R.id.v_guide, ConstraintSet.START);
            constraintSet.connect(mBtnCancel.getId(), ConstraintSet.END, R.id.v_guide, ConstraintSet.END);
        }
        constraintSet.applyTo(mRootView);

    }

    /**
     * Both list edits update the adapter first and then send the whole list to the device.
     */
    private void addTimer(int minute) {
        mAdapter.addTimer(minute);
        saveTimerList();
    }

    private void deleteTimer() {
        mAdapter.deleteTimer();
        saveTimerList();
    }

    /**
     * Any earlier rollback is cancelled first, so only one countdown can be pending. When
     * start(60) finishes, the effect is the same as pressing confirm.
     */
    private void addRollbackTimer() {
        removeRollbackTimer();
        mRollbackTimer = new CountDownTimer() {
            @Override
            public void onTick(int second) {
            }

            @Override
            public void onFinish() {
                backToTimerList();
            }
        };
        mRollbackTimer.start(60);
    }

    /**
     * Clears the end tip before updateBtnStatus, so the control buttons come back. It also
     * silences the ringtone and drops any pending rollback; this runs from both confirm and the
     * rollback finish.
     */
    private void backToTimerList() {
        mShowEndTip = false;
        setTimerProgressVis(false);
        updateBtnStatus();
        stopRingtone();
        removeRollbackTimer();
    }

    private void removeRollbackTimer() {
        if (mRollbackTimer != null) {
            mRollbackTimer.cancel();
            mRollbackTimer = null;
        }
    }

    private void saveTimerList() {
        List<Integer> list = mAdapter.getData();

        TimerManager.timerSet(mDeviceId, list,
                mLivedRef.createOneshotAction1((timerActivity, integer) -> {
                    if (integer == 0) {
                        mTimerList = list;
                    } else {
                        ToastUtils.showErrorTip(TimerActivity.this, integer);
                    }
                }));
    }

    /**
     * Edit needs exactly one checked preset. Delete needs at least one checked preset and more
     * than one preset in total, so with a single preset delete stays disabled. The menu may not
     * exist yet when the check changes, hence the null guard.
     */
    private void updateMenu() {
        int checkCount = mAdapter.getCheckedCount();
        int totalCount = mAdapter.getTotalCount();
        Log.i(TAG, "updateMenu, checked count=" + checkCount + ", total timer count=" + totalCount);
        if (mBottomMenuLayout != null) {
            mBottomMenuLayout.setMenuEnabled(R.id.menu_edit_timer, checkCount == 1);
            mBottomMenuLayout.setMenuEnabled(R.id.menu_delete_timer, checkCount > 0 && totalCount > 1);
        }
    }

    /**
     * A negative checked position means nothing is checked, so nothing is edited. Selection mode
     * is left first so the item shows its editable form.
     */
    private void editTimer() {
        int index = mAdapter.getCheckedPos();
        if (index < 0) {
            return;
        }
        showSelectionMenu(false, true);
        updateBtnStatus();
        mLayoutManager.scrollToPosition(index);
        // The 100 ms delay lets the scroll lay the item out before it is looked up. If it is still
        // off screen, the edit is dropped. The item's click listeners are removed so taps reach
        // the text field, and the cursor is placed at the end of the text.
        mRootView.postDelayed(() -> {
            View view = mLayoutManager.findViewByPosition(index);
            if (view == null) {
                return;
            }
            EditText editText = view.findViewById(R.id.ed_timer);
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            editText.setCursorVisible(true);
            editText.setFocusable(true);
            editText.setTextIsSelectable(true);
            editText.setSelection(editText.getText().toString().length());
            editText.requestFocus();
        }, 100);
    }

    /**
     * Applies selection mode to the adapter, the done item, the control buttons and the bottom
     * menu together. Cancel reappears on leaving selection mode only while a timer is running or
     * paused.
     */
    private void showSelectionMenu(boolean selection, boolean anim) {
        Log.i(TAG, "showSelectionMenu : show=" + selection + ", anim=" + anim);
        boolean enableCancel = !selection && (mTimerProgress.getState() == TimerProgress.STATE.START || mTimerProgress.getState() == TimerProgress.STATE.PAUSE);
        mAdapter.setSelectMode(selection);
        mMenuDone.setVisible(selection);
        mBtnCancel.setVisibility(enableCancel ? View.VISIBLE : View.INVISIBLE);
        mBtnTimerControl.setVisibility(selection ? View.INVISIBLE : View.VISIBLE);
        mTvEditTip.setVisibility(selection ? View.INVISIBLE : View.VISIBLE);
        if (selection) {
            // The bottom menu is built lazily once per selection session. Hiding it sets the field
            // to null, so the next long press builds a fresh one.
            if (mBottomMenuLayout == null) {
                mBottomMenuLayout = new BottomMenuLayout(this);
                mBottomMenuLayout.setBackgroundResource(android.R.color.white);
                mBottomMenuLayout.show(mMenuContainer, anim, new BottomMenuLayout.MenuCallback() {
                    @Override
                    public boolean onCreateMenu(MenuInflater menuInflater, Menu menu) {
                        menuInflater.inflate(R.menu.menu_timer, menu);
                        return menu.hasVisibleItems();
                    }

                    @Override
                    public void onMenuItemClick(MenuItem menuItem) {
                        Log.i(TAG, "onMenuItemClick: " + menuItem.getTitle());
                        int itemId = menuItem.getItemId();
                        if (itemId == R.id.menu_edit_timer) {
                            editTimer();
                        } else if (itemId == R.id.menu_delete_timer) {
                            showDeleteTimerDialog();
                        }
                    }
                });
            }
        } else {
            if (mBottomMenuLayout != null) {
                mBottomMenuLayout.hide(anim);
                mBottomMenuLayout = null;
            }
        }
    }

    /**
     * A dialog already on screen blocks a second one. The current presets are passed to the
     * dialog.
     */
    private void showAddTimerDialog() {
        if (mAddTimerDialog != null && mAddTimerDialog.isShowing()) {
            return;
        }
        List<Integer> existList = mAdapter.getData();
        TimerDialog.Param param = new TimerDialog.Param();
        param.setTitle(getString(R.string.txt_add_timer))
                .setExistTimerList(existList);
        // On confirm, selection mode is left before the new preset is added and saved.
        mAddTimerDialog = TimerDialog.show(this, param, (confirm, timerMin) -> {
            if (confirm) {
                showSelectionMenu(false, true);
                addTimer(timerMin);
            }
        });
    }

    /**
     * Deletion removes the adapter's checked items only after the user confirms, then leaves
     * selection mode.
     */
    private void showDeleteTimerDialog() {
        if (mDeleteTimerDialog != null && mDeleteTimerDialog.isShowing()) {
            return;
        }
        mDeleteTimerDialog = new AlertDialog.Builder(this, R.style.AppAlertDialog)
                .setTitle(getString(R.string.txt_delete_timer))
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    deleteTimer();
                    showSelectionMenu(false, true);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The player is created on first use and reused for later finishes.
     */
    private void playRingtone() {
        if (mPlayer == null) {
            mPlayer = new RingtonePlayer(this);
        }
        mPlayer.play();
    }

    private void stopRingtone() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Builds the launch intent with the same keys that initData reads back.
     */
    public static Intent makeIntent(Context context, String deviceId, ArrayList<Integer> timerList, boolean hasTimer) {
        return new Intent(context, TimerActivity.class)
                .putExtra(KEY_DEVICE_ID, deviceId)
                .putExtra(KEY_TIMER_LIST, timerList)
                .putExtra(KEY_HAS_TIMER, hasTimer);
    }

    public void addKeyBoardShowListener() {
        final View decorView = getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener mKeyBoardListener;
        // The keyboard is judged from the gap between the root height and the bottom of the
        // visible frame. With a height of 2400 and a bottom of 2400, the gap is 0 and counts as
        // hidden; with a bottom of 1500, the gap is 900 and counts as shown. Gaps under 200 px
        // count as hidden.
        mKeyBoardListener = () -> {
            try {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int height = decorView.getRootView().getHeight();
                int diff = height - r.bottom;
                if (diff < 200) {
                    if (mIsSoftInputVisible.getAndSet(false)) { // 从显示状态切换到隐藏状态
                        onEditFinish();
                    }
                } else {
                    mIsSoftInputVisible.getAndSet(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(mKeyBoardListener);//全局View布局变化监听

    }

    /**
     * Runs when the keyboard closes after in-place editing. It sorts and redraws the presets,
     * then, if the count is unchanged, chooses the first value missing from the last saved list.
     * For example, old [5, 10, 30] with 10 edited to 15 sorts to [5, 15, 30], and index 1 becomes
     * the chosen preset. The list is saved afterwards in every case.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void onEditFinish() {
        mRecyclerView.clearFocus();
        mAdapter.sortTimer();
        mAdapter.notifyDataSetChanged();
        List<Integer> curList = mAdapter.getData();
        if (curList.size() == mTimerList.size()) {
            for (int i = 0; i < curList.size(); i++) {
                int timer = curList.get(i);
                if (!mTimerList.contains(timer)) {
                    mAdapter.setChooseItem(i);
                    updateBtnStatus();
                    break;
                }
            }
        }
        saveTimerList();
    }

}
