/*
 * Runtime exception used to rethrow checked failures, such as SQL or class loading errors, without
 * declaring them.
 */
package com.ralvivik.util.lang;

/**
 * <p>An unchecked exception.</p>
 */
public class UncheckedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UncheckedException(String s) {
		super(s);
	}

	public UncheckedException(Throwable cause) {
		super(cause);
	}

	public UncheckedException(String s, Throwable cause) {
		super(s, cause);
	}
}
