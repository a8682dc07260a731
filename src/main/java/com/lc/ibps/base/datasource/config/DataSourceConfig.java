/*
 * Carries the data source settings that Spring binds from configuration; readers of definitions
 * receive this object, as XmlDataSource's toVos does. The flags are plain booleans with defaults.
 * Node is a mutable holder whose setters Spring's relaxed binding fills from indexed entries such
 * as com.lc.db.datasources.node[0].max-active.
 */
package com.lc.ibps.base.datasource.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from com.lc.db.datasources: the pool choice, and the node overrides that patch the i-th
 * data source definition when enabled is true.
 */
@Configuration
@ConfigurationProperties("com.lc.db.datasources")
public class DataSourceConfig {
	private boolean enabled = false;
	/**
	 * Druid on and Hikari off are the defaults; nothing in this class stops both from being true
	 * at once.
	 */
	private boolean druidEnabled = true;
	private boolean hikariEnabled = false;
	/**
	 * Stays null, not an empty list, when no node entries are configured.
	 */
	private List<Node> node;

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isDruidEnabled() {
		return druidEnabled;
	}
	public void setDruidEnabled(boolean druidEnabled) {
		this.druidEnabled = druidEnabled;
	}
	public boolean isHikariEnabled() {
		return hikariEnabled;
	}
	public void setHikariEnabled(boolean hikariEnabled) {
		this.hikariEnabled = hikariEnabled;
	}
	public List<Node> getNode() {
		return node;
	}
	public void setNode(List<Node> node) {
		this.node = node;
	}

	/**
	 * One override. Blank texts keep the definition's value; the pool sizes are always applied,
	 * so they have working defaults.
	 */
	public static class Node {
		private String dbType;
		private String driver;
		private String driverUrl;
		private String user;
		private String password;
		/**
		 * These defaults are what a node applies when it sets no sizes: for a node that gives only
		 * driverUrl, the values 20, 1 and 1 still replace whatever sizes the definition had.
		 */
		private int maxActive = 20;
		private int minIdle = 1;
		private int initialSize = 1;

		public String getDbType() {
			return dbType;
		}
		public void setDbType(String dbType) {
			this.dbType = dbType;
		}
		public String getDriver() {
			return driver;
		}
		public void setDriver(String driver) {
			this.driver = driver;
		}
		public String getDriverUrl() {
			return driverUrl;
		}
		public void setDriverUrl(String driverUrl) {
			this.driverUrl = driverUrl;
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public int getMaxActive() {
			return maxActive;
		}
		public void setMaxActive(int maxActive) {
			this.maxActive = maxActive;
		}
		public int getMinIdle() {
			return minIdle;
		}
		public void setMinIdle(int minIdle) {
			this.minIdle = minIdle;
		}
		public int getInitialSize() {
			return initialSize;
		}
		public void setInitialSize(int initialSize) {
			this.initialSize = initialSize;
		}
	}
}
