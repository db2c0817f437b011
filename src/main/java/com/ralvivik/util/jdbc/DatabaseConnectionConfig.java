/*
 * Immutable holder of everything needed to open a connection; all six fields are set once by the
 * constructor and read back through getters.
 */
package com.ralvivik.util.jdbc;

/**
 * What JdbcHelper.newJdbcConnection needs to connect. A null port leaves it out of the URL.
 */
public class DatabaseConnectionConfig {
	/**
	 * Decides the URL layout and the driver class, as the JdbcHelper tests show for each type.
	 */
	private final DatabaseType type;
	private final String host;
	private final String database;
	private final Integer port;
	private final String user;
	private final String password;

	public DatabaseConnectionConfig(DatabaseType type, String host, String database, Integer port, String user,
			String password) {
		this.type = type;
		this.host = host;
		this.database = database;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public DatabaseType getType() {
		return type;
	}

	public String getHost() {
		return host;
	}

	public String getDatabase() {
		return database;
	}

	public Integer getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
