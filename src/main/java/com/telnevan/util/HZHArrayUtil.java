/*
 * Wraps a Java list of integers, longs, floats, doubles or strings in a new HZHArray. Each method
 * builds a fresh list of ICoder elements by wrapping every input element in the matching HZHInt,
 * HZHLong, HZHFloat, HZHDouble or HZHString, in the input's order, then sets that list as the
 * array's value.
 */
package com.telnevan.util;

import com.telnevan.ICoder;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHDouble;
import com.telnevan.model.HZHFloat;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHLong;
import com.telnevan.model.HZHString;

import java.util.ArrayList;
import java.util.List;

public class HZHArrayUtil {
    public static HZHArray toHZHIntArray(List<Integer> list) {
        HZHArray array = new HZHArray();
        List<ICoder> l = new ArrayList<ICoder>();
        // A null list throws NullPointerException here, while an empty list yields an HZHArray
        // whose value is an empty list.
        for(Integer i : list) {
            l.add(new HZHInt(i));
        }
        // The array receives the newly built list, not the caller's list, so later changes to the
        // input do not alter it.
        array.setValue(l);
        return array;
    }
    public static HZHArray toHZHLongArray(List<Long> list) {
        HZHArray array = new HZHArray();
        List<ICoder> l = new ArrayList<ICoder>();
        for(Long i : list) {
            l.add(new HZHLong(i));
        }
        array.setValue(l);
        return array;
    }
    public static HZHArray toHZHFloatArray(List<Float> list) {
        HZHArray array = new HZHArray();
        List<ICoder> l = new ArrayList<ICoder>();
        for(Float i : list) {
            l.add(new HZHFloat(i));
        }
        array.setValue(l);
        return array;
    }
    public static HZHArray toHZHDoubleArray(List<Double> list) {
        HZHArray array = new HZHArray();
        List<ICoder> l = new ArrayList<ICoder>();
        for(Double i : list) {
            l.add(new HZHDouble(i));
        }
        array.setValue(l);
        return array;
    }
    public static HZHArray toHZHStringArray(List<String> list) {
        HZHArray array = new HZHArray();
        List<ICoder> l = new ArrayList<ICoder>();
        for(String i : list) {
            l.add(new HZHString(i));
        }
        array.setValue(l);
        return array;
    }
}
