/*
 * Samples Druid connection-pool gauges from the Micrometer registry on a scheduled task and
 * publishes them per pool. start builds the alarm config and schedules the task, and each run
 * calls add and then writeToRedis. add takes every meter whose name starts with jdbc.connections
 * and has createOrGet map it, by its name tag, to a pool model. fillData then stores that meter's
 * VALUE statistic as max, min, active or idle. After that, every model gets the run's time label
 * and an alarm check. The models list is shared between the scheduled task and callers of get.
 */
package com.lc.ibps.base.datasource.ext.druid;

import cn.hutool.core.date.DateTime;

import com.lc.ibps.base.core.alarm.AlarmConfig;
import com.lc.ibps.base.core.alarm.AlarmUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ScheduledUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.ext.MeterRegistryDatabasePoolModel;
import com.lc.ibps.base.datasource.ext.MeterRegistryMonitor;

import io.micrometer.core.instrument.Measurement;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Meter.Id;
import io.micrometer.core.instrument.MeterRegistry;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 *  druid
 */
@Component
public class DruidMeterRegistryMonitor extends MeterRegistryMonitor {
	private static final Logger log = LoggerFactory.getLogger(DruidMeterRegistryMonitor.class);
	//---------------------------------------------------------------------
	// properties
	//---------------------------------------------------------------------
	@Value("${com.lc.db.datasources.druid.meter-registry.enabled:true}")
	private boolean enabled;
	/**
	 * This value is passed with every sample and time label added to a model series.
	 */
	@Value("${com.lc.db.datasources.druid.meter-registry.maximum-size:300}")
	private long maximumSize;

	/**
	 * These four settings are combined into alarmConfig once at start. threshold is also handed to
	 * each alarm call.
	 */
	@Value("${com.lc.db.datasources.druid.meter-registry.alarm.enabled:true}")
	private boolean alarmEnabled;
	@Value("${com.lc.db.datasources.druid.meter-registry.alarm.threshold:0.75}")
	private double threshold;
	@Value("${com.lc.db.datasources.druid.meter-registry.alarm.hold-minutes:5}")
	private int holdMinutes;
	@Value("${com.lc.db.datasources.druid.meter-registry.alarm.interval-minutes:30}")
	private int intervalMinutes;

	//---------------------------------------------------------------------
	// dependency inject
	//---------------------------------------------------------------------
	@Resource
	private MeterRegistry meterRegistry;

	//---------------------------------------------------------------------
	// members
	//---------------------------------------------------------------------
	private AlarmConfig alarmConfig;
    /**
     * There is one model per pool name, created the first time its meters are seen. get returns
     * this live list, and it grows as new pools appear.
     */
    private List<MeterRegistryDatabasePoolModel> models = new ArrayList<>();

	//---------------------------------------------------------------------
	// key
	//---------------------------------------------------------------------
	private static final String METER_KEY_CONNECTIONS = "jdbc.connections"; // 前缀
	/**
	 * The exact names below are matched case-insensitively in fillData. A meter named just
	 * jdbc.connections passes the prefix filter in add but matches none of them.
	 */
	private static final String METER_KEY_MAX = "jdbc.connections.max"; // 最大连接数
	private static final String METER_KEY_MIN = "jdbc.connections.min"; // 最小连接数
	private static final String METER_KEY_ACTIVE = "jdbc.connections.active"; // 活动连接数
	private static final String METER_KEY_IDLE = "jdbc.connections.idle"; // 空闲的连接数

	/**
	 * Druid meters carry the pool name in the name tag, while the Hikari monitor reads a pool tag
	 * instead.
	 */
	private static final String METER_TAG_KEY_POOL = "name"; // 连接池名称

	/**
	 * This is compared with the name of the measurement's Statistic enum constant.
	 */
	private static final String METER_MEASUREMENT_KEY_VALUE = "VALUE"; // 参考：Statistic.class

	//---------------------------------------------------------------------
	// start
	//---------------------------------------------------------------------
	@PostConstruct
	public void start() {
		// When disabled, nothing is scheduled, alarmConfig stays null, and get returns an empty
		// list.
		if (!enabled) {
			return;
		}

		alarmConfig = AlarmUtil.createConfig(alarmEnabled, threshold, holdMinutes, intervalMinutes);

		Function<Void, Void> execution = new Function<Void, Void>() {
			@Override
			public Void apply(Void t) {
				try {
					// 添加到缓存中
					Date now = DateTime.now();
					// The label is wall-clock time such as 14:03:07. It is taken once per run, so
					// every model in that run shares it.
					String timeline = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"));
					// If BeanUtils reports the registry as empty, the run does nothing, including
					// no Redis write.
					if (BeanUtils.isEmpty(meterRegistry)) {
						return null;
					}
					// add must come first so that writeToRedis publishes this run's samples rather
					// than the previous run's.
					add(timeline, now);// 本地缓存
					writeToRedis();// redis

				} catch (Exception e) {
					// An exception anywhere in add is logged here and ends the run. Models not yet
					// processed miss their time label and alarm, and the Redis write is skipped.
					log.error("{}", e.getMessage(), e);
				}

				return null;
			}
		};

		// The task is scheduled on a utility-built executor whose threads are named
		// druid-meter-registry.
		ScheduledUtil.createAndRunningScheduledThreadPoolExecutor(1, "druid-meter-registry", 60, 1, TimeUnit.SECONDS, execution);
	}


	//---------------------------------------------------------------------
	// impl
	//---------------------------------------------------------------------
    @Override
    protected String getType() {
    	// This becomes part of the Redis key, which reads meter.registry.monitor.druid followed by
    	// the application name.
    	return "druid";
    }
    
	@Override
	public List<MeterRegistryDatabasePoolModel> get() {
		// This returns the live list that add updates, not a copy.
		return models;
	}
	
	//---------------------------------------------------------------------
	// private
	//---------------------------------------------------------------------
	/**
	 * 添加监控的数据
	 * @param timeline 时间轴
	 */
	private void add(String timeline, Date now) {
		// 添加监控的数据
		List<Meter> meters = meterRegistry.getMeters();
		for (Meter meter : meters) {
			Id id = meter.getId();
			String name = id.getName();
			// connections: only these make a model; other meters may carry the same tag.
			if (!name.startsWith(METER_KEY_CONNECTIONS)) {
				continue;
			}
			// Several meters, one per statistic, map to the same pool model, so each model is
			// filled across several iterations.
			MeterRegistryDatabasePoolModel model = createOrGet(models, meter);
			// 跳过多余的数据
			if (Objects.isNull(model)) {
				continue;
			}
			fillData(model, meter);
		}

		// Every known model gets the label and an alarm check, even one whose meters were missing
		// from this run.
		for (MeterRegistryDatabasePoolModel model : models) {
			model.addTimeline(timeline, maximumSize);
			// 触发报警事件
			alarm(now, model, alarmConfig, threshold);
		}
	}

	/**
	 * 创建或者获取
	 * @param models 数据集合
	 * @param meter 新增的数据
	 * @return
	 */
	private MeterRegistryDatabasePoolModel createOrGet(List<MeterRegistryDatabasePoolModel> models, Meter meter) {
		Id id = meter.getId();
		// A meter without the name tag yields null or blank here, and it is skipped.
		String poolName = id.getTag(METER_TAG_KEY_POOL);
		if (StringUtil.isBlank(poolName)) {
			return null;
		}

		// 排除connectionFactory
		if("connectionFactory".equalsIgnoreCase(poolName)) {
			return null;
		}

		// 集合中创建或者已经存在
		for (MeterRegistryDatabasePoolModel model : models) {
			// The match ignores case, so pools tagged Primary and primary share one model.
			if(model.getName().equalsIgnoreCase(poolName)) {
				return model;
			}
		}

		// 进入此处，说明是一个新的对象
		MeterRegistryDatabasePoolModel model = new MeterRegistryDatabasePoolModel(false);
		// This uses the same IP:port format as the Redis hash field in writeToRedis.
		model.setIp(StringUtil.build(AppUtil.getApplicationClientIp(), ":", AppUtil.getServerPort()));
		model.setName(poolName);
		models.add(model);
		return model;
	}

	/**
	 * 填充数据
	 * @param model
	 * @param meter
	 */
	private void fillData(MeterRegistryDatabasePoolModel model, Meter meter) {
		Id id = meter.getId();
		String name = id.getName();
		Iterable<Measurement> measurements = meter.measure();
		// If the meter has no VALUE measurement, value stays null and is still passed on to the
		// matching setter or add call.
		Double value = null;
		for (Measurement measurement : measurements) {
			if(measurement.getStatistic().name().equals(METER_MEASUREMENT_KEY_VALUE)) {
				value = measurement.getValue();
				break;
			}
		}
		
		// Names that match none of the four branches, such as the bare prefix, change nothing in
		// the model.
		if(METER_KEY_MAX.equalsIgnoreCase(name)) {
			model.setMax(value);
		} else if (METER_KEY_MIN.equalsIgnoreCase(name)) {
			model.setMin(value);
		} else if(METER_KEY_ACTIVE.equalsIgnoreCase(name)) {
			model.addActive(value, maximumSize);
		} else if (METER_KEY_IDLE.equalsIgnoreCase(name)) {
			model.addIdle(value, maximumSize);
		}
	}
}
