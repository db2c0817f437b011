/*
 * Keeps the latest code per name in insertion order; isOk scans every code and fails on the first
 * error, so an empty result is ok.
 */
package com.ralvivik.util.validation;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidationResult implements IValidationResult {

	private final Map<String, ValidationErrorCode> statuses = new LinkedHashMap<String, ValidationErrorCode>();

	public void setStatus(String name, ValidationErrorCode code) {
		statuses.put(name, code);
	}

	public boolean isOk() {
		for (ValidationErrorCode code : statuses.values()) {
			if (code.isError())
				return false;
		}
		return true;
	}
}
