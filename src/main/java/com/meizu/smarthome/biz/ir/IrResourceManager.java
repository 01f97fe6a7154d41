/*
 * Turns infrared-remote metadata into display values: brand and category names, launcher-shortcut
 * icons, list icons, and a short list of featured brands for each remote type. Every method is
 * static and shares one integer type code; for example, 1 leads to the TV icon and TV string, and
 * 11 leads to the OTT-box ones. Category strings come from the application context held in a
 * static field. Unknown codes give "UNKNOWN", -1, an empty list or the TV icon, depending on the
 * method.
 */
package com.meizu.smarthome.biz.ir;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.meizu.smarthome.SmartHomeApp;
import com.meizu.smarthome.biz.ir.bean.BrandBean;
import com.meizu.smarthome.biz.ir.component.control.aircond.IIrAirCondControlComponent;
import com.meizu.smarthome.biz.ir.component.control.amp.IIrAmpControlComponent;
import com.meizu.smarthome.biz.ir.component.control.dvd.IIrDvdControlComponent;
import com.meizu.smarthome.biz.ir.component.control.fan.IIrFanControlComponent;
import com.meizu.smarthome.biz.ir.component.control.ottbox.IIrOttBoxControlComponent;
import com.meizu.smarthome.biz.ir.component.control.projector.IIrProjectorControlComponent;
import com.meizu.smarthome.biz.ir.component.control.stb.IIrStbControlComponent;
import com.meizu.smarthome.biz.ir.component.control.tv.IIrTvControlComponent;
import com.meizu.smarthome.component.base.IComponent;
import com.meizu.smarthome.ir.R;
import com.tiqiaa.remote.entity.Brand;
import com.tiqiaa.remote.entity.Remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IrResourceManager {

    /**
     * Read once, when the class is first initialized. Every getCategoryName overload resolves its
     * localized strings through this context.
     */
    private static final Context sAppContext = SmartHomeApp.getApp();

    /**
     * Picks the first non-empty name in the order cn, tw, en, other. A null brand gives "UNKNOWN",
     * but a brand whose four names are all empty gives "".
     */
    public static String getBrandName(Brand brand) {
        String brandName = "UNKNOWN";
        if (brand == null) {
            return brandName;
        }

        if (!TextUtils.isEmpty(brand.getBrand_cn())) {
            brandName = brand.getBrand_cn();
        } else if (!TextUtils.isEmpty(brand.getBrand_tw())) {
            brandName = brand.getBrand_tw();
        } else if (!TextUtils.isEmpty(brand.getBrand_en())) {
            brandName = brand.getBrand_en();
        } else if (!TextUtils.isEmpty(brand.getBrand_other())) {
            brandName = brand.getBrand_other();
        } else {
            brandName = "";
        }
        return brandName;
    }

    public static String getCategoryName(Remote remote) {
        String categoryName = "";
        // A null remote or a null brand returns "", even though the name itself is looked up from
        // the remote's type and not from the brand.
        if (remote == null || remote.getBrand() == null) {
            return categoryName;
        }

        categoryName = getCategoryName(remote.getType());
        return categoryName;
    }

    /**
     * Returns -1 for any type not listed. IrShortcutManager.addShortcut rejects ids of 0 or less,
     * so an unknown type yields no shortcut.
     */
    private static int getIrShortcutRes(int type) {
        int resId = -1;
        switch (type) {
            case 1:
                // 电视
                resId = R.drawable.ic_ir_shortcut_tv;
                break;
            case 2:
                // 空调
                resId = R.drawable.ic_ir_shortcut_air_cond;
                break;
            case 3:
                // 风扇
                resId = R.drawable.ic_ir_shortcut_fan;
                break;
            case 4:
                // 投影仪
                resId = R.drawable.ic_ir_shortcut_projector;
                break;
            case 5:
                // 机顶盒
                resId = R.drawable.ic_ir_shortcut_stb;
                break;
            case 6:
                // DVD
                resId = R.drawable.ic_ir_shortcut_dvd;
                break;
            case 11:
                // 电视盒子
                resId = R.drawable.ic_ir_shortcut_ott_box;
                break;
            case 9:
                // 功率放大器
                resId = R.drawable.ic_ir_shortcut_amp;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * 区分新旧资源
     */
    public static int getIrShortcutResId(int type) {
        // On API 26 (Android O) and later, the mipmap icons are used; older devices get the
        // drawable set. Both switches cover the same type codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getIrShortcutResV26(type);
        }
        return getIrShortcutRes(type);
    }

    private static int getIrShortcutResV26(int type) {
        int resId = -1;
        switch (type) {
            case 1:
                resId = R.mipmap.ic_ir_shortcut_tv;
                break;
            case 2:
                resId = R.mipmap.ic_ir_shortcut_air_cond;
                break;
            case 3:
                resId = R.mipmap.ic_ir_shortcut_fan;
                break;
            case 4:
                resId = R.mipmap.ic_ir_shortcut_projector;
                break;
            case 5:
                resId = R.mipmap.ic_ir_shortcut_stb;
                break;
            case 6:
                resId = R.mipmap.ic_ir_shortcut_dvd;
                break;
            case 11:
                resId = R.mipmap.ic_ir_shortcut_ott_box;
                break;
            case 9:
                // 功率放大器
                resId = R.mipmap.ic_ir_shortcut_amp;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * 根据遥控器类型获取对应类型的主要品牌
     */
    public static List<BrandBean> getMainBrandByType(int type, List<BrandBean> beans) {
        // namesList starts as an empty ArrayList, so an unlisted type skips the loop and returns
        // an empty list.
        List<BrandBean> brandBeanList = new ArrayList<>();
        List<String> namesList = new ArrayList<>();
        switch (type) {
            case 1:
                String[] tvLists = {"小米", "TCL", "康佳", "三星", "索尼", "乐视", "夏普", "飞利浦"};
                namesList = Arrays.asList(tvLists);
                break;
            case 2:
                String[] acLists = {"格力", "美的","海尔","小米","奥克斯","TCL","海信","长虹"};
                namesList = Arrays.asList(acLists);
                break;
            case 3:
                String[] fanLists = {"美的", "格力","艾美特","松下","奥克斯", "先锋", "戴森", "康佳"};
                namesList = Arrays.asList(fanLists);
                break;
            case 4:
                String[] projectorLists = {"爱普生", "明基", "佳能", "索尼", "三星", "松下", "日立","三洋"};
                namesList = Arrays.asList(projectorLists);
                break;
            case 5:
                // This type lists six names, while the other types list eight.
                String[] stbLists = {"华为", "中兴", "长虹", "创维", "朝歌数码", "烽火"};
                namesList = Arrays.asList(stbLists);
                break;
            case 6:
                String[] dvdLists = {"创维", "步步高","飞利浦","索尼","三星", "松下", "先锋", "先科"};
                namesList = Arrays.asList(dvdLists);
                break;
            case 11:
                String[] ottBoxsLists = {"百度", "华为", "乐视","天猫魔盒","移动", "魅族", "优酷","小米"};
                namesList = Arrays.asList(ottBoxsLists);
                break;
            case 9:
                String[] amplifierLists = {"博士", "哈曼卡顿","惠威","索尼","天龙", "先锋", "漫步者", "雅马哈"};
                namesList = Arrays.asList(amplifierLists);
                break;

        }
        // Results follow the order of this fixed name list, not the order of beans. Each name adds
        // at most one bean: the first one whose name matches exactly, because of the break. Names
        // missing from beans are skipped. So for type 1, if beans holds only the third and first
        // listed names, the result holds the first, then the third. beans is only iterated when
        // the type is listed.
        namesList.forEach(keyword -> {
            for(BrandBean brandBean : beans) {
                if(keyword.equals(brandBean.getName())) {
                    brandBeanList.add(brandBean);
                    break;
                }
            }
        });
        return brandBeanList;
    }

    /**
     * Unlike the shortcut lookups, an unknown type falls back to the TV item icon instead of -1.
     */
    public static int getRemoteIcon(int remoteType) {
        int icon;
        switch (remoteType) {
            case 1:
                icon = R.drawable.ic_ir_item_tv;
                break;
            case 2:
                icon = R.drawable.ic_ir_item_air_cond;
                break;
            case 3:
                icon = R.drawable.ic_ir_item_fan;
                break;
            case 4:
                icon = R.drawable.ic_ir_item_projector;
                break;
            case 5:
                icon = R.drawable.ic_ir_item_stb;
                break;
            case 6:
                icon = R.drawable.ic_ir_item_dvd;
                break;
            case 9:
                icon = R.drawable.ic_ir_item_amp;
                break;
            case 11:
                icon = R.drawable.ic_ir_item_ott_box;
                break;
            default:
                icon = R.drawable.ic_ir_item_tv;
                break;
        }
        return icon;
    }

    public static int getRemoteIcon(String remoteType) {
        int tmpRemoteType;
        // Any text that does not parse, including null or a value with surrounding spaces, throws
        // NumberFormatException. That sets -1, which gives the TV icon.
        try {
            tmpRemoteType = Integer.parseInt(remoteType);
        } catch (NumberFormatException e) {
            tmpRemoteType = -1;
            e.printStackTrace();
        }
        return getRemoteIcon(tmpRemoteType);
    }

    public static String getCategoryName(int type) {
        String categoryName = "UNKNOWN";
        // Types without a case keep "UNKNOWN". This is also what the Class overload gets when no
        // interface matches.
        switch (type) {
            case 1:
                categoryName = sAppContext.getString(R.string.ir_tv);
                break;
            case 2:
                categoryName = sAppContext.getString(R.string.ir_air_cond);
                break;
            case 3:
                categoryName = sAppContext.getString(R.string.ir_fan);
                break;
            case 4:
                categoryName = sAppContext.getString(R.string.ir_projector);
                break;
            case 5:
                categoryName = sAppContext.getString(R.string.ir_stb);
                break;
            case 6:
                categoryName = sAppContext.getString(R.string.ir_dvd);
                break;
            case 11:
                categoryName = sAppContext.getString(R.string.ir_ott_box);
                break;
            case 9:
                categoryName = sAppContext.getString(R.string.ir_amplifier);
                break;
        }
        return categoryName;
    }

    public static String getBrandName(Remote remote) {
        String brandName = "UNKNOWN";
        // Only a null remote is handled here. A remote whose brand is null also ends as "UNKNOWN",
        // through getBrandName(Brand).
        if (remote == null) {
            return brandName;
        }
        Brand brand = remote.getBrand();
        brandName = getBrandName(brand);
        return brandName;
    }

    /**
     * Matches by exact Class identity, so only the interface class objects themselves map to a
     * type. An implementing class, or any other class, stays at -1 and gives "UNKNOWN".
     */
    public static String getCategoryName(Class<? extends IComponent> componentClazz) {
        int type = -1;
        if (componentClazz == IIrTvControlComponent.class) {
            type = 1;
        } else if (componentClazz == IIrAirCondControlComponent.class) {
            type = 2;
        } else if (componentClazz == IIrStbControlComponent.class) {
            type = 5;
        } else if (componentClazz == IIrOttBoxControlComponent.class) {
            type = 11;
        } else if (componentClazz == IIrFanControlComponent.class) {
            type = 3;
        } else if (componentClazz == IIrAmpControlComponent.class) {
            type = 9;
        } else if (componentClazz == IIrDvdControlComponent.class) {
            type = 6;
        } else if (componentClazz == IIrProjectorControlComponent.class) {
            type = 4;
        }
        return getCategoryName(type);
    }
}
