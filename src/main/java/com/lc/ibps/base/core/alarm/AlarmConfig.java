/*
 * Holds one alarm's fixed settings together with the changing state that AlarmUtil.alarm reads and
 * writes between samples. overSince marks when usage first reached the threshold, and lastAlarm
 * marks when mail last went out. Their accessors are package-private, so only code in this package
 * moves that state.
 */
package com.lc.ibps.base.core.alarm;

import java.util.Date;

/**
 * 告警配置，以及告警的状态：使用率从何时起达到阈值、上次告警的时间。
 */
public class AlarmConfig {
	private final boolean alarmEnabled;
	/**
	 * 阈值，0.75即75%
	 */
	private final double threshold;
	/**
	 * 持续达到阈值多少分钟才告警
	 */
	private final int holdMinutes;
	/**
	 * 两次告警至少间隔多少分钟
	 */
	private final int intervalMinutes;
	/**
	 * Null while usage is below the threshold; AlarmUtil clears it again whenever a sample falls
	 * under the threshold.
	 */
	private Date overSince;
	private Date lastAlarm;

	AlarmConfig(boolean alarmEnabled, double threshold, int holdMinutes, int intervalMinutes) {
		this.alarmEnabled = alarmEnabled;
		this.threshold = threshold;
		this.holdMinutes = holdMinutes;
		this.intervalMinutes = intervalMinutes;
	}

	public boolean isAlarmEnabled() {
		return alarmEnabled;
	}
	public double getThreshold() {
		return threshold;
	}
	public int getHoldMinutes() {
		return holdMinutes;
	}
	public int getIntervalMinutes() {
		return intervalMinutes;
	}
	Date getOverSince() {
		return overSince;
	}
	void setOverSince(Date overSince) {
		this.overSince = overSince;
	}
	Date getLastAlarm() {
		return lastAlarm;
	}
	void setLastAlarm(Date lastAlarm) {
		this.lastAlarm = lastAlarm;
	}
}
