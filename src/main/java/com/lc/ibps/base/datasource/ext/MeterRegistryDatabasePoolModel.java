/*
 * Holds one pool's sampled metrics as parallel series for charting. Each sample adds a label to
 * timeline and values to actives, idles and, when kept, totals and pendings. Every add trims its
 * series from the front to a length the caller gives. The series stay aligned only if the caller
 * adds to each one once per sample with the same maximumSize. timestamp records when the newest
 * timeline label was added.
 */
package com.lc.ibps.base.datasource.ext;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * 一个连接池的监控数据：最新的max/min，以及有上限的时间序列（Hikari另有totals，开启pending时另有pendings）。
 */
public class MeterRegistryDatabasePoolModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String ip;
	private Double max;
	private Double min;
	/**
	 * 最新采样的时间（毫秒）
	 */
	private long timestamp;
	/**
	 * Final, and the getters hand out these live lists, so a caller that edits a returned list
	 * edits the model.
	 */
	private final LinkedList<String> timeline = new LinkedList<>();
	private final LinkedList<Double> actives = new LinkedList<>();
	private final LinkedList<Double> idles = new LinkedList<>();
	private final LinkedList<Double> totals;
	private final LinkedList<Double> pendings;

	/**
	 * @param hikari whether totals are kept
	 */
	public MeterRegistryDatabasePoolModel(boolean hikari) {
		this(hikari, false);
	}

	/**
	 * @param hikari whether totals are kept
	 * @param pending whether pendings are kept
	 */
	public MeterRegistryDatabasePoolModel(boolean hikari, boolean pending) {
		// Series that are not kept stay null, so call addTotal only on a model made with hikari
		// true, and addPending only with pending true.
		this.totals = hikari ? new LinkedList<>() : null;
		this.pendings = pending ? new LinkedList<>() : null;
	}

	private static <T> void add(LinkedList<T> series, T value, long maximumSize) {
		series.add(value);
		// Keeps the newest maximumSize entries; e.g. with maximumSize 3 and entries a, b, c,
		// adding d leaves b, c, d. A maximumSize of 0 leaves the series empty.
		while (series.size() > maximumSize) {
			series.removeFirst();
		}
	}

	public void addTimeline(String value, long maximumSize) {
		add(timeline, value, maximumSize);
		// Set only here, so it marks the time of the newest label and does not move when values
		// alone are added.
		timestamp = System.currentTimeMillis();
	}

	public void addActive(Double value, long maximumSize) {
		add(actives, value, maximumSize);
	}

	public void addIdle(Double value, long maximumSize) {
		add(idles, value, maximumSize);
	}

	public void addTotal(Double value, long maximumSize) {
		add(totals, value, maximumSize);
	}

	public void addPending(Double value, long maximumSize) {
		add(pendings, value, maximumSize);
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public Double getMax() {
		return max;
	}
	public void setMax(Double max) {
		this.max = max;
	}
	public Double getMin() {
		return min;
	}
	public void setMin(Double min) {
		this.min = min;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public LinkedList<String> getTimeline() {
		return timeline;
	}
	public LinkedList<Double> getActives() {
		return actives;
	}
	public LinkedList<Double> getIdles() {
		return idles;
	}
	public LinkedList<Double> getTotals() {
		return totals;
	}
	public LinkedList<Double> getPendings() {
		return pendings;
	}
}
