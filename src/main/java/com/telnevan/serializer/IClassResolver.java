/*
 * Declares resolveClass, which returns FieldHolders for a class; each holder keeps a field's name,
 * type and reflective Field from construction, while its adaptor and component types are attached
 * afterwards through setters.
 */
package com.telnevan.serializer;

import java.lang.reflect.Field;

/**
 * Finds the fields of a class that the coderizer reads and writes.
 */
public interface IClassResolver {

	FieldHolder[] resolveClass(Class<?> clazz);

	public static class FieldHolder {
		private String name;
		private Class<?> type;
		private Field field;
		/**
		 * Null until setFieldAdaptor or setComponentTypes is called; the constructor sets neither.
		 */
		private IFieldAdaptor fieldAdaptor;
		private Class<?>[] componentTypes;

		public FieldHolder(String name, Class<?> type, Field field) {
			this.name = name;
			this.type = type;
			this.field = field;
		}

		public String getName() {
			return name;
		}

		public Class<?> getType() {
			return type;
		}

		public Field getField() {
			return field;
		}

		public IFieldAdaptor getFieldAdaptor() {
			return fieldAdaptor;
		}

		public void setFieldAdaptor(IFieldAdaptor fieldAdaptor) {
			this.fieldAdaptor = fieldAdaptor;
		}

		public Class<?>[] getComponentTypes() {
			return componentTypes;
		}

		public void setComponentTypes(Class<?>[] componentTypes) {
			this.componentTypes = componentTypes;
		}
	}
}
