package com.ralvivik.util.validation;

public interface IValidationResult {

	/**
	 * Records the status of a name, replacing any earlier status of that name.
	 */
	void setStatus(String name, ValidationErrorCode code);

	/**
	 * True while no recorded status is an error.
	 */
	boolean isOk();
}
