/*
 * Keeps connection-pool statistics from every running instance of an application in one shared
 * Redis hash and raises usage alarms. Subclasses supply a type tag through getType and their
 * current list of pool models through get. writeToRedis stores that list under a key built from
 * the type and the application name, with one field per instance. getAll reads all fields back and
 * keeps only models stamped within the last minute. A subclass must refresh its models before it
 * calls writeToRedis, because get is what gets written.
 */
package com.lc.ibps.base.datasource.ext;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;

import com.lc.ibps.base.core.alarm.AlarmConfig;
import com.lc.ibps.base.core.alarm.AlarmUtil;
import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.EnvUtil;
import com.lc.ibps.base.core.util.string.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;

/**
 *   指标观察者(对象内的数据会一直被刷新，只需要读取最新的当前时间的数据)
 */
public abstract class MeterRegistryMonitor {
	/**
	 * redis key
	 */
    private static final String REDIS_KEY = "meter.registry.monitor";
    /**
     * 连接池类型
     */
    protected abstract String getType();

    /**
     * 获取最新的数据
     */
    public abstract List<MeterRegistryDatabasePoolModel> get();

    //---------------------------------------------------------------------
	// dependency inject
	//---------------------------------------------------------------------
    @Resource
    protected RedisTemplate<String, Serializable> redisTemplate;
    @Resource
    protected BaseMailProperties baseMailProperties;

    /**
     * 将数据写入redis中
     */
    protected void writeToRedis(){
    	// 将数据写入redis中
    	String key = StringUtil.build(REDIS_KEY, ".", getType(), ".", AppUtil.getApplicationName());
    	// The field is the client IP and server port. Each write from one instance replaces that
    	// instance's earlier entry instead of adding a new one.
    	String dataKey = StringUtil.build(AppUtil.getApplicationClientIp(), ":", AppUtil.getServerPort());
		// The whole list is stored as a single hash value, and getAll casts it back to a list of
		// models.
		redisTemplate.opsForHash().put(key, dataKey, get());
    }

    /**
     * 消息通知管理员
     */
    protected final static String SUBJECT_TPL = "%s-数据库连接池【%s】当前使用率【%s】";
    /**
	 * 模板：连接池使用率告警内容
	 */
	protected final static String CONTENT_TPL = "告警信息：数据库连接池【%s】当前使用率【%s】\t\n服务名：%s\r\n环  境：%s\r\n应用IP：%s\r\n触发时间：%s";
    /**
     * Usage is the newest active sample divided by max, times 100. For example, 15 active of a max
     * of 20 gives 75.0 followed by a percent sign in both subject and body. With alarms disabled
     * the method returns before it reads the model at all.
     */
    protected void alarm(Date now, MeterRegistryDatabasePoolModel model, AlarmConfig alarmConfig, double threshold){
		if(!alarmConfig.isAlarmEnabled()) {
			return;
		}
		// The active samples are copied into an array so the last one, taken as the current count,
		// can be indexed. An empty series would make that index -1 and throw.
		Double[] actives = model.getActives().toArray(new Double[0]);
		AlarmUtil.alarm(baseMailProperties,
				alarmConfig,
				model.getMax().intValue(),
				actives[actives.length - 1].intValue(),
				now,
				String.format(SUBJECT_TPL,
					EnvUtil.getProperty("app.title"),
					model.getName(), StringUtil.build((actives[actives.length - 1]/model.getMax())*100, "%")),
				String.format(CONTENT_TPL,
					model.getName(),
					StringUtil.build((actives[actives.length - 1]/model.getMax())*100, "%"),
					AppUtil.getApplicationName(),
					EnvUtil.getProperty("spring.profiles.active"),
					model.getIp(),
					DateUtil.format(now, "yyyy-MM-dd HH:mm:ss")));
	}

    //---------------------------------------------------------------------
	// 接口
	//---------------------------------------------------------------------
    /**
     * 获取全部
     */
    public List<MeterRegistryDatabasePoolModel> getAll(){
    	// This key matches the one in writeToRedis, so the read covers every instance that wrote
    	// for this type and application.
    	String key = StringUtil.build(REDIS_KEY, ".", getType(), ".", AppUtil.getApplicationName());
    	Set<Object> keys = redisTemplate.opsForHash().keys(key);
    	List<MeterRegistryDatabasePoolModel> data = new ArrayList<>();
    	// With no hash or no fields, the result is an empty list, not null.
    	if(BeanUtils.isEmpty(keys)){
    		return data;
    	}
    	for (Object hashKey : keys) {
    		@SuppressWarnings("unchecked")
    		List<MeterRegistryDatabasePoolModel> value = (List<MeterRegistryDatabasePoolModel>) redisTemplate.opsForHash().get(key, hashKey);
    		if(BeanUtils.isNotEmpty(value)) {
    			for (MeterRegistryDatabasePoolModel val : value) {
    				// The cutoff is one minute before the moment each model is checked, and only
    				// timestamps strictly after it pass. For example, with now at 10:05:30 the
    				// cutoff is 10:04:30, so a model stamped 10:04:10 is dropped. This lets
    				// instances that stopped writing fall out.
    				Date when = DateUtil.offset(DateUtil.date(), DateField.MINUTE, -1);
    				if(DateTime.of(val.getTimestamp()).after(when)){
    					data.add(val);
    				}
				}
    		}
		}
    	// The list is flat across instances, so one pool name can appear once per instance.
    	return data;
    }
 }
