// Stand-in for the Flyme switch preference (com.meizu.common.preference.SwitchPreference), a vendor
// library that no registry serves: the platform android.preference.SwitchPreference under the Flyme name.
package com.meizu.common.preference;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchPreference extends android.preference.SwitchPreference {

    public SwitchPreference(Context context) {
        super(context);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
