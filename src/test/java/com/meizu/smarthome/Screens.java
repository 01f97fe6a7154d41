package com.meizu.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's activity stack, as the system keeps it while a person goes from screen to screen:
 * the activity the app starts is created on top and gets the window's focus; an activity that
 * finishes is destroyed, the one below comes back and gets the result it asked for.
 */
public final class Screens {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();
    private final List<Intent> mIntents = new ArrayList<>();
    private ShadowActivity.PermissionsRequest mAnswered;

    public Screens(ActivityController<? extends Activity> bottom) {
        mStack.add(bottom);
        mRequestCodes.add(-1);
        mIntents.add(null);
    }

    public Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    /** The top activity, which must be of this class. */
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("on top: " + top.getClass().getSimpleName() + ", expected " + type.getSimpleName());
        }
        return type.cast(top);
    }

    /** Brings up each activity the app has started since, and takes down those that finished. */
    public Activity follow() {
        Application app = ApplicationProvider.getApplicationContext();
        boolean moved = true;
        while (moved) {
            moved = false;
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                int requestCode = -1;
                ShadowActivity.IntentForResult forResult = shadowOf(top()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent)) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    requestCode = forResult.requestCode;
                }
                open(intent, requestCode);
                moved = true;
            }
            moved |= dropFinished();
        }
        // The system gives the window focus to the top activity.
        ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
        if (!top.get().hasWindowFocus()) {
            top.windowFocusChanged(true);
        }
        return top();
    }

    private void open(Intent intent, int requestCode) {
        ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
        below.pause();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        below.stop();
        mStack.add(controller);
        mRequestCodes.add(requestCode);
        mIntents.add(intent);
    }

    /** Finished activities go, from the top; the one below then comes back with its result. */
    private boolean dropFinished() {
        boolean any = false;
        for (int i = mStack.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (!c.get().isFinishing()) {
                continue;
            }
            any = true;
            boolean wasTop = i == mStack.size() - 1;
            int requestCode = mRequestCodes.get(i);
            mStack.remove(i);
            mRequestCodes.remove(i);
            Intent request = mIntents.remove(i);
            if (wasTop) {
                ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
                c.pause();
                if (requestCode >= 0) {
                    shadowOf(below.get()).receiveResult(request, shadowOf(c.get()).getResultCode(),
                            shadowOf(c.get()).getResultIntent());
                }
                below.restart().resume();
                below.windowFocusChanged(true);
            }
            c.stop().destroy();
        }
        return any;
    }

    /**
     * Answers the system's permission prompt of the top activity as a person who allows: the asked
     * permissions are granted and the activity gets the result.
     */
    public boolean allowPermissions() {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || request == mAnswered) {
            return false;
        }
        mAnswered = request;
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        return true;
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        follow();
    }

    /** Ends every activity (the test is over). */
    public void close() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = mStack.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        mStack.clear();
    }

    /** Taps the middle of a shown view, as a finger on the screen does (touch down, then up). */
    public static void tap(View view) {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The shown view under root that shows this text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(String.valueOf(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
