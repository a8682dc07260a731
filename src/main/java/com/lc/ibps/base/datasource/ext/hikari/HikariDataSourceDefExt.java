/*
 * Builds a Hikari pool from a definition: fixed fields first, then each variables entry as a
 * property of the same name, then the meter registry. Hikari publishes its own meters tagged
 * pool=alias, so any meters still tagged with this alias are removed before the registry is set.
 */
package com.lc.ibps.base.datasource.ext.hikari;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.MeterRegistry;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Hikari连接池：每个变量按同名属性设置；连接池启动前拿到MeterRegistry，以别名为pool发布指标。
 */
public class HikariDataSourceDefExt implements IDataSourceDefService {

	@Override
	public DataSource createDataSource(DataSourceVo vo) {
		HikariDataSource dataSource = new HikariDataSource();
		dataSource.setPoolName(vo.getAlias());
		dataSource.setDriverClassName(vo.getDriver());
		dataSource.setJdbcUrl(vo.getDriverUrl());
		dataSource.setUsername(vo.getUser());
		dataSource.setPassword(vo.getPassword());
		try {
			// A variable named like a fixed field, such as jdbcUrl, replaces the value set above.
			BeanUtils.populate(dataSource, vo.getVariables());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		MeterRegistry registry = AppUtil.getBean(MeterRegistry.class);
		// The meters of the pool that this alias had before a reload would go on reading that pool.
		registry.getMeters().stream().filter(m -> vo.getAlias().equals(m.getId().getTag("pool"))).forEach(registry::remove);
		// Hikari takes a registry only before the pool starts; a HikariDataSource made with no
		// arguments starts lazily on its first getConnection, so setting it here is in time.
		dataSource.setMetricRegistry(registry);
		return dataSource;
	}
}
