package com.meizu.smarthome.manager;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Page start records for UsageStats' page usage time: a(page) notes when a page started, b(page)
 * takes that record back out (null when the page was never started).
 */
class b {
    private final Map<String, a> mStarts = new HashMap<>();

    /** One page start; c is its SystemClock.elapsedRealtime() stamp. */
    static class a {
        final String page;
        final long c;

        a(String page, long c) {
            this.page = page;
            this.c = c;
        }
    }

    synchronized void a(String pageName) {
        mStarts.put(pageName, new a(pageName, SystemClock.elapsedRealtime()));
    }

    synchronized a b(String pageName) {
        return mStarts.remove(pageName);
    }
}
