/*
 * Binds the same druid and hikari lists, but from the com.lc.db.datasources.yml.platform prefix.
 */
package com.lc.ibps.base.datasource.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("com.lc.db.datasources.yml.platform")
public class DataSourcePlatformInfoConfig extends DataSourceInfoConfig{
}
