/*
 * Base class for a tab page hosted in an activity. The host drives it through the final perform
 * methods. Each is guarded by a flag, so the matching on callback fires only on a real state
 * change; subclasses override those callbacks. The class also carries a shared login flow: login
 * checks policy consent, and realLogin starts account login with a one-second follow-up check.
 * onResume then retries through autoLoginOrLogout if that check sent the user to the account
 * center.
 */
package com.meizu.smarthome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.meizu.smarthome.compose.ComposeActivity;
import com.meizu.smarthome.compose.ComposePageType;
import com.meizu.smarthome.manager.FlymeAccountManager;
import com.meizu.smarthome.policy.PolicyHelper;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.LogUtil;
import com.meizu.smarthome.util.SysAuthHelper;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public abstract class TabViewContainer {

    private static final String TAG = "SM_TabViewContainer";

    private Activity mActivity;
    private View mView;
    private boolean mStarted;
    private boolean mResumed;
    private boolean mSelected;
    /**
     * Callbacks for the policy dialog are created from this ref, which onDestroy clears.
     */
    private LivedRef<TabViewContainer> mLiveRef = new LivedRef<>(this);
    private Dialog mPolicyDialog;
    /**
     * True from the start of a login until either the login callback or the one-second timer
     * resets it, so taps in between start no second login.
     */
    private boolean mIsLoggingIn;
    /**
     * Set when the timer sends the user to the account center; the next onResume consumes it and
     * calls autoLoginOrLogout.
     */
    private boolean mIsNeedRetryLogin;

    @Nullable
    private Subscription mLoginTimerSub;

    private void dismissPolicyDialog() {
        if (mPolicyDialog != null) {
            mPolicyDialog.dismiss();
            mPolicyDialog = null;
        }
    }

    private void realLogin(Activity activity) {
        if (SysAuthHelper.supportAutoLogin(activity)) {
            if (DebugActivity.useTestAccount()) {
                ComposeActivity.Companion.start(activity, ComposePageType.LOGIN, null);
                return;
            }
            if (mIsLoggingIn) {
                return;
            }
            mIsLoggingIn = true;
            FlymeAccountManager.login(getActivity(), token -> {
                LogUtil.i(TAG, "login result: " + (token != null));
                mIsLoggingIn = false;
            });

            // Any earlier pending timer is cancelled, so only the latest login attempt is checked.
            if (mLoginTimerSub != null) {
                mLoginTimerSub.unsubscribe();
            }
            // One second after login starts, if no token is saved and MainActivity is still the
            // top activity, the account center is opened directly and a retry is flagged for the
            // next onResume.
            mLoginTimerSub = Observable.timer(1000, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                    .subscribe(aLong -> {
                        // Resetting here allows a new login attempt even if the login callback
                        // never arrives.
                        mIsLoggingIn = false;
                        String activityName = ActivityListener.getInstance().getTopActivityName();
                        if (FlymeAccountManager.getSavedToken() == null && MainActivity.class.getName().equals(activityName)) {
                            mIsNeedRetryLogin = true;
                            FlymeAccountManager.jumpAccountCenterActivity(activity, false);
                        }
                    });
        } else {
            ComposeActivity.Companion.start(activity, ComposePageType.LOGIN, null);
        }
    }

    protected void disallowRetryLogin() {
        mIsNeedRetryLogin = false;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public final View getView() {
        return mView;
    }

    protected void login(Activity activity) {
        // Login proceeds directly only outside basic mode with CTA allowed. Otherwise the policy
        // dialog is shown, and login continues only if the user agrees.
        if (!PolicyHelper.isBasicMode() && PolicyHelper.isCtaAllowed()) {
            realLogin(activity);
        } else {
            // Any previous dialog is dismissed first, so mPolicyDialog holds at most one.
            dismissPolicyDialog();
            mPolicyDialog = PolicyHelper.showPolicyDialog(activity, mLiveRef.createOneshotAction1((tabViewContainer, agree) -> {
                if (agree) {
                    realLogin(activity);
                }
            }));
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }

    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Cancels the pending login timer, dismisses any policy dialog and clears mLiveRef before the
     * page goes away.
     */
    protected void onDestroy() {
        if (mLoginTimerSub != null) {
            mLoginTimerSub.unsubscribe();
            mLoginTimerSub = null;
        }

        dismissPolicyDialog();

        mLiveRef.clear();
    }

    protected abstract View onCreate(ViewGroup rootView);

    protected ArrayList<Object> onGetSavedFragments() {
        return null;
    }

    protected void onPause() {
    }

    protected void onResume() {
        if (mIsNeedRetryLogin) {
            mIsNeedRetryLogin = false;
            FlymeAccountManager.autoLoginOrLogout(getActivity());
        }
    }

    protected void onSelected() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onUnSelected() {
    }

    /**
     * Must be called before the other perform methods. mActivity stays null until then, and
     * getView returns the view that onCreate built.
     */
    public final void performCreate(Activity activity, ViewGroup rootView) {
        mActivity = activity;
        mView = onCreate(rootView);
    }

    /**
     * Tears down in reverse order of setup: unselect, pause, stop, then onDestroy, with each undo
     * step run only if its flag is set. For example, a tab that is started and resumed but not
     * selected gets onPause and onStop, then onDestroy.
     */
    public final void performDestroy() {
        if (mSelected) {
            mSelected = false;
            onUnSelected();
        }

        if (mResumed) {
            mResumed = false;
            onPause();
        }

        if (mStarted) {
            mStarted = false;
            onStop();
        }

        onDestroy();
    }

    public final void performPause() {
        if (mResumed) {
            mResumed = false;
            onPause();
        }
    }

    public final void performResume() {
        if (!mResumed) {
            mResumed = true;
            onResume();
        }
    }

    public final void performSelected() {
        if (!mSelected) {
            mSelected = true;
            onSelected();
        }
    }

    public final void performStart() {
        if (!mStarted) {
            mStarted = true;
            onStart();
        }
    }

    public final void performStop() {
        if (mStarted) {
            mStarted = false;
            onStop();
        }
    }

    public final void performUnSelected() {
        if (mSelected) {
            mSelected = false;
            onUnSelected();
        }
    }
}
