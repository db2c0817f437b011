/*
 * Joins the messages of a set of constraint violations into one text.
 */
package com.ralvivik.util.beanvalidation;

import java.util.Set;

import javax.validation.ConstraintViolation;

public class JsrValidationHelper {
	/**
	 * Separators go only between messages, in set iteration order; an empty set gives an empty
	 * builder.
	 */
	public static StringBuilder formatMessages(Set<ConstraintViolation<?>> viols,String separator){
		StringBuilder ret = new StringBuilder();
		int i = 0;
		for (ConstraintViolation<?> cv : viols) {
			if(i != 0)ret.append(separator);
			ret.append(cv.getMessage());
			i++;
		}
		return ret;
	}

}
