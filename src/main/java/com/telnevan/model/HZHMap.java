/*
 * A string-keyed HashMap of ICoder values that is itself an ICoder, so maps can nest inside other
 * encoded messages. The typed put overloads wrap primitives and strings in HZHInt, HZHLong,
 * HZHFloat, HZHDouble, HZHByte and HZHString. The typed getters unwrap those values again; failing
 * that, they parse a wrapper's value as text or return a default. write emits the entry count
 * followed by alternating keys and values. read consumes that layout in one blocking pass, while
 * readResume consumes it across several calls and keeps its progress in three fields until the
 * whole map has arrived.
 */
package com.telnevan.model;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.io.IAppendableInput;
import com.telnevan.model.utils.HZHUtils;
import com.telnevan.util.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HZHMap extends HashMap<String, ICoder> implements ICoder, IResumableCoder {
    public static final int HZHTYPE = 2008;
    private static final long serialVersionUID = 3154276482984940173L;
    /**
     * Key whose value is still pending in readResume. It is kept across calls so a key already
     * consumed is not read twice when its value arrives later; null means the next item in the
     * stream is a key.
     */
    private String lastReadKey = null;
    /**
     * Entry count taken from the stream, or -1 while it has not been read yet; readResume reads
     * the length only while this is negative.
     */
    private int sizeRead = -1;
    /**
     * Number of entries fully stored so far during readResume.
     */
    private int readCount = 0;

    /**
     * Copies entry references without cloning them, and each put goes through the overriding
     * put(String, ICoder).
     */
    public HZHMap(Map<String, ICoder> m) {
        for (Entry<String, ICoder> entry : m.entrySet())
            this.put(entry.getKey(), entry.getValue());
    }

    public HZHMap() {
    }

    public HZHMap(String key, Object value) {
        super();
        putObject(key, value);

    }

    /**
     * Converts an arbitrary object with HZHUtils.coderize before storing it, and returns this so
     * calls can be chained.
     */
    public HZHMap putObject(String key, Object value) {
        this.put(key, HZHUtils.coderize(value));
        return this;
    }

    public static HZHMap fromMap(Map<String, Object> map) {
        HZHMap hzhMap = new HZHMap();
        for (Entry<String, Object> entry : map.entrySet()) {
            hzhMap.putObject(entry.getKey(), entry.getValue());
        }
        return hzhMap;
    }

    /**
     * Each String value goes through put(String, String) and is therefore stored as an HZHString.
     */
    public static HZHMap fromStringMap(Map<String, String> map) {
        HZHMap hzhMap = new HZHMap();
        for (Entry<String, String> entry : map.entrySet()) {
            hzhMap.put(entry.getKey(), entry.getValue());
        }
        return hzhMap;
    }

    /**
     * Uses containsKey, so a key mapped to null counts as present and is left unchanged. A value
     * statically typed as ICoder selects the inherited HashMap.putIfAbsent overload instead,
     * because it is more specific, and that overload returns the previous value rather than this
     * map.
     */
    public HZHMap putIfAbsent(String key, Object value) {
        if (!this.containsKey(key)) {
            this.putObject(key, value);
        }
        return this;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * A wrapper yields its wrapped value's toString, or the default when that value is null. Any
     * other coder, such as a nested map, yields its own toString, so the default comes back only
     * for a missing key or a wrapper holding null.
     */
    public String getString(String key, String defaultValue) {
        ICoder obj = this.get(key);
        if (obj == null)
            return defaultValue;

        if (obj instanceof HZHWrapper) {
            @SuppressWarnings("rawtypes")
            HZHWrapper wrapper = (HZHWrapper) obj;
            return wrapper.value != null ? wrapper.value.toString() : defaultValue;
        }
        return obj.toString();

    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * An HZHInt returns its value directly. Any other wrapper has its value turned into text with
     * String.valueOf and passed to StringUtils.getInt along with the default, so a null value
     * becomes the text "null". Anything else, including a missing key, gives the default.
     */
    public int getInt(String key, int defaultValue) {
        ICoder obj = this.get(key);
        if (obj != null && obj instanceof HZHInt) {
            return ((HZHInt) obj).getValue();
        }
        if (obj instanceof HZHWrapper) {
            HZHWrapper<?> wrapper = (HZHWrapper<?>) obj;
            return StringUtils.getInt(String.valueOf(wrapper.value), defaultValue);
        }
        return defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Same lookup order as getInt, using HZHLong for the direct case and StringUtils.getLong for
     * the text fallback.
     */
    public long getLong(String key, long defaultValue) {
        ICoder obj = this.get(key);

        if (obj != null && obj instanceof HZHLong) {
            return ((HZHLong) obj).value;
        } else if (obj instanceof HZHWrapper) {
            HZHWrapper<?> wrapper = (HZHWrapper<?>) obj;
            return StringUtils.getLong(String.valueOf(wrapper.value), defaultValue);
        }
        return defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        ICoder obj = this.get(key);

        if (obj != null && obj instanceof HZHFloat) {
            return ((HZHFloat) obj).value;
        } else if (obj instanceof HZHWrapper) {
            HZHWrapper<?> wrapper = (HZHWrapper<?>) obj;
            return StringUtils.getFloat(String.valueOf(wrapper.value), defaultValue);
        }
        return defaultValue;
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double defaultValue) {
        ICoder obj = this.get(key);

        if (obj != null && obj instanceof HZHDouble) {
            return ((HZHDouble) obj).value;
        } else if (obj instanceof HZHWrapper) {
            HZHWrapper<?> wrapper = (HZHWrapper<?>) obj;
            return StringUtils.getDouble(String.valueOf(wrapper.value), defaultValue);
        }
        return defaultValue;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only an HZHByte holding exactly 1 reads as true, which matches put(String, boolean) storing
     * 1 or 0; an HZHByte of 2 reads as false. Other wrappers are parsed as text by
     * StringUtils.getBoolean.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        ICoder obj = this.get(key);

        if (obj != null && obj instanceof HZHByte) {
            return ((HZHByte) obj).value == 1;
        } else if (obj instanceof HZHWrapper) {
            HZHWrapper<?> wrapper = (HZHWrapper<?>) obj;
            return StringUtils.getBoolean(String.valueOf(wrapper.value), defaultValue);
        }
        return defaultValue;
    }

    public byte getByte(String key) {
        return getByte(key, (byte) 0);
    }

    /**
     * Converts only an HZHArray, through its toList; a missing key or any other coder gives null,
     * not an empty list.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, Class<T> type) {
        ICoder obj = this.get(key);
        if (obj != null && obj instanceof HZHArray) {
            return ((HZHArray) obj).toList(type);
        }
        return null;
    }

    /**
     * Unlike the other getters, the text fallback here applies only to HZHString and not to other
     * wrappers.
     */
    public byte getByte(String key, byte defaultValue) {
        ICoder obj = this.get(key);
        if (obj != null && obj instanceof HZHByte) {
            return ((HZHByte) obj).value;
        } else if (obj instanceof HZHString) {
            HZHString wrapper = (HZHString) obj;
            return StringUtils.getByte(wrapper.value, defaultValue);
        }
        return defaultValue;
    }

    /**
     * Each typed put stores through super.put, wraps the primitive in its matching coder, and
     * returns this for chaining.
     */
    public HZHMap put(String key, int value) {

        super.put(key, new HZHInt(value));
        return this;
    }

    public HZHMap put(String key, long value) {
        super.put(key, new HZHLong(value));
        return this;
    }

    public HZHMap put(String key, float value) {
        super.put(key, new HZHFloat(value));
        return this;
    }

    public HZHMap put(String key, double value) {
        super.put(key, new HZHDouble(value));
        return this;
    }

    public HZHMap put(String key, byte value) {
        super.put(key, new HZHByte(value));
        return this;
    }

    /**
     * Booleans are stored as an HZHByte of 1 or 0, the form getBoolean expects.
     */
    public HZHMap put(String key, boolean value) {
        super.put(key, new HZHByte(value ? (byte) 1 : (byte) 0));
        return this;
    }

    /**
     * Returns null both for a missing key and for a value whose class is not assignable to type,
     * so a type mismatch never throws ClassCastException here.
     */
    public <T extends ICoder> T get(String key, Class<T> type) {
        ICoder obj = this.get(key);
        if (obj == null) {
            return null;
        }
        if (type.isAssignableFrom(obj.getClass())) {
            return (T) obj;
        }
        return null;
    }

    public HZHMap put(String key, String value) {
        super.put(key, new HZHString(value));
        return this;
    }

    /**
     * Overrides HashMap.put with a covariant return, since HZHMap is itself an ICoder. Any caller
     * of Map.put, including the copying constructor, gets this map back instead of the previous
     * value.
     */
    public HZHMap put(String key, ICoder coder) {
        super.put(key, coder);
        return this;
    }

    @Override
    public void write(IOutput output) throws IOException {
        // Layout is the entry count, then for each entry its key string followed by its coder, in
        // HashMap iteration order. read and readResume expect exactly this sequence.
        output.writeLength(this.size());
        for (String key : this.keySet()) {
            write(key, output);
            write(this.get(key), output);
        }
    }

    /**
     * Restores the resume state to its start so the next readResume begins by reading a length;
     * entries already stored are kept.
     */
    @Override
    public void reset() {
        lastReadKey = null;
        sizeRead = -1;
        readCount = 0;
    }

    /**
     * Blocking counterpart of readResume that reads the count, then each key and value pair. It
     * adds to any entries already present without clearing them.
     */
    public void read(IInput input) throws IOException {
        int size = input.readLength();
        for (int i = 0; i < size; i++) {
            put(readString(input), readObject(input));
        }
    }

    /**
     * Picks up where the previous call stopped, and returns at once whenever result reports an
     * incomplete read, leaving the progress fields untouched. Example: with three entries, a first
     * call may read the count, store "a", read key "b" and then fail on its value. The next call
     * skips the count and the key and retries only the value of "b".
     */
    @Override
    public void readResume(IAppendableInput input, IAppendableInput.Context result) throws IOException {
        if (sizeRead < 0) {
            sizeRead = input.readLength(result);
            if (!result.getResult()) {
                return;
            }
        }
        while (readCount < sizeRead) {
            if (lastReadKey == null) {
                lastReadKey = input.readString(result);
                if (!result.getResult()) {
                    return;
                }
            }
            IResumableCoder value = input.readObject(result);
            if (!result.getResult()) {
                return;
            }
            this.put(lastReadKey, value);
            // Clearing the key marks that the next item in the stream is a key again.
            lastReadKey = null;
            readCount++;
        }
        // Clears the progress fields after the last entry so a later readResume starts with a
        // fresh count.
        reset();
    }

    // ++++++++ write/read primitive +++++++++++++++
    protected static void write(int value, IOutput output) throws IOException {
        output.write(value);
    }

    protected static void write(long value, IOutput output) throws IOException {
        output.write(value);
    }

    protected static void write(float value, IOutput output) throws IOException {
        output.write(value);
    }

    protected static void write(double value, IOutput output) throws IOException {
        output.write(value);
    }

    protected static void write(String value, IOutput output) throws IOException {
        output.write(value);
    }

    protected static void write(ICoder value, IOutput output) throws IOException {
        output.write(value);
    }

    protected static void write(byte value, IOutput output) throws IOException {
        output.write(value);
    }

    /**
     * The conditional has type byte, so this reaches write(byte) and encodes true as 1 and false
     * as 0.
     */
    protected static void write(boolean value, IOutput output) throws IOException {
        write(value ? (byte) 1 : 0, output);
    }

    /**
     * Dates travel as epoch milliseconds through write(long), and readDate rebuilds them from the
     * same long.
     */
    protected static void write(Date date, IOutput output) throws IOException {
        write(date.getTime(), output);
    }

    protected static String readString(IInput input) throws IOException {
        return input.readString();
    }

    protected static int readInt(IInput input) throws IOException {
        return input.readInt();
    }

    protected static long readLong(IInput input) throws IOException {
        return input.readLong();
    }

    protected static float readFloat(IInput input) throws IOException {
        return input.readFloat();
    }

    protected static double readDouble(IInput input) throws IOException {
        return input.readDouble();
    }

    protected static byte readByte(IInput input) throws IOException {
        return input.readByte();
    }

    protected static boolean readBoolean(IInput input) throws IOException {
        return input.readBoolean();
    }

    protected static Date readDate(IInput input) throws IOException {
        return new Date(readLong(input));
    }

    protected static ICoder readObject(IInput input) throws IOException {
        return input.readObject();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("HZHMap [size=");
        builder.append(this.size());
        builder.append(", values=[");
        for (String key : this.keySet()) {
            builder.append(key);
            builder.append("=");
            builder.append(this.get(key));
            builder.append(", ");

        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Uses HashMap's content-based hashCode, so the id changes when entries change and equal maps
     * share one id.
     */
    @Override
    public long objectId() {
        return this.hashCode();
    }

    /**
     * Deep copy: each non-null value is copied with its own clone, null values stay null, and keys
     * are shared.
     */
    @Override
    public HZHMap clone() {
        HZHMap map = new HZHMap();
        if (!this.isEmpty()) {
            for (Entry<String, ICoder> entry : this.entrySet()) {
                ICoder v = entry.getValue();
                if (v != null) {
                    v = v.clone();
                }
                map.put(entry.getKey(), v);
            }
        }
        return map;
    }

    @Override
    public int getTypeId() {
        return HZHTYPE;
    }

    @Override
    public boolean supportLazyLoad() {
        return true;
    }
}
