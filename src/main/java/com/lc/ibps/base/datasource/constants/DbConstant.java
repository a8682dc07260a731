package com.lc.ibps.base.datasource.constants;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 * 数据库类型与验证语句
 */
public class DbConstant {

	public static final String DB_MYSQL = "mysql";
	public static final String DB_MARIADB = "mariadb";
	public static final String DB_POSTGRESQL = "postgresql";
	public static final String DB_ORACLE = "oracle";
	public static final String DB_SQLSERVER = "sqlserver";

	/**
	 * Stands for "no query configured" where a pool property name is passed instead of a query.
	 */
	private static final String PLACEHOLDER = "connectionTestQuery";

	private DbConstant() {}

	/**
	 * The query, or "SELECT 1" where none is configured; Oracle gets FROM DUAL where it has no FROM.
	 */
	public static String getValidationQuerySQL(String dbType, String query) {
		if (StringUtil.isBlank(query) || PLACEHOLDER.equals(query)) {
			query = "SELECT 1";
		}
		if (DB_ORACLE.equalsIgnoreCase(dbType) && !query.toUpperCase().contains(" FROM ")) {
			query = query + " FROM DUAL";
		}
		return query;
	}
}
