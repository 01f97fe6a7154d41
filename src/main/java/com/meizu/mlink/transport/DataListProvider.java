/*
 * Queues outgoing packages in three lists by priority and picks the next list at random, weighted
 * toward high priority. Weights apply only to non-empty lists and are scaled by their sum, so an
 * empty list is never chosen while any list has items. getAppDataPackage only peeks at a package;
 * callers remove it with remove once it is done.
 */
package com.meizu.mlink.transport;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Random;

public class DataListProvider {

    private final ArrayList<AppDataPackage> mLPDataList = new ArrayList<>();
    private final ArrayList<AppDataPackage> mMPDataList = new ArrayList<>();
    private final ArrayList<AppDataPackage> mHPDataList = new ArrayList<>();
    private Random rand;
    private final double[] multiPros = new double[3];

    public DataListProvider() {
    }

    public void add(AppDataPackage data) {
        ArrayList<AppDataPackage> targetList = getDataList(data.getPriority());
        targetList.add(data);
    }

    public int getDataListSize() {
        return mHPDataList.size() + mMPDataList.size() + mLPDataList.size();
    }

    public AppDataPackage getAppDataPackage() {
        // The weights are 0.85, 0.1 and 0.05; with only medium and low queued the sum is 0.15, so
        // medium is picked about two times in three.
        multiPros[0] = mHPDataList.size() != 0 ? 0.85 : 0;
        multiPros[1] = mMPDataList.size() != 0 ? 0.1 : 0;
        multiPros[2] = mLPDataList.size() != 0 ? 0.05 : 0;

        int index = nextDiscrete(multiPros);
        ArrayList<AppDataPackage> targetList;
        if (index == 0) {
            targetList = mHPDataList;
        } else if (index == 1) {
            targetList = mMPDataList;
        } else {
            targetList = mLPDataList;
        }
        // Returns the head without removing it. With all lists empty every weight is 0,
        // nextDiscrete returns 2, and get(0) on the empty low list throws
        // IndexOutOfBoundsException.
        return targetList.get(0);
    }

    public void remove(@NonNull AppDataPackage data) {
        // The priority must be the same as when the package was added, or it is looked for in the
        // wrong list and stays queued.
        ArrayList<AppDataPackage> targetList = getDataList(data.getPriority());
        targetList.remove(data);
    }

    // priority 2 is high, 1 is medium, anything else is low
    private ArrayList<AppDataPackage> getDataList(int priority) {
        ArrayList<AppDataPackage> targetList;
        if (priority == 2) {
            targetList = mHPDataList;
        } else {
            if (priority == 1) {
                targetList = mMPDataList;
            } else {
                targetList = mLPDataList;
            }
        }
        return targetList;
    }

    /**
     * Picks an index with probability proportional to its weight by adding weights in order until
     * the running sum passes a uniform draw in [0, sum). A zero weight never wins, because the
     * running sum does not grow at that index.
     */
    private int nextDiscrete(double[] pros) {
        double sum = 0;
        for (int i = 0; i < pros.length; i++) {
            sum += pros[i];
        }
        double nextDouble = Math.random() * sum;
        double rate = 0;
        int index = 0;
        for (index = 0; index < pros.length; index++) {
            rate += pros[index];
            if (rate > nextDouble) {
                return index;
            }
        }
        // Reached only when no running sum exceeds the draw, as when all weights are 0.
        return pros.length - 1;
    }

    public void clear() {
        mLPDataList.clear();
        mMPDataList.clear();
        mHPDataList.clear();
    }
}
