/*
 * Binds the com.lc.db.datasources.yml properties into two lists of data source definitions, druid
 * and hikari, which YmlDataSource passes to DataSourceYmlUtil.toVos.
 */
package com.lc.ibps.base.datasource.config;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("com.lc.db.datasources.yml")
public class DataSourceInfoConfig {
	private List<DataSourceVo> druid;
	private List<DataSourceVo> hikari;
	
	public List<DataSourceVo> getDruid() {
		return druid;
	}
	public void setDruid(List<DataSourceVo> druid) {
		this.druid = druid;
	}
	public List<DataSourceVo> getHikari() {
		return hikari;
	}
	public void setHikari(List<DataSourceVo> hikari) {
		this.hikari = hikari;
	}
}
