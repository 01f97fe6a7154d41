/*
 * Builds the settings section for an infrared remote device: a brand row, a model row and, on API
 * level 25 and above, a row for adding a desktop shortcut. When device info arrives, the model
 * summary is filled at once. The brand summary, remote type and remote id come later from an
 * asynchronous lookup through IrdnaManager. Clicking the shortcut row first checks whether a
 * shortcut already exists; if not, it shows a confirm dialog whose positive button creates the
 * shortcut with an icon chosen by the remote type. The dialog is kept in one field so it can be
 * dismissed before a new one opens and when the component is destroyed.
 */
package com.meizu.smarthome.component.setting;

import android.os.Build;
import android.preference.Preference;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

import com.meizu.smarthome.R;
import com.meizu.smarthome.bean.DeviceInfo;
import com.meizu.smarthome.biz.ir.IrRemoteManager;
import com.meizu.smarthome.biz.ir.IrResourceManager;
import com.meizu.smarthome.biz.ir.IrShortcutManager;
import com.meizu.smarthome.biz.ir.IrdnaManager;
import com.meizu.smarthome.component.base.BaseDeviceSettingComponent;
import com.meizu.smarthome.util.ToastUtils;

import flyme.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class IrRemoteSettingComponent extends BaseDeviceSettingComponent
    implements Preference.OnPreferenceClickListener {

  private Preference mBrandPref;
  private Preference mModelPref;
  private Preference mShortcutPref;
  private AlertDialog mDialog;

  /**
   * Stays -1 until the remote lookup returns a remote; addShortcut passes it to IrResourceManager
   * as it stands, even if the lookup has not finished.
   */
  private int mRemoteType = -1;

  /**
   * Stays empty until the lookup returns a remote; the shortcut-existence check compares against
   * this value.
   */
  private String mRemoteId = "";

  private void addShortcut() {
    DeviceInfo device = mDeviceInfo;
    // Shortcuts are made only for devices flagged as IR remotes, so pressing Add on any other
    // device does nothing.
    if (device == null || !device.isIrRemote) {
      return;
    }
    int icon = IrResourceManager.getIrShortcutResId(mRemoteType);
    IrShortcutManager.addShortcut( getActivity(), icon, device);
  }

  private void dismissDialog() {
    if (mDialog != null) {
      mDialog.dismiss();
      mDialog = null;
    }
  }

  private void showAddShortcutDialog() {
    boolean shortcutExist = IrShortcutManager.checkShortcutExist(getContext(), mDeviceId,
               mRemoteId );
    // If a shortcut already exists for this device and remote id, only a toast is shown and no
    // dialog opens.
    if (shortcutExist) {
      ToastUtils.showToast(getContext(), getString(R.string.added));
      return;
    }
    // Closes any earlier dialog so that at most one dialog is open and referenced by mDialog.
    dismissDialog();
    View root = LayoutInflater.from(getContext())
        .inflate(R.layout.dialog_add_ir_remote_shortcut, null);
    // setCancelable(false) means the dialog closes only through its Add or Cancel buttons.
    mDialog = new AlertDialog.Builder(getContext(), R.style.AppAlertDialog)
        .setTitle(getString(R.string.add_desktop_shortcut))
        .setView(root)
        .setPositiveButton(getString(R.string.add), (dlg, i) -> {
          addShortcut();
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setCancelable(false)
        .show();
  }

  @Override
  public SparseArray<List<Preference>> getPrefItem() {
    SparseArray<List<Preference>> array = new SparseArray<>();

    List<Preference> group1 = new ArrayList<>();

    mBrandPref = getPreferenceManager().createPreferenceScreen(getContext());
    mBrandPref.setKey("key_brand");
    mBrandPref.setTitle(getString(com.meizu.smarthome.ir.R.string.ir_brand));
    mBrandPref.setOrder(3);
    mBrandPref.setWidgetLayoutResource(0);
    group1.add(mBrandPref);

    mModelPref = getPreferenceManager().createPreferenceScreen(getContext());
    mModelPref.setKey("key_model");
    mModelPref.setTitle(getString(com.meizu.smarthome.ir.R.string.ir_model));
    mModelPref.setOrder(4);
    mModelPref.setWidgetLayoutResource(0);
    group1.add(mModelPref);

    // Below API 25 this row is never created, so mShortcutPref stays null; onPreferenceClick
    // allows for that.
    if (Build.VERSION.SDK_INT >= 25) {
      mShortcutPref = getPreferenceManager().createPreferenceScreen(getContext());
      mShortcutPref.setKey("key_shortcut");
      mShortcutPref.setTitle(getString(R.string.add_desktop_shortcut));
      mShortcutPref.setOrder(5);
      mShortcutPref.setOnPreferenceClickListener(this);
      group1.add(mShortcutPref);
    }

    array.append(0, group1);

    return array;
  }

  @Override public void onDestroy() {
    dismissDialog();
    super.onDestroy();
  }

  @Override protected void onGetDeviceInfo(DeviceInfo device) {
    super.onGetDeviceInfo(device);
    removeHelpAndUpdate();
    if (device != null) {
      // The lookup uses the app remote id parsed from iotDeviceId. The callback ignores a null
      // remote, which leaves the brand summary, type and id at their defaults.
      IrdnaManager.loadIrRemoteById(IrRemoteManager.parseAppRemoteId(device.iotDeviceId), null,
          mLivedRef.createOneshotAction1((component, remote) -> {
            if (null == remote) {
              return;
            }
            String brandName = IrResourceManager.getBrandName(remote);
            mBrandPref.setSummary(brandName);
            mRemoteType = remote.getType();
            mRemoteId = IrRemoteManager.parseAppRemoteId(device.iotDeviceId);
          }));
      // The model summary is set right away, before the asynchronous lookup has returned.
      mModelPref.setSummary(device.model);
    }
  }

  @Override public boolean onPreferenceChange(Preference preference, Object newValue) {
    return false;
  }

  @Override public boolean onPreferenceClick(Preference preference) {
    // Clicks on any other row fall through and return false.
    if (preference == mShortcutPref && mShortcutPref != null) {
      showAddShortcutDialog();
      return true;
    }
    return false;
  }
}
