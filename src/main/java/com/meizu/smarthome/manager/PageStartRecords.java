package com.meizu.smarthome.manager;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Page start records for UsageStats' page usage time: recordStart(page) notes when a page started,
 * takeStart(page) takes that record back out (null when the page was never started).
 */
class PageStartRecords {
    private final Map<String, PageStart> mStarts = new HashMap<>();

    /** One page start; startTime is its SystemClock.elapsedRealtime() stamp. */
    static class PageStart {
        final String page;
        final long startTime;

        PageStart(String page, long startTime) {
            this.page = page;
            this.startTime = startTime;
        }
    }

    synchronized void recordStart(String pageName) {
        mStarts.put(pageName, new PageStart(pageName, SystemClock.elapsedRealtime()));
    }

    synchronized PageStart takeStart(String pageName) {
        return mStarts.remove(pageName);
    }
}
