/*
 * A checked IOException subtype, so methods that already declare IOException can throw it without
 * new throws clauses. Each of the four constructors forwards its arguments to IOException.
 */
package com.telnevan;

import java.io.IOException;

/**
 * 类型在序列化上下文中未被映射时抛出
 *
 *
 */
public class TypeNotMappedException extends IOException {

	private static final long serialVersionUID = 6616226591266407488L;

	public TypeNotMappedException() {
	}

	public TypeNotMappedException(String message, Throwable cause) {
		super(message, cause);
	}

	public TypeNotMappedException(String message) {
		super(message);
	}

	public TypeNotMappedException(Throwable cause) {
		super(cause);
	}

}
