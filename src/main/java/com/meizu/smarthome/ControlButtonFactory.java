/*
 * Wraps the platform ControlButton constructor, passing the checked state and action description
 * through unchanged.
 */
package com.meizu.smarthome;

import android.service.controls.templates.ControlButton;

public final class ControlButtonFactory {

    public static ControlButton newControlButton(boolean checked, CharSequence actionDescription) {
        return new ControlButton(checked, actionDescription);
    }
}
