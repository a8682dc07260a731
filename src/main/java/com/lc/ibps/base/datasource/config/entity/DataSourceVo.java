/*
 * Carries one data source definition between the XML reader, the pool factories and the lookup
 * code. The Druid and Hikari factories copy driver, URL, user and password onto the pool and then
 * apply each variables entry as a pool property of the same name. It is Serializable, so
 * BeanUtils.copy can deep-copy a list of these.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据源定义。字段名即XML的元素名；variables是连接池属性（按属性名设置到连接池上）。
 */
public class DataSourceVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 状态：启用
	 */
	public static final String STATUS_ACTIVED = "actived";

	private String alias;
	private String name;
	private String dbType;
	private String driver;
	private String driverUrl;
	private String user;
	private String password;
	private String params;
	/**
	 * Objects made with new start as actived; isActived compares against this exact text.
	 */
	private String status = STATUS_ACTIVED;
	/**
	 * getIsDefault and setIsDefault form the bean property isDefault that property copying uses;
	 * isDefault() reads the same field under the read-only property name default.
	 */
	private boolean isDefault = false;
	private boolean auth = false;
	/**
	 * Values are strings when read from XML and may be other objects when added in code; the
	 * factories' populate converts each one to the property's type.
	 */
	private Map<String, Object> variables = new HashMap<>();

	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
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
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * Exact, case-sensitive match: "Actived" or " actived " is not active.
	 */
	public boolean isActived() {
		return STATUS_ACTIVED.equals(status);
	}
	public boolean getIsDefault() {
		return isDefault;
	}
	public boolean isDefault() {
		return isDefault;
	}
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public boolean isAuth() {
		return auth;
	}
	public void setAuth(boolean auth) {
		this.auth = auth;
	}
	public Map<String, Object> getVariables() {
		return variables;
	}
	public void setVariables(Map<String, Object> variables) {
		// Replacing null with an empty map keeps addVariable from failing after
		// setVariables(null).
		this.variables = variables == null ? new HashMap<>() : variables;
	}
	public void addVariable(String key, Object value) {
		// Writes into the held map itself, so a map earlier passed to setVariables changes too.
		variables.put(key, value);
	}
}
