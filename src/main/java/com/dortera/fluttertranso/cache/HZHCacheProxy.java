/*
 * Specializes the disk cache to store HZH coder values in the library's binary format instead of
 * Java serialization. Each CacheItem is rewritten as a MyCacheItem, which encodes creation,
 * expiration and value in that order and is registered under type 9001 in CoderFactory. On read,
 * the factory maps each type id back to a class to instantiate. The same coderFactory serves both
 * writing and reading, so replacing it changes how later entries are encoded and decoded.
 */
package com.dortera.fluttertranso.cache;

import android.content.Context;

import com.telnevan.ICoder;
import com.telnevan.ICoderFactory;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.app.SimpleMapCoderFactory;
import com.telnevan.io.StreamBasedInput;
import com.telnevan.io.StreamBasedOutput;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHByte;
import com.telnevan.model.HZHByteArray;
import com.telnevan.model.HZHDouble;
import com.telnevan.model.HZHEvent;
import com.telnevan.model.HZHFloat;
import com.telnevan.model.HZHInt;
import com.telnevan.model.HZHLong;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HZHCacheProxy<V extends ICoder> extends DiskCacheProxy<V> {
    /**
     * Maps HZH type ids to class names so that decoding can create the right object for each id,
     * including MyCacheItem for the wrapper itself.
     */
    static class CoderFactory extends SimpleMapCoderFactory {
        private static Map<Integer, String> initMap() {
            Map<Integer, String> m = new HashMap<>();
            m.put(HZHEvent.HZHTYPE, "com.telnevan.model.HZHEvent");
            m.put(HZHString.HZHTYPE, "com.telnevan.model.HZHString");
            m.put(HZHInt.HZHTYPE, "com.telnevan.model.HZHInt");
            m.put(HZHLong.HZHTYPE, "com.telnevan.model.HZHLong");
            m.put(HZHFloat.HZHTYPE, "com.telnevan.model.HZHFloat");
            m.put(HZHDouble.HZHTYPE, "com.telnevan.model.HZHDouble");
            m.put(HZHByte.HZHTYPE, "com.telnevan.model.HZHByte");
            m.put(HZHArray.HZHTYPE, "com.telnevan.model.HZHArray");
            m.put(HZHMap.HZHTYPE, "com.telnevan.model.HZHMap");
            m.put(HZHByteArray.HZHTYPE, "com.telnevan.model.HZHByteArray");
            m.put(MyCacheItem.TYPE, HZHCacheProxy.MyCacheItem.class.getName());

            return m;
        }

        public CoderFactory() {
            super(initMap());
        }

        @Override
        public ICoder create(int type) {
            ICoder ret = null;
            Class clz = getClass(type);

            if (clz != null) {
                try {
                    ret = (ICoder) clz.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            if (ret == null) {
                ret = super.create(type);
            }

            return ret;
        }
    }

    private ICoderFactory coderFactory = new CoderFactory();

    public void setCoderFactory(ICoderFactory coderFactory) {
        this.coderFactory = coderFactory;
    }

    public static class MyCacheItem extends CacheItem implements ICoder {
        public static final int TYPE = 9001;

        public MyCacheItem(Object value, long creation, long expiration) {
            super(value, creation, expiration);
        }

        /**
         * Needed for reflective creation in CoderFactory.create; read then fills in the fields.
         */
        public MyCacheItem() {
            super(null, 0, 0);
        }

        @Override
        public int getTypeId() {
            return TYPE;
        }

        @Override
        public boolean supportLazyLoad() {
            return false;
        }

        @Override
        public long objectId() {
            return 0;
        }

        @Override
        public void write(IOutput output) throws IOException {
            // Field order must match read: creation, expiration, then the value. The value must be
            // an ICoder, or the cast fails.
            output.write(creation);
            output.write(expiration);
            output.write((ICoder) value);
        }

        /**
         * Shallow copy: the clone shares the same value object.
         */
        @Override
        public ICoder clone() {
            try {
                MyCacheItem item = (MyCacheItem) super.clone();
                item.creation = creation;
                item.expiration = expiration;
                item.value = value;
                return item;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void read(IInput input) throws IOException {
            creation = input.readLong();
            expiration = input.readLong();
            value = input.readObject();
        }

    }

    public HZHCacheProxy(Context context, String channel) throws IOException{
        super(context, channel);
    }

    public HZHCacheProxy(Context context, String channel, long max) throws IOException{
        super(context, channel, max);
    }

    public HZHCacheProxy(File dir, int version, long max) throws IOException {
        super(dir, version, max);
    }

    /**
     * Writes a root header and then each object as its type, a zero length and its fields.
     */
    static class MyOutput extends StreamBasedOutput {

        public MyOutput(ICoderFactory factory, OutputStream out) {
            super(factory, out);
        }

        @Override
        public void writeRoot(ICoder o) throws IOException {
            writePureBytes(getHeader());
            factory.writeHeader(this);
            writeLength(0); // 用于占位

            write(o);
        }

        @Override
        public void write(ICoder o) throws IOException {
            if (o == null) {
                // A null object is encoded as type id 0 with no body.
                factory.writeTypeId(0, this);
                return;
            }

            factory.writeType(o, this);
            // The length is always written as 0 here.
            writeLength(0);
            o.write(this);
        }
    }

    @Override
    protected CacheItem readFromInputStream(InputStream is) throws IOException, ClassNotFoundException {
        IInput input = new StreamBasedInput(coderFactory, is);
        // The root object is expected to be a MyCacheItem, and the cast fails if the stream holds
        // another type.
        CacheItem item = (CacheItem) input.readRootObject();
        input.dispose();

        return item;
    }

    @Override
    protected void writeToOutputStream(CacheItem item, OutputStream out) throws IOException {
        IOutput output = new MyOutput(coderFactory, out);
        // The plain CacheItem is rewrapped because only MyCacheItem is an ICoder with a registered
        // type id.
        output.writeRoot(new MyCacheItem(item.value, item.creation, item.expiration));
        output.flush();
        output.dispose();
    }
}
