/*
 * Builds a Druid pool from a definition and registers its meters. The fixed connection fields are
 * set first, then each variables entry is applied by property name through commons BeanUtils, so a
 * variable with the same name as a fixed field replaces it. Any meters still tagged with this
 * alias are then removed, and Spring Boot's DataSourcePoolMetrics binds fresh ones that read the
 * pool through the Druid metadata provider bean.
 */
package com.lc.ibps.base.datasource.ext.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.boot.actuate.metrics.jdbc.DataSourcePoolMetrics;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;

/**
 * Druid连接池：每个变量按同名属性设置；连接池的指标以别名为name登记到MeterRegistry。
 */
public class DruidDataSourceDefExt implements IDataSourceDefService {

	@Override
	public DataSource createDataSource(DataSourceVo vo) {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setName(vo.getAlias());
		dataSource.setDriverClassName(vo.getDriver());
		dataSource.setUrl(vo.getDriverUrl());
		dataSource.setUsername(vo.getUser());
		dataSource.setPassword(vo.getPassword());
		try {
			// Setter failures surface as IllegalStateException, keeping the original cause.
			BeanUtils.populate(dataSource, vo.getVariables());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		DataSourcePoolMetadataProvider provider = (DataSourcePoolMetadataProvider) AppUtil.getBean("druidPoolDataSourceMetadataProvider");
		MeterRegistry registry = AppUtil.getBean(MeterRegistry.class);
		// The meters of the pool that this alias had before a reload would go on reading that pool.
		registry.getMeters().stream().filter(m -> vo.getAlias().equals(m.getId().getTag("name"))).forEach(registry::remove);
		// The meters are tagged name=alias with no extra tags; each gauge reads the pool through
		// the provider whenever it is sampled.
		new DataSourcePoolMetrics(dataSource, provider, vo.getAlias(), Collections.emptyList()).bindTo(registry);
		return dataSource;
	}
}
