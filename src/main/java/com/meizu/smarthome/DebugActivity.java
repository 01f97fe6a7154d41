/*
 * Provides a screen of debug switches plus static getters that other code uses to read the same
 * flags. onCreate closes at once under a monkey test; otherwise it hosts DebugSettingFragment.
 * That fragment loads debug_preferences, sets every switch from its matching getter, and writes
 * each change back through onPreferenceChange. Flags live in two stores: SharedUtil holds the
 * entry, account, HTTP-log and factory-mode flags, and KvUtil holds the reporter, OTA and mesh
 * flags. Each getter must read the same store and key that its switch writes. The remaining
 * entries only launch test or factory-OTA activities through the intents attached to them.
 */
package com.meizu.smarthome;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meizu.common.preference.SwitchPreference;
import com.meizu.smarthome.activity.BaseActivity;
import com.meizu.smarthome.activity.FactoryOtaActivity;
import com.meizu.smarthome.activity.HeaterPanelTest2Activity;
import com.meizu.smarthome.activity.HeaterPanelTestActivity;
import com.meizu.smarthome.manager.AccountStore;
import com.meizu.smarthome.net.NetApiManager;
import com.meizu.smarthome.report.Reporter;
import com.meizu.smarthome.test.ModelFactoryTest;
import com.meizu.smarthome.util.AppUtil;
import com.meizu.smarthome.util.KvUtil;
import com.meizu.smarthome.util.SharedUtil;

import flyme.support.v7.app.ActionBar;

public class DebugActivity extends BaseActivity {

    private static final String TAG = "SM_DebugActivity";

    public static Intent makeIntent(Context context) {
        return new Intent(context, DebugActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Under a monkey test the activity finishes before any layout is set, so random input
        // never reaches these switches.
        if (ActivityManager.isUserAMonkey()) {
            Log.e(TAG, "open DebugActivity during monkey test!");
            finish();
            return;
        }
        setContentView(R.layout.activity_debug_setting);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.debug_option);
        }
        // The fragment fills R.id.root of the layout, and the activity TAG doubles as the fragment
        // tag.
        getFragmentManager().beginTransaction().add(R.id.root, new DebugSettingFragment(),
                TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow in the action bar acts like back; any other item returns false so default
        // menu handling continues.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Keeps a reference to each preference so onPreferenceChange can pick the branch by identity
     * (==) instead of comparing keys.
     */
    public static class DebugSettingFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        private SwitchPreference mDebugEntry;
        private SwitchPreference mAutoTest;
        private SwitchPreference mShortCut;
        private SwitchPreference mOTALimit;
        private SwitchPreference mUseInwebAccount;
        private SwitchPreference mReporter;
        private SwitchPreference mLogHttp;
        private SwitchPreference mOpenMeshScanner;
        private SwitchPreference mAllowMeshGateway;
        private SwitchPreference mFactoryMode;
        private PreferenceScreen mScenePanelProductionTest;
        private PreferenceScreen mHeaterPanelTestPref;
        private PreferenceScreen mHeaterPanelTestPref2;
        private PreferenceScreen mCircleKnobTest;
        private PreferenceScreen mModelFactoryTestPref;

        private PreferenceScreen mFactoryOta;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.debug_preferences);
            // Each key must exist in debug_preferences with the type cast here; a missing key
            // gives null, and the setChecked calls below then fail.
            mDebugEntry = (SwitchPreference) findPreference(
                    "debug_entry");
            mUseInwebAccount = (SwitchPreference) findPreference(
                    "use_inweb_account");
            mLogHttp = (SwitchPreference) findPreference(
                    "log_http");
            mReporter = (SwitchPreference) findPreference(
                    "reporter_enable");
            mAutoTest = (SwitchPreference) findPreference("auto_test");
            mShortCut = (SwitchPreference) findPreference("short_cut");
            mFactoryMode = (SwitchPreference) findPreference("factory_mode");
            mOTALimit = (SwitchPreference) findPreference("ota_limit");
            mOpenMeshScanner = (SwitchPreference) findPreference("mesh_scanner");
            mAllowMeshGateway = (SwitchPreference) findPreference(
                    "mesh_gateway");

            mFactoryOta = (PreferenceScreen) findPreference("factory_ota");
            mScenePanelProductionTest = (PreferenceScreen) findPreference(
                    "scene_panel_production_test");
            mHeaterPanelTestPref = (PreferenceScreen) findPreference(
                    "heater_panel_production_test");
            mHeaterPanelTestPref2 = (PreferenceScreen) findPreference(
                    "heater_panel_production_test2");
            mCircleKnobTest = (PreferenceScreen) findPreference(
                    "circle_knob_test");
            mModelFactoryTestPref = (PreferenceScreen) findPreference(
                    "model_factory_test");

            // Switches start from the stored values, or from the getters' defaults when nothing is
            // stored yet; for example, the reporter switch starts on when the version name does
            // not end in _dev.
            mDebugEntry.setChecked(showDebugEntry());
            mUseInwebAccount.setChecked(useTestAccount());
            mLogHttp.setChecked(logHttp());
            mReporter.setChecked(reportEnable());
            mAutoTest.setChecked(showAutoTestEntry());
            mShortCut.setChecked(showShortcutEntry());
            mFactoryMode.setChecked(showFactoryMode());
            mOTALimit.setChecked(disableOtaConstraints());
            mOpenMeshScanner.setChecked(allowMeshScan());
            mAllowMeshGateway.setChecked(allowMeshGateway());

            // The ten switches share this fragment as listener; the PreferenceScreen entries below
            // report no changes and act only through their intents.
            mDebugEntry.setOnPreferenceChangeListener(this);
            mUseInwebAccount.setOnPreferenceChangeListener(this);
            mLogHttp.setOnPreferenceChangeListener(this);
            mReporter.setOnPreferenceChangeListener(this);
            mAutoTest.setOnPreferenceChangeListener(this);
            mShortCut.setOnPreferenceChangeListener(this);
            mFactoryMode.setOnPreferenceChangeListener(this);
            mOTALimit.setOnPreferenceChangeListener(this);
            mOpenMeshScanner.setOnPreferenceChangeListener(this);
            mAllowMeshGateway.setOnPreferenceChangeListener(this);

            // Tapping a PreferenceScreen that carries an intent starts that activity directly,
            // with no listener code involved.
            mFactoryOta.setIntent(FactoryOtaActivity.makeIntent(getContext()));
            mScenePanelProductionTest
                    .setIntent(ScenePanelTestActivity.makeIntent(getContext()));
            mCircleKnobTest
                    .setIntent(CircleKnobTestActivity.makeIntent(getContext()));
            mHeaterPanelTestPref
                    .setIntent(HeaterPanelTestActivity.makeIntent(getContext()));
            mHeaterPanelTestPref2
                    .setIntent(HeaterPanelTest2Activity.makeIntent(getContext()));
            mModelFactoryTestPref.setIntent(
                    new Intent(getContext(), ModelFactoryTest.class)
                    );
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Returning true lets the switch keep its new checked state; the final else returns
            // false, refusing a change from any preference not matched here.
            if (preference == mDebugEntry) {
                SharedUtil.setBoolean("show_debug_entry", (boolean) newValue);
            } else if (preference == mLogHttp) {
                boolean enabled = (boolean) newValue;
                SharedUtil.setBoolean("log_http", enabled);
                // HTTP logging is also pushed to the running NetApiManager so it takes effect at
                // once, while the stored value serves later reads through logHttp.
                NetApiManager.getInstance(com.meizu.smarthome.SmartHomeApp.getApp())
                        .setHttpLogEnabled(enabled);
            } else if (preference == mReporter) {
                boolean enabled = (boolean) newValue;
                KvUtil.encode("reporter_enable", enabled);
                // Like HTTP logging, the reporter flag is both stored and applied to Reporter
                // immediately.
                Reporter.setEnable(enabled);
            } else if (preference == mUseInwebAccount) {
                SharedUtil.setBoolean("use_inweb_account",
                        (boolean) newValue);
                // Either direction of the toggle logs the current account out; the flag is written
                // first, so reads of useTestAccount from then on see the new value.
                AccountStore.INSTANCE.doLogout(getContext());
            } else if (preference == mAutoTest) {
                SharedUtil.setBoolean("show_auto_test_entry",
                        (boolean) newValue);
            } else if (preference == mShortCut) {
                SharedUtil.setBoolean("show_short_cut_entry",
                        (boolean) newValue);
            } else if (preference == mFactoryMode) {
                SharedUtil.setBoolean("show_factory_mode",
                        (boolean) newValue);
            } else if (preference == mOTALimit) {
                // These three keys go to KvUtil as the raw Boolean, matching the decodeBoolean
                // reads in disableOtaConstraints, allowMeshScan and allowMeshGateway.
                KvUtil.encode("ota_limit", newValue);
            } else if (preference == mOpenMeshScanner) {
                KvUtil.encode("allow_mesh_scan", newValue);
            } else if (preference == mAllowMeshGateway) {
                KvUtil.encode("allow_mesh_gateway", newValue);
            } else {
                return false;
            }
            return true;
        }
    }

    public static boolean showDebugEntry() {
        // Defaults to true only when the version name ends in _dev, so such builds show the entry
        // until the switch is turned off.
        return SharedUtil.getBoolean("show_debug_entry", isDebugBuild());
    }

    public static boolean showAutoTestEntry() {
        return SharedUtil.getBoolean("show_auto_test_entry", false);
    }

    public static boolean showShortcutEntry() {
        return SharedUtil.getBoolean("show_short_cut_entry", false);
    }

    public static boolean showFactoryMode() {
        return SharedUtil.getBoolean("show_factory_mode", false);
    }

    /** The older pairing flow answers from FakeNativeDeviceSdk in place of the light SDK. */
    public static boolean useFakeDevice() {
        // onPreferenceChange has no branch for this key; with nothing stored, it reads false.
        return SharedUtil.getBoolean("use_fake_device", false);
    }

    /** A long click on a scanned device in the older pairing flow resets it. */
    public static boolean longClickToReset() {
        return SharedUtil.getBoolean("long_click_to_reset", false);
    }

    public static boolean useTestAccount() {
        return SharedUtil.getBoolean("use_inweb_account", false);
    }

    public static boolean logHttp() {
        // HTTP logging defaults to on when nothing has been stored.
        return SharedUtil.getBoolean(
                "log_http", true);
    }

    public static boolean reportEnable() {
        // Uses the opposite default to showDebugEntry: reporting starts off for a _dev version
        // name and on otherwise, and the value lives in KvUtil, not SharedUtil.
        return KvUtil.decodeBoolean("reporter_enable", !isDebugBuild());
    }

    public static boolean disableOtaConstraints() {
        // A checked ota_limit switch makes this return true; with nothing stored it returns false.
        return KvUtil.decodeBoolean("ota_limit", false);
    }

    public static boolean allowMeshScan() {
        // Both mesh flags default to true, unlike every other switch on this screen.
        return KvUtil.decodeBoolean("allow_mesh_scan", true);
    }

    public static boolean allowMeshGateway() {
        return KvUtil.decodeBoolean("allow_mesh_gateway", true);
    }

    private static boolean isDebugBuild() {
        String versionName = AppUtil.getMyVersionName(
                SmartHomeApp.getApp());
        // Decided by the suffix alone: a name ending in _dev gives true, and any other name or a
        // null name gives false.
        return versionName != null && versionName.endsWith("_dev");
    }
}
