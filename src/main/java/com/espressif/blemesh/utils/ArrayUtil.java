/*
 * Static helpers for lists, arrays and strings, with no shared state, so each method can be called
 * on its own in any order. They cover linear searches that return the first matching index or -1,
 * and building mutable lists and sets from varargs. Other helpers join elements into a string with
 * an optional prefix, suffix and separator, sort in place with quicksort, or move the n largest
 * items to the end. The rest remove duplicate longs, overwrite a list's maximum or minimum, and
 * parse separated text into int, long or String collections.
 */
package com.espressif.blemesh.utils;

import android.util.ArraySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 数组工具类
 *
 */
public class ArrayUtil {

    /**
     * Matching calls flg.equals on each element, so null entries in the list are never matched.
     * Only the first match is returned.
     */
    public static <T> int indexOf(List<T> target, T flg) {
        if (target == null || flg == null) return -1;
        int index = -1;
        for (int i = 0; i < target.size(); i++) {
            if (flg.equals(target.get(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Collects every other element whose compareTo result against the element at index is 0. It
     * scans all later positions first, then all earlier ones, and does not stop at the first
     * unequal item. For [3,5,3,3] with index 2 the result is [3 (from index 3), 3 (from index 0)].
     * An index at or past the size makes get throw.
     */
    public static <T extends Comparable<T>> List<T> getNearbyEqualsItems(List<T> target, int index) {
        List<T> equalsItems = new ArrayList<>();
        if (target == null || index < 0) return equalsItems;
        int size = target.size();
        T flgT = target.get(index);
        for (int i = index + 1; i < size; i++) {
            if (flgT.compareTo(target.get(i)) == 0)
                equalsItems.add(target.get(i));
        }
        for (int i = index - 1; i >= 0; i--) {
            if (flgT.compareTo(target.get(i)) == 0)
                equalsItems.add(target.get(i));
        }
        return equalsItems;
    }

    /**
     * Copies only the overlapping prefix and leaves the rest of target untouched. A target of
     * length 5 and a source of length 3 overwrite only target[0..2].
     */
    public static void set(int[] target, int[] source) {
        if (target == null || source == null) return;

        System.arraycopy(source, 0, target, 0, Math.min(target.length, source.length));
    }

    public static ArrayList<Integer> asIntList(int... a) {
        // Null or empty input still returns a new mutable list, never null.
        if (a == null || a.length <= 0) return new ArrayList<>(1);
        ArrayList<Integer> args = new ArrayList<>(a.length);
        for (int i : a)
            args.add(i);
        return args;
    }

    /**
     * Unlike java.util.Arrays.asList, the result is a resizable ArrayList that does not write
     * through to the input array.
     */
    @SafeVarargs
    public static <T> ArrayList<T> asList(T... a) {
        if (a == null || a.length <= 0) return new ArrayList<>(1);
        ArrayList<T> args = new ArrayList<>(a.length);
        Collections.addAll(args, a);
        return args;
    }

    @SafeVarargs
    public static <T> ArraySet<T> asSet(T... a) {
        if (a == null || a.length <= 0) return new ArraySet<>(1);
        ArraySet<T> args = new ArraySet<>(a.length);
        Collections.addAll(args, a);
        return args;
    }

    public static int average(List<Integer> l) {
        if (l == null || l.size() <= 0) return 0;
        // The sum is kept in a long so adding many ints does not overflow. The final division
        // truncates, so [1,2,2] gives 5/3 = 1.
        long count = 0;
        for (Integer aL : l)
            count += aL;
        return (int) (count / l.size());
    }

    public static boolean contains(long[] target, long flg) {
        if (target == null) return false;
        for (long aTarget : target) {
            if (aTarget == flg) return true;
        }
        return false;
    }

    /**
     * Compares with element.equals(flg) and skips null elements, so a null flg never reports a
     * match.
     */
    public static boolean contains(Object[] target, Object flg) {
        if (target == null) return false;
        for (Object aTarget : target) {
            if (aTarget != null && aTarget.equals(flg)) return true;
        }
        return false;
    }

    public static String[] toArray(Collection<String> target) {
        if (target == null) return null;
        String[] array = new String[target.size()];
        target.toArray(array);
        return array;
    }

    public static String toString(String[] a, String separator) {
        return toString(a, null, null, separator);
    }

    public static <T> String toString(T[] a, String prefix, String suffix, String separator) {
        // The separator goes before each element once the builder is non-empty. With prefix "<",
        // suffix ">" and separator ",", the input ["a","b"] gives "<a>,<b>". Null or empty input
        // returns null rather than "".
        if (a == null || a.length <= 0) return null;
        StringBuilder builder = new StringBuilder(a.length * 30);
        for (T t : a) {
            if (builder.length() > 0 && separator != null)
                builder.append(separator);
            if (prefix != null)
                builder.append(prefix);
            builder.append(t);
            if (suffix != null)
                builder.append(suffix);
        }
        return builder.toString();
    }

    /**
     * Joins the last num elements newest-first, and num of -1 means every element. For [a,b,c,d]
     * with num 2 and separator ",", start is 2, so the result is "d,c". A num larger than the size
     * is clamped to start at 0, and num 0 returns null.
     */
    public static <T> String toStringFromEnd(List<T> data, int num, String separator) {
        if (data == null || data.size() <= 0 || num == 0) return null;
        int start = 0;
        if (num != -1) {
            start = Math.max(start, data.size() - num);
        }
        StringBuilder builder = new StringBuilder(
                Math.min(data.size() * 30, 1024));
        for (int i = data.size() - 1; i >= start; i--) {
            T t = data.get(i);
            if (builder.length() > 0 && separator != null)
                builder.append(separator);
            builder.append(t);
        }
        return builder.toString();
    }


    /**
     * Uses flg.equals, so a null flg returns -1 without scanning.
     */
    public static <T> int indexOf(T[] target, T flg) {
        if (target == null || flg == null) return -1;
        int index = -1;
        for (int i = 0; i < target.length; i++) {
            if (flg.equals(target[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Each Long is unboxed into the same index of the new array.
     */
    public static long[] toArray(List<Long> target) {
        if (target == null) return null;
        long[] array = new long[target.size()];
        for (int i = target.size() - 1; i >= 0; i--)
            array[i] = target.get(i);
        return array;
    }

    public static String toString(int[] a, String separator) {
        return toString(a, null, null, separator);
    }

    public static String toString(int[] a, String prefix, String suffix, String separator) {
        if (a == null || a.length <= 0) return null;
        StringBuilder builder = new StringBuilder(a.length * 30);
        for (int t : a) {
            if (builder.length() > 0 && separator != null)
                builder.append(separator);
            if (prefix != null)
                builder.append(prefix);
            builder.append(t);
            if (suffix != null)
                builder.append(suffix);
        }
        return builder.toString();
    }

    public static String toString(long[] a, String prefix, String suffix, String separator) {
        if (a == null || a.length <= 0) return null;
        StringBuilder builder = new StringBuilder(a.length * 30);
        for (long t : a) {
            if (builder.length() > 0 && separator != null)
                builder.append(separator);
            if (prefix != null)
                builder.append(prefix);
            builder.append(t);
            if (suffix != null)
                builder.append(suffix);
        }
        return builder.toString();
    }

    /**
     * Primitive values are compared with ==, so the first equal position wins.
     */
    public static int indexOf(int[] target, int flg) {
        if (target == null) return -1;
        int index = -1;
        for (int i = 0; i < target.length; i++) {
            if (flg == target[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    public static int indexOf(long[] target, long flg) {
        if (target == null) return -1;
        int index = -1;
        for (int i = 0; i < target.length; i++) {
            if (flg == target[i]) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * In-place ascending sort of the inclusive range left..right, using source[left] as the pivot.
     * The pivot's slot acts as a hole that the two inner loops fill alternately from each side.
     * Trace for [3,1,4]: j skips 4 and stops at 1, which moves into slot 0; i advances to 1; the
     * pivot 3 lands at index 1, giving [1,3,4].
     */
    public static <T> void quickSort(T[] source, int left, int right, Comparator<T> comparator) {
        if (left >= right) return;
        T middle = source[left];
        int i = left;
        int j = right;
        while (i < j) {
            while (i < j && comparator.compare(middle, source[j]) <= 0) {
                j--;
            }
            // Moves an element smaller than the pivot into the hole at i, leaving the hole at j.
            source[i] = source[j];

            while (i < j && comparator.compare(middle, source[i]) >= 0) {
                i++;
            }
            // Moves an element larger than the pivot into the hole at j, leaving the hole at i
            // again.
            source[j] = source[i];
        }
        // Both indices have met, so this is the pivot's final sorted position. Each half is then
        // sorted on its own.
        source[i] = middle;
        quickSort(source, left, i - 1, comparator);
        quickSort(source, i + 1, right, comparator);
    }

    /**
     * Quickselect. It uses the same partition as quickSort, but recurses only into the side that
     * contains position num. When it finishes, source[num] holds the value it would have after a
     * full sort, with no larger items before it and no smaller items after it.
     */
    private static <T> void quickSortMaxN(T[] source, int left, int right, int num, Comparator<T> comparator) {
        if (left >= right) return;
        T middle = source[left];
        int i = left;
        int j = right;
        while (i < j) {
            while (i < j && comparator.compare(middle, source[j]) <= 0) {
                j--;
            }
            source[i] = source[j];

            while (i < j && comparator.compare(middle, source[i]) >= 0) {
                i++;
            }
            source[j] = source[i];
        }
        source[i] = middle;
        if (i > num) {
            quickSortMaxN(source, left, i - 1, num, comparator);
        } else if (i < num) {
            quickSortMaxN(source, i + 1, right, num, comparator);
        }
    }

    /**
     * Brings the n largest items to the end of the array in ascending order. For length 10 and n
     * 3, number is 7: the select places the right item at index 7 with larger-or-equal items after
     * it, and only indices 7..9 are then fully sorted.
     */
    public static <T> void quickSortMaxN(T[] source, int n, Comparator<T> comparator) {
        int number = source.length - n;
        quickSortMaxN(source, 0, source.length - 1, number, comparator);
        quickSort(source, number, source.length - 1, comparator);
    }

    /**
     * Keeps the first occurrence of each value in its original order, so [5,3,5,1] becomes
     * [5,3,1]. Null or empty input is returned as the same reference.
     */
    public static long[] removeDuplicate(long[] source) {
        if (source == null || source.length <= 0) return source;
        long[] array = new long[source.length];
        int count = 0;
        for (long aSource : source) {
            // Only the filled prefix is searched. Otherwise the zero-initialised tail of array
            // would make any 0 value look like a duplicate before it had ever been stored.
            if (indexOf(java.util.Arrays.copyOf(array, count), aSource) < 0)
                array[count++] = aSource;
        }
        // The full-size array is returned only when nothing was dropped. Otherwise it is trimmed
        // to count.
        return count == source.length ? array : java.util.Arrays.copyOfRange(array, 0, count);
    }

    /**
     * The strict > keeps the first maximum on ties. Replacing the max of [4,9,9] with 0 gives
     * [4,0,9].
     */
    public static void replaceMax(List<Integer> target, int newNum) {
        if (target == null || target.size() <= 0) return;
        int maxIndex = 0;
        int maxNum = target.get(maxIndex);
        for (int i = 1; i < target.size(); i++) {
            int curNum = target.get(i);
            if (curNum > maxNum) {
                maxIndex = i;
                maxNum = curNum;
            }
        }
        target.set(maxIndex, newNum);
    }

    /**
     * The strict < keeps the first minimum on ties, so only one element is ever replaced.
     */
    public static void replaceMin(List<Integer> target, int newNum) {
        if (target == null || target.size() <= 0) return;
        int minIndex = 0;
        int minNum = target.get(minIndex);
        for (int i = 1; i < target.size(); i++) {
            int curNum = target.get(i);
            if (curNum < minNum) {
                minIndex = i;
                minNum = curNum;
            }
        }
        target.set(minIndex, newNum);
    }

    public static String toString(String[] a, String prefix, String suffix, String separator) {
        if (a == null || a.length <= 0) return null;
        StringBuilder builder = new StringBuilder(a.length * 30);
        for (String t : a) {
            if (builder.length() > 0 && separator != null)
                builder.append(separator);
            if (prefix != null)
                builder.append(prefix);
            builder.append(t);
            if (suffix != null)
                builder.append(suffix);
        }
        return builder.toString();
    }

    public static <T> String toString(Collection<T> a, String separator) {
        return toString(a, null, null, separator);
    }

    public static <T> String toString(Collection<T> a, String prefix, String suffix, String separator) {
        if (a == null || a.size() <= 0) return null;
        StringBuilder builder = new StringBuilder(a.size() * 30);
        for (T t : a) {
            if (builder.length() > 0 && separator != null)
                builder.append(separator);
            if (prefix != null)
                builder.append(prefix);
            builder.append(t);
            if (suffix != null)
                builder.append(suffix);
        }
        return builder.toString();
    }


    /**
     * 字符串 转整型 数组
     */
    public static int[] parseToIntArray(String str, String separate) {
        // A string that is exactly "," must return here. Stripping both its leading and trailing
        // comma would otherwise call substring(1, 0), which throws.
        if (str == null || str.length() == 0 || separate == null) return null;

        if (",".equals(str)) return null;

        // One leading and one trailing comma are stripped no matter what separate is. With
        // separator ",", the input ",1,2," becomes "1,2" and gives [1,2].
        int start = str.startsWith(",") ? 1 : 0;
        int end = str.endsWith(",") ? str.length() - 1 : str.length();

        str = str.substring(start, end);

        // A lone comma left after stripping, as from ",,,", counts as no data and yields null.
        if (",".equals(str)) return null;

        // String.split treats separate as a regular expression and drops trailing empty pieces.
        // Any piece that is not an integer makes parseInt throw NumberFormatException.
        String[] itemList = str.split(separate);
        int[] target = new int[itemList.length];

        for (int i = 0; i < itemList.length; i++)
            target[i] = Integer.parseInt(itemList[i]);
        return target;
    }

    /**
     * 字符串 转长整型 数组
     */
    public static long[] parseToLongArray(String str, String separate) {
        // Same parsing steps as parseToIntArray, except pieces go through Long.parseLong.
        if (str == null || str.length() == 0 || separate == null) return null;

        if (",".equals(str)) return null;

        int start = str.startsWith(",") ? 1 : 0;
        int end = str.endsWith(",") ? str.length() - 1 : str.length();

        str = str.substring(start, end);

        if (",".equals(str)) return null;

        String[] itemList = str.split(separate);
        long[] target = new long[itemList.length];

        for (int i = 0; i < itemList.length; i++)
            target[i] = Long.parseLong(itemList[i]);
        return target;
    }

    /**
     * 字符串 转 字符串 数组
     */
    public static List<String> parseToStringList(String str, String separate) {
        // The exact "," check avoids substring(1, 0), which would throw.
        if (str == null || str.length() == 0 || separate == null) return null;
        if (",".equals(str)) return null;

        int start = str.startsWith(",") ? 1 : 0;
        int end = str.endsWith(",") ? str.length() - 1 : str.length();

        str = str.substring(start, end);

        // Without a second lone-comma check, an input like ",,," leaves "," and the split returns
        // an empty list rather than null.
        String[] strings = str.split(separate);
        //转为list元素
        return new ArrayList<>(java.util.Arrays.asList(strings));
    }

}
