/*
 * Holds an outlet's current power and a list of time-labelled consumption entries. createPowerInfo
 * builds an empty starting value with one zero entry for today. getTestData fills in sample series
 * for chart display.
 */
package com.meizu.smarthome.bean;

import androidx.annotation.Keep;

import com.meizu.smarthome.util.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@Keep
public class OutletPowerInfoBean {
    public float nowPower;//当前功率
    public List<HistoryPowerInfo> energyList;//每天耗电量信息

    /**
     * Starts with power 0 and a single entry of 0 labelled with DateUtils.getTodayYMD(), so the
     * list is never empty.
     */
    public static OutletPowerInfoBean createPowerInfo() {
        OutletPowerInfoBean info = new OutletPowerInfoBean();
        info.nowPower = 0;
        info.energyList = new ArrayList<>();
        info.energyList.add(new HistoryPowerInfo(DateUtils.getTodayYMD(), 0));
        return info;
    }

    /**
     * Adds 91 random values in [0,1) with yyyyMMdd-style labels. Adding num to an offset gives
     * days 01 to 30 for num 1 to 30; with the next offset, 31 gives 01 and 61 gives 31; with the
     * last offset, 62 gives 01 and 91 gives 30. Seven fixed rising values follow, for 98 entries
     * in total.
     */
    public static OutletPowerInfoBean getTestData() {
        OutletPowerInfoBean bean = new OutletPowerInfoBean();
        bean.nowPower = 1200.5f;
        List<HistoryPowerInfo> energyList = new ArrayList<>();
        Random r = new Random();
        int num = 1;
        while (num <= 91) {
            HistoryPowerInfo powerInfo = new HistoryPowerInfo();
            if (num <= 30) {
                powerInfo.t = (num + 20220400) + "";
            } else if (num <= 61) {
                powerInfo.t = (num + 20220470) + "";
            } else {
                powerInfo.t = (num + 20220539) + "";
            }
            powerInfo.v = r.nextFloat();
            energyList.add(powerInfo);
            num++;
        }

        energyList.add(new HistoryPowerInfo("202207" + "01", 0.4f));
        energyList.add(new HistoryPowerInfo("202207" + "02", 0.8f));
        energyList.add(new HistoryPowerInfo("202207" + "03", 1.5f));
        energyList.add(new HistoryPowerInfo("202207" + "04", 3.4f));
        energyList.add(new HistoryPowerInfo("202207" + "05", 3.0f));
        energyList.add(new HistoryPowerInfo("202207" + "06", 8.0f));
        energyList.add(new HistoryPowerInfo("202207" + "07", 20.8f));

        bean.energyList = energyList;
        return bean;
    }

    @Override
    public String toString() {
        return "OutletDegreeBean{" +
                "history=" + energyList +
                ", power=" + nowPower +
                '}';
    }

    /**
     * One consumption point: t is the label string and v the amount.
     */
    @Keep
    public static class HistoryPowerInfo {
        public String t;//时间
        public float v;//耗电量

        public HistoryPowerInfo(String t, float v) {
            this.t = t;
            this.v = v;
        }

        public HistoryPowerInfo() {
        }
    }
}
