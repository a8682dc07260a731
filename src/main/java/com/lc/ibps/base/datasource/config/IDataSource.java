package com.lc.ibps.base.datasource.config;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 数据源定义的来源
 */
public interface IDataSource {

	DataSourceVo getDefaultDataSourceVo();

	/**
	 * A blank alias gives the default definition.
	 */
	DataSourceVo getDataSourceVo(String alias);

	List<DataSourceVo> getAllDataSourceVo();

	List<DataSource> getAllDataSource();

	Map<String, DataSource> getAllDataSourceMap();

	DataSource getDefaultDataSource();

	/**
	 * Registers every pool into the given routing data source and returns the default pool.
	 */
	DataSource getDefaultDataSource(DynamicDataSource dataSource);

	List<DataSourceVo> findDataSourceVos(String dbType);

	/**
	 * Filters on the params NAME, ALIAS and STATUS.
	 */
	List<DataSourceVo> findDataSources(QueryFilter queryFilter);

	String getDbType(String alias);

	/**
	 * Routes the current thread's connections to the alias.
	 */
	void setDataSource(String alias);

	void reload();
}
