/*
 * Null-tolerant helpers for collections and int arrays: a null collection counts as empty with
 * size 0, and bad range bounds fall back to the full array instead of throwing.
 */
package com.meizu.iot.sdk;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {
    /**
     * Throws even when reached from a subclass constructor, so the class is only usable through
     * its static methods.
     */
    protected CollectionUtils() {
        throw new AssertionError();
    }

    public static <V> boolean contains(Collection<V> collection, Object obj) {
        return collection != null && collection.contains(obj);
    }

    /**
     * Boxes the values of {@code array}. The optional {@code range} gives a start index
     * and an exclusive end index; values outside the array are ignored.
     */
    public static ArrayList fromArray(int[] array, int... range) {
        if (array == null) {
            return null;
        }
        int end = array.length;
        int start = 0;
        // Out-of-range bounds are ignored, not clamped: for a 5-element array, range (1, 3) boxes
        // indices 1 and 2, while (3, 2) keeps end at 5 and boxes indices 3 and 4, and a negative
        // start stays 0.
        if (range != null) {
            if (range.length > 0) {
                int from = range[0];
                if (from > 0 && from < end) {
                    start = from;
                }
            }
            if (range.length > 1) {
                int to = range[1];
                if (start < to && to < end) {
                    end = to;
                }
            }
        }
        ArrayList list = new ArrayList<>();
        for (; start < end; start++) {
            list.add(Integer.valueOf(array[start]));
        }
        return list;
    }

    public static <V> boolean isEmpty(Collection<V> collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * True only when index i is a valid position in a non-empty collection.
     */
    public static boolean isSafety(Collection collection, int i) {
        return !isEmpty(collection) && i >= 0 && i < collection.size();
    }

    public static <T> boolean isSame(Collection<T> collection, Collection<T> collection2) {
        if (collection == null && collection2 == null) {
            return true;
        }
        if (collection == null || collection2 == null) {
            return false;
        }
        if (collection.isEmpty() && collection2.isEmpty()) {
            return true;
        }
        if (collection.size() != collection2.size()) {
            return false;
        }
        // After sizes match, membership is checked one way only, so duplicates are not counted:
        // [a, a, b] and [a, b, b] compare as same.
        for (T contains : collection) {
            if (!collection2.contains(contains)) {
                return false;
            }
        }
        return true;
    }

    public static <V> int size(Collection<V> collection) {
        if (collection == null) {
            return 0;
        }
        return collection.size();
    }
}
