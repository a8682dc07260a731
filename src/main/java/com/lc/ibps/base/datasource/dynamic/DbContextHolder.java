/*
 * Keeps each thread's chosen alias and db type in thread-locals; DynamicDataSource routes by the
 * alias, and nulls restore the default.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * 当前线程选用的数据源
 */
public class DbContextHolder {

	private static final ThreadLocal<String> ALIAS = new ThreadLocal<>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<>();

	private DbContextHolder() {}

	public static void setDataSource(String alias, String dbType) {
		ALIAS.set(alias);
		DB_TYPE.set(dbType);
	}

	public static String getDataSource() {
		return ALIAS.get();
	}
}
