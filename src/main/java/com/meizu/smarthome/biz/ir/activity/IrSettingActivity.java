/*
 * Shows a settings screen with a switch that adds or removes a home-screen shortcut whose intent
 * comes from MainActivity.makeQuickIntent. The activity hosts a PreferenceFragment that checks
 * whether the shortcut already exists and shows that in the switch. On each toggle the fragment
 * runs the add or delete path and then flips its cached flag. On creation the activity also
 * requests an uninstall-shortcut permission through PermissionX.
 */
package com.meizu.smarthome.biz.ir.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.MainActivity;
import com.meizu.smarthome.R;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.util.ShortcutUtils;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import java.util.List;
import java.util.UUID;

public class IrSettingActivity extends BaseActivity {
    private static final String TAG = "SM_IrSettingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ir_setting);
        setActionBar(getString(R.string.txt_setting));
        // The fragment is tagged with TAG so it can be looked up through the fragment manager.
        getFragmentManager().beginTransaction().add(R.id.root, new IrSettingFragment(), TAG).commit();

        PermissionX.init(this)
                .permissions("com.meizu.flyme.launcher.permission.UNINSTALL_SHORTCUT")
                .request(new RequestCallback() {
                    @Override
                    public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {

                    }
                });

    }

    public static class IrSettingFragment extends PreferenceFragment  implements Preference.OnPreferenceChangeListener {
        private SwitchPreference mTestIr;
        private boolean mHasShortcut;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.ir_setting_preferences);
            mTestIr = (SwitchPreference) findPreference("test_ir");

            // The initial switch state comes from checking for a shortcut with the ir_remote
            // label, so it reflects shortcuts made in earlier sessions.
            mHasShortcut = ShortcutUtils.isShortcutEnable(getActivity(), getString(R.string.ir_remote));
            mTestIr.setChecked(mHasShortcut);

            mTestIr.setOnPreferenceChangeListener(this);
        }

        /**
         * The action depends on the cached mHasShortcut, not on the new value o. A false flag adds
         * the shortcut, a true flag deletes it, and the flag is inverted afterwards.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            if (preference == mTestIr) {
                if (!mHasShortcut) {
                    addIrShortcut();
                } else {
                    deleteIrShortcut();
                }

                mHasShortcut = !mHasShortcut;

                // Returning true lets the SwitchPreference store and show its new checked state.
                return true;
            }

            // Changes from any other preference are rejected, so their stored value stays
            // unchanged.
            return false;
        }

        private boolean addIrShortcut() {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ir_shortcut);
            // A fresh random UUID gives every added shortcut a distinct id under the shared
            // ir_remote_ prefix.
            String id = "ir_remote_" + UUID.randomUUID().toString();
            Intent intent = MainActivity.makeQuickIntent(getActivity());
            String shortcutName = getString(R.string.ir_remote);

            return ShortcutUtils.addShortcut(getActivity(), intent, id, shortcutName, shortcutName, bitmap, "快捷方式已禁用");
        }

        private void deleteIrShortcut() {
            Intent intent = MainActivity.makeQuickIntent(getActivity());

            // The random id is not stored, so deletion passes the same quick intent, the
            // ir_remote_ prefix and the label that were used when adding.
            ShortcutUtils.deleteShortcut(getActivity(), intent, "ir_remote_", getString(R.string.ir_remote));
        }
    }

    /**
     * Builds an explicit Intent for this screen; the caller supplies the Context and starts it.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, IrSettingActivity.class);
    }

}
