/*
 * Tests strings, parses them into numbers, booleans and dates with a fallback, and joins
 * collections or arrays into one string; each one-argument getter passes its default to the
 * two-argument form.
 */
package com.telnevan.util;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * String tests, typed parsing and joining. The getters never throw: null, blank or bad input
 * gives the default (0, false or null for the one-argument forms).
 */
public class StringUtils {

	/**
	 * Takes any object: only null or a String equal to "" counts, so " " and non-String objects
	 * are not empty.
	 */
	public static boolean isEmpty(Object str) {
		return str == null || "".equals(str);
	}

	public static boolean hasText(String str) {
		// trim drops spaces, tabs and line breaks at both ends, so a string of only those has no
		// text.
		return str != null && !str.trim().isEmpty();
	}

	public static int getInt(String value) {
		return getInt(value, 0);
	}

	public static int getInt(String value, int defaultValue) {
		try {
			// Trimming first lets " 42 " give 42; null throws inside the try, and "4.2" or
			// "3000000000" fall back to the default.
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static long getLong(String value) {
		return getLong(value, 0L);
	}

	public static long getLong(String value, long defaultValue) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float getFloat(String value) {
		return getFloat(value, 0f);
	}

	public static float getFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static double getDouble(String value) {
		return getDouble(value, 0d);
	}

	public static double getDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static byte getByte(String value) {
		return getByte(value, (byte) 0);
	}

	public static byte getByte(String value, byte defaultValue) {
		try {
			// Bytes run from -128 to 127, so "200" gives the default.
			return Byte.parseByte(value.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(String value) {
		return getBoolean(value, false);
	}

	/**
	 * "true" and "1" are true, "false" and "0" false, case and surrounding blanks aside.
	 */
	public static boolean getBoolean(String value, boolean defaultValue) {
		if (!hasText(value)) {
			return defaultValue;
		}
		// Reached only with text; "yes" or "2" fall through to the default.
		String v = value.trim();
		if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
			return true;
		}
		if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
			return false;
		}
		return defaultValue;
	}

	public static Date getDate(String value) {
		return getDate(value, null);
	}

	/**
	 * Takes epoch milliseconds, the form in which Dates are coderized.
	 */
	public static Date getDate(String value, Date defaultValue) {
		try {
			// "1000" gives one second after the epoch; text that is not a whole number gives the
			// default.
			return new Date(Long.parseLong(value.trim()));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String collectionToDelimitedString(Collection<?> coll, String delim) {
		return collectionToDelimitedString(coll, delim, "", "");
	}

	/**
	 * Each element is wrapped in prefix and suffix, and the results are joined by delim.
	 */
	public static String collectionToDelimitedString(Collection<?> coll, String delim, String prefix, String suffix) {
		StringBuilder sb = new StringBuilder();
		// A null collection throws NullPointerException here; it is outside any try.
		Iterator<?> it = coll.iterator();
		while (it.hasNext()) {
			// [a, b] with ",", "<" and ">" gives "<a>,<b>"; an empty collection gives "".
			sb.append(prefix).append(it.next()).append(suffix);
			if (it.hasNext()) {
				sb.append(delim);
			}
		}
		return sb.toString();
	}

	public static String collectionToCommaDelimitedString(Collection<?> coll) {
		return collectionToDelimitedString(coll, ",");
	}

	public static String arrayToCommaDelimitedString(Object[] arr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			// A null element is written as "null"; a null array throws.
			sb.append(arr[i]);
		}
		return sb.toString();
	}
}
