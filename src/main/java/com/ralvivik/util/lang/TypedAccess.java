package com.ralvivik.util.lang;

import com.ralvivik.util.validation.ValidationException;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Parses typed values from objects and extracts typed properties from a Map.
 *
 */
public class TypedAccess {
	/**
	 * Static helpers only.
	 */
	private TypedAccess() {
		super();
	}

	/**
	 * Raise an invalid value exception.
	 * 
	 * @param msg
	 *            the message
	 * @param e
	 *            the exception if any, else null
	 * @throws ValidationException
	 *             the exception with the message and cause
	 */
	public static void raiseInvalid(String msg, Exception e) throws ValidationException {
		// Always throws. e may be null when there is no underlying cause.
		throw new ValidationException(msg,e);
	}

	/**
	 * Throws a ValidationException with "Missing value for parameter XX".
	 * 
	 * @param name
	 *            the name of the parameter
	 * @throws ValidationException
	 *             an exception with a nice message
	 */
	public static void raiseMissing(String name) {
		// Always throws, so a mandatory parse never returns null.
		throw new ValidationException("Missing value for parameter " + name);
	}

	// --------------------------------------------------------------------------------
	// Typed access
	// --------------------------------------------------------------------------------

	/**
	 * Parse a the named field optional.
	 * 
	 * @param name
	 *            the field name
	 * @param value
	 *            the string to parse
	 * @param mand
	 *            throw an exception is the string is missing and mand is true
	 * @return the string or null if missing
	 * @throws ValidationException
	 *             if mand true and string missing
	 */
	public static String parseStringField(String name, Object value,
			boolean mand) {
		return parseStringField(name, value, mand, null);
	}

	/**
	 * Parse a the named field optional .
	 * 
	 * @param name
	 *            the field name
	 * @param value
	 *            the string to parse
	 * @param mand
	 *            throw an exception is the string is missing and mand is true
	 * @param regex the regex to check the string value against or null if not needed
	 * @return the string or null if missing
	 * @throws ValidationException
	 *             if regex is not null and and string not match, or
	 *             if mand is true and string missing
	 */
	public static String parseStringField(String name, Object value,
			boolean mand, String regex) {
		String ret = null;
		// Only null and the String "" count as missing. Whitespace, or an empty object of another
		// type such as a StringBuilder, counts as present.
		if (null == value || "".equals(value)) {
			if (mand) {
				raiseMissing(name);
			}
		}
		else{
		    // Any object is accepted through toString, so an Integer 42 gives "42".
		    ret = value.toString();
			// matches requires the whole string to fit the regex, not just part of it. The error
			// message leaves out the name and the value.
			if(regex!=null && !ret.matches(regex)){
				raiseInvalid("Bad string value", null);
			}
		}		
		return ret;
	}

	/**
	 * Get an optional double from a value.
	 * 
	 * @param name
	 *            the value's name
	 * @param value
	 *            the value to convert to a double
	 * @param mand
	 *            throw an exception is the value is missing and mand is true
	 * @return the double or null if missing
	 * @throws ValidationException
	 *             if mand is true and parameter missing or if the value is not
	 *             a valid number
	 */
	public static Double parseDoubleField(String name, Object value,
			boolean mand) {
		Double ret = null;
		try {
			// The missing-value exception is raised inside the try block. It is not a
			// NumberFormatException, so it passes through unchanged.
			if (null == value || "".equals(value)) {
				if (mand) {
					raiseMissing(name);
				}
			}
			else ret = new Double(value.toString());
			
		} catch (NumberFormatException e) {
			raiseInvalid("Bad double value for " + name, e);
		}
		return ret;
	}

	/**
	 * Get a boolean from a value.
	 * 
	 * @param name
	 *            map key name
	 * @param value
	 *            the value to get the boolean from
	 * @param mand
	 *            throw an exception if missing and mand is true
	 * @return the Boolean or null if no such value
	 * @throws ValidationException
	 *             if mand is true and and value is missing
	 */
	public static Boolean parseBooleanField(String name, Object value,
			boolean mand) {
		Boolean ret = null;
		if (null != value && !"".equals(value)) {
			// Any text other than "true" in any case gives false, and this never fails.
			ret = new Boolean(value.toString());
		} else if (mand) {
			raiseMissing(name);
		}
		return ret;
	}

	/**
	 * Parse an integer value.
	 * 
	 * @param name
	 *            the name of the parameter
	 * @param value
	 *            the value of the value
	 * @param mand throw an exception if the value is missing and mand is true
	 * @return the Integer or null if no value and mand is false.
	 * @throws ValidationException
	 *             if no value and mand is true
	 */
	public static Integer parseIntegerField(String name, Object value,
			boolean mand) {
		Integer ret = null;
		try {
			// Whitespace, decimals and values outside int range, such as "2147483648", all fail
			// and become ValidationException.
			if (null != value && !"".equals(value))
				ret = new Integer(value.toString());
			else if (mand) {
				raiseMissing(name);
			}
		} catch (NumberFormatException e) {
			raiseInvalid("Bad integer value for " + name, e);
		}
		return ret;
	}

	/**
	 * Get a long for a value.
	 * 
	 * @param name
	 *            the name of the value
	 * @param value
	 *            the value its self
	 * @param mand
	 *            throw an exception if missing and mand is true
	 * @return the Long or null
	 * @throws ValidationException
	 *             if missing and mand is true or the string does not represent
	 *             a Long exactly.
	 */
	public static Long parseLongField(String name, Object value, boolean mand) {
		Long ret = null;
		try {
			// "10.0" is rejected here, not truncated.
			if (null != value && !"".equals(value))
				ret = new Long(value.toString());
			else if (mand) {
				raiseMissing(name);
			}
		} catch (NumberFormatException e) {
			raiseInvalid("Bad Long value for " + name, e);
		}
		return ret;
	}

	/**
	 * Get a <code>BigDecimal</code> for an object value.
	 * 
	 * @param name
	 *            the name of the value
	 * @param value
	 *            the Object value
	 * @param mand
	 *            throw exception if missing and mand is true
	 * @return the BigDecimal value or null
	 */
	public static BigDecimal parseBigDecimalField(String name, Object value,
			boolean mand) {
		BigDecimal ret = null;
		try {
			// Scale comes from the text, so "1.50" has scale 2 and is not equals() to "1.5".
			// Exponents such as "1E+3" are accepted.
			if (null != value && !"".equals(value))
				ret = new BigDecimal(value.toString());
			else if (mand) {
				raiseMissing(name);
			}
		} catch (NumberFormatException e) {
			raiseInvalid("Bad numeric value for " + name, e);
		}

		return ret;
	}

	/**
	 * Get an optional field from a map where the value is a string.
	 * 
	 * @param m
	 *            the map
	 * @param name
	 *            the name of the value
	 * @return the value or null if missing
	 */
	public static String getString(Map<?, ?> m, String name) {
		// An absent key, a null value and "" all give null.
		return parseStringField(name, m.get(name), false);
	}
	
	public static String getString(Map<?, ?> m, String name,String regex) {
		return parseStringField(name, m.get(name), false,regex);
	}

	/**
	 * Get a non optional string from a map. If missing this raises an exception.
	 * 
	 * @param m
	 *            the map,
	 * @param name
	 *            the name of the value
	 * @return the value as a String, never null.
	 */
	public static String getMandatoryString(Map<?, ?> m, String name) {		
		return parseStringField(name, m.get(name), true);
	}
	
	public static String getMandatoryString(Map<?, ?> m, String name,String regex) {		
		return parseStringField(name, m.get(name), true,regex);
	}

	/**
	 * Get an optional Boolean from a map by parsing the string value if not
	 * null.
	 * 
	 * @param m
	 *            the map
	 * @param name
	 *            the name of the value
	 * @return the boolean value or null if missing
	 */
	public static Boolean getBoolean(Map<?, ?> m, String name) {
		return parseBooleanField(name, m.get(name), false);
	}

	public static Boolean getMandatoryBoolean(Map<?, ?> m, String name) {
		return parseBooleanField(name, m.get(name), true);
	}

	public static Double getDouble(Map<?, ?> m, String name) {
		return parseDoubleField(name, m.get(name), false);
	}

	public static Double getMandatoryDouble(Map<?, ?> m, String name) {
		return parseDoubleField(name, m.get(name), true);
	}

	public static Integer getInteger(Map<?, ?> m, String name) {
		return parseIntegerField(name, m.get(name), false);
	}

	public static Integer getMandatoryInteger(Map<?, ?> m, String name) {
		return parseIntegerField(name, m.get(name), true);
	}

	public static Long getLong(Map<?, ?> m, String name) {
		return parseLongField(name, m.get(name), false);
	}

	public static Long getMandatoryLong(Map<?, ?> m, String name) {
		return parseLongField(name, m.get(name), true);
	}

	public static BigDecimal getBigDecimal(Map<?, ?> m, String name) {
		return parseBigDecimalField(name, m.get(name), false);
	}

	public static BigDecimal getMandatoryBigDecimal(Map<?, ?> m, String name) {
		return parseBigDecimalField(name, m.get(name), true);
	}

}
