package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.constants.DbConstant;

/**
 * 数据库工具
 */
public class DbUtil {

	private DbUtil() {}

	/**
	 * The db type word of a JDBC driver class, or null for an unknown driver.
	 */
	public static String getDbTypeByDriver(String driver) {
		String name = driver == null ? "" : driver.toLowerCase();
		if (name.contains("mariadb")) {
			return DbConstant.DB_MARIADB;
		}
		if (name.contains("mysql")) {
			return DbConstant.DB_MYSQL;
		}
		if (name.contains("postgresql")) {
			return DbConstant.DB_POSTGRESQL;
		}
		if (name.contains("oracle")) {
			return DbConstant.DB_ORACLE;
		}
		if (name.contains("sqlserver")) {
			return DbConstant.DB_SQLSERVER;
		}
		return null;
	}
}
