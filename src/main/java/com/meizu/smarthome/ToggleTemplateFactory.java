/*
 * Builds a platform ToggleTemplate from a template id and a ControlButton, forwarding both
 * arguments to its constructor unchanged.
 */
package com.meizu.smarthome;

import android.service.controls.templates.ControlButton;
import android.service.controls.templates.ToggleTemplate;

public final class ToggleTemplateFactory {

    public static ToggleTemplate newToggleTemplate(String templateId, ControlButton button) {
        return new ToggleTemplate(templateId, button);
    }
}
