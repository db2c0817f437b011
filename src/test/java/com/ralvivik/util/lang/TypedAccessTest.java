/*
 * Tests TypedAccess getters on maps of objects: mandatory getters refuse absent or empty values,
 * optional ones return null, and unparsable values raise ValidationException with a message naming
 * the type and key.
 */
package com.ralvivik.util.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ralvivik.util.validation.ValidationException;

public class TypedAccessTest {

	/**
	 * Pairs the arguments as key, value, key, value.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void parsesTypedValuesFromAMap() {
		Map<String, Object> m = map("s", "abc", "i", 42, "l", "9000000000", "d", "2.5", "b", "yes", "n", "1.50",
				"e", "");
		assertEquals("abc", TypedAccess.getMandatoryString(m, "s", "[a-z]+"));
		// An Integer value is accepted as well as numeric strings.
		assertEquals(Integer.valueOf(42), TypedAccess.getMandatoryInteger(m, "i"));
		assertEquals(Long.valueOf(9000000000L), TypedAccess.getMandatoryLong(m, "l"));
		assertEquals(Double.valueOf(2.5), TypedAccess.getMandatoryDouble(m, "d"));
		// yes is not an error but reads as false, while TRUE in capitals reads as true.
		assertFalse(TypedAccess.getMandatoryBoolean(m, "b"));
		assertTrue(TypedAccess.parseBooleanField("t", "TRUE", true));
		assertEquals(new BigDecimal("1.50"), TypedAccess.getMandatoryBigDecimal(m, "n"));
		// An empty string reads as null, the same as an absent key.
		assertNull(TypedAccess.getString(m, "e"));
		assertNull(TypedAccess.getInteger(m, "absent"));
		assertNull(TypedAccess.getBigDecimal(m, "absent"));
	}

	@Test
	public void missingMandatoryValuesAreRefused() {
		Map<String, Object> m = map("e", "");
		try {
			TypedAccess.getMandatoryString(m, "e");
			fail();
		} catch (ValidationException e) {
			assertEquals("Missing value for parameter e", e.getMessage());
		}
		try {
			TypedAccess.getMandatoryDouble(m, "absent");
			fail();
		} catch (ValidationException e) {
			assertEquals("Missing value for parameter absent", e.getMessage());
		}
	}

	@Test
	public void unparsableValuesAreRefusedWithTheirCause() {
		// 2147483648 is one more than Integer.MAX_VALUE, 10.0 has a decimal point that a Long
		// parse rejects, x is not a number and 1,5 uses a comma instead of a point.
		Map<String, Object> m = map("s", "ABC", "i", "2147483648", "l", "10.0", "d", "x", "n", "1,5");
		try {
			TypedAccess.getString(m, "s", "[a-z]+");
			fail();
		} catch (ValidationException e) {
			// Unlike the number messages, the pattern mismatch message does not name the key.
			assertEquals("Bad string value", e.getMessage());
		}
		try {
			TypedAccess.getInteger(m, "i");
			fail();
		} catch (ValidationException e) {
			assertEquals("Bad integer value for i", e.getMessage());
			// The parse failure is kept as the cause.
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
		try {
			TypedAccess.getLong(m, "l");
			fail();
		} catch (ValidationException e) {
			assertEquals("Bad Long value for l", e.getMessage());
		}
		try {
			TypedAccess.getDouble(m, "d");
			fail();
		} catch (ValidationException e) {
			assertEquals("Bad double value for d", e.getMessage());
		}
		try {
			TypedAccess.getBigDecimal(m, "n");
			fail();
		} catch (ValidationException e) {
			assertEquals("Bad numeric value for n", e.getMessage());
		}
	}
}
