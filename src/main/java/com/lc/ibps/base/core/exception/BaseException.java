package com.lc.ibps.base.core.exception;

/**
 * Unchecked exception with a state code and the message's arguments.
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final Object[] args;

	public BaseException(int code, String message, Object... args) {
		super(message);
		this.code = code;
		this.args = args;
	}

	public int getCode() {
		return code;
	}
}
