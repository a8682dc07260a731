/*
 * Takes definitions from the class-path file instead of its parent's source and leaves all other
 * behaviour to the parent. toVos reads the whole file as UTF-8 text and hands it, with the bound
 * settings, to DataSourceXmlUtil to parse.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * Reads the data source definitions from the XML file datasource.xml on the class path; the rest
 * is YmlDataSource's.
 */
public class XmlDataSource extends YmlDataSource {

	public static final String XML_FILE = "datasource.xml";

	@Override
	protected List<DataSourceVo> toVos(DataSourceConfig dataSourceConfig) {
		try {
			// A missing file makes getInputStream throw an IOException, which becomes an
			// IllegalStateException naming the file.
			String xml = StreamUtils.copyToString(new ClassPathResource(XML_FILE).getInputStream(), StandardCharsets.UTF_8);
			return DataSourceXmlUtil.toVos(xml, dataSourceConfig);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + XML_FILE, e);
		}
	}
}
