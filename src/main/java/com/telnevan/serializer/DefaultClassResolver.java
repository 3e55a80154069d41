/*
 * Turns a class into a cached array of FieldHolder entries that the serializer walks when encoding
 * and decoding. resolveClass checks the per-class cache first. On a miss, analizeProperties picks
 * fields by the class-level HZHObject mode, analizeFields filters and names them, and the same
 * steps repeat for each superclass below Object. Each holder then gets its element types from
 * resolveComponentTypes and an access adaptor from the resolve context, and only then is the array
 * cached.
 */
package com.telnevan.serializer;

import com.telnevan.model.utils.HZHField;
import com.telnevan.model.utils.HZHIgnore;
import com.telnevan.model.utils.HZHObject;
import com.telnevan.util.ObjectMap;
import com.telnevan.util.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DefaultClassResolver implements IClassResolver {

    /**
     * Maps each class to its resolved holders. resolveClass fills it on first use, so the field
     * analysis runs once per class while the entry stays in the cache.
     */
    protected ObjectMap<Class<?>, FieldHolder[]> fieldHolderMap = new ObjectMap<>(10);
    private IResolveContext resolveContext;

    public DefaultClassResolver(IResolveContext resolveContext) {
        this.resolveContext = resolveContext;
    }

    @Override
    public FieldHolder[] resolveClass(Class<?> clazz) {
        FieldHolder[] fieldHolders = fieldHolderMap.get(clazz);
        // On a miss, component types are set before the adaptor, and the finished array is stored
        // so that later calls return that same array instance.
        if (fieldHolders == null) {
            List<FieldHolder> properties = analizeProperties(clazz);
            for (FieldHolder fieldHolder : properties) {
                resolveComponentTypes(fieldHolder);
                fieldHolder.setFieldAdaptor(resolveContext.getFieldAdaptror(fieldHolder.getField()));
            }
            fieldHolders = properties.toArray(new FieldHolder[0]);
            fieldHolderMap.put(clazz, fieldHolders);
        }

        return fieldHolders;
    }

    /**
     * Records the element class or classes a container field holds, so decoding knows what to
     * build for each entry. Fields that are neither arrays, Collections nor Maps are left
     * untouched.
     */
    protected void resolveComponentTypes(FieldHolder fieldHolder) {
        Class<?> fieldClazz = fieldHolder.getType();
        if (fieldClazz.isArray()) {
            fieldHolder.setComponentTypes(new Class[]{fieldClazz.getComponentType()});
        } else {
            if (Collection.class.isAssignableFrom(fieldClazz)) {
                Class argType = null;
                // Only a directly declared Class argument counts. For List<String> the result is
                // String, while a raw List, a List<T> or a List<List<String>> all fall back to
                // Object.
                if (fieldHolder.getField().getGenericType() instanceof ParameterizedType) {
                    Type[] types = ((ParameterizedType) fieldHolder.getField().getGenericType()).getActualTypeArguments();
                    if (types != null && types.length > 0 && (types[0] instanceof Class)) {
                        argType = (Class<?>) types[0];
                    }
                }
                fieldHolder.setComponentTypes(new Class[]{argType == null ? Object.class : argType});
            } else if (Map.class.isAssignableFrom(fieldClazz)) {
                Class keyArgType = null, valueArgType = null;
                if (fieldHolder.getField().getGenericType() instanceof ParameterizedType) {
                    ParameterizedType type = ((ParameterizedType) fieldHolder.getField().getGenericType());
                    try {
                        Type[] types = type.getActualTypeArguments();
                        // A key argument that is not a plain Class, such as a type variable,
                        // leaves both the key and the value as Object.
                        if (types != null && types.length > 1 && (types[0] instanceof Class)) {
                            keyArgType = (Class<?>) types[0];
                            valueArgType = (Class<?>) types[1];
                        }
                    } catch (Exception e) {
                        // a non-class value type falls back to Object
                    }

                }
                fieldHolder.setComponentTypes(new Class[]{keyArgType == null ? Object.class : keyArgType, valueArgType == null ? Object.class : valueArgType});
            }
        }
    }

    /**
     * Fields declared on the class itself come first, and superclass fields are appended after
     * them by recursion. Each level reads its own HZHObject annotation.
     */
    protected static List<FieldHolder> analizeProperties(Class<?> targetClass) {
        List<FieldHolder> rs = new ArrayList<>();
        HZHObject[] annoObject = getAnnotationsByType(targetClass, HZHObject.class);
        Field[] fields = targetClass.getDeclaredFields();
        List<Field> fieldList = new ArrayList<>();
        // No annotation or TARGET_ALLFIELDS takes every declared field. TARGET_INCLUDE keeps only
        // fields marked with HZHField. Any other value keeps every field not marked with
        // HZHIgnore.
        if (annoObject == null || annoObject.length == 0 || annoObject[0].value() == HZHObject.TARGET_ALLFIELDS) {
            fieldList = Arrays.asList(fields);
        } else {
            if (annoObject[0].value() == HZHObject.TARGET_INCLUDE) {
                for (Field f : fields) {
                    if (f.isAnnotationPresent(HZHField.class)) {
                        fieldList.add(f);
                    }
                }
            } else {
                for (Field f : fields) {
                    if (!f.isAnnotationPresent(HZHIgnore.class)) {
                        fieldList.add(f);
                    }
                }
            }
        }

        analizeFields(rs, fieldList, targetClass);
        Class<?> parentClass = targetClass.getSuperclass();
        // Recursion stops at Object, and at a null superclass such as an interface has, so
        // Object's own members never become holders.
        if (parentClass != null && parentClass != Object.class) {
            rs.addAll(analizeProperties(parentClass));
        }
        return rs;
    }

    /**
     * Matches on whether the runtime class of the annotation instance implements annoClazz. When
     * nothing matches it returns an empty typed array, not null.
     */
    protected static <T> T[] getAnnotationsByType(Class<?> targetClass, Class<T> annoClazz) {
        Annotation[] annos = targetClass.getAnnotations();
        List<Annotation> filteredAnnos = new ArrayList<>();
        for (Annotation anno : annos) {
            if (annoClazz.isAssignableFrom(anno.getClass())) {
                filteredAnnos.add(anno);
            }
        }
        return filteredAnnos.toArray((T[]) Array.newInstance(annoClazz, 0));
    }

    /**
     * Keeps instance fields only. A field without HZHField must be public or have a getter
     * declared on targetClass. HZHIgnore always wins, even over HZHField. The serialized name is
     * the HZHField value when it is non-empty, otherwise the Java field name.
     */
    protected static void analizeFields(List<FieldHolder> fieldHolders, List<Field> fields, Class<?> targetClass) {
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            HZHField fieldAnno = field.getAnnotation(HZHField.class);
            if (fieldAnno == null) {
                if (!Modifier.isPublic(field.getModifiers()) && !hasReadMethod(field.getName(), targetClass)) {
                    continue;
                }
            }

            //覆盖注解标注的不处理字段
            if (field.isAnnotationPresent(HZHIgnore.class)) {
                continue;
            }

            String fName = null;

            if (fieldAnno != null) {
                fName = fieldAnno.value();
            }

            if (StringUtils.isEmpty(fName)) {
                fName = field.getName();
            }

            Class<?> fieldClass = field.getType();
            // Opening access here lets the reflection-based field adaptor read and write private
            // fields later.
            field.setAccessible(true);
            fieldHolders.add(new FieldHolder(fName, fieldClass, field));
        }
    }

    /**
     * Looks for a no-argument getX or isX on targetClass itself only, so a getter inherited from a
     * superclass does not qualify. A missing method throws, and that is treated as absent.
     */
    protected static boolean hasReadMethod(String fieldName, Class<?> targetClass) {
        fieldName = capitalize(fieldName);
        try {
            if (targetClass.getDeclaredMethod("get" + fieldName) != null) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (targetClass.getDeclaredMethod("is" + fieldName) != null) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * "count" becomes "Count". The fixed English locale keeps the upper-casing independent of the
     * default locale, so "id" still becomes "Id" under a Turkish locale.
     */
    protected static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        return str.substring(0, 1).toUpperCase(Locale.ENGLISH)
                + str.substring(1);
    }

}
