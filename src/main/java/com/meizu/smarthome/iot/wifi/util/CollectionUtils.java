/*
 * Null-tolerant static helpers for collections: membership, emptiness, index bounds, size,
 * unordered comparison, and copying a slice of an int array into a list. A null collection is
 * answered as empty or absent rather than dereferenced, so callers can pass possibly-null results
 * straight in.
 */
package com.meizu.smarthome.iot.wifi.util;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {
    /**
     * Throwing here blocks instantiation, including through a subclass, whose constructor must
     * call this one.
     */
    protected CollectionUtils(){
        throw new AssertionError();
    }
    public static <V> boolean contains(
            Collection<V> list, Object obj) {
        // The short-circuit keeps a null collection from being dereferenced; it simply reports
        // false.
        return list!=null && list.contains(obj);
    }
    /**
     * from int[]
     * @param array int[]
     * @param range from-to	//[0]...[length]
     * @return ArrayList<Integer>
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static ArrayList fromArray(int[]array, int...range){
        if(array ==null){
            return null;
        }
        Collection arrayList = new ArrayList();

        // Out-of-range bounds are ignored rather than clamped. fromArray({10,20,30,40,50}, 1, 3)
        // sets from=1 and to=3 and returns [20,30], while fromArray(a, 7) keeps from=0 and copies
        // everything. An end bound is taken only if it is above from and below the length; an end
        // equal to the length falls back to the default, which is the same value.
        int from=0,to=array.length;
        if(range!=null){
            if(range.length>=1){
                if(range[0]>0 && range[0] < array.length){
                    from = range[0];
                }
            }
            if(range.length>=2){
                if(from < range[1] && range[1] < array.length){
                    to = range[1];
                }
            }
        }
        for(int i=from; i<to; i++){
            // Each int is autoboxed to Integer; the list is held as a raw Collection, so it is
            // cast back to ArrayList on return.
            arrayList.add(array[i]);
        }
        return (ArrayList) arrayList;
    }

    public static <V> boolean isEmpty(
            Collection<V> list) {
        return list==null || list.size()==0;
    }

    public static boolean isSafety(Collection list, int index) {
        // True only for an index that can be read: 0 up to size-1 of a non-empty collection.
        return !isEmpty(list) && index>=0 && index<list.size();
    }

    public static <T> boolean isSame(Collection<T> coll1, Collection<T> coll2){
        if (coll1 == null && coll2 == null) {
            return true;
        }else{
            if(coll1 != null && coll2 != null){
                if(coll1.isEmpty() && coll2.isEmpty()){
                    return true;
                }else{
                    // Equal sizes plus every coll1 item being found in coll2 counts as the same,
                    // so duplicate counts are not compared: [a, a, b] and [a, b, b] compare as
                    // same.
                    if(coll1.size() != coll2.size()){
                        return false;
                    }else {
                        for(T item : coll1){
                            if(!coll2.contains(item)){
                                return false;
                            }
                        }
                        return true;
                    }
                }
            }else{
                // Exactly one null side is never the same, even against an empty collection.
                return false;
            }
         }
    }

    public static <V> int size(Collection<V> list) {
        if(list==null){
            return 0;
        }else{
            return list.size();
        }
    }
}
