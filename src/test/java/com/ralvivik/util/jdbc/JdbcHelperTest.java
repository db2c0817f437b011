/*
 * Exercises JdbcHelper and DatabaseType: connecting from a config and naming the database behind a
 * connection, creating and dropping a table, closing result sets, statements and connections,
 * telling a data source's type, and building URLs and loading drivers. Database and driver
 * failures are expected as UncheckedException.
 */
package com.ralvivik.util.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.hsqldb.server.Server;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import com.ralvivik.util.lang.UncheckedException;

/**
 * Runs against the MariaDB and PostgreSQL servers on 127.0.0.1 and an HSQLDB server that it
 * starts on loopback.
 */
public class JdbcHelperTest {

	/**
	 * These need live servers with these accounts; the tests that use them fail when none is
	 * listening.
	 */
	private static final DatabaseConnectionConfig MARIADB = new DatabaseConnectionConfig(DatabaseType.MYSQL,
			"127.0.0.1", "test", 3306, "root", "");
	private static final DatabaseConnectionConfig POSTGRES = new DatabaseConnectionConfig(DatabaseType.POSTGRESQL,
			"127.0.0.1", "test", 5432, "postgres", "");

	/**
	 * Builds a data source without connecting, so a test can aim it at a port where no server
	 * listens.
	 */
	private static PGSimpleDataSource postgresDataSource(int port) {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setServerNames(new String[] { "127.0.0.1" });
		ds.setPortNumbers(new int[] { port });
		ds.setDatabaseName("test");
		ds.setUser("postgres");
		return ds;
	}

	@Test
	public void connectsFromAConfigAndNamesTheDatabase() {
		Connection conn = JdbcHelper.newJdbcConnection(MARIADB);
		try {
			assertEquals(DatabaseType.MYSQL, JdbcHelper.getDatabaseType(conn));
		} finally {
			JdbcHelper.closeJdbcConnection(conn);
		}
		conn = JdbcHelper.newJdbcConnection(POSTGRES);
		try {
			assertEquals(DatabaseType.POSTGRESQL, JdbcHelper.getDatabaseType(conn));
		} finally {
			JdbcHelper.closeJdbcConnection(conn);
		}
	}

	@Test
	public void connectsToAnHsqlServer() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed at once so the
		// HSQL server can bind that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		Server server = new Server();
		server.setAddress("127.0.0.1");
		server.setPort(port);
		server.setDatabaseName(0, "db");
		server.setDatabasePath(0, "mem:db");
		server.setSilent(true);
		// Keeps the server's shutdown from exiting the test JVM.
		server.setNoSystemExit(true);
		server.start();
		try {
			Connection conn = JdbcHelper.newJdbcConnection(new DatabaseConnectionConfig(DatabaseType.HSQL, "127.0.0.1",
					"db", port, "SA", ""));
			assertEquals(DatabaseType.HSQL, JdbcHelper.getDatabaseType(conn));
			JdbcHelper.closeJdbcConnection(conn);
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void tablesAndUpdates() throws Exception {
		Connection conn = JdbcHelper.newJdbcConnection(POSTGRES);
		try {
			// Dropping first lets the test start from no table even when an earlier run left one
			// behind.
			JdbcHelper.executeUpdate(conn, "drop table if exists jdbc_helper_test");
			assertFalse(JdbcHelper.doesTableExist(conn, "jdbc_helper_test"));
			JdbcHelper.executeUpdate(conn, "create table jdbc_helper_test (id int)");
			assertTrue(JdbcHelper.doesTableExist(conn, "jdbc_helper_test"));
			// executeUpdate returns the affected row count, here two inserted rows.
			assertEquals(2, JdbcHelper.executeUpdate(conn, "insert into jdbc_helper_test values (1), (2)"));

			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select id from jdbc_helper_test");
			JdbcHelper.closeResultSet(rs);
			JdbcHelper.closeStatement(st);
			assertTrue(rs.isClosed() && st.isClosed());
			// The close helpers accept null without throwing.
			JdbcHelper.closeResultSet(null);
			JdbcHelper.closeStatement(null);
			JdbcHelper.closeJdbcConnection(null);
			try {
				// The table exists now, so this create fails and the SQL error arrives wrapped in
				// UncheckedException.
				JdbcHelper.executeUpdate(conn, "create table jdbc_helper_test (id int)");
				fail();
			} catch (UncheckedException expected) {
			}
		} finally {
			JdbcHelper.executeUpdate(conn, "drop table if exists jdbc_helper_test");
			JdbcHelper.closeJdbcConnection(conn);
		}
		// Holds because closeJdbcConnection ran after the drop in finally.
		assertTrue(conn.isClosed());
	}

	@Test
	public void tellsWhichDatabase() {
		assertTrue(JdbcHelper.isDatabaseType(postgresDataSource(5432), DatabaseType.POSTGRESQL));
		assertFalse(JdbcHelper.isDatabaseType(postgresDataSource(5432), DatabaseType.MYSQL));
		try {
			// Nothing listens on port 1, so finding the type needs a connection that fails.
			JdbcHelper.isDatabaseType(postgresDataSource(1), DatabaseType.POSTGRESQL);
			fail();
		} catch (UncheckedException expected) {
		}
		// A lowercase reported name is still recognised; an unknown name or null gives null rather
		// than an exception.
		assertEquals(DatabaseType.SQLSERVER, DatabaseType.fromReportedName("microsoft sql server"));
		assertNull(DatabaseType.fromReportedName("Oracle"));
		assertNull(DatabaseType.fromReportedName(null));
		assertEquals("org.hibernate.dialect.PostgreSQL82Dialect", DatabaseType.POSTGRESQL.getDefaultHibernateDialect());
	}

	@Test
	public void buildsUrlsAndLoadsDrivers() {
		// Each type has its own URL layout: SQL Server puts the database in a databaseName
		// parameter after host:port, while a null port leaves only h/db.
		assertEquals("jdbc:sqlserver://h:1433;databaseName=db", DatabaseType.SQLSERVER.buildUrl("h", "db", 1433));
		assertEquals("jdbc:postgresql://h/db", DatabaseType.POSTGRESQL.buildUrl("h", "db", null));
		assertEquals("jdbc:hsqldb:hsql://h:9001/db", DatabaseType.HSQL.buildUrl("h", "db", 9001));
		try {
			// The SQL Server driver class cannot be loaded here, so the ClassNotFoundException,
			// carrying the default driver class name, comes back as the cause.
			JdbcHelper.newJdbcConnection(new DatabaseConnectionConfig(DatabaseType.SQLSERVER, "127.0.0.1", "db", null,
					"sa", ""));
			fail();
		} catch (UncheckedException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
			assertEquals(DatabaseType.SQLSERVER.getDefaultDriverClass(), e.getCause().getMessage());
		}
	}
}
