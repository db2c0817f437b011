package com.ralvivik.util.validation;

/**
 * The outcome of validating one value: OK, a missing mandatory value, or a value that fails its
 * type.
 */
public enum ValidationErrorCode {
	OK, MISSING, BAD_VALUE;

	public boolean isError() {
		return this != OK;
	}
}
