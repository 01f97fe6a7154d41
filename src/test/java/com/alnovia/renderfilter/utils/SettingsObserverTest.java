/*
 * Checks that an observer of a global setting never written in the test environment hands its
 * listener the given default exactly once.
 */
package com.alnovia.renderfilter.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The value a settings observer hands its listener first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsObserverTest {

    @Test
    public void absentSettingReachesListenerAsDefault() {
        List<Boolean> values = new ArrayList<>();
        SettingsGlobalBooleanObserver observer = new SettingsGlobalBooleanObserver(
                ApplicationProvider.getApplicationContext(), "render_filter_enabled", values::add, true);
        // Runs what is queued on the main thread, so a value delivered by a posted task is
        // recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), values);
        observer.dispose();
    }
}
