/*
 * Converts between an XML document of data sources and a list of DataSourceVo with XStream, then
 * checks and adjusts the parsed list, and blanks connection details for display. toXml and toVos
 * set XStream up the same way, mapping the root to a dataSources element and each entry to
 * dataSource, so XML written by one can be read back by the other. toVos ends the process on an
 * empty list or an invalid default entry, then lets the configured nodes override fields by
 * position. removeSensitiveAttibutes clears the connection fields on the list returned by
 * BeanUtils.copy.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.xstream.MapPropertyConverter;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.DefaultMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML源数据转换器
 *
 */
public class DataSourceXmlUtil {
	
	/**
	 * Prepended by toXml, because XStream's toXML output has no XML declaration of its own.
	 */
	private static final String TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceXmlUtil.class);
	
	private DataSourceXmlUtil() {}
	
	/**
	 * VO列表转换为XML
	 * @param dataSourceVos
	 * @return
	 */
	public static String toXml(List<DataSourceVo> dataSourceVos){
		// The security setup, the single extra allowed type, the aliases and the converter must
		// stay the same as in toVos, or XML written here will not parse back there.
		XStream xStream = new XStream(new DomDriver());
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypes(new Class[] { DataSourceVo.class });
		xStream.alias("dataSources", List.class);
		xStream.alias("dataSource", DataSourceVo.class);
		ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
		xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));
		String xml = xStream.toXML(dataSourceVos);
		return TOP + xml;
	}
	
	/**
	 * XML转换为VO的列表
	 * @param xml
	 * @param dataSourceConfig
	 * @return
	 */
	public static List<DataSourceVo> toVos(String xml, DataSourceConfig dataSourceConfig){
		// Unlike toXml, this instance uses PureJavaReflectionProvider and the default driver; only
		// DataSourceVo is added to the types that setupDefaultSecurity permits.
		XStream xStream = new XStream(new PureJavaReflectionProvider());
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypes(new Class[] { DataSourceVo.class });
		xStream.alias("dataSources", List.class);
		xStream.alias("dataSource", DataSourceVo.class);
		ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
		xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));
		@SuppressWarnings("unchecked")
		List<DataSourceVo> datasources = (List<DataSourceVo>)xStream.fromXML(xml);
		// A null or empty parse result ends the JVM with status -1 instead of returning, so the
		// code below never sees an empty list.
		if(BeanUtils.isEmpty(datasources)){
			LOGGER.error("DataSource is null");
			System.exit(-1);
		}
		// Every entry is checked in order; the first default entry that is inactive, or has auth
		// set, is logged by alias and the process exits.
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
		// When enabled, node i overrides entry i by position, not by alias, and the loop stops at
		// the shorter list: for example, 3 nodes and 2 entries apply only nodes 0 and 1.
		if (dataSourceConfig.isEnabled()) {
			List<DataSourceConfig.Node> nodes = dataSourceConfig.getNode();
			if (nodes != null) {
				int len = Math.min(nodes.size(), datasources.size());
				for (int i = 0; i < len; i++) {
					DataSourceVo vo = datasources.get(i);
					DataSourceConfig.Node node = nodes.get(i);
					// A blank node value keeps the value from the XML, so a node can override only
					// some of the fields.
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
					// Pool sizes are added without a blank check, under names chosen by pool type.
					// Druid is tested first, so it wins if both flags are on. Hikari receives
					// maxActive as maximumPoolSize and minIdle as minimumIdle. With neither flag
					// set, nothing is added.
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
	
	/**
	 * 去掉敏感属性
	 * <pre>
	 * 包括：
	 * driverUrl
	 * params
	 * user
	 * password
	 * </pre>
	 * @param dataSourceVos
	 * @return
	 */
	public static List<DataSourceVo> removeSensitiveAttibutes(List<DataSourceVo> dataSourceVos) {
		// Works on the list returned by BeanUtils.copy and falls back to a new empty list when
		// copy returns null.
		dataSourceVos = Optional.ofNullable(BeanUtils.copy(dataSourceVos)).orElse(new ArrayList<>());
		for (DataSourceVo dataSourceVo : dataSourceVos) {
			dataSourceVo.setDriverUrl(null);
			dataSourceVo.setParams(null);
			dataSourceVo.setUser(null);
			dataSourceVo.setPassword(null);
		}
		return dataSourceVos;
	}
}
