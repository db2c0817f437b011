/*
 * checkValuesPresent lists asked keys that are absent, null or empty in the order asked, counting
 * a blank value as present; findExtraKeys lists unlisted keys in insertion order.
 */
package com.ralvivik.util.lang;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StringMapTest {

	@Test
	public void findsMissingValuesAndExtraKeysInOrder() {
		StringMap m = new StringMap();
		m.put("b", "");
		m.put("a", " ");
		m.put("x", "1");
		m.put("y", null);
		assertEquals(Arrays.asList("c", "b", "y"), Arrays.asList(m.checkValuesPresent(Arrays.asList("c", "b", "a", "y")).toArray()));
		assertEquals(Arrays.asList("x", "y"), Arrays.asList(m.findExtraKeys(Arrays.asList("a", "b")).toArray()));
	}
}
