/*
 * Makes ArrayList's protected removeRange public, so callers can drop an index slice.
 */
package com.meizu.smarthome.util;

import java.util.ArrayList;

public class RemoveRangeArrayList<E> extends ArrayList<E> {

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
