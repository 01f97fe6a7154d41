/*
 * Stand-in for a missing part of the GL blur/render filter library com.alnovia.renderfilter, whose
 * other parts are in src/main/java. No renderer is rebuilt here: GL-facing classes keep their
 * values and issue no GL calls; the math and array helpers compute for real.
 */
package com.alnovia.renderfilter.opengl.utils;

import java.util.Arrays;

/** A growable short list without boxing; items holds size values (size may be set directly). */
public class ShortArray {
    public short[] items;
    public int size;

    public ShortArray() {
        this(16);
    }

    public ShortArray(int capacity) {
        items = new short[Math.max(1, capacity)];
    }

    /** Adds value, cast to short. */
    public void add(int value) {
        if (size == items.length) {
            items = Arrays.copyOf(items, Math.max(8, size * 2));
        }
        items[size++] = (short) value;
    }

    public short get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
        }
        return items[index];
    }

    public void set(int index, int value) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("index can't be >= size: " + index + " >= " + size);
        }
        items[index] = (short) value;
    }

    public void clear() {
        size = 0;
    }

    /** Makes room for additionalCapacity more values and returns items. */
    public short[] ensureCapacity(int additionalCapacity) {
        int needed = size + additionalCapacity;
        if (needed > items.length) {
            items = Arrays.copyOf(items, Math.max(8, needed));
        }
        return items;
    }

    public short[] toArray() {
        return Arrays.copyOf(items, size);
    }
}
