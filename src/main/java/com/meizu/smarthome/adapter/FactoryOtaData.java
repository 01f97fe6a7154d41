/*
 * Holds the state of a factory pairing-and-OTA run in memory and answers the callbacks from
 * scanning, pairing, version checks, OTA and device deletion. Each device goes through these
 * steps: onDeviceScanEnd picks a candidate, and takeToPair makes it the pairing device.
 * onPairDeviceSucceed then records it, and takeNeedCheckOtaDevices hands it out for a version
 * check. After an upgrade or an up-to-date result, takeNeedDeleteDevices hands it out for
 * deletion, and onDeleteResult marks it deleted. Seeing it again through onDeviceFound completes
 * it, while checkResetFailedDevices flags it once a minute passes without that. getSummary turns
 * this state into the snapshot that FactoryOtaAdapter displays. Most callbacks return whether the
 * screen should be redrawn.
 */
package com.meizu.smarthome.adapter;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.meizu.smarthome.bean.AddDeviceBean;
import com.meizu.smarthome.bean.DeviceConfigBean;
import com.meizu.smarthome.bean.OtaInfoBean;
import com.meizu.smarthome.iot.scan.MzBleDevice;
import com.meizu.smarthome.util.VersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

@SuppressLint("LogNotTimber")
@Keep
public class FactoryOtaData {
  private static final String TAG = "SM_FactoryOta";

  /**
   * Snapshot built by getSummary. Its lists are new, but they hold the same MzBleDevice objects as
   * this class's own lists.
   */
  static class Summary {
    List<MzBleDevice> scannedDevices;
    MzBleDevice pairingDevice;
    String pairingState;
    List<MzBleDevice> pairFailedDevices;
    List<SummaryItem> failedItems;
    List<SummaryItem> processingItems;
    List<SummaryItem> doneItems;
  }

  static class SummaryItem {
    String deviceId;
    String type;
    String iotId;
    String pairMode;
    String iotName;
    String bleMac;
    int state;//0 待升级，1 已是最新固件，2 升级中，3 OTA 成功，4 重置成功，5 需重置，6 已完成，-1 升级失败
    int progress;
    String version;
  }

  private void save() {
  }

  /**
   * Cleared by onScanStart and appended by onDeviceFound, but only for devices found with the
   * UUID. The same device can therefore appear more than once within one scan.
   */
  private final List<MzBleDevice> mScannedDevices = new ArrayList<>();

  /**
   * Oldest failure first. onPairDeviceFailed keeps at most one entry per iotId by moving a repeat
   * failure to the end.
   */
  private final List<MzBleDevice> mPairFailedDevices = new ArrayList<>();

  /**
   * One record per successfully paired device, in pairing order, replaced by deviceId when the
   * same device pairs again. All OTA and delete progress is kept on these records.
   */
  private final List<PairedDevice> mPairedDevices = new ArrayList<>();

  /**
   * Set by takeToPair and cleared when pairing succeeds or fails. onDeviceScanEnd excludes this
   * device from candidates.
   */
  private MzBleDevice mParingDevice;
  private String mParingState;

  //记录待配网
  private MzBleDevice mToPairDevice;

  /**
   * Filled by saveMac and keyed by iotId. Only the log lines in the take methods read it.
   */
  private Map<String, String> mIotDeviceIdToMacCache = new HashMap<>();

  public String getMacByIotDeviceId(String iotDeviceId) {
    return mIotDeviceIdToMacCache.get(iotDeviceId);
  }

  public Summary getSummary() {
    Summary summary = new Summary();

    int maxCount = 100;
    summary.scannedDevices = new ArrayList<>();
    // The walk goes newest to oldest: paired devices are appended and unpaired ones are inserted
    // at the front. For scan [A, B, C] with only B paired, the result is [A, C, B]. Unpaired
    // devices come first in scan order, then paired ones newest first.
    for (int i = mScannedDevices.size() - 1; i >= 0; i--) {
      MzBleDevice device = mScannedDevices.get(i);
      boolean paired = false;
      for (PairedDevice p : mPairedDevices) {
        if (Objects.equals(p.iotId, device.getIotId())) {
          summary.scannedDevices.add(device);
          paired = true;
          break;
        }
      }
      if (!paired) {
        summary.scannedDevices.add(0, device);
      }
    }
    summary.pairingDevice = mParingDevice;
    summary.pairingState = mParingState;
    summary.pairFailedDevices = new ArrayList<>();
    // Keeps only the 30 most recent pair failures, newest first.
    for (int i = mPairFailedDevices.size() - 1; i >= 0; i--) {
      if (summary.pairFailedDevices.size() < 30) {
        summary.pairFailedDevices.add(mPairFailedDevices.get(i));
      }
    }
    summary.failedItems = new ArrayList<>();
    summary.processingItems = new ArrayList<>();
    summary.doneItems = new ArrayList<>();
    // Newest paired devices come first. The first matching flag decides the section: needs reset,
    // then upgrade failed, then reconnected (done), then processing. Failed and done items are
    // capped at 100 each and processing at 30. Records past a cap are left out of the snapshot.
    for (int i = mPairedDevices.size() - 1; i >= 0; i--) {
      PairedDevice pairedDevice = mPairedDevices.get(i);
      SummaryItem item = new SummaryItem();
      item.deviceId = pairedDevice.deviceId;
      item.type = pairedDevice.type;
      item.iotId = pairedDevice.iotId;
      item.pairMode = pairedDevice.pairMode;
      item.iotName = pairedDevice.iotName;
      item.bleMac = pairedDevice.bleMac;
      if (pairedDevice.needsReset) {
        //需要重置
        if (summary.failedItems.size() < maxCount) {
          item.state = 5;
          summary.failedItems.add(item);
        }
      } else if (pairedDevice.upgradeFailed) {
        //需要重新升级
        if (summary.failedItems.size() < maxCount) {
          item.state = -1;
          summary.failedItems.add(item);
        }
      } else if (pairedDevice.reconnected) {
        //重置后重新发现，已完成
        if (summary.doneItems.size() < maxCount) {
          item.state = 6;
          // Shows the version written by a successful OTA if there is one, otherwise the last
          // fetched current version, which may be null.
          item.version = pairedDevice.upgradeDone && pairedDevice.upgradedVersion != null ?
                  pairedDevice.upgradedVersion : pairedDevice.currentVersion;
          summary.doneItems.add(item);
        }
      } else {
        //其他行的状态都是需要等待的
        if (summary.processingItems.size() < 30) {
          // Inside processing the checks are ordered: deleted gives 4, then upgradeAvailable gives
          // 3 if upgradeDone and 1 otherwise, then upgrading gives 2 with progress, else 0.
          if (pairedDevice.deleted) {
            //重置成功
            item.state = 4;
            summary.processingItems.add(item);
          } else if (pairedDevice.upgradeAvailable) {
            //OTA 成功或已是最新固件
            item.state = pairedDevice.upgradeDone ? 3 : 1;
            summary.processingItems.add(item);
          } else if (pairedDevice.upgrading) {
            //升级中
            item.state = 2;
            item.progress = pairedDevice.progress;
            summary.processingItems.add(item);
          } else {
            item.state = 0;
            summary.processingItems.add(item);
          }
        }
      }
    }

    return summary;
  }

  //返回是否应该刷新界面
  public boolean onCurrentVersionFetched(String deviceId, String type, String currentVersion) {
    PairedDevice device = PairedDevice.findByDeviceId(mPairedDevices, deviceId);
    if (device != null) {
      //更新当前版本就行
      device.currentVersion = currentVersion;
    }
    return false;
  }

  /**
   * Starts the one-minute reconnect window that checkResetFailedDevices watches. An unknown
   * deviceId changes nothing and returns false.
   */
  public boolean onDeleteResult(String deviceId, String type) {
    boolean needPublish = false;
    PairedDevice device = PairedDevice.findByDeviceId(mPairedDevices, deviceId);
    if (device != null) {
      device.deleted = true;
      device.deleteTime = SystemClock.elapsedRealtime();
      needPublish = true;
    }
    return needPublish;
  }

  //返回是否应该刷新界面
  public boolean onDeviceFound(MzBleDevice device, boolean foundWithUuid) {
    if (foundWithUuid) {
      mScannedDevices.add(device);
    }
    PairedDevice pairedDevice = PairedDevice.findByIotId(mPairedDevices, device.getIotId());
    if (pairedDevice != null && pairedDevice.deleted) {
      pairedDevice.reconnected = true;
      pairedDevice.needsReset = false;
      save();
    }
    return true;
  }

  public boolean onDevicePairingStatusChanged(MzBleDevice device, String status) {
    mParingState = status;
    return true;
  }

  /**
   * Flags deleted devices that have not been seen again within 60 s of deleteTime. A record with
   * deleteTime 0 is never flagged. Callers must invoke this periodically, because nothing else
   * sets needsReset.
   */
  public void checkResetFailedDevices() {
    for (PairedDevice d : mPairedDevices) {
      if (!d.reconnected && d.deleted && d.deleteTime > 0 && (SystemClock.elapsedRealtime() - d.deleteTime) > 60 * 1000) {
        d.needsReset = true;
      }
    }
  }

  /**
   * Chooses the next device to pair from the scan results and stores it for takeToPair. It always
   * returns false.
   */
  public boolean onDeviceScanEnd(ArrayList<MzBleDevice> allDevices) {
    ArrayList<MzBleDevice> toPairDevices = new ArrayList<>(allDevices);

    //0，剔除正在连接的设备
    MzBleDevice pairingDevice = mParingDevice;
    if (pairingDevice != null) {
      for (int i = toPairDevices.size() - 1; i >= 0; i--) {
        if (Objects.equals(toPairDevices.get(i).getIotId(), pairingDevice.getIotId())) {
          toPairDevices.remove(i);
        }
      }
    }

    //1，剔除已经绑定的设备
    for (int i = toPairDevices.size() - 1; i >= 0; i--) {
      MzBleDevice device = toPairDevices.get(i);
      for (PairedDevice paired : mPairedDevices) {
        // A pairing less than 20 s old also excludes the device, so it is not picked again while
        // its record settles.
        boolean recentlyPaired = SystemClock.elapsedRealtime() - paired.pairedAt < 20 * 1000;
        // A device is excluded when a record with its iotId is deleted, reconnected, upgrading or
        // recently paired. Other paired devices stay eligible.
        if (Objects.equals(paired.iotId, device.getIotId()) && (paired.deleted ||  paired.reconnected || paired.upgrading || recentlyPaired)) {
          toPairDevices.remove(i);
          break;
        }
      }
    }

    //2，优先配网没有配网失败过的设备
    MzBleDevice toPair = null;
    // The first remaining candidate with no recorded pair failure wins, keeping scan order.
    for (MzBleDevice toPairDevice : toPairDevices) {
      boolean failedBefore = false;
      for (int j = 0; j < mPairFailedDevices.size(); j++) {
        if (Objects.equals(mPairFailedDevices.get(j).getIotId(), toPairDevice.getIotId())) {
          failedBefore = true;
          break;
        }
      }
      if (!failedBefore) {
        toPair = toPairDevice;
        break;
      }
    }
    // When every candidate has failed before, the one whose failure is oldest in
    // mPairFailedDevices is retried and removed from that list. The random branch runs only if the
    // failure list is empty. When every candidate was filtered out, toPair stays null.
    if (toPair == null && toPairDevices.size() > 0) {
      if (mPairFailedDevices.size() > 0) {
        MzBleDevice device = null;
        for (MzBleDevice pairFailedDevice : mPairFailedDevices) {
          for (MzBleDevice toPairDevice : toPairDevices) {
            if (Objects.equals(toPairDevice.getIotId(), pairFailedDevice.getIotId())) {
              device = pairFailedDevice;
              break;
            }
          }
          if (device != null) {
            mPairFailedDevices.remove(device);
            break;
          }
        }
        toPair = device;
      } else {
        // nextInt(n) returns 0 to n-1, and n is at least 1 here, so the bounds check always
        // passes.
        Random random = new Random(SystemClock.elapsedRealtime());
        int r = random.nextInt(toPairDevices.size());
        if (r >= 0 && r < toPairDevices.size()) {
          toPair = toPairDevices.get(r);
        }
      }
    }

    // A null result keeps any earlier candidate that takeToPair has not yet taken.
    if (toPair != null) {
      mToPairDevice = toPair;
    }

    return false;
  }

  /**
   * Returns false and leaves the record unchanged when there is no bean, no record or no current
   * version yet.
   */
  public boolean onNewVersionFetched(String deviceId, String type, OtaInfoBean bean) {
    if (bean == null) {
      return false;
    }
    PairedDevice device = PairedDevice.findByDeviceId(mPairedDevices, deviceId);
    if (device != null) {
      String currentVersion = device.currentVersion;
      if (currentVersion == null) {
        return false;
      }

      String latestVersion = bean.firmwareVersion;
      device.latestVersion = latestVersion;
      if (latestVersion != null) {
        // When VersionUtil.compare ranks the latest above the current version, upgradeAvailable is
        // cleared and the method returns true. When the device is equal or newer, or the latest
        // version is null, upgradeAvailable is set and the failure is cleared, making the device a
        // deletion candidate; it returns false.
        if (VersionUtil.compare(latestVersion, currentVersion) > 0) {
          device.upgradeAvailable = false;
        } else {
          device.upgradeAvailable = true;
          device.upgradeFailed = false;
        }
      } else {
        device.upgradeAvailable = true;
        device.upgradeFailed = false;
      }
      return !device.upgradeAvailable;
    }
    return false;
  }

  public boolean onOTAProgress(String deviceId, int progress) {
    PairedDevice device = PairedDevice.findByDeviceId(mPairedDevices, deviceId);
    if (device != null) {
      device.progress = progress;
      return true;
    }
    return false;
  }

  /**
   * Result 0 counts as success. In getSummary, upgradeAvailable together with upgradeDone shows as
   * "OTA 成功". Any other result marks the upgrade failed. Both outcomes clear upgrading and return
   * true.
   */
  public boolean onOTAUpdateResult(String deviceId, String version, int result) {
    PairedDevice device = PairedDevice.findByDeviceId(mPairedDevices, deviceId);
    if (device != null) {
      device.upgrading = false;
      if (result == 0) {
        device.upgradeAvailable = true;
        device.upgradeDone = true;
        device.upgradeFailed = false;
        device.upgradedVersion = version;
        return true;
      } else {
        device.upgradeDone = false;
        device.upgradeFailed = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Clears any earlier failure and upgraded version so the row shows progress again.
   */
  public boolean onOTAUpdateStart(String deviceId) {
    PairedDevice device = PairedDevice.findByDeviceId(mPairedDevices, deviceId);
    if (device != null) {
      device.upgrading = true;
      device.upgradeFailed = false;
      device.upgradedVersion = null;
      return true;
    }
    return false;
  }

  /**
   * Drops any paired record with this iotId and moves the device to the end of the failure list.
   * That makes it the newest failure in the summary and the last fallback choice in
   * onDeviceScanEnd.
   */
  public boolean onPairDeviceFailed(MzBleDevice device) {
    mParingDevice = null;
    PairedDevice.removeByIotId(mPairedDevices, device.getIotId());
    MzBleDevice oldDevice = null;
    for (MzBleDevice target : mPairFailedDevices) {
      if (Objects.equals(target.getIotId(), device.getIotId())) {
        oldDevice = target;
        break;
      }
    }
    if (oldDevice != null) {
      mPairFailedDevices.remove(oldDevice);
    }
    mPairFailedDevices.add(device);
    save();
    return true;
  }

  /**
   * Leaving the failure list lets a device that failed before show only once it fails again.
   */
  public boolean onPairDeviceStart(MzBleDevice device, DeviceConfigBean bean) {
    //记录一下当前历史状态
    mParingState = "连接中";
    for (int i = 0; i < mPairFailedDevices.size(); i++) {
      if (Objects.equals(mPairFailedDevices.get(i).getIotId(), device.getIotId())) {
        mPairFailedDevices.remove(i);
        break;
      }
    }
    return true;
  }

  /**
   * Replacing by deviceId keeps one record per device. pairedAt starts the 20 s exclusion in
   * onDeviceScanEnd and the 3 s delay before the first OTA check.
   */
  public boolean onPairDeviceSucceed(MzBleDevice device, AddDeviceBean addDeviceBean, DeviceConfigBean configBean) {
    mParingDevice = null;
    for (int i = 0; i < mPairFailedDevices.size(); i++) {
      if (Objects.equals(mPairFailedDevices.get(i).getIotId(), device.getIotId())) {
        mPairFailedDevices.remove(i);
        break;
      }
    }
    // The lookup uses addDeviceBean.deviceId, so this must not be null.
    int i = PairedDevice.indexOfDeviceId(mPairedDevices, addDeviceBean.deviceId);
    if (i >= 0) {
      mPairedDevices.remove(i);
    }
    PairedDevice paired = new PairedDevice(device, addDeviceBean, configBean);
    paired.pairedAt = SystemClock.elapsedRealtime();
    mPairedDevices.add(paired);
    save();
    return true;
  }

  public boolean onScanStart() {
    mScannedDevices.clear();
    return true;
  }

  //返回是否 PairedDevices 有更新,外面的调用方根据这个结果决定是否要更新 view
  public boolean onStartDelete(String deviceId, String type) {
    return false;
  }

  private static class PairedDevice {
    String deviceId;
    String type;
    String iotId;
    String pairMode;
    String iotName;
    String bleMac;

    long pairedAt;

    long lastOtaCheck;
    @Nullable String currentVersion;
    @Nullable String latestVersion;
    @Nullable String upgradedVersion;
    boolean upgrading;
    int progress;
    boolean upgradeAvailable;
    boolean upgradeDone;
    boolean upgradeFailed;

    long lastDeleteAttempt;
    boolean deleted;
    long deleteTime;

    boolean needsReset;
    boolean reconnected;

    /**
     * pairMode is always "1" and configBean is not read.
     */
    PairedDevice(MzBleDevice device, AddDeviceBean addDeviceBean, DeviceConfigBean configBean) {
      deviceId = addDeviceBean.deviceId;
      type = addDeviceBean.type;
      iotId = device.getIotId();
      pairMode = "1";
      iotName = device.getIotName();
      bleMac = device.getBleMac();
    }

    static PairedDevice findByDeviceId(List<PairedDevice> list, String deviceId) {
      int i = indexOfDeviceId(list, deviceId);
      return i < 0 ? null : list.get(i);
    }

    static PairedDevice findByIotId(List<PairedDevice> list, String iotId) {
      int i = indexOfIotId(list, iotId);
      return i < 0 ? null : list.get(i);
    }

    /**
     * Returns -1 for a null or empty list or a null id.
     */
    static int indexOfDeviceId(List<PairedDevice> list, String deviceId) {
      if (list != null && list.size() > 0 && deviceId != null) {
        for (int i = 0; i < list.size(); i++) {
          PairedDevice device = list.get(i);
          if (deviceId.equals(device.deviceId)) {
            return i;
          }
        }
      }
      return -1;
    }

    static int indexOfIotId(List<PairedDevice> list, String iotId) {
      if (list != null && list.size() > 0 && iotId != null) {
        for (int i = 0; i < list.size(); i++) {
          PairedDevice device = list.get(i);
          if (iotId.equals(device.iotId)) {
            return i;
          }
        }
      }
      return -1;
    }

    static PairedDevice removeByIotId(List<PairedDevice> list, String iotId) {
      int i = indexOfIotId(list, iotId);
      return i < 0 ? null : list.remove(i);
    }
  }

  public void saveMac(String iotId, String bleMac) {
    mIotDeviceIdToMacCache.put(iotId, bleMac);
  }

  /**
   * Returns at most 10 devices per call, keyed by deviceId with the iotId as value. A device is
   * handed out when it is not upgrading, not done, not deleted and not reconnected, and it is more
   * than 3 s past pairing and 10 s past its last check. Taking a device stamps lastOtaCheck, so
   * repeated calls are throttled per device.
   */
  public Map<String, String> takeNeedCheckOtaDevices() {
    long now = SystemClock.elapsedRealtime();
    Map<String, String> needCheckOtaDevices = new HashMap<>();
    for (PairedDevice device : mPairedDevices) {
      if (!device.upgrading && now - device.lastOtaCheck > 10 * 1000 && now - device.pairedAt > 3 * 1000 && needCheckOtaDevices.size() < 10) {
        if (device.upgradeDone) {
          continue;
        }
        if (device.deleted | device.reconnected) {
          continue;
        }
        device.lastOtaCheck = now;
        Log.i(TAG, "takeNeedCheckOtaDevices : " + getMacByIotDeviceId(device.iotId));
        needCheckOtaDevices.put(device.deviceId, device.iotId);
      }
    }
    return needCheckOtaDevices;
  }


  /**
   * Returns at most one device per call: the first in pairing order that has upgradeAvailable, is
   * not yet deleted and has had no delete attempt in the last 10 s. Its attempt time is stamped so
   * the same device waits before being retried. It returns null when none qualifies.
   */
  public Pair<String, String> takeNeedDeleteDevices() {
    long now = SystemClock.elapsedRealtime();
    for (PairedDevice device : mPairedDevices) {
      if (device.upgradeAvailable && now - device.lastDeleteAttempt > 10 * 1000) {
        if (device.deleted) {
          continue;
        }
        device.lastDeleteAttempt = now;
        return new Pair<>(device.deviceId, device.iotId);
      }
    }
    return null;
  }

  /**
   * Moves the stored candidate into the pairing slot and clears it, so each candidate is returned
   * once.
   */
  public MzBleDevice takeToPair() {
    MzBleDevice toPair = mToPairDevice;
    mParingDevice = toPair;
    mToPairDevice = null;
    if (null != toPair) {
      // A candidate whose BLE MAC matches an existing paired record is refused. The pairing slot
      // is then cleared and null is returned.
      PairedDevice error = mPairedDevices.stream().filter(d -> Objects.equals(d.bleMac, toPair.getBleMac())).findFirst().orElse(null);
      if (error != null) {
        Log.w(TAG, "take error device : " + error.bleMac);
        mParingDevice = null;
        return null;
      }

      Log.i(TAG, "takeToPair : " + getMacByIotDeviceId(toPair.getIotId()));
    }
    return toPair;
  }
}
