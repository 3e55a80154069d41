package com.telnevan.serializer;

import java.lang.reflect.Field;
import java.util.List;

/**
 * How the coderizer reaches fields and arrays and makes instances.
 */
public interface IResolveContext {

	IFieldAdaptor getFieldAdaptror(Field field);

	IArrayAdaptor getArrayAdaptor(Class<?> componentType);

	<T> T newInstance(Class<T> clazz);

	List<?> wrapArrayToList(Object array, int len, Class<?> componentType);

	Object newArray(Class<?> arrayType, int size);
}
