package com.dortera.fluttertranso.util;

import com.telnevan.IDGenerator;

public class NumberUtil {
    private static final IDGenerator generator = new IDGenerator();

    /**
     * A unique, time-based number as text; the type argument is not used.
     */
    public static String uuid(String type) {
        return String.valueOf(generator.generate(0));
    }
}
