/*
 * Wraps a single sun.misc.Unsafe instance so that fields and array elements can be read and
 * written by raw byte offset. The instance is fetched once, during class initialization, from
 * Unsafe's private theUnsafe field, and every other method delegates to it. getValue and setValue
 * choose the typed accessor by comparing the type against each primitive class in turn. Any other
 * type, reference or array, is handled as an object slot.
 */
package com.telnevan.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Field and array element access through sun.misc.Unsafe; unsafe() gives null where it can't be
 * had, and the callers then fall back to reflection.
 */
public class UnsafeUtil {

	/**
	 * Set once during class initialization and never reassigned; it is null when load fails.
	 */
	private static final Unsafe UNSAFE = load();

	private static Unsafe load() {
		try {
			// Read by reflection because the field is private; get(null) works because the field
			// is static.
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			return (Unsafe) field.get(null);
		} catch (Throwable e) {
			// Catching Throwable rather than only reflective exceptions turns any failure here,
			// such as a missing field or a refused setAccessible, into a null result instead of a
			// failed class initialization.
			return null;
		}
	}

	public static Unsafe unsafe() {
		return UNSAFE;
	}

	/**
	 * This is the byte offset of element 0 in arrays of the given class; element i sits at this
	 * offset plus i times getArrayIndexScale.
	 */
	public static long getArrayBaseOffset(Class<?> arrayClass) {
		return UNSAFE.arrayBaseOffset(arrayClass);
	}

	public static long getArrayIndexScale(Class<?> arrayClass) {
		return UNSAFE.arrayIndexScale(arrayClass);
	}

	/**
	 * Reads the value of the given type at offset, primitives boxed.
	 */
	public static Object getValue(Object base, long offset, Class<?> type) {
		// The comparison is by identity against the primitive class objects, so a boxed type such
		// as Integer.class falls through to getObject and is read as a reference.
		if (type == int.class) {
			return UNSAFE.getInt(base, offset);
		} else if (type == long.class) {
			return UNSAFE.getLong(base, offset);
		} else if (type == double.class) {
			return UNSAFE.getDouble(base, offset);
		} else if (type == float.class) {
			return UNSAFE.getFloat(base, offset);
		} else if (type == boolean.class) {
			return UNSAFE.getBoolean(base, offset);
		} else if (type == byte.class) {
			return UNSAFE.getByte(base, offset);
		} else if (type == short.class) {
			return UNSAFE.getShort(base, offset);
		} else if (type == char.class) {
			return UNSAFE.getChar(base, offset);
		}
		return UNSAFE.getObject(base, offset);
	}

	/**
	 * For the numeric types, value must be a Number and is narrowed or widened by its xxxValue
	 * method; for example, an Integer 300 written to a byte slot stores 44, which is 300 minus
	 * 256. For boolean it must be a Boolean and for char a Character, and a null value for any
	 * primitive type throws.
	 */
	public static void setValue(Object base, long offset, Object value, Class<?> type) {
		if (type == int.class) {
			UNSAFE.putInt(base, offset, ((Number) value).intValue());
		} else if (type == long.class) {
			UNSAFE.putLong(base, offset, ((Number) value).longValue());
		} else if (type == double.class) {
			UNSAFE.putDouble(base, offset, ((Number) value).doubleValue());
		} else if (type == float.class) {
			UNSAFE.putFloat(base, offset, ((Number) value).floatValue());
		} else if (type == boolean.class) {
			UNSAFE.putBoolean(base, offset, (Boolean) value);
		} else if (type == byte.class) {
			UNSAFE.putByte(base, offset, ((Number) value).byteValue());
		} else if (type == short.class) {
			UNSAFE.putShort(base, offset, ((Number) value).shortValue());
		} else if (type == char.class) {
			UNSAFE.putChar(base, offset, (Character) value);
		} else {
			UNSAFE.putObject(base, offset, value);
		}
	}
}
