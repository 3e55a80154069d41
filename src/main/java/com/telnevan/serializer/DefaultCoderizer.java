/*
 * Converts Java objects into ICoder trees and back, using the field holders from a class resolver.
 * coderize and encode dispatch on each value's runtime class: primitives, strings, dates, arrays,
 * collections and maps become the matching HZH types, and other objects become an HZHMap of their
 * fields. decode either copies into a map or creates an instance through the resolve context and
 * fills it field by field. Filling goes through resolveFieldValue, which recurses for nested maps
 * and arrays. normalize strips the coders down to plain Java values.
 */
package com.telnevan.serializer;

import com.telnevan.ICoder;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHByte;
import com.telnevan.model.HZHByteArray;
import com.telnevan.model.HZHDouble;
import com.telnevan.model.HZHFloat;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHLong;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHString;
import com.telnevan.model.HZHWrapper;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCoderizer implements ICoderizer {

    protected static Logger logger = LoggerFactory.getLogger(DefaultCoderizer.class);

    private IClassResolver classResoler;
    private IResolveContext context;


    public DefaultCoderizer(IResolveContext context, IClassResolver classResolver) {
        this.context = context;
        this.setClassResoler(classResolver);
    }

    public DefaultCoderizer(IResolveContext context) {
        // Pairs the context with a DefaultClassResolver built over the same context, so field
        // adaptors and array adaptors both come from one source.
        this(context, new DefaultClassResolver(context));
    }

    private IClassResolver.FieldHolder[] resolveClass(Class<?> targetClass) {
        return getClassResoler().resolveClass(targetClass);
    }

    /**
     * Resolving eagerly warms the resolver's cache, so the first encode or decode of this class
     * skips the field analysis.
     */
    public void register(Class<?> clazz) {
        resolveClass(clazz);
    }

    public HZHMap encode(Object obj) {
        if (obj == null) {
            return null;
        }

        HZHMap rs = new HZHMap();
        IClassResolver.FieldHolder[] fieldHolders = resolveClass(obj.getClass());
        if (fieldHolders == null) {
            throw new RuntimeException("can not resolve class:" + obj.getClass());
        }

        // Each field becomes one entry keyed by its serialized name. The value is read through the
        // field adaptor and converted by its runtime class, and a null field value is stored as a
        // null entry.
        for (int i = 0; i < fieldHolders.length; i++) {
            IClassResolver.FieldHolder fieldHolder = fieldHolders[i];
            rs.put(fieldHolder.getName(), coderizeInner(fieldHolder.getFieldAdaptor().getValue(obj), fieldHolder.getType()));
        }

        return rs;
    }


    /**
     * @param <T> 这里T可以是HZHMap,或者Map的实现或者其他类的实现,都是尽心填充
     */
    public <T> T decode(Map<String, ? extends ICoder> properties, Class<T> clazz) {
        if (properties == null) {
            return null;
        }

        // When HZHMap is requested and the input is exactly an HZHMap, the same instance is
        // returned, so caller and result share one map. Any other input is shallow-copied.
        if (clazz.equals(HZHMap.class)) {
            if (properties.getClass().equals(HZHMap.class)) {
                return (T) properties;
            } else {
                HZHMap rs = new HZHMap();
                rs.putAll(properties);
                return (T) rs;
            }
        }

        // For any other Map type the result is a HashMap of normalized values, whatever Map
        // subclass was requested. Null values stay null.
        if (Map.class.isAssignableFrom(clazz)) {
            Map<String, Object> rs = new HashMap<>();
            for (Map.Entry<String, ? extends ICoder> entry : properties.entrySet()) {
                ICoder value = entry.getValue();
                Object nmlizedVal = value;
                String key = entry.getKey();
                if (nmlizedVal != null) {
                    nmlizedVal = normalize(value);
                }

                rs.put(key, nmlizedVal);
            }
            return (T) rs;
        } else {
            // The context may create the instance without running a constructor. A null from it
            // becomes an exception here.
            T rs = context.newInstance(clazz);
            if (rs == null) {
                throw new RuntimeException("failed to initialize the class:" + clazz);
            }

            fillObject(properties, rs, clazz);
            return rs;
        }
    }

    /**
     * Looks up each holder's name in properties. A missing key gives null, and the field adaptors
     * skip null values, so such fields keep whatever the instance already held.
     */
    protected void fillObject(Map<String, ? extends ICoder> properties, Object obj, Class<?> clazz) {
        IClassResolver.FieldHolder[] fieldHolders = resolveClass(clazz);

        if (fieldHolders == null) {
            throw new RuntimeException("can not resolve class:" + clazz);
        }

        for (int i = 0; i < fieldHolders.length; i++) {
            IClassResolver.FieldHolder fieldHolder = fieldHolders[i];
            fieldHolder.getFieldAdaptor().setValue(obj, resolveFieldValue(properties.get(fieldHolder.getName()), fieldHolder.getType(), fieldHolder.getComponentTypes()));
        }
    }

    /**
     * Rebuilds a sequence from a map whose keys carry indexes. Keys are ordered by the number
     * found in them, so "2" comes before "10". The values are gathered in that order and decoded
     * like an HZHArray. A target that is not an array, List or Set gives null.
     */
    protected Object decodeArrayMay(HZHMap hzhMap, Class<?> type, Class<?>[] componentTypes) {
        List<String> list = new ArrayList<>(hzhMap.keySet());
        list.sort(comparer);
        List<ICoder> coders = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            coders.add(hzhMap.get(list.get(i)));
        }
        HZHArray array = HZHArray.fromList(coders);
        if (type.isArray()) {
            return decodeArray(array, type, componentTypes);
        } else if (List.class.isAssignableFrom(type)) {
            return decodeList(array, type, componentTypes);
        } else if (Set.class.isAssignableFrom(type)) {
            return decodeSet(array, type, componentTypes);
        }
        return null;
    }

    /**
     * Picks the decoding path by the kind of coder. An HZHMap becomes a sequence when the target
     * is an array, List or Set, and a nested object otherwise. A wrapped scalar is converted to
     * the target type. An HZHArray is decoded by the target's container kind. Anything else is
     * logged and yields null.
     */
    protected Object resolveFieldValue(ICoder coder, Class<?> type, Class<?>[] componentTypes) {
        if (coder == null) {
            return null;
        }

        if (coder instanceof HZHMap) {
            if (type.isArray() || List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type)) {
                return decodeArrayMay((HZHMap) coder, type, componentTypes);
            } else {
                return decode((HZHMap) coder, type);
            }
        } else if (coder instanceof HZHWrapper) {
            return HZHUtils.convertObject(((HZHWrapper) coder).getValue(), type);
        } else if (coder instanceof HZHArray) {
            if (type.isArray()) {
                return decodeArray((HZHArray) coder, type, componentTypes);
            } else if (List.class.isAssignableFrom(type)) {
                return decodeList((HZHArray) coder, type, componentTypes);
            } else if (Set.class.isAssignableFrom(type)) {
                return decodeSet((HZHArray) coder, type, componentTypes);
            }

            // An HZHArray aimed at a non-container target logs this warning, then also reaches the
            // general warning below before returning null.
            logger.warn("the value for this field is a HZHArray,but neither does this field is an Array ,nor a List,this field will be ignored");
        }

        logger.warn("unsupported ICoder and type passed in,input :" + coder
                + ",desire type:" + type);

        return null;
    }

    /**
     * The resolver's component type takes precedence. This is what lets List and Set fields, which
     * have no array component type of their own, get typed elements.
     */
    protected Object decodeArray(HZHArray hzhArray, Class<?> type, Class<?>[] componentTypes) {
        if (componentTypes != null && componentTypes.length > 0) {
            return decodeArray(hzhArray, componentTypes[0]);
        } else {
            return decodeArray(hzhArray, type.getComponentType());
        }
    }

    /**
     * Empty or missing input decodes to null rather than to a zero-length array. Each element is
     * decoded against the element type with no component types, so nested containers rely on that
     * element type alone.
     */
    protected Object decodeArray(HZHArray hzhArray, Class<?> type) {
        if (hzhArray == null || hzhArray.getValue() == null || hzhArray.getValue().size() == 0) {
            return null;
        }
        IArrayAdaptor adaptor = context.getArrayAdaptor(type);
        Object rs = context.newArray(type, hzhArray.getValue().size());
        int i = 0;
        for (ICoder coder : hzhArray.getValue()) {
            adaptor.setValue(rs, i, resolveFieldValue(coder, type, null));
            i++;
        }

        return rs;
    }

    /**
     * Decodes into an array first, then wraps it in the context's read-only list view, so the
     * returned List rejects add, remove and set.
     */
    protected List<?> decodeList(HZHArray hzhArray, Class<?> type, Class<?>[] componentTypes) {
        if (hzhArray == null || hzhArray.getValue() == null || hzhArray.getValue().size() == 0) {
            return null;
        }
        Object rs = decodeArray(hzhArray, type, componentTypes);
        int len = hzhArray.getValue().size();
        Class<?> componentType = null;
        if (componentTypes != null && componentTypes.length > 0) {
            componentType = componentTypes[0];
        }
        return context.wrapArrayToList(rs, len, componentType);
    }

    /**
     * Copying into a HashSet collapses equal elements, so the set can be smaller than the encoded
     * array.
     */
    protected Object decodeSet(HZHArray hzhArray, Class<?> type, Class<?>[] componentTypes) {
        if (hzhArray == null || hzhArray.getValue() == null || hzhArray.getValue().size() == 0) {
            return null;
        }
        return new HashSet<>(decodeList(hzhArray, type, componentTypes));
    }

    /**
     * Fills an existing object in place, resolving fields from its runtime class. A null object or
     * null properties does nothing.
     */
    public void decode(Map<String, ? extends ICoder> properties, Object object) {
        if (object == null || properties == null) {
            return;
        }

        fillObject(properties, object, object.getClass());
    }


    /**
     * The branch is chosen by the runtime class of obj, not by FClass. Booleans become an HZHByte
     * of 1 or 0, shorts widen to HZHInt, and dates become their millisecond time as HZHLong. Map
     * keys are turned into strings, and any other object is encoded field by field.
     */
    protected ICoder coderizeInner(Object obj, Class<?> FClass) {
        if (obj == null) {
            return null;
        }
        Class<?> clazz = obj.getClass();

        if (obj instanceof ICoder) {
            return (ICoder) obj;
        } else if (int.class == clazz || Integer.class == clazz) {
            return new HZHInt((Integer) obj);
        } else if (long.class == clazz || Long.class == clazz) {
            return new HZHLong((Long) obj);
        } else if (double.class == clazz || Double.class == clazz) {
            return new HZHDouble((Double) obj);
        } else if (float.class == clazz || Float.class == clazz) {
            return new HZHFloat((Float) obj);
        } else if (byte.class == clazz || Byte.class == clazz) {
            return new HZHByte(((Byte) obj));
        } else if (boolean.class == clazz || Boolean.class == clazz) {
            return new HZHByte(((Boolean) obj) ? (byte) 1 : 0);
        } else if (short.class == clazz || Short.class == clazz) {
            return new HZHInt(((Short) obj));
        } else if (String.class == clazz) {
            return new HZHString((String) obj);
        } else if (obj instanceof Date) {
            return new HZHLong(((Date) obj).getTime());
        } else if (clazz.isArray()) {
            return encodeArray(obj, clazz.getComponentType());
        } else if (obj instanceof Collection) {
            return encodeList(((Collection<?>) obj), null);
        } else if (obj instanceof Map) {
            HZHMap rs = new HZHMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                Object val = entry.getValue();
                rs.put(ObjectUtils.nullSafeToString(entry.getKey()), val == null ? null : coderizeInner(val, val.getClass()));
            }
            return rs;
        }

        return encode(obj);
    }

    /**
     * 序列化，有class信息，所以可以直接转化对应类型的ICoder
     */
    public ICoder coderize(Object obj) {
        // Null, and any value that is already an ICoder, pass through unchanged.
        if (obj == null || obj instanceof ICoder) {
            return (ICoder) obj;
        }

        return coderizeInner(obj, obj.getClass());
    }


    /**
     * An empty collection encodes to null. Null elements are skipped, so the resulting array can
     * be shorter than the source.
     */
    private ICoder encodeList(Collection<?> coll, Class<?> clazz) {
        if (coll == null || coll.size() == 0) {
            return null;
        }

        List<ICoder> coders = new ArrayList<>();
        for (Object obj : coll) {
            ICoder coder = coderizeInner(obj, clazz);
            if (coder != null) {
                coders.add(coder);
            }
        }

        return HZHArray.fromList(coders);
    }

    /**
     * A zero-length array encodes to null. A byte[] is kept whole as one HZHByteArray, while other
     * arrays are walked element by element through the array adaptor, with null elements skipped.
     */
    private ICoder encodeArray(Object obj, Class<?> clazz) {
        if (obj == null || !obj.getClass().isArray()) {
            return null;
        }

        IArrayAdaptor adaptor = context.getArrayAdaptor(clazz);
        int len = adaptor.getLength(obj);
        if (len == 0) {
            return null;
        }

        //如果是byte数组，那么特殊逻辑处理; a Byte[] goes on as an array of HZHByte
        if (clazz == byte.class) {
            return new HZHByteArray((byte[]) obj);
        }

        List<ICoder> coders = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            ICoder coder = coderizeInner(adaptor.getValue(obj, i), clazz);
            if (coder != null) {
                coders.add(coder);
            }
        }

        return HZHArray.fromList(coders);
    }


    /**
     * Unwraps recursively. A wrapped scalar gives its raw value, an HZHArray gives an ArrayList
     * (or null when empty), and an HZHMap gives a HashMap that keeps null values. Any other coder
     * is returned as is.
     */
    public Object normalize(ICoder coder) {
        if ((coder instanceof HZHWrapper)) {
            Object val = ((HZHWrapper) coder).getValue();
            return coder instanceof HZHByte ? ((Byte) val).byteValue() : val;
        } else if (coder instanceof HZHArray) {
            HZHArray hzhArray = (HZHArray) coder;

            if (hzhArray == null || hzhArray.getValue() == null || hzhArray.getValue().size() == 0) {
                return null;
            }

            List<Object> rs = new ArrayList<>();
            for (ICoder item : hzhArray.getValue()) {
                rs.add(normalize(item));
            }
            return rs;
        } else if (coder instanceof HZHMap) {
            HZHMap hzhMap = (HZHMap) coder;
            Map<String, Object> rs = new HashMap<>();
            for (Map.Entry<String, ICoder> entry : hzhMap.entrySet()) {
                ICoder val = entry.getValue();
                Object nmlizedVal = val;
                String key = entry.getKey();
                if (nmlizedVal != null) {
                    nmlizedVal = normalize(val);
                }

                rs.put(key, nmlizedVal);
            }
            return rs;
        }

        return coder;
    }

    public IClassResolver getClassResoler() {
        return classResoler;
    }

    public void setClassResoler(IClassResolver classResoler) {
        this.classResoler = classResoler;
    }

    /**
     * Orders index-like keys by their numbers for decodeArrayMay.
     */
    private CustomComparer comparer = new CustomComparer();

    private static class CustomComparer implements Comparator<String> {

        static Pattern pattern = Pattern.compile("(\\d+)");

        /**
         * Compares the first run of digits in each string as an int, so "item2" sorts before
         * "item10", the reverse of plain string order. If either string has no digits, ordinary
         * string comparison is used. A digit run too large for an int makes parseInt throw.
         */
        @Override
        public int compare(String o1, String o2) {
            Matcher matcher1 = pattern.matcher(o1);
            Matcher matcher2 = pattern.matcher(o2);
            if (!matcher1.find() || !matcher2.find()) {
                return o1.compareTo(o2);
            }

            int t1 = Integer.parseInt(matcher1.group(1));
            int t2 = Integer.parseInt(matcher2.group(1));

            return Integer.compare(t1, t2);
        }
    }
}
