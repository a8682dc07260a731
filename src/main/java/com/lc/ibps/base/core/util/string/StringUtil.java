package com.lc.ibps.base.core.util.string;

import cn.hutool.core.util.StrUtil;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {}

	public static boolean isBlank(String s) {
		return StrUtil.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StrUtil.isNotBlank(s);
	}

	public static boolean isNotEmpty(String s) {
		return StrUtil.isNotEmpty(s);
	}

	public static String trim(String s) {
		return StrUtil.trim(s);
	}

	/**
	 * Strips the given text from both ends, e.g. trimBoth("%abc%", "%") gives "abc".
	 */
	public static String trimBoth(String s, String strip) {
		return StrUtil.strip(s, strip);
	}

	/**
	 * Joins the text of the parts.
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part);
		}
		return sb.toString();
	}
}
