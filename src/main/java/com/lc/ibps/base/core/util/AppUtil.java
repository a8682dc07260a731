package com.lc.ibps.base.core.util;

import cn.hutool.core.net.NetUtil;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the application context for static lookups of beans and properties.
 */
@Component("appUtil")
public class AppUtil implements ApplicationContextAware {

	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> clazz) {
		return context.getBean(clazz);
	}

	/**
	 * Returns null where the bean cannot be had, e.g. while it is still being created.
	 */
	public static Object getBean(String beanName) {
		try {
			return context.getBean(beanName);
		} catch (BeansException e) {
			return null;
		}
	}

	public static String getProperty(String key, String defaultValue) {
		return context.getEnvironment().getProperty(key, defaultValue);
	}

	public static String getApplicationName() {
		return getProperty("spring.application.name", "application");
	}

	public static String getApplicationClientIp() {
		return NetUtil.getLocalhostStr();
	}

	public static String getServerPort() {
		return getProperty("server.port", "8080");
	}
}
