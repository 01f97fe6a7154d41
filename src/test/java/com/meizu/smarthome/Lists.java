package com.meizu.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** A person's touches on the app's lists (tap, long press, drag) and the screens they open. */
final class Lists {
    private Lists() {
    }

    /** The laid-out item of the list that shows text (a device's or room's name). */
    static View item(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (AppStarter.visibleTexts(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no item " + text + " in " + names(list));
    }

    /** Waits until what the list shows has stayed the same for a while (the app's loads are over). */
    static void settled(RecyclerView list) {
        List<String> last = null;
        int same = 0;
        for (int i = 0; i < 200 && same < 8; i++) {
            AppStarter.pass(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            List<String> now = new ArrayList<>();
            for (int c = 0; c < list.getChildCount(); c++) {
                now.addAll(AppStarter.visibleTexts(list.getChildAt(c)));
            }
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    /** The first text of each laid-out item, top to bottom. */
    static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppStarter.visibleTexts(list.getChildAt(i));
            if (!texts.isEmpty()) {
                out.add(texts.get(0));
            }
        }
        return out;
    }

    /** The shown list under root (a tab's or a screen's). */
    static RecyclerView shownList(View root) {
        if (root instanceof RecyclerView && root.isShown()) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = shownList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static float[] centre(RecyclerView list, View item) {
        return new float[] {item.getLeft() + item.getWidth() / 3f, item.getTop() + item.getHeight() / 2f};
    }

    private static void send(RecyclerView list, long down, int action, float x, float y) {
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger on the item, held past the long-press time, lifted (selection starts). */
    static void longPress(RecyclerView list, View item) {
        float[] at = centre(list, item);
        long down = SystemClock.uptimeMillis();
        send(list, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        AppStarter.pass(800);
        send(list, down, MotionEvent.ACTION_UP, at[0], at[1]);
        AppStarter.pass(1000);
    }

    /** A quick tap on the item (lists that take taps through their item-click listener). */
    static void tap(RecyclerView list, View item) {
        float[] at = centre(list, item);
        long down = SystemClock.uptimeMillis();
        send(list, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        AppStarter.pass(50);
        send(list, down, MotionEvent.ACTION_UP, at[0], at[1]);
        AppStarter.pass(300);
    }

    /** Long press on the item, then the finger moves it past target (to target's lower edge) and lifts. */
    static void drag(RecyclerView list, View item, View target) {
        float[] from = centre(list, item);
        float[] to = {from[0], target.getBottom()};
        long down = SystemClock.uptimeMillis();
        send(list, down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        AppStarter.pass(800);
        for (int step = 1; step <= 10; step++) {
            send(list, down, MotionEvent.ACTION_MOVE, from[0], from[1] + (to[1] - from[1]) * step / 10f);
            AppStarter.pass(50);
        }
        send(list, down, MotionEvent.ACTION_UP, to[0], to[1]);
        AppStarter.pass(1000);
    }

    /** Opens the screen that activity has just started, as the system would. */
    static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
        ShadowActivity shadow = shadowOf(from);
        Intent intent = shadow.peekNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("opened " + intent + ", not " + type.getSimpleName());
        }
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        if (forResult == null) {
            shadow.getNextStartedActivity();
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screen has finished: its result goes back to the one that asked for it. */
    static void returnResult(Activity caller, ActivityController<? extends Activity> screen) {
        ShadowActivity shadow = shadowOf(screen.get());
        shadowOf(caller).receiveResult(screen.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        screen.pause().stop().destroy();
        AppStarter.pass(100);
    }
}
