/*
 * Runs bean validation through one shared validator built from the default factory. Callers either
 * get a pass/fail result, or an exception whose message lists each violation.
 */
package com.ralvivik.util.beanvalidation;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

public class JsrValidator {

	/**
	 * Built once when the class loads and shared by every instance and call.
	 */
	private static final Validator validator = Validation
			.buildDefaultValidatorFactory().getValidator();

	public static JsrValidator getInstance() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		private static volatile JsrValidator INSTANCE = new JsrValidator();
	}

	/**
	 * True only when validation finds no constraint violations at all.
	 */
	public <T> boolean validate(T t) {
		Set<ConstraintViolation<T>> viols = validator.validate(t);
		return viols.size() == 0;
	}

	/**
	 * On any violation, throws with the violations joined by ", ".
	 */
	public <T> void validateEx(T t) {
		Set<ConstraintViolation<T>> viols = validator.validate(t);
		if (viols.size() > 0) {
			throw new JsrValidationException(formatMessages(viols, ", "));
		}
	}

	/**
	 * Each entry reads 'path' message descriptor, for example 'name' must not be null followed by
	 * the descriptor's text.
	 */
	public String formatMessages(Set viols, String separator) {
		StringBuilder ret = new StringBuilder();
		int i = 0;
		for (Object obj : viols) {
			ConstraintViolation cv = (ConstraintViolation) obj;
			if (i != 0)
				ret.append(separator);
			ret.append("'");
			ret.append(cv.getPropertyPath());
			ret.append("'");
			ret.append(" ");
			ret.append(cv.getMessage());
			ret.append(" ");
			ret.append(cv.getConstraintDescriptor());
			i++;
		}
		return ret.toString();

	}
}
