/*
 * Static helpers that convert between plain Java values and the HZH coder types. The
 * object-to-map, map-to-object, coderize and normalize calls all delegate to one shared
 * ICoderizer, and overrideCoderizer swaps it for every later caller. toJsonString walks coders
 * recursively into a single StringBuilder. convertObject coerces scalar values by target type,
 * parsing text through StringUtils when the boxed type differs. setDefaultValue uses a separate
 * class resolver to fill null fields with zero-like defaults.
 */
package com.telnevan.model.utils;

import com.telnevan.ICoder;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHByte;
import com.telnevan.model.HZHByteArray;
import com.telnevan.model.HZHDouble;
import com.telnevan.model.HZHFloat;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHLong;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHWrapper;
import com.telnevan.serializer.DefaultClassResolver;
import com.telnevan.serializer.DefaultCoderizer;
import com.telnevan.serializer.DefaultResolveContext;
import com.telnevan.serializer.IClassResolver;
import com.telnevan.serializer.ICoderizer;
import com.telnevan.util.StringUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HZHUtils {

	protected static Logger logger = LoggerFactory.getLogger(HZHUtils.class);

	/**
	 * Process-wide state: convert, fillObject, toMap, coderize and every normalize overload read
	 * this field at call time.
	 */
	private static ICoderizer coderizer = new DefaultCoderizer(new DefaultResolveContext());
	
	// 按数字输出到json的类型id，须保持升序以便二分查找
	private static int[] NUMBER_TYPES = {HZHInt.HZHTYPE, HZHLong.HZHTYPE, HZHFloat.HZHTYPE, HZHDouble.HZHTYPE, HZHByte.HZHTYPE};
	
	/**
	 * Only setDefaultValue uses this resolver, and it has its own DefaultResolveContext rather
	 * than the coderizer's.
	 */
	private static IClassResolver classResolver = new DefaultClassResolver(new DefaultResolveContext());
	/**
	 * 替换默认的coderizer编码/解码器
	 * @param coderizer
	 */
	public static void overrideCoderizer(ICoderizer coderizer) {
		// The replacement takes effect for all static calls made afterwards, from any caller.
		HZHUtils.coderizer = coderizer;
	}
	
	/**
	 * 将HZHMap 转换为 指定的Java class
	 * @param modelClass
	 * @param map
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static <T> T convert(Class<T> modelClass, Map<String, ? extends ICoder> map) throws InstantiationException, IllegalAccessException  {
		return coderizer.decode(map, modelClass);
	}
	
	/**
	 * 将map填充到实体实例
	 * @param entity
	 * @param map
	 */
	public static void fillObject(Object entity, Map<String, ? extends ICoder> map) {
		// Unlike convert, this fills the given instance in place instead of creating a new one.
		coderizer.decode(map, entity);
	}
	
	/**
	 * 将HZHArray或者HZHMap转换为指定的Java类型
	 * @param modelClass
	 * @param coder
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public static Object convertFromCoder(Class<?> modelClass, ICoder coder) throws InstantiationException, IllegalAccessException {
		// The order matters: an array target goes through the element path only when the coder is
		// an HZHArray. For example, String[].class with an HZHArray becomes convert(String.class,
		// array), while an HZHArray with a non-array target falls through to the exception.
		if(modelClass.isArray() && coder instanceof HZHArray) {
			return convert(modelClass.getComponentType(), (HZHArray)coder);
		} else if(coder instanceof HZHMap) {
			return convert(modelClass, (HZHMap)coder);
		} else if(coder instanceof HZHWrapper) {
			// The wrapper's raw value is coerced by convertObject, so a wrapped Long 5 asked for
			// as String yields "5".
			return convertObject(((HZHWrapper)coder).getValue(), modelClass);
		}
		else {
			// A null coder also lands here, because instanceof is false for null, and the message
			// then contains "null".
			throw new UnsupportedOperationException(
					"unsupported conversion from " + coder + " to Type(" + modelClass.getName() + ")");
		}
	}
	
	/**
	 * Overload resolution picks this version over the Map one when the argument's static type is
	 * HZHArray.
	 */
	protected static <T> T[] convert(Class<T> modelClass, HZHArray array) throws InstantiationException, IllegalAccessException {
		return toArray(array, modelClass);
	}
	/**
	 * 将普通Java类转换为HZHMap
	 * @param entity
	 * @return
	 */
	public static HZHMap toMap(Object entity) {
		return coderizer.encode(entity);
	}
	
	protected static HZHArray toArray(Object[] objs) {
		// Null or empty input gives an empty HZHArray, never null.
		if(objs == null || objs.length == 0) return new HZHArray();
		List<ICoder> values = new ArrayList<ICoder>();
		for(Object obj : objs) {
			// Each element is encoded as a map, and elements whose map comes back null are
			// dropped, so three inputs with one null map give a two-element array.
			HZHMap map = toMap(obj);
			if(map != null) {
				values.add(map);
			}
		}
		return HZHArray.fromList(values);
	}
	
	public static HZHMap removeEmptyValues(HZHMap map) {
		// Removing through the iterator avoids ConcurrentModificationException. The same map is
		// changed and returned, losing every entry whose value is null.
		Iterator<Map.Entry<String, ICoder>> iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			if(iter.next().getValue() == null) {
				iter.remove();
			}
		}
		return map;
	}
	
	/**
	 * 将Java原生类型转换为HZH类型
	 * @param entity
	 * @return
	 */
	public static ICoder coderize(Object entity) {
		return coderizer.coderize(entity);
	}
	
	/**
	 * 将HZH实例输出为json字符串
	 * @param coder
	 * @return
	 */
	public static String toJsonString(ICoder coder) {
		// One builder is threaded through the whole recursion, so nested values append in place
		// instead of building substrings.
		StringBuilder buf = new StringBuilder();
		toJsonString(coder, buf);
		return buf.toString();
	}
	
	protected static void toJsonString(ICoder object, StringBuilder buf) {
		if(object == null){
			buf.append("null");
			return;
		}
		// The type id is read once here but used only by the wrapper branch, to decide between
		// quoted and unquoted output.
		int typeId = object.getTypeId();
		if(object instanceof HZHArray) {
			buf.append("[");
			HZHArray coderArray = (HZHArray) object;
			// Each element is followed by a comma and the last one is deleted, so [a,b] builds
			// "[a,b," and then "[a,b". The empty check keeps the deletion from removing the
			// opening bracket.
			if(coderArray.getValue() != null && coderArray.getValue().size() > 0) {
				for(ICoder bt : coderArray.getValue()) {
					toJsonString(bt, buf);
					buf.append(",");
				}
				buf.deleteCharAt(buf.length() - 1);
			}
			buf.append("]");
		} 
		else if(object instanceof HZHByteArray) {
			buf.append("[");
			HZHByteArray byteArray = (HZHByteArray) object;
			if(byteArray.getValue() != null && byteArray.getValue().length > 0) {
				byte[] bytes = byteArray.getValue();
				for(byte bt : bytes) {
					// Bytes print as signed decimals, so 0xFF is written as -1.
					buf.append(bt);
					buf.append(",");
				}
				buf.deleteCharAt(buf.length() - 1);
			}
			buf.append("]");
		}
		else if(object instanceof HZHMap) {
			HZHMap coderMap = (HZHMap) object;
			buf.append("{");
			if(coderMap.size() > 0) {
				for(Map.Entry<String, ICoder> entry : coderMap.entrySet()) {
					buf.append("\"");
					// String.valueOf turns a null key into the text null, which is then quoted
					// like any other key.
					buf.append(addslashes(String.valueOf(entry.getKey())));
					buf.append("\"");
					buf.append(":");
					toJsonString(entry.getValue(), buf);
					buf.append(",");
				}
				buf.deleteCharAt(buf.length() - 1);
			}
			buf.append("}");
		}
		else if(object instanceof HZHWrapper) {
			Object ret = ((HZHWrapper) object).getValue();
			if(ret == null) {
				buf.append("null");
			}
			else if(Arrays.binarySearch(NUMBER_TYPES, typeId) >= 0) {
				buf.append(ret.toString());
			}
			else {
				buf.append("\"");
				String value = ret.toString();
				// Quotes, backslashes and control chars are escaped, so a"b is written as "a\"b".
				buf.append(addslashes(value));
				buf.append("\"");
			}
		}
		else {
			// Any other coder is written in its HZHMap form. On IllegalArgumentException the trace
			// is printed and null is written for this value.
			try {
				toJsonString(HZHUtils.toMap(object), buf);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				buf.append("null");
			}
		}
	}
	
	private static String addslashes(String value) {
		StringBuilder buf = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				buf.append('\\').append(c);
			} else if (c < 0x20) {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
	/**
	 * 将值转换为Java类型
	 * @param value
	 * @param targetClass
	 * @return
	 */
	public static Object convertObject(Object value, Class<?> targetClass) {
		// Null yields null for every target, primitive targets included, so callers that unbox
		// must handle it.
		if(value == null) {
			return null;
		}
		if(Object.class == targetClass) {
			return value;
		}
		Class<?> sourceClass = value.getClass();
		// A primitive target such as int.class never matches a boxed value here, so boxed values
		// reach the branches below, which return them unchanged when the box type matches.
		if(targetClass.isAssignableFrom(sourceClass)) {
			return value;
		}
		if(int.class == targetClass || Integer.class == targetClass) {
			// sourceClass comes from getClass(), so only the boxed checks can match. A Long 5 with
			// an int target is parsed from "5" instead.
			if(int.class == sourceClass || Integer.class == sourceClass) {
				return value;
			}
			else {
				return StringUtils.getInt(value.toString());
			}
			
		} else if(long.class == targetClass || Long.class == targetClass) {
			if(long.class == sourceClass || Long.class == sourceClass) {
				return value;
			}
			else {
				return StringUtils.getLong(value.toString());
			}
			
		} else if(double.class == targetClass || Double.class == targetClass) {
			if(double.class == sourceClass || Double.class == sourceClass) {
				return value;
			}
			else {
				return StringUtils.getDouble(value.toString());
			}
			
		} else if(float.class == targetClass || Float.class == targetClass) {
			if(float.class == sourceClass || Float.class == sourceClass) {
				return value;
			}
			else {
				return StringUtils.getFloat(value.toString());
			}
			
		} 
		else if(byte.class == targetClass || Byte.class == targetClass) {
			if(byte.class == sourceClass || Byte.class == sourceClass) {
				return value;
			}
			else {
				return StringUtils.getByte(value.toString());
			}
		} 
		else if(boolean.class == targetClass || Boolean.class == targetClass) {
			if(byte.class == sourceClass || Byte.class == sourceClass) {
				// Only byte value 1 maps to true, so (byte)2 gives false.
				return ((Byte)value) == 1;
			}
			else if(boolean.class == sourceClass || Boolean.class == sourceClass) {
				return value;
			}
			else {
				return StringUtils.getBoolean(value.toString());
			}
			
		}
		else if(short.class == targetClass || Short.class == targetClass) {
			if(short.class == sourceClass || Short.class == sourceClass) {
				return value;
			}
			else {
				// Parsed as an int and then narrowed, so "70000" becomes 4464 (70000 - 65536).
				return (short) StringUtils.getInt(value.toString());
			}
		} 
		else if(Date.class == targetClass) {
			if(sourceClass == long.class || sourceClass == Long.class) {
				// A Long is taken as milliseconds since the epoch, as java.util.Date(long)
				// defines. Any other source is parsed from its string form.
				return new Date((Long)value);
			}
			else {
				return StringUtils.getDate(value.toString());
			}

		}
		else if(String.class == targetClass) {
			return value.toString();
		}
		// Other targets, such as char, enums or custom classes, get the value back unchanged, so
		// the result need not be an instance of targetClass.
		return value;
	}
	/**
	 * 将HZHArray转换为原生值类型list，诸如基本类型/Date/或者List、第一层map等
	 * 在原生类型的List中，List/Map中子元素将直接使用Java原生对象表示
	 * @param coderArray
	 * @return
	 */
	public static List<Object> normalize(HZHArray coderArray) {
		// The cast is checked against List at run time and throws ClassCastException if the
		// coderizer returns anything else; the Map overload below does the same with Map.
		return (List<Object>) coderizer.normalize(coderArray);
	}
	
	/**
	 * 将HZH字段类型转换为原生类型，
	 * 诸如：基本类型/Date/或者List、第一层map 等 类型
	 * @param coder
	 * @return
	 */
	public static Object normalize(ICoder coder) {
		return coderizer.normalize(coder);
	}
	/**
	 * 将HZHMap 转换为Map 其中原始数据类型字段将直接转换为Java原生字段类型
	 */
	public static Map<String, Object> normalize(HZHMap coderMap) {
		return (Map<String, Object>) coderizer.normalize(coderMap);
	}
	
	protected static <V> V[] toArray(HZHArray cArray, Class<V> modelClass) throws InstantiationException, IllegalAccessException {
		// A null array, null list or empty list gives a zero-length array of modelClass.
		if(cArray == null || cArray.getValue() == null || cArray.getValue().size() == 0) 
			return (V[]) Array.newInstance(modelClass, 0);
		List<ICoder> coders = cArray.getValue();
		// The first element alone picks the path. When it is an HZHMap, every element must also be
		// one, or the cast below throws ClassCastException.
		if(coders.get(0) instanceof HZHMap) {
			Object[] oarray = (Object[]) Array.newInstance(modelClass, coders.size());
			for(int i = 0; i < oarray.length; i++) {
				oarray[i] = convert(modelClass, (HZHMap)coders.get(i));
			}
			return (V[])oarray;
		} else {
			// Non-map elements are converted by HZHArray.toArray itself.
			return cArray.toArray(modelClass);
		}
	}
	
	public static <T> T tryConvert(Class<T> modelClass, Map<String,? extends ICoder> map) {
		// Instantiation and access failures are printed and turned into a null return. Runtime
		// exceptions from the coderizer still propagate.
		try {
			return convert(modelClass, map);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 设置默认值
	 * 如果当前值为空则填充默认值(部分类型)
	 */
	public static void setDefaultValue(Object object) {
		if(object == null)
			return;
		// Only fields whose current value reads as null are changed, and types without a default
		// keep null.
		IClassResolver.FieldHolder[] fields = classResolver.resolveClass(object.getClass());
		for(IClassResolver.FieldHolder field : fields) {
			Object value = field.getFieldAdaptor().getValue(object);
			if(value == null) {
				Object dvalue = resolveDefaultValue(field.getType());
				if(dvalue != null) {
					field.getFieldAdaptor().setValue(object, dvalue);
				}
			}
		}
	}

	/**
	 * 解析默认值
	 * @param type 类型
	 * @return 默认值
	 */
	private static Object resolveDefaultValue(Class<?> type) {
		// Only primitive char gets a default; a Character field is not matched and so stays null.
		if(int.class == type || Integer.class == type) {
			return 0;
		}
		else if(long.class == type || Long.class == type) {
			return 0l;
		}
		else if(double.class == type || Double.class == type) {
			return 0.0;
		}
		else if(float.class == type || Float.class == type) {
			return 0.0f;
		}
		else if(byte.class == type || Byte.class == type) {
			return (byte)0;
		}
		else if(boolean.class == type || Boolean.class == type) {
			return false;
		}
		else if(short.class == type || Short.class == type) {
			return (short)0;
		}
		else if(char.class == type) {
			return (char)0;
		}
		else if(String.class == type) {
			return "";
		}
		else {
			return null;
		}
	}
	
}
