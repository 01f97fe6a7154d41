/*
 * Queues data packages in three lists by priority (2 high, 1 medium, anything else low) and picks
 * the next one by weighted chance instead of strict priority. getAppDataPackage gives each
 * non-empty list a weight of 0.85, 0.10 or 0.05. It returns the head of the chosen list without
 * removing it, so a caller must call remove once the package is handled.
 */
package com.meizu.smarthome.iot.pair.transport;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Random;

public class DataListProvider {
    private final ArrayList<AppDataPackage> mLPDataList; //低优先级列表
    private final ArrayList<AppDataPackage> mMPDataList;
    private final ArrayList<AppDataPackage> mHPDataList;
    private Random rand;
    private final double[] multiPros;

    public DataListProvider() {
        this.mLPDataList = new ArrayList<>();
        this.mMPDataList = new ArrayList<>();
        this.mHPDataList = new ArrayList<>();
        this.multiPros = new double[3];

    }

    /**
     * Picks an index with a chance proportional to its weight. The weights are summed, a random
     * point is taken below that sum, and the first index whose running sum exceeds the point wins.
     * With {0.85, 0, 0.05} the sum is 0.9; a point of 0.87 passes index 0 (0.85) and index 1
     * (still 0.85) and lands on index 2 (0.9). A zero weight is never picked, but when every
     * weight is zero the fallback returns the last index.
     */
    private int nextDiscrete(double[] pros) {
        double sum = 0.0;
        for (int i = 0; i < pros.length; i++) sum += pros[i];
        double spot = Math.random() * sum;
        sum = 0.0;
        for (int i = 0; i < pros.length; i++) {
            sum += pros[i];
            if (spot < sum) return i;
        }
        return pros.length - 1;
    }

    public void add(AppDataPackage dp) {
        // remove uses the same priority test, so a package's priority must not change between add
        // and remove, or remove will look in the wrong list.
        if (dp.getPriority() == 2) {
            mHPDataList.add(dp);
        } else if (dp.getPriority() == 1) {
            mMPDataList.add(dp);
        } else {
            mLPDataList.add(dp);
        }
    }

    /**
     * @return 优先级数据列表中按权重获取一个dp
     */
    public AppDataPackage getAppDataPackage() {
        // Callers must check getDataListSize first: with all lists empty every weight is 0,
        // nextDiscrete returns 2, and get(0) on the empty low list throws.
        if (mHPDataList.size() == 0) {
            multiPros[0] = 0.0;
        } else {
            multiPros[0] = 0.85;
        }
        if (mMPDataList.size() == 0) {
            multiPros[1] = 0.0;
        } else {
            multiPros[1] = 0.10;
        }
        if (mLPDataList.size() == 0) {
            multiPros[2] = 0.0;
        } else {
            multiPros[2] = 0.05;
        }

        int priorIndex = nextDiscrete(multiPros);
        if (priorIndex == 0) {
            return mHPDataList.get(0);
        } else {
            return priorIndex == 1 ? mMPDataList.get(0) : mLPDataList.get(0);
        }
    }

    public int getDataListSize() {
        return mHPDataList.size() + mMPDataList.size() + mLPDataList.size();
    }

    public void remove(@NonNull AppDataPackage dp) {
        if (dp.getPriority() == 2) {
            mHPDataList.remove(dp);
        } else if (dp.getPriority() == 1) {
            mMPDataList.remove(dp);
        } else {
            mLPDataList.remove(dp);
        }
    }

    public void clear() {
        mLPDataList.clear();
        mMPDataList.clear();
        mHPDataList.clear();
    }
}
