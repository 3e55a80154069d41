package com.dortera.fluttertranso.util;

import com.telnevan.IDGenerator;

/**
 * Unique, time-based numbers, made by IDGenerator.
 */
public class NumberUtil {

    private static final IDGenerator generator = new IDGenerator();

    /**
     * The prefix goes before the number; null means none.
     */
    public static String uuid(String prefix) {
        long id = generator.generate(0);
        return prefix == null ? String.valueOf(id) : prefix + id;
    }
}
