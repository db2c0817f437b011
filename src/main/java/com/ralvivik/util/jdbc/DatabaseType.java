/*
 * Lists the supported database kinds, each with a default driver class, dialect class name and the
 * product name its driver reports. It builds connection URLs per kind and maps a reported product
 * name back to a kind.
 */
package com.ralvivik.util.jdbc;

import com.ralvivik.util.lang.UncheckedException;

public enum DatabaseType {
	MYSQL("com.mysql.jdbc.Driver","org.hibernate.dialect.MySQL5InnoDBDialect","MySQL"),
	POSTGRESQL("org.postgresql.Driver","org.hibernate.dialect.PostgreSQL82Dialect","PostgreSQL"),
	SQLSERVER("com.microsoft.sqlserver.jdbc.SQLServerDriver","org.hibernate.dialect.SQLServer2008Dialect","Microsoft SQL Server"),
	HSQL("org.hsqldb.jdbc.JDBCDriver", "org.hibernate.dialect.HSQLDialect","HSQL Database Engine");

	private final String defaultDriverClass;
	private final String defaultHibernateDialect;
	private final String reportedName;
	private DatabaseType(String defaultDriverClass,String defaultHibernateDialect,String reportedName) {
		this.defaultDriverClass = defaultDriverClass;
		this.defaultHibernateDialect=defaultHibernateDialect;
		this.reportedName=reportedName;
	}

	public String buildUrl(String host,String database,Integer port){
		StringBuilder sb = new StringBuilder();
		sb.append("jdbc:");
		// HSQLDB's driver takes its server URLs as jdbc:hsqldb:hsql://
		if (this == HSQL)
			sb.append("hsqldb:");
		sb.append(name().toLowerCase());
		sb.append("://");
		sb.append(host);
		if(port!=null){
			sb.append(":");
			sb.append(port);
		}
		if (this == SQLSERVER) {
			sb.append(";databaseName=");
			sb.append(database);
		}
		else{
			sb.append("/");
			sb.append(database);
		}
		return sb.toString();
	}


	public String getDefaultDriverClass() {
		return defaultDriverClass;
	}

	public String getDefaultHibernateDialect() {
		return defaultHibernateDialect;
	}

	/**
	 * Load the driver class.
	 */
	public void loadDriver() {
		try {
			// Registers the driver by class loading; a missing class is rethrown unchecked.
			Class.forName(defaultDriverClass);
		} catch (ClassNotFoundException e) {
			throw new UncheckedException(e);
		}
	}
	
	public String getReportedName(){
		return reportedName;
	}
	
	/**
	 * Matches ignoring case and returns null when no constant matches, including for a null name.
	 */
	public static DatabaseType fromReportedName(String name){
		for (DatabaseType t : values()) {
			if(t.reportedName.equalsIgnoreCase(name))return t;
		}
		return null;
	}

}
