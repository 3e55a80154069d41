/*
 * Class annotation kept at run time. Its int value picks one of three field-targeting modes (0, 1
 * or 2) and defaults to TARGET_ALLFIELDS. It works together with the HZHField and HZHIgnore field
 * annotations.
 */
package com.telnevan.model.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 写在类{@link Class}上
 * <br>
 * 和字段注解{@link HZHField}和{@link HZHIgnore}配合使用，控制字段的签入和签出机制
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HZHObject {

	public static final int TARGET_ALLFIELDS   = 0;
	
	public static final int TARGET_INCLUDE     = 1;
	
	public static final int TARGET_EXCLUDE     = 2;

	int value() default TARGET_ALLFIELDS;
	
}
