/*
 * A checked IOException subtype, so stream and header methods that declare IOException can throw
 * it unchanged. Each of the four constructors forwards its arguments to IOException.
 */
package com.telnevan;

import java.io.IOException;

/**
 * 版本不匹配
 *
 *
 */
public class VersionMismatchException extends IOException {

	private static final long serialVersionUID = 1644929860192479980L;

	public VersionMismatchException() {
	}

	public VersionMismatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public VersionMismatchException(String message) {
		super(message);
	}

	public VersionMismatchException(Throwable cause) {
		super(cause);
	}

}
