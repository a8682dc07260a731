/*
 * Routes each connection request to the pool keyed by the current thread's alias. Pools are added
 * and removed at run time by editing the base class's private target map through reflection.
 * afterPropertiesSet then rebuilds the resolved map that routing reads.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.lang.reflect.Field;
import java.util.Map;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：路由到当前线程选用的数据源，未选用或不存在时用默认数据源。
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	@Override
	protected Object determineCurrentLookupKey() {
		return DbContextHolder.getDataSource();
	}

	public void add(Object key, Object dataSource) {
		get().put(key, dataSource);
		// Without this rebuild the new key could not be routed, because lookups read the resolved
		// copy, not the target map.
		afterPropertiesSet();
	}

	public void remove(Object key) {
		remove(key, true);
	}

	/**
	 * @param close whether to close the removed pool
	 */
	public void remove(Object key, boolean close) {
		Object removed = get().remove(key);
		afterPropertiesSet();
		// The pool is closed only after it has left the routing maps, so no new connection can be
		// routed to it.
		if (close && removed instanceof AutoCloseable) {
			try {
				((AutoCloseable) removed).close();
			} catch (Exception e) {
				logger.warn("Closing data source " + key + " failed", e);
			}
		}
	}

	public boolean isExist(Object key) {
		return get().containsKey(key);
	}

	/**
	 * The target map of the base class.
	 */
	@SuppressWarnings("unchecked")
	public Map<Object, Object> get() {
		try {
			// The field name comes from DataSourceUtil.TARGET_DATASOURCES; a failed lookup becomes
			// an IllegalStateException.
			Field field = AbstractRoutingDataSource.class.getDeclaredField(DataSourceUtil.TARGET_DATASOURCES);
			field.setAccessible(true);
			return (Map<Object, Object>) field.get(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
