/*
 * Field annotation kept at run time, so reflection can read it; its string value, empty by
 * default, gives the field's alias.
 */
package com.telnevan.model.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 写在字段{@link Field}上的注解<br>
 * 值为字段名称别名
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HZHField {
	
	String value() default "";

}
