/*
 * Covers the smaller helpers of Utils, one group per test: strings, enums and maps; bean
 * properties by reflection; files, class path resources and properties; executor tasks and
 * exception wrapping; and MBeans read as maps.
 */
package com.ralvivik.util.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * RED's toString differs from its name, which lets the tests tell name lookups from toString
	 * lookups.
	 */
	enum Color {
		RED {
			@Override
			public String toString() {
				return "red";
			}
		},
		GREEN
	}

	public static class Bean implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		private int count;
		private List<String> tags;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public List<String> getTags() {
			return tags;
		}

		public void setTags(List<String> tags) {
			this.tags = tags;
		}
	}

	/**
	 * A standard MBean whose only attribute getter always throws, to drive the failure path of
	 * mbeanToMap.
	 */
	public interface BrokenMBean {
		int getValue() throws IOException;
	}

	public static class Broken implements BrokenMBean {
		public int getValue() throws IOException {
			throw new IOException("unreadable");
		}
	}

	private static Bean bean(String name, int count) {
		Bean b = new Bean();
		b.setName(name);
		b.setCount(count);
		return b;
	}

	/**
	 * Pairs key and value arguments into a LinkedHashMap, so tests that depend on order see keys
	 * as given.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void stringsEnumsAndMaps() {
		// Leading underscores are dropped and both _ and space start a new capitalised word; true
		// also capitalises the first.
		assertEquals("fooBarBaz", Utils.camelize("__foo_bar baz", false));
		assertEquals("FooBarBaz", Utils.camelize("__foo_bar baz", true));
		// Short input is padded on the left to the width, long input keeps its last characters;
		// width 0 is refused.
		assertEquals("0012", Utils.rightChunk("12", 4, '0'));
		assertEquals("345", Utils.rightChunk("12345", 3, '0'));
		assertNull(Utils.rightChunk(null, 3, '0'));
		try {
			Utils.rightChunk("1", 0, '0');
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertTrue(Utils.empty(""));
		assertFalse(Utils.empty(" "));

		// Matches either the toString form red or the name GREEN; anything else throws.
		assertEquals(Color.RED, Utils.enumValueOf(Color.class, "red"));
		assertEquals(Color.GREEN, Utils.enumValueOf(Color.class, "GREEN"));
		try {
			Utils.enumValueOf(Color.class, "blue");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Returns null rather than throwing for red, which is RED's toString but not its name.
		assertNull(Utils.silentDefaultEnumValueOf(Color.class, "red"));
		assertEquals(Arrays.asList("red", "GREEN"), new ArrayList<String>(Utils.getEnumConstantStrings(Color.class)));

		// Both b and c map to 2; the first in iteration order wins.
		assertEquals("b", Utils.getKeyForValue(map("a", "1", "b", "2", "c", "2"), "2"));
		assertNull(Utils.getKeyForValue(map("a", "1"), "3"));
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("a", "1");
		values.put("b", "");
		// b is present but empty and c is absent, so both are reported as lacking values.
		assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(Utils.requireValues(values, Arrays.asList("a", "b", "c"))));

		assertEquals("a,b,null", Utils.arrayToString(new String[] { "a", "b", null }));
		assertEquals("a = 1 b = 2", Utils.mapToString(map("a", "1", "b", "2")));
		assertEquals("", Utils.mapToString(null));
		Map<String, String[]> multi = new LinkedHashMap<String, String[]>();
		multi.put("a", new String[] { "1", "2" });
		multi.put("b", new String[0]);
		// Each key keeps only its first value, and a key with an empty array is dropped.
		assertEquals(map("a", "1"), Utils.flatten(multi));

		// The three chars are the UTF-8 byte order mark's bytes read one char per byte; the single
		// U+FEFF char is not treated as a mark.
		assertTrue(Utils.hasUtf8Bom("\u00ef\u00bb\u00bfx"));
		assertEquals("x", Utils.removeUtf8Bom("\u00ef\u00bb\u00bfx"));
		assertEquals("\ufeffx", Utils.removeUtf8Bom("\ufeffx"));
		assertEquals("/y", Utils.newURI("http://h/y").getPath());
		try {
			// The checked URISyntaxException comes back as the cause of a RuntimeException.
			Utils.newURI("a b");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof URISyntaxException);
		}
	}

	@Test
	public void beansByReflection() {
		Bean b = bean("a", 1);
		Utils.setPropertyValue(b, "name", "b");
		assertEquals("b", Utils.getPropertyValue(b, "name"));
		// The unknown key nope is ignored rather than refused.
		Utils.setBeanProperties(b, map("name", "c", "nope", "x"));
		assertEquals("c", b.getName());
		// Only count may be set here, so name stays c.
		Utils.setBeanProperties(b, map("name", "d"), Arrays.asList("count"));
		assertEquals("c", b.getName());

		Bean copy = new Bean();
		Utils.copyBeanProperties(copy, b, Arrays.asList("name", "count"));
		// Both beans hold name c, count 1 and null tags, so they compare and hash equal.
		assertTrue(Utils.reflectionEquals(b, copy));
		assertEquals(Utils.reflectionHashCode(b), Utils.reflectionHashCode(copy));
		Map<String, Object> m = Utils.beanToMap(b, Arrays.asList("name", "nope"));
		assertEquals(Collections.singletonMap("name", (Object) "c"), m);
		assertTrue(Utils.getGettableProperties(Bean.class).containsAll(Arrays.asList("name", "count", "tags", "class")));
		assertEquals(Arrays.asList("a", "b"), Utils.<String> project(Arrays.asList(bean("a", 0), bean("b", 0)), "name"));

		// The flag decides whether null fields such as tags are printed.
		assertFalse(Utils.toString(b, false).contains("tags"));
		assertTrue(Utils.toString(b, true).contains("tags=<null>"));
		b.setTags(new ArrayList<String>(Arrays.asList("t")));
		Bean deep = Utils.deepCopySlow(b);
		// The copy has its own tags list yet equal contents.
		assertNotSame(b.getTags(), deep.getTags());
		assertTrue(Utils.reflectionEquals(b, deep));
		assertEquals(0, Utils.newInstance(Bean.class).getCount());

		try {
			// An unknown property is refused with IllegalArgumentException when set but
			// UncheckedException when read.
			Utils.setPropertyValue(b, "nope", "x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			Utils.getPropertyValue(b, "nope");
			fail();
		} catch (UncheckedException expected) {
		}
		try {
			// An interface cannot be instantiated, so the InstantiationException is wrapped.
			Utils.newInstance(Collection.class);
			fail();
		} catch (UncheckedException e) {
			assertTrue(e.getCause() instanceof InstantiationException);
		}
	}

	@Test
	public void filesResourcesAndProperties() throws IOException {
		assertEquals("h\u00e9", Utils.readStream(new ByteArrayInputStream("h\u00e9".getBytes("UTF-8")), "UTF-8"));
		File dir = tmp.newFolder("d");
		File f = new File(dir, "x.txt");
		FileUtils.writeStringToFile(f, "a = 1 \nb.c = 2\n", "UTF-8");
		assertEquals("a = 1 \nb.c = 2\n", Utils.readFileToString(f, "UTF-8"));

		assertTrue(Utils.readFileFromClassPathEx(getClass(), "test.properties", "UTF-8").contains("db.url"));
		assertNull(Utils.readFileFromClassPath(getClass(), "none.txt", "UTF-8"));
		assertNull(Utils.readBytesFromClassPath(getClass(), "none.txt"));
		// ISO-8859-1 decodes each byte to one char, so the string length equals the byte count.
		assertEquals(Utils.readFileFromClassPath(getClass(), "test.properties", "ISO-8859-1").length(),
				Utils.readBytesFromClassPath(getClass(), "test.properties").length);
		try {
			Utils.readFileFromClassPathEx(getClass(), "none.txt", "UTF-8");
			fail();
		} catch (UncheckedException expected) {
		}

		String sep = File.pathSeparator;
		// Entries are the temp root, dir, a plain file and a .jar path that does not exist; only
		// the two directories count as path directories, and only dir holds x.txt.
		String paths = tmp.getRoot() + sep + dir + sep + new File(dir, "x.txt") + sep + dir + ".jar";
		assertEquals(Arrays.asList(f), Utils.findFileLocations("x.txt", paths));
		assertEquals(Arrays.asList(tmp.getRoot(), dir), Utils.getPathDirectories(paths.split(sep)));
		String classPath = System.getProperty("java.class.path");
		try {
			// Swaps the class path for the test entries and restores it in finally so later tests
			// see the real one.
			System.setProperty("java.class.path", paths);
			assertEquals(Arrays.asList(f), Utils.findClassPathLocations("/x.txt"));
		} finally {
			System.setProperty("java.class.path", classPath);
		}
		assertEquals(Utils.path("", "com", "ralvivik", "util", "lang", "x"), Utils.getPackagePathToResource(getClass(), "x"));

		// The file's a = 1 with a trailing space reads as 1, so values come back trimmed, and the
		// result equals properties read from a string.
		Properties p = Utils.readPropertiesFromFile(f.getPath());
		assertEquals("1", p.getProperty("a"));
		assertEquals(p, Utils.readPropertiesFromString("a=1\nb.c=2"));
		// A missing file gives null rather than an exception.
		assertNull(Utils.readPropertiesFromFile(new File(dir, "none").getPath()));
		assertEquals("jdbc:dev", Utils.readPropertiesFromClassPathEx(getClass(), "test.properties").getProperty("db.url.dev"));
		try {
			Utils.readPropertiesFromClassPathEx(getClass(), "none.properties");
			fail();
		} catch (UncheckedException expected) {
		}
		// true strips the prefix from kept keys, false keeps full keys.
		assertEquals(map("c", "2"), Utils.propertiesToMap(Utils.filterPropertiesByPrefix(p, "b.", true)));
		assertEquals(map("b.c", "2"), Utils.propertiesToMap(Utils.filterPropertiesByPrefix(p, "b.", false)));
		p.setProperty("s", " v ");
		Utils.trimAllPropertyValues(p);
		assertEquals("v", p.getProperty("s"));
	}

	@Test
	public void tasksAndExceptions() throws Exception {
		ExecutorService exec = Executors.newFixedThreadPool(2);
		try {
			List<Callable<Integer>> calls = new ArrayList<Callable<Integer>>();
			for (int i = 1; i <= 2; i++) {
				final int n = i;
				calls.add(new Callable<Integer>() {
					public Integer call() {
						return n;
					}
				});
			}
			assertEquals(Arrays.asList(1, 2), Utils.getAllResults(Utils.invokeAll(exec, calls)));

			final AtomicInteger runs = new AtomicInteger();
			Runnable r = new Runnable() {
				public void run() {
					runs.incrementAndGet();
				}
			};
			// A Runnable has no result, so each gives null; both ran once.
			assertEquals(Arrays.asList(null, null), Utils.getAllResults(Utils.<Object> submitAll(exec, Arrays.asList(r, r))));
			assertEquals(2, runs.get());

			// The added task throws, and getAllResults wraps the resulting ExecutionException.
			calls.add(new Callable<Integer>() {
				public Integer call() throws IOException {
					throw new IOException("failed");
				}
			});
			try {
				Utils.getAllResults(Utils.invokeAll(exec, calls));
				fail();
			} catch (UncheckedException e) {
				assertTrue(e.getCause() instanceof ExecutionException);
			}
		} finally {
			exec.shutdown();
		}

		// Interrupting this thread first makes the sleep fail at once; the wrapper sets the
		// interrupt flag again, which Thread.interrupted then checks and clears.
		Thread.currentThread().interrupt();
		try {
			Utils.sleep(1000);
			fail();
		} catch (UncheckedException e) {
			assertTrue(Thread.interrupted());
		}
		// Any other exception is ignored here, while an InterruptedException is wrapped and
		// restores the flag.
		Utils.rethrowIfInterrupted(new IOException());
		try {
			Utils.rethrowIfInterrupted(new InterruptedException());
			fail();
		} catch (UncheckedException e) {
			assertTrue(Thread.interrupted());
		}
		IOException io = new IOException("io");
		try {
			// rethrow wraps the exception as the cause and leaves the interrupt flag clear.
			Utils.rethrow(io);
			fail();
		} catch (UncheckedException e) {
			assertEquals(io, e.getCause());
			assertFalse(Thread.interrupted());
		}
		Utils.requireAsserts();
	}

	@Test
	public void mbeansAsMaps() throws Exception {
		Map<String, Object> classLoading = Utils.mbeanToMap("java.lang:type=ClassLoading");
		// The platform ClassLoading bean's Verbose attribute appears under its attribute name.
		assertEquals(ManagementFactory.getClassLoadingMXBean().isVerbose(), classLoading.get("Verbose"));
		// A malformed name and an unregistered one both give null.
		assertNull(Utils.mbeanToMap("no name"));
		assertNull(Utils.mbeanToMap(new ObjectName("test:type=None")));

		// A private MBean server keeps the throwing bean out of the platform server; its attribute
		// failure is wrapped.
		MBeanServer server = MBeanServerFactory.newMBeanServer();
		ObjectName name = new ObjectName("test:type=Broken");
		server.registerMBean(new Broken(), name);
		try {
			Utils.mbeanToMap(name, server);
			fail();
		} catch (UncheckedException expected) {
		}
	}
}
