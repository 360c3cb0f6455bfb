/*
 * Unchecked wrapper that carries any failure as its cause, needing no throws clauses.
 */
package com.lc.ibps.base.core.exception;

/**
 * 基础异常，非受检，包装调用中的各种失败
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(Throwable cause) {
		super(cause);
	}
}
