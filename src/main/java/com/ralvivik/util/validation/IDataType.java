package com.ralvivik.util.validation;

import java.util.Collection;

/**
 * A data type of a form input, handed in by the caller.
 */
public interface IDataType {

	/**
	 * @param value the value as a string, or null if absent
	 * @param mandatory whether a missing value is an error
	 */
	ValidationErrorCode validate(String value, boolean mandatory);

	/**
	 * The values that a select box offers for this type.
	 */
	Collection<String> getAllowedValues();
}
