/*
 * An IOException subtype with the usual four constructors, so callers can catch this case apart
 * from other I/O failures.
 */
package com.telnevan.io;

import java.io.IOException;

/**
 * 单次上传超过缓存限制
 *
 */
public class BufferExceedLimitException extends IOException {
	private static final long serialVersionUID = -3443908938277441999L;

	public BufferExceedLimitException() {
		super();
	}

	public BufferExceedLimitException(String message, Throwable cause) {
		super(message, cause);
	}

	public BufferExceedLimitException(String message) {
		super(message);
	}

	public BufferExceedLimitException(Throwable cause) {
		super(cause);
	}
}
