/*
 * Binds the com.lc.mail properties (SMTP host, port, login, sender and admin recipients) into a
 * Spring bean. AlarmUtil copies them into a new mail sender for each alarm, and the admin list
 * becomes the To field of every alarm message.
 */
package com.lc.ibps.base.core.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 邮件服务器与管理员邮箱，绑定com.lc.mail。
 */
@Component
@ConfigurationProperties("com.lc.mail")
public class BaseMailProperties {
	private String host;
	/**
	 * Defaults to 25, the standard SMTP port, when no port property is set; the test sets it to
	 * 3125.
	 */
	private int port = 25;
	private String username;
	private String password;
	private String from;
	/**
	 * 管理员邮箱
	 */
	private List<String> admins;

	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public List<String> getAdmins() {
		return admins;
	}
	public void setAdmins(List<String> admins) {
		this.admins = admins;
	}
}
