/*
 * Loads data source definitions from YML properties and turns each one into a pool registered in
 * the routing DynamicDataSource. On the first lookup that finds the definition map empty, initMap
 * reads the definitions and fixes each one's validation query. It also decrypts the password when
 * db.encrypt is true and settles the single default alias. It then stores the definitions by
 * alias, and reloadDynamicDS builds a pool for each through IDataSourceDefService and adds it to
 * the stored DynamicDataSource. The maps and default alias are static, so all instances share
 * them. The remaining methods read those maps, switch the thread's data source through
 * DbContextHolder, or filter definitions for queries.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceYmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class YmlDataSource implements IDataSource {
	protected static final Logger logger = LoggerFactory.getLogger(YmlDataSource.class);
	// key为数据源的别名

	private static final Map<String, DataSourceVo> dataSourceVoMap = new LinkedHashMap<String, DataSourceVo>();

	// key为数据源的别名
	private static final Map<String, DataSource> dataSourceMap = new LinkedHashMap<String, DataSource>();

	// 默认数据源
	private static String defaultAlias = null;
	
	@Autowired
	private DataSourceConfig dataSourceConfig;
	@Autowired
	private DataSourceInfoConfig dataSourceInfoConfig;

	/**
	 * 用于反射设置targetDataSources对象
	 */
	private DynamicDataSource dataSource;

	@Override
	public DataSourceVo getDefaultDataSourceVo() {
		// defaultAlias may still be null here; getDataSourceVo runs initMap first and then swaps
		// the blank alias for the freshly set default.
		return getDataSourceVo(defaultAlias);
	}

	@Override
	public DataSourceVo getDataSourceVo(String alias) {
		// Init failures are logged and swallowed, so a failed load shows up as a null result, not
		// an exception.
		if (BeanUtils.isEmpty(dataSourceVoMap)) {
			try {
				initMap();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		if (StringUtil.isBlank(alias)) {
			alias = defaultAlias;
		}
		return dataSourceVoMap.get(alias);
	}

	@Override
	public List<DataSourceVo> getAllDataSourceVo() {
		// Copies the values into a new list so callers can't change the map, though the
		// DataSourceVo objects are shared.
		return new ArrayList<DataSourceVo>(dataSourceVoMap.values());
	}

	@Override
	public List<DataSource> getAllDataSource() {
		return new ArrayList<DataSource>(dataSourceMap.values());
	}

	@Override
	public Map<String, DataSource> getAllDataSourceMap() {
		// Returns the live static map, not a copy.
		return dataSourceMap;
	}

	@Override
	public DataSource getDefaultDataSource() {
		if (BeanUtils.isEmpty(dataSourceVoMap)) {
			try {
				initMap();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return dataSourceMap.get(defaultAlias);
	}

	@Override
	public DataSource getDefaultDataSource(DynamicDataSource dataSource) {
		// Stored so that reloadDynamicDS can register each built pool into this routing source.
		this.dataSource = dataSource;
		return this.getDefaultDataSource();
	}

	@Override
	public List<DataSourceVo> findDataSourceVos(String dbType) {
		List<DataSourceVo> dataSourceVosByDbType = new ArrayList<DataSourceVo>();
		List<DataSourceVo> all = this.getAllDataSourceVo();
		for (DataSourceVo dvo : all) {
			// dbType must be non-null; matching is exact and case-sensitive.
			if (dbType.equals(dvo.getDbType())) {
				dataSourceVosByDbType.add(dvo);
			}
		}
		return dataSourceVosByDbType;
	}

	@Override
	public void reload() {
		// 先清空，再初始化
		defaultAlias = "";
		// defaultAlias is blanked first because setDefaultAlias exits the process when it finds an
		// alias already set.
		dataSourceVoMap.clear();
		try {
			initMap();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 重置动态数据源
	 */
	private void reloadDynamicDS() throws IllegalAccessException, NoSuchFieldException {
		// With no definitions, the dynamic source is left untouched.
		if (BeanUtils.isEmpty(dataSourceVoMap)) {
			return;
		}

		Set<String> keySet = dataSourceVoMap.keySet();
		IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
		for (String key : keySet) {
			DataSourceVo dataSourceVo = dataSourceVoMap.get(key);
			// Each definition gets a newly built pool, and an existing pool under the same alias
			// is replaced in dataSourceMap.
			DataSource createDataSource = dataSourceDefService.createDataSource(dataSourceVo);
			dataSourceMap.put(dataSourceVo.getAlias(), createDataSource);
			// 添加数据源
			DataSourceUtil.addDataSource(key, createDataSource, dataSource, true);
		}
	}

	private void initMap() throws IllegalAccessException, NoSuchFieldException {
		if (logger.isDebugEnabled()) {
			logger.debug("DataSource initialize by xml...");
		}

		// Cleared so that a repeated load starts from only the current configuration.
		dataSourceVoMap.clear();
		List<DataSourceVo> dataSourceVos= toVos(dataSourceConfig);
		for (Object vo : dataSourceVos) {
			// Each configured entry is copied into a fresh DataSourceVo, which is the object
			// adjusted and stored.
			DataSourceVo dataSourceVo = new DataSourceVo();
			BeanUtils.copyProperties(dataSourceVo, vo);
			if (logger.isInfoEnabled()) {
				logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
			}
			
			//初始验证语句
			if(dataSourceConfig.isDruidEnabled()) {
				String validationQuery = "SELECT 'x'";
				if(dataSourceVo.getVariables().containsKey("validationQuery")) {
					validationQuery = (String)dataSourceVo.getVariables().getOrDefault("validationQuery","");
				}
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put("validationQuery", validationQuery);
			} else if(dataSourceConfig.isHikariEnabled()) {
				// Same pattern for Hikari under the connectionTestQuery key.
				String connectionTestQuery = "connectionTestQuery";
				if(dataSourceVo.getVariables().containsKey("connectionTestQuery")) {
					connectionTestQuery = (String) dataSourceVo.getVariables().getOrDefault("connectionTestQuery","");
				}
				connectionTestQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), connectionTestQuery);
				dataSourceVo.getVariables().put("connectionTestQuery", connectionTestQuery);
			}
			// A second entry marked default makes setDefaultAlias stop the JVM.
			if (dataSourceVo.getIsDefault()) {
				setDefaultAlias(dataSourceVo);
			}
			// 密码解密，根据配置来决定是否需要进行解密
			String password = dataSourceVo.getPassword();
			// Decryption happens only when db.encrypt is true; otherwise the password is kept as
			// configured.
			if (isEncrypt()) {
				password = EncryptUtil.decrypt(password);
			}
			dataSourceVo.setPassword(password);
			// With a duplicate alias, the later entry replaces the earlier one but keeps the
			// earlier insertion position.
			dataSourceVoMap.put(dataSourceVo.getAlias(), dataSourceVo);
		}

		// If no entry is marked default, the first listed one becomes the default; an empty list
		// makes get(0) throw, which the callers log.
		if (StringUtil.isBlank(defaultAlias)) {
			// 取第一个节点为默认数据源
			setDefaultAlias(dataSourceVos);
		}
		// Pools are built only after every definition and the default alias are settled.
		reloadDynamicDS();
	}

	/**
	 * The definitions, read from the YML lists; XmlDataSource reads them from its XML file.
	 */
	protected List<DataSourceVo> toVos(DataSourceConfig dataSourceConfig) {
		return DataSourceYmlUtil.toVos(dataSourceConfig,dataSourceInfoConfig);
	}

	private static void setDefaultAlias(List<DataSourceVo> dataSourceVos) {
		defaultAlias = dataSourceVos.get(0).getAlias();
	}

	private static void setDefaultAlias(DataSourceVo dataSourceVo) {
		if (StringUtil.isNotBlank(defaultAlias)) {
			logger.error("默认数据源有且只有一个，请检查数据源配置！");
			System.exit(-1);
		}
		defaultAlias = dataSourceVo.getAlias();
	}

	/**
	 * 判断是否需要解密 true:解密，其它为不解密
	 */
	private boolean isEncrypt() {
		// Read case-insensitively, so 'TRUE' enables decryption; a missing value or any other text
		// disables it.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}

	@Override
	public String getDbType(String alias) {
		DataSourceVo vo = null;
		// 如果是默认数据源，则从默认数据源中获取
		if (DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			vo = getDefaultDataSourceVo();
		} else {
			vo = getDataSourceVo(alias);
		}
		if (BeanUtils.isNotEmpty(vo)) {
			return DbUtil.getDbTypeByDriver(vo.getDriver());
		}
		// An unknown alias yields null.
		return null;
	}

	@Override
	public void setDataSource(String alias) {
		// vo is dereferenced below without a check, so a non-default alias must already be loaded.
		DataSourceVo vo = this.getDataSourceVo(alias);
		// 如果不是默认数据源，则切换到指定数据源
		if (!DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			String dbType = DbUtil.getDbTypeByDriver(vo.getDriver());
			DbContextHolder.setDataSource(alias, dbType);
		}
	}

	@Override
	public List<DataSourceVo> findDataSources(QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		List<DataSourceVo> vos = getAllDataSourceVo();
		List<DataSourceVo> resultList = new ArrayList<DataSourceVo>();
		if (BeanUtils.isNotEmpty(params)) {
			// NAME and ALIAS match as substrings after leading and trailing % are stripped; STATUS
			// matches exactly after trimming. Each filter narrows what the filters before it kept.
			String nameTemp = (String) params.get("NAME");
			String aliasTemp = (String) params.get("ALIAS");
			String statusTemp = (String) params.get("STATUS");

			if (StringUtil.isNotEmpty(nameTemp)) {
				// For example, '%main%' becomes 'main', which matches any name containing main.
				String name = StringUtil.trimBoth(nameTemp, "%");
				for (DataSourceVo vo : vos) {
					String nameValue = vo.getName();
					if (!nameValue.contains(name)) {
						continue;
					}
					resultList.add(vo);
				}
			}

			if (StringUtil.isNotEmpty(aliasTemp)) {
				String alias = StringUtil.trimBoth(aliasTemp, "%");
				// If NAME matched nothing, resultList is empty and ALIAS filtering then also
				// returns nothing.
				if (StringUtil.isNotEmpty(nameTemp)) {
					vos = resultList;
					resultList = new ArrayList<DataSourceVo>();
				}
				for (DataSourceVo vo : vos) {
					if (!vo.getAlias().contains(alias)) {
						continue;
					}
					resultList.add(vo);
				}
			}

			if (StringUtil.isNotEmpty(statusTemp)) {
				String status = StringUtil.trim(statusTemp);
				if (StringUtil.isNotEmpty(nameTemp) || StringUtil.isNotEmpty(aliasTemp)) {
					vos = resultList;
					resultList = new ArrayList<DataSourceVo>();
				}
				for (DataSourceVo vo : vos) {
					String statusValue = vo.getStatus();
					if (!statusValue.equals(status)) {
						continue;
					}
					resultList.add(vo);
				}
			}
		} else {
			// With no parameters, every definition is returned in a synchronized wrapper around a
			// fresh copy.
			resultList = Collections.synchronizedList(vos);
		}
		return resultList;
	}
}
