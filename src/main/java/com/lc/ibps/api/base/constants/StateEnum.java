/*
 * Pairs each numeric state code with a message template; the template's %s is a format placeholder
 * for one argument.
 */
package com.lc.ibps.api.base.constants;

/**
 * State codes and their message templates.
 */
public enum StateEnum {

	ERROR_DATA_DATASOURCE_NOT_FOUND(6100001, "数据源【%s】不存在");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
