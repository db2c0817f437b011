/*
 * Unchecked exception that carries bean validation failures, so callers need not declare it.
 */
package com.ralvivik.util.beanvalidation;

public class JsrValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	public JsrValidationException(String s){super(s);}
	public JsrValidationException(Throwable cause){super(cause);}
	public JsrValidationException(String s,Throwable cause){super(s,cause);}
}
