/*
 * Builds the data source list from configuration that is already bound, rather than parsing text.
 * It picks the Druid or Hikari list, applies the same default-entry checks as the XML path, and
 * lets configured nodes override entries by position. Invalid configuration ends the process
 * rather than throwing.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceInfoConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * YML源数据转换器
 *
 */
public class DataSourceYmlUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceYmlUtil .class);
	
	private DataSourceYmlUtil() {}
	
	/**
	 * YML 数据源转换
	 * @param dataSourceConfig
	 * @param dataSourceInfoConfig
	 * @return
	 */
	public static List<DataSourceVo> toVos(DataSourceConfig dataSourceConfig, DataSourceInfoConfig dataSourceInfoConfig) {
		// The Druid list is the starting choice; only an enabled Hikari flag switches to the
		// Hikari list, so with neither flag set the Druid list is still used.
		List<DataSourceVo> datasources = dataSourceInfoConfig.getDruid();
		if(dataSourceConfig.isHikariEnabled()){
			datasources = dataSourceInfoConfig.getHikari();
		}
		// 说明配置为空
		if(BeanUtils.isEmpty(datasources)){
			LOGGER.error("DataSource is null");
			System.exit(-1);
		}
		// A default entry that is inactive or has auth enabled stops startup; the logged alias
		// shows which entry failed.
		for(DataSourceVo vo : datasources){
			// 不允许默认数据源停用
			if (vo.isDefault() && !vo.isActived()) {
				LOGGER.error("DataSource[{}] default=true and must status=actived", vo.getAlias());
				System.exit(-1);
			}
			// 默认数据源不允许开启集成授权
			if (vo.isDefault() && vo.isAuth()) {
				LOGGER.error("DataSource[{}] cannot set 'default=true and auth=true', must set 'default=true and auth=false' or 'default=false and auth=true'", vo.getAlias());
				System.exit(-1);
			}
			
		}
		if (dataSourceConfig.isEnabled()) {
			List<DataSourceConfig.Node> nodes = dataSourceConfig.getNode();
			if (nodes != null) {
				// Entries past the shorter list are left alone: for example, 1 node and 4 entries
				// changes only the first entry.
				int len = Math.min(nodes.size(), datasources.size());

				for (int i = 0; i < len; i++) {
					DataSourceVo vo = datasources.get(i);
					DataSourceConfig.Node node = nodes.get(i);
					if (StringUtil.isNotBlank(node.getDbType())) {
						vo.setDbType(node.getDbType());
					}
					if (StringUtil.isNotBlank(node.getDriver())) {
						vo.setDriver(node.getDriver());
					}
					if (StringUtil.isNotBlank(node.getDriverUrl())) {
						vo.setDriverUrl(node.getDriverUrl());
					}
					if (StringUtil.isNotBlank(node.getUser())) {
						vo.setUser(node.getUser());
					}
					if (StringUtil.isNotBlank(node.getPassword())) {
						vo.setPassword(node.getPassword());
					}
					// Druid is tested first, so if both pool flags are on, the Druid variable
					// names are used.
					if (dataSourceConfig.isDruidEnabled()) {
						vo.addVariable("maxActive", node.getMaxActive());
						vo.addVariable("minIdle", node.getMinIdle());
						vo.addVariable("initialSize", node.getInitialSize());
					} else if (dataSourceConfig.isHikariEnabled()) {
						vo.addVariable("maximumPoolSize", node.getMaxActive());
						vo.addVariable("minimumIdle", node.getMinIdle());
					}
				}
			}
		}
		return datasources;
	}

}
