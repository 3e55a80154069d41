package com.telnevan.model;

/**
 * An error with a numeric code. The connections close with 1 on an I/O error, 2 when the remote
 * asked to close, 3 on a local close and 4 when authorization was refused.
 */
public class HZHError extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public HZHError(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
