/*
 * Shows a greeting layout and, 1.5 seconds after the view is created, records the "has_started"
 * flag and passes control to the hosting MainActivity through onHelloResult. The timer runs on the
 * main-thread scheduler, and its callback reaches the fragment through mLivedRef. onDestroy clears
 * that reference and cancels any timer still pending, so no callback is delivered to a destroyed
 * fragment. Back presses are swallowed while the greeting is shown.
 */
package com.meizu.smarthome;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class HelloFragment extends Fragment {
    private static final String TAG = "SM_HelloActivity";

    private final LivedRef<HelloFragment> mLivedRef = new LivedRef<>(this);
    private Subscription mTimerSubscription;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.activity_hello, container, false);
        // One-shot timer on the main-thread scheduler; the subscription is kept so onDestroy can
        // cancel it if the fragment goes away before the 1500 ms pass.
        mTimerSubscription = Observable.timer(1500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((activity,v)->activity.onTimeout()));
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cuts the fragment off from a timer callback that may already be queued, then cancels the
        // timer itself.
        mLivedRef.clear();
        if (mTimerSubscription != null) {
            mTimerSubscription.unsubscribe();
            mTimerSubscription = null;
        }
    }

    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed. ignore it");
        // Returning true tells the caller the press was handled, so back does nothing here.
        return true;
    }

    private void onTimeout() {
        Log.i(TAG, "onTimeout");
        // The timer has already fired, so there is nothing left for onDestroy to cancel.
        mTimerSubscription = null;
        // Stored before the host check, so the flag is written even when the host is not
        // MainActivity.
        SharedUtil.setBoolean("has_started", true);
        final FragmentActivity act = getActivity();
        // Only a MainActivity host receives the result; any other host just gets an error log.
        if (!(act instanceof MainActivity)) {
            Log.e(TAG, "sentResult act is NOT MainActivity!!. act="+act);
            return;
        }
        ((MainActivity)act).onHelloResult();
    }
}
