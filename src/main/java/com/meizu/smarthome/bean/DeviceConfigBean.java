/*
 * Describes one product's configuration and answers capability questions from it: chip type,
 * temperature and brightness ranges, grouping, merging, batch pairing and the MAC rule used to
 * recognise scanned devices. Derived values, the compiled MAC pattern and the parsed gear array,
 * are computed on first use and cached in private fields. The bean crosses components as a
 * Parcelable, and writeToParcel and the Parcel constructor must list fields in the same order; the
 * cached fields are not parcelled and are rebuilt lazily on the other side.
 */
package com.meizu.smarthome.bean;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.meizu.smarthome.util.ArrayUtil;
import com.meizu.smarthome.util.LogUtil;

import java.util.List;
import java.util.regex.Pattern;

@SuppressLint("LogNotTimber")
@Keep
public class DeviceConfigBean implements Parcelable {

    /**
     * Chip type codes held in chipType; within this class only CHIP_TYPE_RTL_BLE is tested, in
     * getElementCount.
     */
    public static final int CHIP_TYPE_ESP = 0;
    public static final int CHIP_TYPE_TELINK = 1;
    public static final int CHIP_TYPE_RTL_BLE = 2;
    public static final int CHIP_TYPE_ESP_TELINK = 3;

    public String bannerUrl;
    public String iconUrl;
    public String pairUrl;
    public String skuId;
    public String id;
    public String iotType;
    public String name;
    public String autoScanName;
    public String text;
    public String type;
    public String typeName;
    public String category;
    public String fwIotName;
    public String fwSkuid;
    public List<String> fwSkuIdList;
    public int minTemperature;
    public int maxTemperature;
    public String macRule;
    /**
     * Set before the first compile attempt, so a bad rule is tried and logged only once; after a
     * failure macRulePattern stays null.
     */
    private boolean macRuleCompiled;
    private Pattern macRulePattern;
    /**
     * Field initialisers supply these brightness limits and the gear and group defaults when an
     * instance comes from the no-arg constructor and nothing overwrites them.
     */
    public int maxBrightness = 100;
    public float minBrightness = 1;
    public int maxUserBrightness = 100;
    public int minUserBrightness = 1;
    private int[] defaultGearsInt;
    public String defaultGears;
    public String iotName;
    /**
     * An empty default makes isSupportGroup false until a value is set.
     */
    public String scanningGroupId = "";
    public String mergeId;
    public String groupName = "灯组";
    public int chipType;
    /**
     * 是可以批量配网
     */
    @SerializedName("batchPair")
    public int supportBatchPair;

    /**
     * 设备支持蓝牙控制
     */
    public int bleControl;

    public int switchControl;

    /**
     * Returns null for a null bean; entries are joined with no separator, so name A and
     * autoScanName B give "name=AautoScanName=B...".
     */
    public static String strOfConfigBean(DeviceConfigBean beanAtFi) {
        if (beanAtFi == null) {
            return null;
        }

        return "DeviceConfigBean{" +
                "name=" + beanAtFi.name +
                "autoScanName=" + beanAtFi.autoScanName +
                "type=" + beanAtFi.type +
                "iotType=" + beanAtFi.iotType +
                "macRule=" + beanAtFi.macRule +
                "iotName=" + beanAtFi.iotName +
                '}';
    }

    /**
     * Two elements only when fwIotName and fwSkuIdList are both non-empty, the temperature range
     * is valid and the chip is CHIP_TYPE_RTL_BLE; for example min 2700, max 6500 and chipType 2
     * give 2, while chipType 1 gives 1.
     */
    public int getElementCount() {
        if (!TextUtils.isEmpty(fwIotName) && fwSkuIdList != null && !fwSkuIdList.isEmpty()) {
            if (isSupportTemperature() && chipType == CHIP_TYPE_RTL_BLE) {
                return 2;
            }
        }
        return 1;
    }

    public boolean matchSkuId(String skuId) {
        // Exact, case-sensitive list membership; a null list gives false.
        return fwSkuIdList != null && fwSkuIdList.contains(skuId);
    }

    public boolean macMatched(String mac) {
        if (mac == null || mac.length() <= 0) {
            return false;
        }

        if (macRule == null || macRule.length() <= 0) {
            return false;
        }

        if (!macRuleCompiled) {
            macRuleCompiled = true;
            try {
                macRulePattern = Pattern.compile(macRule);
            } catch (Exception e) {
                LogUtil.w("DeviceConfigBean", "parse pattern error : " + mac +", config name="+name);
                Log.e("DeviceConfigBean", "Compile macRulePattern Error: " + e);
            }
        }

        if (macRulePattern != null) {
            // Colons are dropped and letters upper-cased before a whole-string match, so
            // "ab:cd:ef" is tested as "ABCDEF" and the rule must describe that form.
            String macStr = mac.replace(":", "").toUpperCase();
            return macRulePattern.matcher(macStr).matches();
        }
        return false;
    }

    /**
     * 获取默认档位，未配置时为 0/50/100
     */
    public int[] getDefaultGears() {
        if (defaultGearsInt == null) {
            // Cached after the first call, so later changes to defaultGears are not seen, and
            // callers get the cached array itself.
            int[] result = new int[]{0, 50, 100};
            String defaultGearsTemp = defaultGears;
            if (defaultGearsTemp != null) {
                // One trailing comma is trimmed; then up to three parsed values overwrite the
                // defaults in order, so "20,60," gives [20, 60, 100] and "10,20,30,40" gives [10,
                // 20, 30].
                defaultGearsTemp = defaultGearsTemp.endsWith(",") ? defaultGearsTemp.substring(0,
                    defaultGearsTemp.length()-1): defaultGearsTemp;
                int[] array = ArrayUtil.parseToIntArray(defaultGearsTemp, ",");

                // A null parse result keeps 0, 50, 100.
                if (array != null) {
                    int minV = Math.min(3, array.length);
                    System.arraycopy(array, 0, result, 0, minV);
                }
            }

            defaultGearsInt = result;
        }
        return defaultGearsInt;
    }

    /**
     * Parses id as a number; a null or non-numeric id prints the stack trace and returns -1.
     */
    public int getProductId() {
        int proId = -1;
        try {
            proId = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return proId;
    }

    public String getMergeId() {
        return mergeId;
    }

    public boolean isSupportGroup() {
        // Grouping needs scanningGroupId set to something other than empty or "0".
        return !TextUtils.isEmpty(scanningGroupId) && !"0".equals(scanningGroupId);
    }

    public boolean isSwitchControl() {
        return switchControl > 0;
    }

    public boolean isSupportTemperature() {
        // All three tests must hold: min 2700 and max 6500 qualify, while a zero bound or a max
        // not above min does not.
        return maxTemperature > 0 && minTemperature > 0 && maxTemperature > minTemperature;
    }

    public boolean isBleControl() {
        return bleControl > 0;
    }

    public boolean isSupportMerge() {
        // Only a positive integer mergeId enables merging; null, empty, "0", negative or
        // non-numeric values give false.
        if (mergeId == null || mergeId.isEmpty()) {
            return false;
        }
        try {
            return Integer.parseInt(mergeId) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isSupportBatchPair() {
        return supportBatchPair > 0;
    }

    public boolean isSupportInfantMode() {
        // fwSkuIdList must be non-null even for names that never look at it; names are compared
        // case-sensitively, and "20X1" also needs one of four listed SKU strings in fwSkuIdList.
        return (!TextUtils.isEmpty(fwIotName) && fwSkuIdList != null)
                && (("23x1".equals(fwIotName))
                || ("23x2".equals(fwIotName))
                || ("20X1".equals(fwIotName) && fwSkuIdList.contains("0006"))
                || ("20X1".equals(fwIotName) && fwSkuIdList.contains("0005"))
                || ("20X1".equals(fwIotName) && fwSkuIdList.contains("0007"))
                || ("20X1".equals(fwIotName) && fwSkuIdList.contains("0008"))
                || ("24x1".equals(fwIotName))
                || ("24x2".equals(fwIotName))
                || ("24x4".equals(fwIotName))
                || ("25b1".equals(fwIotName))
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match DeviceConfigBean(Parcel) field for field; macRuleCompiled,
        // macRulePattern and defaultGearsInt are left out and recomputed on demand.
        dest.writeString(this.bannerUrl);
        dest.writeString(this.iconUrl);
        dest.writeString(this.pairUrl);
        dest.writeString(this.skuId);
        dest.writeString(this.id);
        dest.writeString(this.iotType);
        dest.writeString(this.name);
        dest.writeString(this.autoScanName);
        dest.writeString(this.text);
        dest.writeString(this.type);
        dest.writeString(this.typeName);
        dest.writeString(this.category);
        dest.writeString(this.fwIotName);
        dest.writeString(this.fwSkuid);
        dest.writeStringList(this.fwSkuIdList);
        dest.writeInt(this.minTemperature);
        dest.writeInt(this.maxTemperature);
        dest.writeString(this.macRule);

        dest.writeInt(this.maxBrightness);
        dest.writeFloat(this.minBrightness);
        dest.writeInt(this.maxUserBrightness);
        dest.writeInt(this.minUserBrightness);

        dest.writeString(this.defaultGears);
        dest.writeString(this.iotName);

        dest.writeString(this.scanningGroupId);
        dest.writeString(this.mergeId);
        dest.writeString(this.groupName);

        dest.writeInt(this.chipType);
        dest.writeInt(this.supportBatchPair);
        dest.writeInt(this.bleControl);
        dest.writeInt(this.switchControl);
    }

    public DeviceConfigBean() {
    }

    /**
     * Reads in the same order writeToParcel writes; a mismatch shifts every later field.
     */
    protected DeviceConfigBean(Parcel in) {
        this.bannerUrl = in.readString();
        this.iconUrl = in.readString();
        this.pairUrl = in.readString();
        this.skuId = in.readString();
        this.id = in.readString();
        this.iotType = in.readString();
        this.name = in.readString();
        this.autoScanName = in.readString();
        this.text = in.readString();
        this.type = in.readString();
        this.typeName = in.readString();
        this.category = in.readString();
        this.fwIotName = in.readString();
        this.fwSkuid = in.readString();
        this.fwSkuIdList = in.createStringArrayList();
        this.minTemperature = in.readInt();
        this.maxTemperature = in.readInt();
        this.macRule = in.readString();

        this.maxBrightness = in.readInt();
        this.minBrightness = in.readFloat();
        this.maxUserBrightness = in.readInt();
        this.minUserBrightness = in.readInt();

        this.defaultGears = in.readString();
        this.iotName = in.readString();

        this.scanningGroupId = in.readString();
        this.mergeId = in.readString();
        this.groupName = in.readString();

        this.chipType = in.readInt();
        this.supportBatchPair = in.readInt();
        this.bleControl = in.readInt();
        this.switchControl = in.readInt();
    }

    public static final Creator<DeviceConfigBean> CREATOR = new Creator<DeviceConfigBean>() {
        @Override
        public DeviceConfigBean createFromParcel(Parcel source) {
            return new DeviceConfigBean(source);
        }

        @Override
        public DeviceConfigBean[] newArray(int size) {
            return new DeviceConfigBean[size];
        }
    };
}
