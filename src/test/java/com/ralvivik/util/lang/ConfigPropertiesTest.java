/*
 * Tests ConfigProperties against test.properties on the class path, with test.env as the env key
 * and dev and prod as allowed values: env lookup from stored and system properties, env-specific
 * keys overriding bare ones, typed getters, known-key checks, prefix filters and loading from each
 * source.
 */
package com.ralvivik.util.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import com.ralvivik.util.lang.ConfigProperties.ConfigException;

public class ConfigPropertiesTest {

	@After
	public void clearEnv() {
		// The env system property is global, so each test removes it to keep it from reaching the
		// next one.
		System.clearProperty("test.env");
	}

	private ConfigProperties load() {
		ConfigProperties c = new ConfigProperties("test.env", Arrays.asList("dev", "prod"));
		assertTrue(c.addPropertiesFromClasspath("test.properties"));
		return c;
	}

	@Test
	public void storedEnvOverridesBareNamesAndTypedGettersParse() {
		ConfigProperties c = load();
		// No system property is set yet, so the env comes from the stored test.env value.
		assertEquals("dev", c.getEnv());
		assertEquals("jdbc:dev", c.getMandatoryString("db.url"));
		assertEquals(Integer.valueOf(3306), c.getMandatoryInteger("db.port"));
		assertEquals(Double.valueOf(0.5), c.getDouble("ratio"));
		assertTrue(c.getMandatoryBoolean("flag"));
		assertNull(c.getInteger("none"));
		// An empty env-specific value hides the bare one.
		assertNull(c.getString("empty"));
		try {
			c.getMandatoryString("empty");
			fail();
		} catch (ConfigException e) {
			assertEquals(String.format(ConfigProperties.MSG_MISSING, "empty", "dev"), e.getMessage());
		}
	}

	@Test
	public void systemPropertyWinsAndEnvOutsideAllowedValuesIsRefused() {
		ConfigProperties c = load();
		// The system property now beats the stored env: db.port takes its prod value 3307 and
		// db.url falls back to the bare jdbc:plain.
		System.setProperty("test.env", "prod");
		assertEquals(Integer.valueOf(3307), c.getInteger("db.port"));
		assertEquals("jdbc:plain", c.getString("db.url"));
		// qa is outside the allowed list; the refusal comes at lookup, not when the property is
		// set.
		System.setProperty("test.env", "qa");
		try {
			c.getString("db.url");
			fail();
		} catch (ConfigException e) {
			assertTrue(e.getMessage().startsWith("Illegal test.env value: 'qa'"));
		}
	}

	@Test
	public void envKeyWithoutAllowedValuesTakesAnyEnv() {
		// A null list of allowed values accepts any env, so port.qa wins.
		ConfigProperties c = new ConfigProperties("test.env", null);
		c.addProperties(Utils.readPropertiesFromString("port = 1\nport.qa = 2\n"));
		System.setProperty("test.env", "qa");
		assertEquals(Integer.valueOf(2), c.getInteger("port"));
	}

	@Test
	public void envPropertiesFileName() {
		// The env goes before the .properties ending; without an env key the name is null, and a
		// name not ending in .properties is refused.
		assertEquals("app.dev.properties", load().getEnvPropertiesFileName("app.properties"));
		assertNull(new ConfigProperties().getEnvPropertiesFileName("app.properties"));
		try {
			load().getEnvPropertiesFileName("app.txt");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void unknownKeysAndPrefixFilterStripEnvSuffixes() {
		ConfigProperties c = load();
		try {
			// getUnknownKeys needs setKnownKeyNames first.
			c.getUnknownKeys();
			fail();
		} catch (IllegalStateException expected) {
		}
		c.setKnownKeyNames(Arrays.asList("test.env", "db.url", "db.port", "ratio", "flag", "empty"));
		// Env-suffixed keys such as db.url.dev count as their bare key, so only other is left
		// unknown.
		assertEquals(Collections.singleton("other"), c.getUnknownKeys());

		Properties db = c.filterByPrefix(new String[] { "db." });
		assertEquals(new HashSet<Object>(Arrays.asList("db.url", "db.port")), db.keySet());
		assertEquals("jdbc:dev", db.getProperty("db.url"));
	}

	@Test
	public void sourcesThatAreMissingAndStreamsThatAreTrimmed() throws Exception {
		ConfigProperties c = new ConfigProperties();
		assertFalse(c.addPropertiesFromClasspath("none.properties"));
		try {
			c.addPropertiesFromFile("/no/such/file.properties");
			fail();
		} catch (FileNotFoundException expected) {
		}
		c.addPropertiesFromStream(new ByteArrayInputStream("a =  1  ".getBytes("ISO-8859-1")));
		assertEquals("1", c.getRawProperties().getProperty("a"));
		assertEquals("1", c.setProperty("a", " 2 "));
		assertEquals(Integer.valueOf(2), c.getInteger("a"));
	}
}
