/*
 * Shows the hello layout, then after a 1.5-second timer on the main scheduler saves a
 * "has_started" flag and reports to the hosting MainActivity through onHelloResult. The timer
 * subscription is the only mutable state: onTimeout nulls it when it fires, and onDestroy cancels
 * it if it is still pending. Back presses are always reported as consumed.
 */
package com.meizu.smarthome.fragment;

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

import com.meizu.smarthome.MainActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.util.LivedRef;
import com.meizu.smarthome.util.SharedUtil;
import com.meizu.smarthome.util.WorkerScheduler;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

@SuppressLint("LogNotTimber")
public class HelloFragment extends Fragment {
    private static final String TAG = "SM_HelloActivity";

    private Subscription mTimerSubscription;
    private final LivedRef<HelloFragment> mLivedRef = new LivedRef<>(this);

    /**
     * Called once by the timer; the flag is saved before the activity check, so it is set even
     * when the host is not MainActivity.
     */
    private void onTimeout() {
        Log.i(TAG, "onTimeout");

        // Cleared first so onDestroy does not unsubscribe a timer that has already finished.
        mTimerSubscription = null;

        SharedUtil.setBoolean("has_started", true);

        FragmentActivity act = getActivity();
        if (!(act instanceof MainActivity)) {
            Log.e(TAG, "sentResult act is NOT MainActivity!!. act=" + act);
            return;
        }

        ((MainActivity) act).onHelloResult();
    }

    /**
     * 拦截 activity 返回的按键事件
     * @return true for consume by fragment
     */
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed. ignore it");
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.activity_hello, container, false);

        // Each call to onCreateView starts a new 1500 ms timer and overwrites this field.
        mTimerSubscription = Observable.timer(1500, TimeUnit.MILLISECONDS, WorkerScheduler.AndroidMain.GET)
                .subscribe(mLivedRef.createOneshotAction1((fragment, l) -> fragment.onTimeout()));

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mLivedRef.clear();

        // Null when the timer already fired or was never started.
        if (mTimerSubscription != null) {
            mTimerSubscription.unsubscribe();
            mTimerSubscription = null;
        }
    }
}
