/*
 * Observes a Settings.Global integer as a boolean. A stored 1 reads as true and any other stored
 * value as false; a setting that does not exist yields the default passed to the constructor.
 */
package com.alnovia.renderfilter.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class SettingsGlobalBooleanObserver extends SettingsObserver<Boolean> {

    private final boolean mDefaultValue;

    public SettingsGlobalBooleanObserver(Context context, String name, ValueChangedListener<Boolean> listener, boolean def) {
        super(context, name, listener);
        this.mDefaultValue = def;
    }

    /**
     * Called from the base constructor before mDefaultValue is assigned, so it must not read this
     * class's fields.
     */
    @Override
    protected Uri getUri(String name) {
        return Settings.Global.getUriFor(name);
    }

    @Override
    protected Boolean doGetValue(ContentResolver contentResolver, String name) {
        try {
            return Settings.Global.getInt(contentResolver, name) == 1;
        } catch (Settings.SettingNotFoundException e) {
            return mDefaultValue;
        }
    }
}
