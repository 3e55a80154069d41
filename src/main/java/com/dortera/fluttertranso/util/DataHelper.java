/*
 * Converts loosely typed values: toLong falls back to the given default for null and otherwise
 * parses the value's string form, while the HZH helpers normalize HZHMap records into plain maps,
 * one per element in list order.
 */
package com.dortera.fluttertranso.util;

import com.telnevan.model.HZHMap;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataHelper {

    public static long toLong(Object obj, long v) {
        if (obj == null) {
            return v;
        }
        return StringUtils.getLong(obj.toString(), v);
    }

    public static Map HZHDataToMap(HZHMap hzhData) {

        return HZHUtils.normalize(hzhData);
    }

    public static List<Map> HZHDataListToMapList(List<HZHMap> hzhDataList) {


        List<Map> mapList = new ArrayList<>();

        for (HZHMap data : hzhDataList) {
            mapList.add(HZHDataToMap(data));
        }

        return mapList;
    }
}
