package com.lc.ibps.base.core.util;

/**
 * Reads the Spring environment.
 */
public class EnvUtil {

	private EnvUtil() {}

	public static String getProperty(String key) {
		return AppUtil.getProperty(key, null);
	}
}
