/*
 * Checks the bean validation wrapper on a bean with a @NotNull and a @Min(1) field: the boolean
 * check, the throwing check whose message lists each violation, and the helper that joins bare
 * messages.
 */
package com.ralvivik.util.beanvalidation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.junit.BeforeClass;
import org.junit.Test;

public class JsrValidatorTest {

	public static class Payment {
		@NotNull
		String payer;
		@Min(1)
		int amount;

		Payment(String payer, int amount) {
			this.payer = payer;
			this.amount = amount;
		}
	}

	@BeforeClass
	public static void englishMessages() {
		// Messages are built for the default locale, so the asserted English texts need it fixed
		// before any test runs.
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	public void validatesBeans() {
		JsrValidator v = JsrValidator.getInstance();
		assertTrue(v.validate(new Payment("ann", 5)));
		assertFalse(v.validate(new Payment(null, 5)));
		v.validateEx(new Payment("ann", 5));
		try {
			v.validateEx(new Payment(null, 0));
			fail();
		} catch (JsrValidationException e) {
			// Splitting at a comma that precedes a quote yields one part per violation, each
			// starting with its quoted property; sorting removes the dependence on set iteration
			// order, so amount comes before payer.
			String[] parts = e.getMessage().split(", (?=')");
			Arrays.sort(parts);
			assertEquals(2, parts.length);
			assertTrue(parts[0], parts[0].startsWith("'amount' must be greater than or equal to 1 ConstraintDescriptorImpl{annotation=j.v.c.Min"));
			assertTrue(parts[1], parts[1].startsWith("'payer' must not be null ConstraintDescriptorImpl{annotation=j.v.c.NotNull"));
		}
	}

	@Test
	public void helperJoinsOnlyTheMessages() {
		Set<ConstraintViolation<?>> viols = new HashSet<ConstraintViolation<?>>(
				Validation.buildDefaultValidatorFactory().getValidator().validate(new Payment(null, 0)));
		String joined = JsrValidationHelper.formatMessages(viols, " | ").toString();
		// Either order is accepted because a HashSet gives no iteration order.
		assertTrue(joined, joined.equals("must not be null | must be greater than or equal to 1")
				|| joined.equals("must be greater than or equal to 1 | must not be null"));
		assertEquals("", JsrValidationHelper.formatMessages(new HashSet<ConstraintViolation<?>>(), " | ").toString());
	}
}
