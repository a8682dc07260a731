/*
 * Adds, removes and looks up routed data sources by key on the bean named dataSource, which must
 * be a DynamicDataSource. It also scans the IDataSource bean's DataSourceVo list to find the
 * default entry or an entry by alias. Each call fetches the beans again, so nothing is cached
 * here.
 */
package com.lc.ibps.base.datasource.dynamic;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 数据源操作工具
 *
 */
public class DataSourceUtil {

	/**
	 * Bean name looked up by every add, remove and get of the registry; a bean of another type
	 * makes the cast throw ClassCastException.
	 */
	public static final String GLOBAL_DATASOURCE = "dataSource";
	public static final String TARGET_DATASOURCES = "targetDataSources";
	
	private DataSourceUtil() {}

	/**
	 * 增加数据源
	 * @param key
	 * @param dataSource
	 * @param replace 存在时是否替换
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void addDataSource(String key, DataSource dataSource, boolean replace) throws IllegalAccessException, NoSuchFieldException {
		DynamicDataSource dynamicDataSource = (DynamicDataSource) AppUtil.getBean(GLOBAL_DATASOURCE);
		// With replace false, an existing key is kept and the new data source is dropped. With
		// replace true, the old one is removed first, passing false as remove's second argument,
		// and the new one is then added.
		if(dynamicDataSource.isExist(key) && !replace){
			return;
		}
		if(dynamicDataSource.isExist(key) && replace){
			dynamicDataSource.remove(key, !replace);
		}
		dynamicDataSource.add(key, dataSource);
	}


	/**
	 * 根据自定义模式自定义动态数据源
	 * @param key
	 * @param dataSource
	 * @param globalDynamicDataSource 自定义数据源
	 * @param replace 存在时是否替换
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void addDataSource(String key, DataSource dataSource, DynamicDataSource globalDynamicDataSource, boolean replace) throws IllegalAccessException, NoSuchFieldException {
		// The passed instance is used only when BeanUtils.isEmpty reports the looked-up bean as
		// empty; otherwise the bean takes precedence over the argument.
		DynamicDataSource dynamicDataSource = (DynamicDataSource) AppUtil.getBean(GLOBAL_DATASOURCE);
		if (BeanUtils.isEmpty(dynamicDataSource)) {
			dynamicDataSource = globalDynamicDataSource;
		}
		// Existence is read once and reused for both checks below.
		boolean isExist = dynamicDataSource.isExist(key);
		if(isExist && !replace){
			return;
		}
		if(isExist && replace){
			dynamicDataSource.remove(key, !replace);
		}
		dynamicDataSource.add(key, dataSource);
	}

	/**
	 * 移除数据源
	 * @param key
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public static void removeDataSource(String key) throws IllegalAccessException, NoSuchFieldException {
		DynamicDataSource dynamicDataSource = (DynamicDataSource) AppUtil.getBean(GLOBAL_DATASOURCE);
		dynamicDataSource.remove(key);
	}

	/**
	 * 获取数据源
	 * @return
	 */
	public static Map<Object, Object> getDataSources() {
		DynamicDataSource dynamicDataSource = (DynamicDataSource) AppUtil.getBean(GLOBAL_DATASOURCE);
		return dynamicDataSource.get();
	}

	/**
	 * 根据别名获取数据源
	 * @param alias
	 * @return
	 */
	public static DataSource getDataSourceByAlias(String alias) {
		// A blank alias resolves to the default alias, and the map lookup returns null when no key
		// matches.
		if (StringUtil.isBlank(alias)) {
			alias = getDefaultDsAlias();
		}
		Map<Object, Object> map = getDataSources();
		return (DataSource) map.get(alias);
	}

	/**
	 * 获取默认数据源的编码
	 * @return
	 */
	public static String getDefaultDsAlias() {
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
		List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
		String dsAlias = "";
		// The loop does not stop at the first match, so if several entries are marked default, the
		// last one's alias is returned; if none are, the result is an empty string.
		for (DataSourceVo vo : allDataSourceVo) {
			if (vo.getIsDefault()) {
				dsAlias = vo.getAlias();
			}
		}
		return dsAlias;
	}

	/**
	 * 获取默认数据源类型
	 * @return
	 * @throws SQLException
	 */
	public static String getDefaultDbType() throws SQLException {
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
		List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
		String dbType = "";
		// Same scan as getDefaultDsAlias: the last default entry's type wins, and an empty string
		// means no default entry was found.
		for (DataSourceVo vo : allDataSourceVo) {
			if (vo.getIsDefault()) {
				dbType = vo.getDbType();
			}
		}
		return dbType;
	}

	/**
	 * Returns the first entry, in IDataSource order, whose alias equals dsAlias ignoring case; for
	 * a blank dsAlias, the first entry marked default is returned. When nothing matches, it throws
	 * BaseException with the not-found state code and dsAlias formatted into the message.
	 */
	public static DataSourceVo getDataSourceVoByDsAlias(String dsAlias) {
		IDataSource iDataSource = AppUtil.getBean(IDataSource.class);
		List<DataSourceVo> allDataSourceVo = iDataSource.getAllDataSourceVo();
		for (DataSourceVo vo : allDataSourceVo) {
			if (StringUtil.isBlank(dsAlias) && vo.getIsDefault()) {
				return vo;
			}
			if (vo.getAlias().equalsIgnoreCase(dsAlias)) {
				return vo;
			}
		}
		throw new BaseException(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getCode(),
				String.format(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getText(), dsAlias), dsAlias);
	}
}
