package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import javax.sql.DataSource;

/**
 * Makes a pool from one data source definition.
 */
public interface IDataSourceDefService {

	DataSource createDataSource(DataSourceVo vo);
}
