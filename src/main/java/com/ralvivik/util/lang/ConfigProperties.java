package com.ralvivik.util.lang;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Properties store with an optional environment value, read under envKeyName, that lets keys such
 * as "name.dev" override "name". Values are trimmed when stored and again when read.
 */
public class ConfigProperties {
	public static final String MSG_MISSING = "Missing config property '%s'. Current config env value is '%s' (The environment is set by java System property or within properties.";
	private static final String MSG_PROPS_NAME = "Properties file name must end in \".properties\".";

	/**
	 * Filter on raw keys, including any env suffix.
	 */
	interface Selector {
		boolean select(String key);
	}

	public static final class ConfigException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ConfigException(String s) {
			super(s);
		}

		public ConfigException(Throwable e) {
			super(e);
		}
	}

	private final Properties props = new Properties();
	private final String envKeyName;
	private Collection<String> allowedEnvValues;

	private final Pattern envKeyPattern;

	private Collection<String> knownKeys;

	/**
	 * With no env key, getEnv always returns null, so only bare names are looked up.
	 */
	public ConfigProperties() {
		this(null, null);
	}

	public ConfigProperties(String envKeyName,
			Collection<String> allowedEnvValues) {
		this.envKeyName = envKeyName;
		this.allowedEnvValues = allowedEnvValues;
		// Without allowed values there is no suffix pattern, so key listings keep any ".env"
		// suffix.
		if (null != this.allowedEnvValues) {
			envKeyPattern = buildEnvSuffixPattern();
		} else {
			envKeyPattern = null;
		}

	}

	public void setKnownKeyNames(Collection<String> knownKeys) {
		this.knownKeys = knownKeys;
	}

	/**
	 * Add Properties. They are added to existing properties, overwriting any
	 * existing ones with the same key.
	 * 
	 * @param props
	 *            The properties object to add
	 */
	public void addProperties(Properties props) {
		addAll(props);

	}

	/**
	 * Add properties from a file on the class path.
	 * 
	 * @see ConfigProperties#addProperties(Properties)
	 * @param resourceName
	 *            The name of the resource, resolved against this class.
	 * @return true iff we found the properties
	 */
	public boolean addPropertiesFromClasspath(String resourceName) {
		// Resolved against the runtime class, so a subclass looks in its own package unless the
		// name starts with "/".
		return addPropertiesFromClasspath(resourceName, this.getClass());
	}

	/**
	 * Add properties from a file on the class path.
	 * 
	 * @see ConfigProperties#addProperties(Properties)
	 * @param resourceName
	 *            The name of the resource, resolved against clazz.
	 * @param clazz
	 *            the class used to look up the resource
	 * @return true iff we found the properties
	 */
	public boolean addPropertiesFromClasspath(String resourceName, Class<?> clazz) {
		return addPropertiesFromStreamAndClose(clazz
				.getResourceAsStream(resourceName));
	}

	/**
	 * Add Properties from a File.
	 * 
	 * @see ConfigProperties#addProperties(Properties)
	 * @param filePath
	 *            the file path of the properties file
	 * @return true if the properties were loaded
	 * @throws FileNotFoundException
	 */
	public boolean addPropertiesFromFile(String filePath)
			throws FileNotFoundException {
		// FileNotFoundException passes through; other read errors become ConfigException.
		return addPropertiesFromStreamAndClose(new FileInputStream(filePath));
	}

	/**
	 * Add properties from an InputStream which can come from a file, classpath
	 * etc ... the stream is not closed here.
	 * 
	 * @param is
	 *            the properties file InputStream
	 */
	public void addPropertiesFromStream(InputStream is) {
		if (is == null)
			throw new IllegalArgumentException("Stream is null");
		Properties p;
		try {
			p = new Properties();
			p.load(is);
			addProperties(p);
		} catch (IOException e) {
			throw new ConfigException(e);
		}

	}

	/**
	 * Set or overwrite a single property.
	 * 
	 * @param name
	 *            the property name
	 * @param v
	 *            the property value
	 * @return the previous value or null
	 */
	public String setProperty(String name, String v) {
		// Reads the previous raw value before set overwrites it.
		String ret = props.getProperty(name);
		set(name, v);
		return ret;
	}

	// --------------------------------------------------------------------------------
	// Typesafe properties
	// --------------------------------------------------------------------------------

	/**
	 * Get the current 'env' configuration environment value, from the System
	 * properties or else from these properties.
	 * 
	 * @return the env value or null if not set
	 */
	public String getEnv() {
		// The System property wins over the stored one, so the environment can be switched without
		// editing the files.
		if (envKeyName == null)
			return null;
		String ret = System.getProperty(envKeyName);
		if (ret == null) {
			ret = props.getProperty(envKeyName);
		}
		// get calls this first, so a value outside allowedEnvValues makes every lookup fail. Without
		// allowed values any value is taken.
		if (ret != null && allowedEnvValues != null && !allowedEnvValues.contains(ret)) {
			throw new ConfigException("Illegal " + envKeyName + " value: '"
					+ ret + "' Allowed values are: " + allowedEnvValues);
		}

		return ret;
	}

	/**
	 * Get an environment specific properties file name derived from a properties
	 * file name and the ConfigProperties env key and value. Example, if the
	 * props file name is "mybiz.properties" and the Env value is "dev" then the
	 * result will be "mybiz.dev.properties";
	 * 
	 * @param resourceName
	 *            the original properties file name
	 * @return the new file name
	 */

	public String getEnvPropertiesFileName(String resourceName) {
		String env = getEnv();
		// No env means no env-specific file name, and the caller gets null rather than the plain
		// name.
		if (null == env) {
			return null;
		}
		String ext = ".properties";
		int pos = resourceName.lastIndexOf(ext);
		// Names that do not contain ".properties" are rejected.
		if (-1 == pos) {
			throw new IllegalArgumentException(MSG_PROPS_NAME);
		}

		return resourceName.substring(0, pos) + "." + env
				+ ".properties";
	}

	/**
	 * Get the raw properties map. The properties may not have been suitably
	 * processed by this class. So careful if you use this.
	 * 
	 * @return The Properties
	 */
	public Properties getRawProperties() {
		// This is the live store, so changes made through it skip the trimming done by set.
		return props;
	}

	public Collection<String> getUnknownKeys() {
		// Throws until setKnownKeyNames has been called.
		if (knownKeys == null)
			throw new IllegalStateException("No known keys have been set.");
		// Keys are compared after the env suffix is stripped, so "a.dev" counts as known when "a"
		// is known. The result is a new set.
		Set<String> allKeys = getAllKeys(null);
		allKeys.removeAll(knownKeys);
		return allKeys;
	}

	/**
	 * Each selected key is stored under its name without the env suffix, with the value resolved
	 * for the current env.
	 */
	public Properties filterByPrefix(final String[] prefixes) {
		Properties ret = new Properties();
		Set<String> allKeys = getAllKeys(new Selector() {

			public boolean select(String key) {
				for (String prefix : prefixes) {
					if (key.startsWith(prefix))
						return true;
				}
				return false;
			}

		});
		for (String p : allKeys) {
			ret.setProperty(p, getString(p));
		}

		return ret;
	}

	private Set<String> getAllKeys(Selector selector) {
		// Raw keys are collected into a set, so "a" and "a.dev" collapse into a single "a".
		Enumeration<String> keys = (Enumeration<String>) props
				.propertyNames();
		Set<String> allKeys = new HashSet<String>();
		while (keys.hasMoreElements()) {
			String s = keys.nextElement();
			if (selector == null || selector.select(s)) {
				allKeys.add(stripEnvSuffix(s));
			}
		}
		return allKeys;
	}

	/**
	 * Get an optional string.
	 * 
	 * @param name
	 *            the property name
	 * @return the string or null if missing
	 */
	public String getString(String name) {
		return get(name);
	}

	/**
	 * Get a mandatory string which may not be null.
	 * 
	 * @param name
	 *            the property name
	 * @return the not null string.
	 */
	public String getMandatoryString(String name) {
		String r = get(name);
		// handleMissing throws here. A subclass that overrides it so that it returns makes these
		// getters return null.
		if (r == null)
			handleMissing(name);
		return r;
	}

	/**
	 * Get an optional Boolean. Optional means, can be null.
	 * 
	 * @param name
	 *            the property name
	 * @return the Boolean or null if missing
	 */
	public Boolean getBoolean(String name) {
		String v = get(name);
		// Gives true only for "true" in any case. Any other text gives false, not an error.
		return null != v ? new Boolean(v) : null;
	}

	public Boolean getMandatoryBoolean(String name) {
		String v = get(name);
		if (null == v) {
			handleMissing(name);
			return null;// This line may never get called
		}
		return new Boolean(v);
	}

	public Integer getInteger(String name) {
		String v = get(name);
		// Non-numeric text throws NumberFormatException, not ConfigException.
		return null != v ? new Integer(v) : null;
	}

	public Integer getMandatoryInteger(String name) {
		String v = get(name);
		if (null == v) {
			handleMissing(name);
			return null;// This line may never be called
		}
		return new Integer(v);
	}

	public Double getDouble(String name) {
		String v = get(name);
		return v != null ? new Double(v) : null;
	}

	public Double getMandatoryDouble(String name) {
		String v = get(name);
		if (null == v) {
			handleMissing(name);
			return null;// This line may never get called
		}
		return new Double(v);
	}

	// --------------------------------------------------------------------------------
	// Implementation
	// --------------------------------------------------------------------------------

	private boolean addPropertiesFromStreamAndClose(InputStream is) {
		boolean ok = false;
		// A null stream, for example a classpath resource that was not found, returns false
		// instead of throwing.
		if (is != null) {
			try {
				addPropertiesFromStream(is);
				ok = true;
			} finally {
				// The stream is closed whether or not loading succeeded.
				try {
					is.close();
				} catch (IOException e) {
					throw new ConfigException(e);
				}
			}
		}
		return ok;
	}

	private static boolean empty(String s) {
		return null == s || "".equals(s);
	}

	/**
	 * Get a trimmed String property. If an env value is set and the name is
	 * not the env key name, the env specific property "name.env" is tried
	 * first, falling back to the bare name. Empty values give null.
	 */
	protected String get(String name) {
		String env = getEnv();
		String ret = null;
		// The env key itself is read only under its bare name.
		if (env != null && !name.equals(envKeyName)) {
			// Here we have a specific and non null config environment and the
			// named
			// property name is not actually the env key name.
			// First try to get property specific to this env: e.g. get
			// "myname.dev" or
			// "myname.prod"
			ret = props.getProperty(name + "." + env);
		}
		// The fallback happens only when no env-specific key exists. An env-specific key with an
		// empty value still hides the bare one and yields null.
		if (ret == null) {
			ret = props.getProperty(name);
		}
		if (null != ret)
			ret = ret.trim();
		return empty(ret) ? null : ret;
	}

	protected void handleMissing(String name) {
		throw new ConfigException(String.format(MSG_MISSING, name, getEnv()));
	}

	private void addAll(Properties p) {

		// keySet holds only p's own entries, not its defaults.
		for (Object o : p.keySet()) {

			String key = (String) o;
			set(key, p.getProperty(key));
		}
	}

	private void set(String k, String v) {
		assert null != v;
		// Values are stored trimmed.
		props.setProperty(k, v.trim());
	}

	private Pattern buildEnvSuffixPattern() {
		StringBuilder sb = new StringBuilder();
		// For allowed values dev and prod this builds \.((\Qdev\E)|(\Qprod\E))$. Quoting makes
		// regex characters in a value match literally.
		sb.append("\\.(");
		int len = allowedEnvValues.size();
		Iterator<String> it = allowedEnvValues.iterator();
		for (int i = 0; i < len; i++) {
			sb.append("(");
			sb.append(Pattern.quote(it.next()));
			sb.append(")");
			if (i < len - 1) {
				sb.append("|");
			}
		}
		sb.append(")$");

		return Pattern.compile(sb.toString());
	}

	// Remove a trailing ".env" suffix from a key
	private String stripEnvSuffix(String key) {
		if (envKeyPattern == null)
			return key;
		// Only a suffix at the very end is removed. For example, "db.url.dev" becomes "db.url",
		// but "db.dev.url" is unchanged.
		return envKeyPattern.matcher(key).replaceFirst("");
	}
}
