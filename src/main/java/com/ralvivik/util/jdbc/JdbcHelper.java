package com.ralvivik.util.jdbc;

import com.ralvivik.util.lang.UncheckedException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Static helpers that rethrow SQLException as UncheckedException.
 */
public final class JdbcHelper {

	private JdbcHelper() {
		super();
	}
	
	/**
	 * The driver is loaded before DriverManager is asked for a connection. A missing driver class
	 * comes out of loadDriver as UncheckedException.
	 */
	public static Connection newJdbcConnection(DatabaseConnectionConfig conf) {
		try {

			DatabaseType type = conf.getType();
			String url = type.buildUrl(conf.getHost(), conf.getDatabase(),
					conf.getPort());
			type.loadDriver();

			return DriverManager.getConnection(url, conf.getUser(),
					conf.getPassword());
		} catch (SQLException e) {
			throw new UncheckedException(e);
		}
	}

	/**
	 * Close a database connection. If the connection is null, it is ignored.
	 * @param conn the connection, possibly null
	 */
	public static void closeJdbcConnection(Connection conn) {
		// Close failures are swallowed, so this can run in a finally block without hiding an
		// earlier exception.
		try {
			if (conn != null)
				conn.close();
		} catch (SQLException ignored) {

		}
	}
	
	public static void closeResultSet(ResultSet rs){
		try{
			if(rs!=null) rs.close();
		}catch(SQLException ignored){
			
		}
	}
		
	public static void closeStatement(Statement s){
		try{
			if(s!=null)s.close();
		}catch(SQLException ignored){
			
		}
	}
	
	/**
	 * Check if a jdbc table with a given name already exists.
	 * @param conn the connection to use, not null
	 * @param tableName the table name parameter to get tables
	 * @return true if a table with this name already exists
	 */
	public static boolean doesTableExist(Connection conn,String tableName){
		boolean ret =false;
		ResultSet res = null;
		try{
			DatabaseMetaData meta = conn.getMetaData();
			String[] types = {"TABLE"};
			// Null catalog and schema mean any catalog or schema. tableName is a pattern, so '_'
			// and '%' act as wildcards.
			res = meta.getTables(null,null,tableName,types);
			if(res.next()){
				ret = true;
			}
		}catch(SQLException e){
			throw new UncheckedException(e);
		}finally{
			closeResultSet(res);
		}
		
		return ret;		
	}
	
	/**
	 * Execute a jdbc sql update via java.sql.Statement executeUpdate
	 * @param conn the connection to use, not null
	 * @param sql a valid sql update sql string, not null
	 * @return the return code from the call to executeUpdate
	 */
	public static int executeUpdate(Connection conn,String sql){
		Statement s = null;
		try {
			// Returns the affected row count, or 0 for statements that return nothing.
			s = conn.createStatement();
			return s.executeUpdate(sql);
		} catch (SQLException e) {
			throw new UncheckedException(e);
		} finally {
			closeStatement(s);
		}
	}
	
	/**
	 * Attempt to get the database type from the java.sql.DatabaseMetaData.
	 * @param conn the connection to use, not null
	 * @return the DatabaseType if successful, else null
	 */
	public static DatabaseType getDatabaseType(Connection conn){
		DatabaseType ret = null;
		try {
			String productName = conn.getMetaData().getDatabaseProductName();
			ret = DatabaseType.fromReportedName(productName);
			// An unknown product is reported on stderr and yields null rather than an exception.
			if(ret==null){
				System.err.println("Unknown reported database type: "+productName);
			}
		} catch (SQLException e) {
			throw new UncheckedException(e);
		}
		return ret; 
	}
	
	
	/**
	 * Opens a connection only to read metadata, and closes it in finally. An unrecognised product
	 * compares as null, so the result is false for any non-null type.
	 */
	public static boolean isDatabaseType(DataSource ds,DatabaseType type){
		Connection conn = null;
		boolean ret ;
		try{
			conn = ds.getConnection();
			ret = type == getDatabaseType(conn);
		}catch(SQLException e){
			throw new UncheckedException(e.getMessage(),e);
		}finally{
			closeJdbcConnection(conn);
		}
		return ret;
	}

}
