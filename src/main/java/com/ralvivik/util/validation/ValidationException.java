package com.ralvivik.util.validation;

/**
 * Unchecked, so parse helpers can raise it without throws clauses.
 */
public class ValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ValidationException(String s) {
		super(s);
	}

	public ValidationException(String s, Exception cause) {
		super(s, cause);
	}
}
