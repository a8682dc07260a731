package com.lc.ibps.base.core.util;

import cn.hutool.core.util.ObjectUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Bean helpers.
 */
public class BeanUtils {

	private BeanUtils() {}

	/**
	 * null, an empty string, collection, map or array.
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * Copies the properties of orig into dest.
	 */
	public static void copyProperties(Object dest, Object orig) {
		try {
			org.apache.commons.beanutils.BeanUtils.copyProperties(dest, orig);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Deep copy of a list of serializable elements; null when it cannot be copied.
	 */
	public static <T> List<T> copy(List<T> list) {
		return list == null ? null : ObjectUtil.cloneByStream(new ArrayList<>(list));
	}
}
