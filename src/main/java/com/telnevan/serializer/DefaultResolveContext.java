/*
 * Supplies the serializer with object creation and with field and array access. It uses
 * sun.misc.Unsafe when UnsafeUtil can provide it, and plain reflection otherwise. The choice is
 * made once, when the class loads, and applies to every adaptor and instance it hands out. Decoded
 * arrays reach callers as a read-only List view over the same array.
 */
package com.telnevan.serializer;

import com.telnevan.util.UnsafeUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.List;

import sun.misc.Unsafe;

public class DefaultResolveContext implements IResolveContext {

    protected static ReflectArrayAdaptor reflectArrayAdaptor = new ReflectArrayAdaptor();
    /**
     * Fixed at class initialization. If Unsafe is unavailable then, every later call takes the
     * reflection paths.
     */
    protected static boolean unsafeAllowed = UnsafeUtil.unsafe() != null;

    public IFieldAdaptor getFieldAdaptror(Field field) {
        return unsafeAllowed ? new UnsafeFieldAdaptor(field) : new ReflectFieldAdaptor(field);
    }

    public IArrayAdaptor getArrayAdaptor(Class<?> componentType) {
        // The Unsafe path builds a fresh adaptor for each call because its offsets depend on the
        // component type. The reflection adaptor holds no state and is shared.
        return unsafeAllowed ? new UnsafeArrayAdaptor(componentType) : reflectArrayAdaptor;
    }

    /**
     * allocateInstance creates the object without running any constructor or field initializer.
     * The no-arg constructor is used only when that path is unavailable or fails. A failure there
     * returns null, which the coderizer turns into an exception.
     */
    public <T> T newInstance(Class<T> clazz) {
        if (unsafeAllowed) {
            try {
                return (T) UnsafeUtil.unsafe().allocateInstance(clazz);
            } catch (InstantiationException e) {
            }
        }

        try {
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The list is a view over the array, not a copy, and its size comes from len rather than from
     * the array.
     */
    public List<?> wrapArrayToList(Object array, int len, Class<?> componentType) {
        return new SimpleReadonlyArrayList(len, array, getArrayAdaptor(componentType));
    }

    /**
     * arrayType is the element class here: Integer.class with size 3 gives an Integer[3].
     */
    public Object newArray(Class<?> arrayType, int size) {
        return Array.newInstance(arrayType, size);
    }

    /**
     * Mutators throw. get reads straight through the adaptor, so later writes to the backing array
     * show up through the list.
     */
    protected static class SimpleReadonlyArrayList extends AbstractList {
        private int size;
        private Object array;
        private IArrayAdaptor adaptor;

        public SimpleReadonlyArrayList(int size, Object array, IArrayAdaptor adaptor) {
            this.size = size;
            this.array = array;
            this.adaptor = adaptor;
        }

        @Override
        public void add(int index, Object element) {
            throw new RuntimeException("it's a readonly list");
        }

        @Override
        public Object remove(int index) {
            throw new RuntimeException("it's a readonly list");
        }

        @Override
        public Object set(int index, Object element) {
            throw new RuntimeException("it's a readonly list");
        }

        @Override
        public Object get(int index) {
            return adaptor.getValue(array, index);
        }

        @Override
        public int size() {
            return size;
        }
    }


    protected static class UnsafeArrayAdaptor implements IArrayAdaptor {

        private Class<?> componentType;
        private long arrayOffset;
        private long scaleOffset;

        /**
         * A null component type is treated as Object. A primitive type takes its base offset and
         * index scale from its own array class, while all reference types share the Object[]
         * layout.
         */
        public UnsafeArrayAdaptor(Class<?> cls) {
            if (cls == null) {
                cls = Object.class;
            }
            this.componentType = cls;
            if (cls.isPrimitive()) {
                Class<?> clazz = Array.newInstance(cls, 0).getClass();
                arrayOffset = UnsafeUtil.getArrayBaseOffset(clazz);
                scaleOffset = UnsafeUtil.getArrayIndexScale(clazz);
            } else {
                arrayOffset = Unsafe.ARRAY_OBJECT_BASE_OFFSET;
                scaleOffset = Unsafe.ARRAY_OBJECT_INDEX_SCALE;
            }
        }

        @Override
        public void setValue(Object array, int idx, Object val) {
            // The element address is the base plus idx times the scale, computed as a long. With a
            // scale of 4, index 3 sits 12 bytes past the base. No bounds check is made, so idx
            // must stay below the array length.
            UnsafeUtil.setValue(array, arrayOffset + idx * scaleOffset, val, componentType);
        }

        @Override
        public Object getValue(Object array, int idx) {
            return UnsafeUtil.getValue(array, arrayOffset + idx * scaleOffset, componentType);
        }

        @Override
        public int getLength(Object array) {
            return Array.getLength(array);
        }
    }

    protected static class ReflectArrayAdaptor implements IArrayAdaptor {
        public ReflectArrayAdaptor() {
        }

        @Override
        public void setValue(Object array, int idx, Object val) {
            Array.set(array, idx, val);
        }

        @Override
        public Object getValue(Object array, int idx) {
            return Array.get(array, idx);
        }

        @Override
        public int getLength(Object array) {
            return Array.getLength(array);
        }
    }


    protected static class UnsafeFieldAdaptor implements IFieldAdaptor {

        Field field;
        Class<?> clazz;
        long offset;

        public UnsafeFieldAdaptor(Field field) {
            this.field = field;
            // The offset is computed once, so every later get and set is a direct access at that
            // offset.
            this.offset = UnsafeUtil.unsafe().objectFieldOffset(field);
            this.clazz = field.getType();
        }

        @Override
        public Object getValue(Object obj) {
            return UnsafeUtil.getValue(obj, offset, clazz);
        }

        @Override
        public void setValue(Object obj, Object val) {
            // A null value is ignored rather than written, so decoding never clears a field to
            // null.
            if (val != null) {
                UnsafeUtil.setValue(obj, offset, val, clazz);
            }
        }
    }

    protected static class ReflectFieldAdaptor implements IFieldAdaptor {

        Field field;

        public ReflectFieldAdaptor(Field field) {
            this.field = field;
        }

        @Override
        public Object getValue(Object obj) {
            try {
                return this.field.get(obj);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                // Access failures are printed and read as null, so a failing field encodes like an
                // unset one.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void setValue(Object obj, Object val) {
            if (val != null) {
                try {
                    field.set(obj, val);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
