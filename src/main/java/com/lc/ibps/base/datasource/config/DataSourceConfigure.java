/*
 * Wires up the data source beans and fixes their creation order with @DependsOn: appUtil, then
 * dataSourceDef, then yxmlDataSource, then dataSource. dataSourceDef builds pool definitions with
 * Druid by default, or with Hikari when enabled. yxmlDataSource loads the definitions from XML by
 * default, or from YML when enabled. The routing DynamicDataSource gets its default target from
 * that loader, and a Druid pool metadata provider is registered alongside Druid.
 */
package com.lc.ibps.base.datasource.config;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.base.datasource.config.impl.XmlDataSource;
import com.lc.ibps.base.datasource.config.impl.YmlDataSource;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourceDefExt;
import com.lc.ibps.base.datasource.ext.druid.DruidDataSourcePoolMetadata;
import com.lc.ibps.base.datasource.ext.hikari.HikariDataSourceDefExt;

import java.util.HashMap;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.jdbc.DataSourceUnwrapper;
import org.springframework.boot.jdbc.metadata.DataSourcePoolMetadataProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * 初始化数据源configure
 * 
 */
@Configuration
@ConditionalOnProperty(prefix = "com.lc.db.mybatis", name = "enabled", havingValue = "true", matchIfMissing = true)
public class DataSourceConfigure {

	/**
	 * Registered unless com.lc.db.datasources.xml.enabled is set to something other than true; it
	 * shares the yxmlDataSource name with the YML loader below.
	 */
	@Bean("yxmlDataSource")
	@DependsOn("dataSourceDef")
	@ConditionalOnProperty(prefix = "com.lc.db.datasources.xml", name = "enabled", havingValue = "true", matchIfMissing = true)
	public XmlDataSource xmlDataSource() {
		return new XmlDataSource();
	}
	
	/**
	 * Registered only when com.lc.db.datasources.yml.enabled is explicitly true.
	 */
	@Bean("yxmlDataSource")
	@DependsOn("dataSourceDef")
	@ConditionalOnProperty(prefix = "com.lc.db.datasources.yml", name = "enabled", havingValue = "true", matchIfMissing = false)
	public YmlDataSource ymlDataSource() {
		return new YmlDataSource();
	}

	/**
	 * The IDataSource argument is resolved by type from whichever loader was registered.
	 */
	@Bean
	@DependsOn("yxmlDataSource")
	public DynamicDataSource dataSource(IDataSource dataSource) {
		DynamicDataSource dynamicDataSource = new DynamicDataSource();
		// The targets start as an empty map; the loader adds each pool it builds into this
		// instance.
		dynamicDataSource.setTargetDataSources(new HashMap<Object, Object>());
		// Handing dynamicDataSource to the loader lets it register all pools before the default
		// pool is returned.
		dynamicDataSource.setDefaultTargetDataSource(dataSource.getDefaultDataSource(dynamicDataSource));
		return dynamicDataSource;
	}

	/**
	 * Druid definition factory, active unless druid-enabled is set to something other than true.
	 */
	@Bean("dataSourceDef")
	@DependsOn("appUtil")
	@ConditionalOnProperty(prefix = "com.lc.db.datasources", name = "druid-enabled", havingValue = "true", matchIfMissing = true)
	public DruidDataSourceDefExt druidDataSourceDef() {
		return new DruidDataSourceDefExt();
	}
	
	@Bean
	@ConditionalOnProperty(prefix = "com.lc.db.datasources", name = "druid-enabled", havingValue = "true", matchIfMissing = true)
	public DataSourcePoolMetadataProvider druidPoolDataSourceMetadataProvider() {
		// Returning null for a pool that is not Druid tells Spring Boot that this provider has no
		// metadata for it.
		return dataSource -> {
			DruidDataSource ds = DataSourceUnwrapper.unwrap(dataSource, DruidDataSource.class);
			if(ds != null)
				return new DruidDataSourcePoolMetadata(ds);
			return null;
		};
	}

	
	/**
	 * Hikari definition factory, only when hikari-enabled is true; it uses the same dataSourceDef
	 * name as the Druid one.
	 */
	@Bean("dataSourceDef")
	@DependsOn("appUtil")
	@ConditionalOnProperty(prefix = "com.lc.db.datasources", name = "hikari-enabled", havingValue = "true", matchIfMissing = false)
	public HikariDataSourceDefExt hikariDataSourceDef() {
		return new HikariDataSourceDefExt();
	}
}
