package com.telnevan.util;

public class ObjectUtils {

	/**
	 * "null" for null, otherwise the object's own string form.
	 */
	public static String nullSafeToString(Object obj) {
		return String.valueOf(obj);
	}
}
