/*
 * Exposes device checks as static flags computed once, when the class loads. checkProductModel
 * compares a system model property with a given model code, ignoring case. isMeizuDevice compares
 * the brand property with a fixed brand string. The combined series flags simply OR the individual
 * model flags.
 */
package com.meizu.smarthome.util;

public class MzUtil {//flyme统一工具类

    public static final boolean IS_M2181 = checkProductModel("M2181");//是否是M2181机型
    public static final boolean IS_M2182 = checkProductModel("M2182");//是否是M2182机型
    /**
     * M2191 and M2192 are checked directly because IS_M2191 and IS_M2192 are declared, and so
     * initialized, after this field.
     */
    public static final boolean IS_18_SERIAL = IS_M2181 || IS_M2182 || checkProductModel("M2191") || checkProductModel("M2192");//是否是M18系列机型
    public static final boolean IS_M2191 = checkProductModel("M2191");//是否是2191机型
    public static final boolean IS_M2192 = checkProductModel("M2192");//是否是M2192机型
    public static final boolean IS_M2392 = checkProductModel("M2392");//是否是M2392机型
    public static final boolean IS_MARS = IS_M2392;//是否是荧惑机型
    public static final boolean IS_M2381 = checkProductModel("M2381");//是否是M2381机型
    public static final boolean IS_M2391 = checkProductModel("M2391");//是否是M2391机型
    public static final boolean IS_PHOENIX = IS_M2381 || IS_M2391;//是否是凤凰20系列
    public static final boolean IS_20_SERIAL = IS_PHOENIX || IS_M2392;//是否是20系列
    public static final boolean IS_MEIZU_DEVICE = isMeizuDevice();//是否是魅族设备

    /**
     * 检测指定的产品model与希望的model是否一致，一般标识哪个手机机型
     */
    public static boolean checkProductModel(String model) {
        if (model == null) {//希望比较的机型为null
            return false;//返回不一致
        }
        // Each call reads the property again. Because model is non-null here and equalsIgnoreCase
        // returns false for a null argument, a missing property gives false.
        String hardwareInfo = SystemProperties.get("ro.vendor.product.flyme.model");//将获得系统属性转为一个字符串
        return model.equalsIgnoreCase(hardwareInfo);//检测当前机型与希望比较的model一致性，并忽略字母大小写
    }

    /**
     * 检测是否是魅族设备，检测厂商信息
     */
    public static boolean isMeizuDevice() {
        String brand = SystemProperties.get("ro.product.brand");//获得品牌属性
        // The literal is on the left so that a null brand gives false instead of throwing.
        return "meizu".equalsIgnoreCase(brand);//检测是否是meizu
    }
}
