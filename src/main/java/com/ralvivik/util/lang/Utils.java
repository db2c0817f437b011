package com.ralvivik.util.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of random miscellaneous functions that didn't really belong to any other groups.
 * 
 */
public final class Utils {

	private static Logger LOG = LoggerFactory.getLogger(Utils.class);

	private Utils() {
		// prevent instantiation
	}

	/**
	 * Returns the (first) key which matches the value, or the null key if not found.
	 * 
	 * @param m
	 * @param value
	 * @return The key, or NULL if not found
	 */
	public static <T, E> T getKeyForValue(Map<T, E> m, E value) {
		for (Entry<T, E> e : m.entrySet()) {
			// Returns the first match in the map's iteration order. A null value throws
			// NullPointerException.
			if (value.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}

	public static <T> List<Future<T>> invokeAll(ExecutorService exec, Collection<Callable<T>> tasks) {
		try {
			return exec.invokeAll(tasks);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before wrapping so callers up the stack can still see
			// it.
			Thread.currentThread().interrupt();
			throw new UncheckedException(e);
		}
	}

	public static <T> List<Future<T>> submitAll(ExecutorService exec, Collection<Runnable> tasks) {
		List<Future<T>> ret = new ArrayList<Future<T>>();
		for (Runnable task : tasks) {
			// Futures of Runnables yield null from get, so the unchecked cast only fixes the
			// static type.
			ret.add((Future<T>) exec.submit(task));
		}
		return ret;
	}

	public static <T> List<T> getAllResults(List<Future<T>> futures) {
		List<T> ret = new ArrayList<T>();
		try {
			// Results keep the futures' order. The first failure aborts, and later futures are not
			// awaited.
			for (Future<T> f : futures) {
				ret.add(f.get());
			}
		} catch (InterruptedException e) {
			rethrow(e);
		} catch (ExecutionException e) {
			rethrow(e);
		}
		return ret;
	}

	/**
	 * A convenience method shortcutting the try-catch ceremony for {@link Class#newInstance()}
	 * 
	 * @param <T>
	 * @param clazz
	 * @return The newly created instance
	 */
	public static <T> T newInstance(Class<T> clazz) {
		try {
			// Class.newInstance needs an accessible no-arg constructor. Exceptions thrown by the
			// constructor itself propagate unwrapped.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			throw new UncheckedException(e);
		} catch (IllegalAccessException e) {
			throw new UncheckedException(e);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new UncheckedException(e);
		}
	}

	public static boolean empty(String str) {
		// Whitespace-only strings are not empty.
		return null == str || "".equals(str);
	}

	/**
	 * Turns the input into camel case, dropping all non-letter/digit characters and capitalizing the character
	 * following them.
	 * 
	 * @param inputString
	 * @param initialCapital
	 * @return The transformed string
	 */
	public static String camelize(final String inputString, boolean initialCapital) {
		final int len = inputString.length();
		final StringBuilder nameBuilder = new StringBuilder(len);

		boolean capitalizeNextChar = initialCapital;
		boolean first = true;

		for (int i = 0; i < len; ++i) {
			final char c = inputString.charAt(i);
			// Separators before the first letter or digit never trigger capitalization. "__foo_bar
			// baz" gives "fooBarBaz", or "FooBarBaz" with initialCapital. Letters not after a
			// separator are lowercased, so "HTTPServer" gives "httpserver".
			if (!Character.isLetterOrDigit(c)) {
				if (!first) {
					capitalizeNextChar = true;
				}
			} else {
				nameBuilder.append(capitalizeNextChar ? Character.toUpperCase(c) : Character.toLowerCase(c));
				capitalizeNextChar = false;
				first = false;
			}
		}
		return nameBuilder.toString();
	}

	/**
	 * Returns <code>desiredSize</code>-number of characters right chunk of the input. If the desired size is more than
	 * the input length, then the WHOLE input is left-padded with <code>pad</code> till desiredSize and returned.
	 * A desired size less than or equal to 0 is rejected with an {@link IllegalArgumentException}.
	 * 
	 * @param input
	 * @param desiredSize
	 * @param pad
	 * @return The right chunk, or null if the input is null
	 */
	public static String rightChunk(String input, int desiredSize, char pad) {
		if (input == null) {
			return null;
		}

		if (desiredSize <= 0) {
			throw new IllegalArgumentException("desiredSize cannot be zero or negative");
		}

		final int inputLength = input.length();

		if (desiredSize > inputLength) {
			// ("12", 4, '0') gives "0012".
			return StringUtils.leftPad(input, desiredSize, pad);
		}

		// ("12345", 3, '0') gives "345". An input of exactly desiredSize chars is returned whole.
		return input.substring(inputLength - desiredSize, inputLength);
	}

	/**
	 * Builds a string using {@link ReflectionToStringBuilder}, optionally leaving out fields with null values.
	 * 
	 * @param obj
	 * @param includeNullValues
	 * @return The string
	 */
	public static String toString(final Object obj, final boolean includeNullValues) {
		return new ReflectionToStringBuilder(obj) {

			@Override
			protected boolean accept(Field f) {
				try {
					// super.accept applies the builder's usual field filtering first. The null
					// check only removes further fields.
					return super.accept(f) && (includeNullValues || getValue(f) != null);
				} catch (IllegalArgumentException e) {
					throw new UncheckedException(e);
				} catch (IllegalAccessException e) {
					throw new UncheckedException(e);
				}
			}
		}.toString();
	}

	/**
	 * 
	 * See {@link EqualsBuilder#reflectionEquals}
	 * 
	 * @param me
	 * @param other
	 * @return TRUE if me equals other otherwise false
	 * 
	 */
	public static boolean reflectionEquals(Object me, Object other) {
		return EqualsBuilder.reflectionEquals(me, other);
	}

	/**
	 * 
	 * See {@link HashCodeBuilder#reflectionHashCode}
	 * 
	 * @param me
	 * @return The hash code value for the given input object.
	 * 
	 */
	public static int reflectionHashCode(Object me) {
		return HashCodeBuilder.reflectionHashCode(me);
	}

	/**
	 * 
	 * @see Enum#valueOf(Class, String)
	 * @param <T>
	 * @param enumType
	 * @param name
	 */
	@SuppressWarnings("NP_BOOLEAN_RETURN_NULL")
	public static <T extends Enum<T>> T enumValueOf(Class<T> enumType, String name) {
		try {
			// The exact constant name is tried first, then a toString match. A null name is not
			// caught and throws NullPointerException.
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException ignored) {
			// Fall back to matching on the constants' .toString()
			for (T o : enumType.getEnumConstants()) {
				if (o.toString().equals(name)) {
					return o;
				}
			}
			throw new IllegalArgumentException("No enum const " + enumType + "." + name);
		}
	}

	/**
	 * Like {@link Enum#valueOf(Class, String)} except this one does not throw, rather, returns null.
	 * 
	 * @param <T>
	 * @param enumType
	 * @param name
	 * @return The enumeration value
	 */
	public static <T extends Enum<T>> T silentDefaultEnumValueOf(Class<T> enumType, String name) {
		try {
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Returns a collection containing the string values of the enum constants, iterated by {@link Class#getEnumConstants() }.
	 * 
	 * @param enumClass
	 * @return The collection
	 */
	public static Collection<String> getEnumConstantStrings(Class<? extends Enum<?>> enumClass) {
		// Keeps declaration order, and constants with equal toString values collapse into one
		// entry.
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (Enum<?> o : enumClass.getEnumConstants()) {
			set.add(o.toString());
		}
		return set;
	}

	/**
	 * Checks if the mapping contains required values. Returns an empty set if all the required keys have non-empty values.
	 * 
	 * @param m
	 * @param keys
	 * @return A set of the keys that do not have matching values in the map, or an empty set if none.
	 */
	public static Set<String> requireValues(Map<String, Object> m, Collection<String> keys) {
		LinkedHashSet<String> ret = new LinkedHashSet<String>();
		for (String k : keys) {
			Object v = m.get(k);
			// Missing keys, null values and "" count as absent. Whitespace-only strings do not.
			if (v == null || "".equals(v)) {
				ret.add(k);
			}
		}
		return ret;
	}

	/**
	 * Creates a projection list by treating objects in the given collection as POJOs and executing their corresponding 
	 * GETTER to retrieve the value.
	 * 
	 * @see #getPropertyValue(java.lang.Object, java.lang.String) 
	 * @param <T>
	 * @param collection
	 * @param property
	 */
	public static <T> List<T> project(Collection<?> collection, String property) {
		List<T> ret = new ArrayList<T>();
		for (Object o : collection) {
			// The cast is unchecked; a wrong T fails only at the caller's use site.
			ret.add((T) getPropertyValue(o, property));
		}
		return ret;
	}

	/**
	 * Returns the string data from the given stream.
	 * 
	 * @param is
	 * @return The stream, in whole, as a string
	 */
	public static String readStream(InputStream is) {
		return readStream(is, null);
	}

	public static String readStream(InputStream is, String charset) {
		try {
			// A null charset selects the platform default. The stream is not closed here; the
			// caller owns it.
			return IOUtils.toString(is, Charsets.toCharset(charset));
		} catch (IOException e) {
			throw new UncheckedException(e);
		}
	}

	/**
	 * Shortcut to FileUtils with a UncheckedException.
	 * 
	 * @param f
	 * @param charset
	 * @return The whole file as a string.
	 */
	public static String readFileToString(File f, String charset) {
		try {
			return FileUtils.readFileToString(f, charset);
		} catch (IOException e) {
			throw new UncheckedException(e);
		}
	}

	/**
	 * Finds and returns the file locations in the classpath which has the given relative name (eg. WEB-INF/lib), with or without 
	 * a leading file.separator.
	 * 
	 * 
	 * @param resourceName The relative name of the resource
	 * @return The files found
	 */
	public static List<File> findClassPathLocations(String resourceName) {
		final String classPath = System.getProperty("java.class.path");
		return findFileLocations(resourceName, classPath);
	}

	/**
	 * Finds and returns the file locations in the provided paths which have the given relative name (eg. WEB-INF/lib), 
	 * with or without a leading file.separator. The given paths should be path.separator separated, eg. like in the CLASSPATH definition.
	 * 
	 * @param resourceName
	 * @param multiplePaths
	 * @return
	 */
	public static List<File> findFileLocations(String resourceName, String multiplePaths) {
		final String sep = System.getProperty("path.separator");
		// split takes a regex; ':' and ';' carry no special meaning in one.
		final String[] pathComponents = multiplePaths.split(sep);
		return findFileLocations(resourceName, pathComponents);
	}

	/**
	 * Finds and returns the file locations in the given paths with the given relative name.
	 * 
	 * PLEASE NOTE: This totally flunks with class files since it does not take packages int account, you might want to use
	 * {@link #getPackagePathToResource(java.lang.Class, java.lang.String) } to add the package component.
	 * 
	 * @param resourceName
	 * @param paths
	 * @return
	 */
	public static List<File> findFileLocations(String resourceName, String[] paths) {
		List<File> ret = new ArrayList<File>();

		List<File> dirs = getPathDirectories(paths);

		final String fs = System.getProperty("file.separator");
		// With dir /opt/app and "WEB-INF/web.xml" this checks /opt/app/WEB-INF/web.xml. Only
		// regular files are returned, in path order.
		final String resource = resourceName.startsWith(fs) ? resourceName : fs + resourceName;

		for (File dir : dirs) {
			String fn = dir.getAbsolutePath() + resource;
			File file = new File(fn);
			if (file.isFile()) {
				ret.add(file);
			}
		}

		return ret;
	}

	/**
	 * Guesses the absoulte path to a resource in the same package as the given class.
	 * 
	 * PLEASE NOTE: This is entirely HEURISTIC, please read the source.
	 * 
	 * @param clazz
	 * @param resourceName
	 * @return A guess at the absolute path to the precise named resource in the (hopefully) exact same package as the given class.
	 */
	public static String getPackagePathToResource(Class<?> clazz, String resourceName) {
		final String fs = System.getProperty("file.separator");
		// For a class in package a.b, "x.txt" gives "/a/b/x.txt" with '/' as separator.
		final String prefix = clazz.getPackage().getName().replace(".", fs);
		return fs + prefix + fs + resourceName;
	}

	/**
	 * Returns the sub-set of array of paths which are directories according to {@link File#isDirectory()}.
	 * 
	 * @param paths
	 * @return
	 */
	public static List<File> getPathDirectories(String[] paths) {
		List<File> ret = new ArrayList<File>();

		for (String e : paths) {
			// Archives are skipped by name before touching the file system.
			if (e.endsWith(".jar") || e.endsWith(".zip")) {
				continue;
			}

			final File f = new File(e);
			if (f.isDirectory()) {
				ret.add(f);
			}
		}
		return ret;
	}

	public static String path(String... parts) {
		return StringUtils.join(parts, System.getProperty("file.separator"));
	}

	public static String readFileFromClassPath(Class<?> clazz, String resourceName, String charset) {
		String ret = null;

		InputStream is = null;

		try {
			is = clazz.getResourceAsStream(resourceName);
			if (is != null) {
				ret = readStream(is, charset);
			}
		} finally {
			IOUtils.closeQuietly(is);
		}

		return ret;
	}

	public static String readFileFromClassPathEx(Class<?> clazz, String resourceName, String charset) {
		String ret = readFileFromClassPath(clazz, resourceName, charset);
		if (ret == null) {
			throw new UncheckedException("Could not read file from classpath: " + resourceName);
		}
		return ret;
	}

	public static byte[] readBytesFromClassPath(Class<?> clazz, String resourceName) {
		byte[] ret = null;

		InputStream is = null;

		try {
			is = clazz.getResourceAsStream(resourceName);
			if (is != null) {
				// A missing resource returns null, not an empty array.
				ret = IOUtils.toByteArray(is);
			}
		} catch (IOException e) {
			throw new UncheckedException(e);
		} finally {
			IOUtils.closeQuietly(is);
		}

		return ret;
	}

	/**
	 * Just a stupid typecast succeeding by definition.
	 * 
	 * @param props
	 * @return A map from string to string, though technically, the properties are actually A LOT MORE (untyped objects that is)
	 */
	public static Map<String, String> propertiesToMap(Properties props) {
		// The cast is unchecked; a non-String value fails only where it is read as a String.
		return (Map<String, String>)(Map) props;
	}

	/**
	 * Reads Properties key-value pairs from the class path resource. If there is no such resource, or it cannot
	 * be read, null is returned, otherwise the properties are returned.
	 * 
	 * @param clazz 
	 * @param resourceName
	 * @return The properties
	 */
	public static Properties readPropertiesFromClassPath(Class<?> clazz, String resourceName) {
		return readPropertiesFromStream(clazz.getResourceAsStream(resourceName));
	}

	public static Properties readPropertiesFromClassPathEx(Class<?> clazz, String resourceName) {
		final Properties ret = readPropertiesFromClassPath(clazz, resourceName);
		if (ret == null) {
			throw new UncheckedException("Could not read resource from classpath " + resourceName);
		}
		return ret;
	}

	/**
	 * Reads Properties key-value pairs from the given file name. If that file cannot be
	 * opened for reading, null is returned, otherwise Properties is returned.
	 * 
	 * @param filename
	 * @return The properties
	 */
	public static Properties readPropertiesFromFile(String filename) {
		try {
			File file = new File(filename);
			// Ownership of the new stream passes to readPropertiesFromStream, which closes it.
			return readPropertiesFromStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static Properties readPropertiesFromString(String contents) {
		try {
			// Properties.load(InputStream) reads ISO-8859-1, so the string is encoded the same
			// way. Characters outside that set become '?'.
			return readPropertiesFromStream(new ByteArrayInputStream(contents.getBytes("ISO-8859-1")));
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedException(e);
		}
	}

	/**
	 * Reads properties from a stream, closing it afterwards and trimming all values.
	 * 
	 * 
	 * @param is The input stream
	 * @return The properties, or null if the stream is null or cannot be read
	 */
	public static Properties readPropertiesFromStream(InputStream is) {
		Properties p = null;

		if (is != null) {
			try {
				p = new Properties();
				p.load(is);
			} catch (IOException io) {
				p = null;
				LOG.error("Could not read properties file", io);
			} finally {
				// The stream is always closed here, including streams opened by the callers.
				IOUtils.closeQuietly(is);
			}
		}

		if (null != p) {
			// Values are trimmed only after a successful load. A failed load has already been
			// logged and returns null.
			trimAllPropertyValues(p);
		}

		return p;
	}

	/**
	 * Trims all values in the given Properties object.
	 * 
	 * @param p
	 */
	public static void trimAllPropertyValues(Properties p) {
		for (Object k : p.keySet()) {
			// A non-String key fails here with ClassCastException.
			final String key = (String) k;
			final String value = p.getProperty(key);
			if (null != value) {
				p.setProperty(key, value.trim());
			}
		}
	}

	/**
	 * Filters all entries with keys starting with the given prefix.
	 * 
	 * @param p
	 * @param prefix
	 * @param stripPrefix To remove or not the removal of the prefix key in case they match
	 * @return The filtered Properties object
	 */
	public static Properties filterPropertiesByPrefix(Properties p, String prefix, boolean stripPrefix) {
		Properties ret = new Properties();

		for (Object k : p.keySet()) {
			final String key = (String) k;
			final String value = p.getProperty(key);
			if (null != key && key.startsWith(prefix)) {
				// With prefix "db.", key "db.url" becomes "url", and a key equal to the prefix
				// becomes "".
				final String newKey = stripPrefix ? key.substring(prefix.length()) : key;
				ret.setProperty(newKey, value);
			}
		}

		return ret;
	}

	public static String httpPost(String url, Map<String, String> params) {
		return httpPost(url, toQueryString(params, Charset.defaultCharset().name()));
	}

	public static String httpPost(String url, Map<String, String> params, String charset) {
		return httpPost(url, toQueryString(params, charset));
	}

	public static String httpPost(String urlString, String body) {
		// Rejected before any connection is opened.
		if (null == body) {
			throw new IllegalArgumentException("POST body must not be null");
		}

		OutputStreamWriter writer = null;
		HttpURLConnection conn = null;
		try {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Preparing request to URL={}", urlString);
			}

			final long start = System.nanoTime();

			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.connect();

			if (LOG.isTraceEnabled()) {
				LOG.trace("Successful connect to {} using {}", urlString, conn.getClass());
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("HTTP POST {} txLen={}...", urlString, body.length());
			}

			// The body is written in the platform default charset. The charset argument of the map
			// overload only governs percent-encoding.
			writer = new OutputStreamWriter(conn.getOutputStream(), Charset.defaultCharset().name());
			writer.write(body);
			writer.flush();

			if (LOG.isTraceEnabled()) {
				LOG.trace("Wrote body to URL={}, now about to read response...", urlString);
			}

			// HttpURLConnection throws IOException here for error statuses, which surfaces as
			// UncheckedException. The response is decoded with the default charset.
			String ret = readStream(conn.getInputStream());

			if (LOG.isDebugEnabled()) {
				LOG.debug("HTTP POST {} txLen={} rxLen={} stat={}", new Object[]{urlString, body.length(), ret.length(), conn.getResponseMessage()});
			}

			if (LOG.isTraceEnabled()) {
				// Nanoseconds to seconds, e.g. 1500000000 ns logs as 1.5.
				LOG.trace("Time(s)={}\nSENT:=\n{}\nRESPONSE:=\n{}", new Object[]{(System.nanoTime() - start) / (1000.0 * 1000.0 * 1000.0), body, ret});
			}

			return ret;

		} catch (IOException e) {
			throw new UncheckedException(e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ignored) {
			}
			IOUtils.close(conn);
		}
	}

	public static String httpGet(String urlString) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");

			String ret = readStream(conn.getInputStream());

			LOG.debug("HTTP GET " + urlString + " ResponseString Length: " + ret.length() + "\n" + ret);

			return ret;

		} catch (IOException e) {
			throw new UncheckedException(e);
		} finally {
			IOUtils.close(conn);
		}
	}

	public static String urlencode(String s, String charset) {
		try {
			return URLEncoder.encode(s, charset);
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedException(e);
		}
	}

	public static Map<String, String> parseQueryString(String queryString, boolean decode, String charset) {
		Map<String, String> params = new LinkedHashMap<String, String>();

		// Null or empty input yields an empty map, never null.
		if (empty(queryString)) {
			return params;
		}

		try {
			for (String param : queryString.split("&")) {
				if (empty(param)) {
					continue;
				}

				// The limit of 2 keeps further '=' in the value: "a=b=c" gives key "a" and value
				// "b=c". A parameter without '=' maps to null. A repeated key keeps its first
				// position but takes the last value.
				final String[] pair = param.split("=", 2);

				String key = decode ? URLDecoder.decode(pair[0], charset) : pair[0];
				String value = null;

				if (pair.length > 1) {
					value = decode ? URLDecoder.decode(pair[1], charset) : pair[1];
				}

				params.put(key, value);
			}

			return params;
		} catch (UnsupportedEncodingException e) {
			throw new UncheckedException(e);
		}
	}

	public static String toQueryString(Map<String, String> params, String charset) {
		return toQueryString(params, true, false, charset);
	}

	public static String toQueryString(Map<String, String> params, boolean encode, boolean escapeAmpersand, String charset) {
		StringBuilder sb = new StringBuilder();

		// "&amp;" is the form needed when the query string is embedded in HTML or XML markup.
		String sep = escapeAmpersand ? "&amp;" : "&";

		try {
			final Set<Entry<String, String>> set = params.entrySet();
			int i = 0;
			final int size = set.size();

			for (Entry<String, String> e : set) {
				final String k = encode ? URLEncoder.encode(e.getKey(), charset) : e.getKey();

				sb.append(k);
				sb.append("=");

				if (e.getValue() != null) {
					if (encode) {
						sb.append(URLEncoder.encode(e.getValue(), charset));
					} else {
						sb.append(e.getValue());
					}
				}

				// The separator goes only between entries, so {a=1, b=null} gives "a=1&b=" with no
				// trailing separator. A null value still emits "key=".
				if (++i < size) {
					sb.append(sep);
				}
			}

		} catch (UnsupportedEncodingException e) {
			throw new UncheckedException(e);
		}

		return sb.toString();
	}

	public static void setBeanProperties(Object bean, Map<String, String> map) {
		setBeanProperties(bean, map, new HashSet<String>());
	}

	public static void setBeanProperties(Object bean, Map<String, String> map, Collection<String> allowedKeys) {
		for (Entry<String, String> e : map.entrySet()) {
			final String key = e.getKey();
			// An empty allowedKeys collection means every key in the map is applied.
			if (allowedKeys.size() != 0) {
				if (!allowedKeys.contains(key)) {
					continue;
				}
			}
			try {
				setPropertyValue(bean, key, e.getValue());
			} catch (IllegalArgumentException ex) {
				// NOOP
			}
		}
	}

	/**
	 * Copies the requested property values from the given source using {@link #getPropertyValue} and 
	 * sets them on the target object using {@link #setPropertyValue}.
	 * 
	 * @param target
	 * @param src
	 * @param propNames
	 */
	public static void copyBeanProperties(Object target, Object src, Collection<String> propNames) {
		for (String k : propNames) {
			// Stops at the first failure. Properties copied before it stay set on the target.
			setPropertyValue(target, k, getPropertyValue(src, k));
		}
	}

	/**
	 * Returns a collection of the property names which can be obtained from the given object by executing {@link #getPropertyValue }.
	 * 
	 * @param clazz The class to scan for getters
	 * @return Collection of getter-able properties
	 */
	public static Collection<String> getGettableProperties(Class<?> clazz) {
		Collection<String> ret = new ArrayList<String>();
		for (Method m: clazz.getMethods()) {
			final String n = m.getName();
			// Only the "get" prefix is checked, so inherited getClass contributes "class", and
			// methods taking parameters are listed too.
			if (n.startsWith("get") && n.length() > 3) {
				ret.add(StringUtils.uncapitalize(n.substring(3)));
			}
		}
		return ret;
	}

	/**
	 * Returns the bean as a map of key-value pairs from the given properties by executing {@link #getPropertyValue }.
	 * 
	 * @param bean
	 * @param props The properties to include
	 * @return Map of properties from the given bean
	 */
	public static Map<String, Object> beanToMap(Object bean, Collection<String> props) {
		Map<String, Object> ret = new LinkedHashMap<String, Object>();
		for (String p: props) {
			try {
				// Catches both a missing getter and a failing getter, so such properties are
				// simply absent from the result.
				ret.put(p, getPropertyValue(bean, p));
			} catch (UncheckedException ignored) {
				// Properties that cannot be read are left out
			}
		}
		return ret;
	}

	public static Field getDeclaredField(Class<?> clazz, String fieldName) {
		try {
			return clazz.getDeclaredField(fieldName);
		} catch (SecurityException ignored) {
		} catch (NoSuchFieldException ignored) {
		}
		return null;
	}

	public static Method getMethod(boolean isStatic, Class<?> clazz, String methodName, Class<?>... params) {
		try {
			Method m = clazz.getMethod(methodName, params);
			// Returns the method only when its static-ness matches the request: static requested
			// and static found, or instance requested and instance found. Any mismatch gives null.
			if (isStatic && Modifier.isStatic(m.getModifiers())) {
				return m;
			} else if (isStatic || Modifier.isStatic(m.getModifiers())) {
				// Found, but its static-ness does not match the request
				return null;
			}
			return m;
		} catch (SecurityException ignored) {
		} catch (NoSuchMethodException ignored) {
		}
		return null;
	}

	public static Method getDeclaredMethod(boolean isStatic, Class<?> clazz, String methodName, Class<?>... params) {
		try {
			Method m = clazz.getDeclaredMethod(methodName, params);

			if (isStatic && Modifier.isStatic(m.getModifiers())) {
				return m;
			} else if (isStatic || Modifier.isStatic(m.getModifiers())) {
				// Found, but its static-ness does not match the request
				return null;
			}

			return m;
		} catch (SecurityException ignored) {
		} catch (NoSuchMethodException ignored) {
		}
		return null;
	}

	public static Method getGetterMethodEx(Class<?> c, String propertyName) {
		Method m = getGetterMethod(c, propertyName);
		if (m == null) {
			throw new UncheckedException("Missing getter for " + propertyName + " on class " + c);
		}
		return m;
	}

	public static Method getGetterMethod(Class<?> clazz, String propertyName) {
		// We want bean capitalization semantics
		if (!Character.isUpperCase(propertyName.charAt(0))) {
			propertyName = StringUtils.capitalize(propertyName);
		}

		String methName = "get" + propertyName;

		// Public, non-static methods only
		Method m = getMethod(false, clazz, methName);

		// Plan B?
		if (m == null) {
			// The "is" fallback does not check that the return type is boolean.
			m = getMethod(false, clazz, "is" + propertyName);
		}
		
		return m;

	}

	/**
	 * Holds the uncapitalized property name and the getter's return type, which setPropertyValue
	 * uses to find the setter.
	 */
	private static final class PropertyDefinition {

		public final String name;
		public final Class<?> clazz;

		public PropertyDefinition(String n, Class<?> c) {
			name = n;
			clazz = c;
		}
	}

	public static PropertyDefinition getPropertyDefinition(Object obj, String fieldName) {
		Method m = getGetterMethod(obj.getClass(), fieldName);
		return m == null ? null : new PropertyDefinition(StringUtils.uncapitalize(fieldName), m.getReturnType());
	}

	public static Object getPropertyValue(Object obj, String fieldName) {
		Method m = getGetterMethodEx(obj.getClass(), fieldName);

		try {
			return m.invoke(obj);
		} catch (IllegalArgumentException e) {
			throw new UncheckedException(e);
		} catch (IllegalAccessException e) {
			throw new UncheckedException(e);
		} catch (InvocationTargetException e) {
			throw new UncheckedException(e);
		}
	}

	public static void setPropertyValue(Object targetBean, String property, Object value) {
		String methName = "set" + StringUtils.capitalize(property);

		Class<?> valueClass = null;

		// A missing getter or setter raises IllegalArgumentException, which setBeanProperties
		// swallows. Failures inside the invoked setter arrive as UncheckedException and propagate.
		PropertyDefinition pdef = getPropertyDefinition(targetBean, property);
		if (null == pdef) {
			throw new IllegalArgumentException("Missing property " + property + " on class " + targetBean.getClass());
		}

		valueClass = pdef.clazz;

		// The setter is looked up with exactly the getter's return type, so a setter whose
		// parameter is a supertype or an overload is not found. For a primitive getter such as
		// int, the value is unboxed on invoke, and a null value then fails with an
		// IllegalArgumentException wrapped in UncheckedException.
		Method m = getMethod(false, targetBean.getClass(), methName, valueClass);

		if (null == m) {
			throw new IllegalArgumentException("Missing setter " + methName + "(" + valueClass.getName() + ") on " + targetBean.getClass());
		}

		try {
			LOG.trace("Invoking {}({})", methName, value);
			m.invoke(targetBean, value);
		} catch (IllegalArgumentException e) {
			throw new UncheckedException(e);
		} catch (IllegalAccessException e) {
			throw new UncheckedException(e);
		} catch (InvocationTargetException e) {
			throw new UncheckedException(e);
		}
	}

	/**
	 * Checks whether the string starts with the UTF-8 byte order mark bytes read as single characters.
	 * 
	 * @param s
	 * @return TRUE if the string starts with the byte order mark
	 */
	public static boolean hasUtf8Bom(String s) {
		// 239, 187 and 191 are the three UTF-8 BOM bytes as they look when the text was decoded
		// one byte per char. A BOM decoded as UTF-8 is the single char U+FEFF and is not matched
		// here.
		return s != null && s.length() >= 3
				&& s.charAt(0) == 239 && s.charAt(1) == 187 && s.charAt(2) == 191;
	}

	public static String removeUtf8Bom(String s) {
		// Drops exactly those three chars. A null input, or one shorter than three chars, is
		// returned unchanged.
		return hasUtf8Bom(s) ? s.substring(3, s.length()) : s;
	}

	public static void requireAsserts() {
		boolean assertsOn = false;

		try {
			// This throws only when assertions are enabled for this class, so reaching the catch
			// is the proof that they are on.
			assert false;
		} catch (AssertionError expected) {
			assertsOn = true;
		}

		if (!assertsOn) {
			throw new RuntimeException("Asserts not enabled");
		}
	}

	public static Map<String, Object> mbeanToMap(String objectNameString) {
		try {
			ObjectName name = new ObjectName(objectNameString);
			return mbeanToMap(name);
		} catch (MalformedObjectNameException e) {
			// A malformed name returns null, the same as an unregistered MBean.
			return null;
		}
	}

	public static Map<String, Object> mbeanToMap(ObjectName name) {
		MBeanServer ps = ManagementFactory.getPlatformMBeanServer();
		return mbeanToMap(name, ps);
	}

	public static Map<String, Object> mbeanToMap(ObjectName name, MBeanServer ps) {
		Map<String, Object> ret = null;
		Exception t = null;

		try {
			MBeanInfo mb = ps.getMBeanInfo(name);

			if (mb != null) {
				ret = new HashMap<String, Object>();
				for (MBeanAttributeInfo attr : mb.getAttributes()) {
					// Each attribute is fetched separately into a HashMap, so the result has no
					// order.
					ret.put(attr.getName(), ps.getAttribute(name, attr.getName()));
				}
			}

		} catch (InstanceNotFoundException e) {
			// NOOP, the MBean is not registered, so null is returned
		} catch (IntrospectionException e) {
			t = e;
		} catch (AttributeNotFoundException e) {
			t = e;
		} catch (MBeanException e) {
			t = e;
		} catch (ReflectionException e) {
			t = e;
		}

		// Failures are collected and thrown after the try, so only an unregistered MBean yields
		// null. One unreadable attribute aborts the whole map.
		if (t != null) {
			throw new UncheckedException(t);
		}

		return ret;
	}

	public static <T> String arrayToString(T[] arr) {
		return arrayToString(arr, ",");
	}

	public static <T> String arrayToString(T[] arr, String sep) {
		StringBuilder sb = new StringBuilder();

		int i = 0;
		for (T t : arr) {
			sb.append(t);

			i++;
			// No trailing separator: [a, b, c] gives "a,b,c". Null elements print as "null".
			if (i != arr.length) {
				sb.append(sep);
			}
		}

		return sb.toString();
	}

	public static String mapToString(Map<?, ?> map) {
		return mapToString(map, " ", " = ");
	}

	public static String mapToString(Map<?, ?> map, String lineSep, String kvSep) {
		StringBuilder sb = new StringBuilder();

		if (null != map) {
			boolean first = true;
			for (Entry<?, ?> e : map.entrySet()) {
				if (!first) {
					sb.append(lineSep);
				}

				// {a=1, b=2} with the defaults gives "a = 1 b = 2". A null map gives "".
				sb.append(e.getKey());
				sb.append(kvSep);
				sb.append(e.getValue());

				first = false;
			}
		}

		return sb.toString();
	}

	/**
	 * Converts mappings with (String key, String[] value) to a flat map (String key, String value), 
	 * silently discarding possible extra values in their []-arrays.
	 * 
	 * @param map
	 * @return 
	 */
	public static Map<String, String> flatten(Map<String, String[]> map) {
		Map<String, String> ret = new HashMap<String, String>();

		for(Entry<String, String[]> e: map.entrySet()) {
			String[] values = e.getValue();
			// Only the first element is kept. Null or empty arrays drop the key.
			if ((values != null) && values.length > 0) {
				ret.put(e.getKey(), values[0]);
			}
		}

		return ret;
	}

	/**
	 * Throws only for InterruptedException; any other exception returns normally.
	 */
	public static void rethrowIfInterrupted(Exception e) {
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
			throw new UncheckedException(e);
		}
	}

	/**
	 * Always throws, restoring the interrupt flag first for InterruptedException.
	 */
	public static void rethrow(Exception e) {
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
		throw new UncheckedException(e);
	}

	/**
	 * The trick here is we get an ObjectOutputStream  on a ByteArrayOutputStream and hook it up then disconnect it to our 
	 * Java instance's input using a ByteArrayInputStream.
	 * 
	 * @param <T>
	 * @param orig
	 * @return The deep copy
	 */
	public static <T extends Serializable> T deepCopySlow(final T orig) {
		T obj = null;
		try {
			// Write the object out to a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(orig);
			out.flush();
			// Closing flushes all block data before the bytes are taken. Every object in the graph
			// must be Serializable, or an IOException is raised.
			out.close();

			// Make an input stream from the byte array and read a copy of the object back in.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
			obj = (T) in.readObject();
		} catch (IOException e) {
			throw new UncheckedException(e);
		} catch (ClassNotFoundException e) {
			throw new UncheckedException(e);
		}
		return obj;
	}

	/**
	 * Creates a URI, wrapping a {@link URISyntaxException} in a {@link RuntimeException}.
	 * 
	 * @param uriString
	 * @return The URI object
	 * 
	 */
	public static URI newURI(String uriString) {
		try {
			return new URI(uriString);
		} catch (URISyntaxException e) {
			// Wrapped in a plain RuntimeException, unlike the UncheckedException used elsewhere.
			throw new RuntimeException(e);
		}
	}
}
// EOF
