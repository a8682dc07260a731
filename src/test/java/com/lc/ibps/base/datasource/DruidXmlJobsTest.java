/*
 * Boots the whole application on the shipped data source settings and checks the data source layer
 * end to end: routing by thread alias, definition lookup and search, adding and removing pools at
 * run time, reload, the XML round trip and the Druid monitor with its alarm mail. An in-process
 * GreenMail SMTP server on port 3125 receives the alarm. The overridden properties point the
 * mailer at that server and let the alarm fire on the first sample. The tests that open
 * connections need the MariaDB and PostgreSQL servers of the definitions to be running.
 */
package com.lc.ibps.base.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.ext.MeterRegistryDatabasePoolModel;
import com.lc.ibps.base.datasource.ext.druid.DruidMeterRegistryMonitor;
import com.lc.ibps.base.datasource.ext.hikari.HikariMeterRegistryMonitor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The shipped settings: definitions from datasource.xml, Druid pools; the alarm threshold is 0 so
 * that the idle pools reach it.
 */
@SpringBootTest(properties = { "com.lc.mail.port=3125",
		"com.lc.db.datasources.druid.meter-registry.alarm.threshold=0",
		"com.lc.db.datasources.druid.meter-registry.alarm.hold-minutes=0" })
class DruidXmlJobsTest {

	static final GreenMail MAIL = new GreenMail(new ServerSetup(3125, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	static {
		// Started in a static initializer, so the server listens before Spring builds the context
		// and before any monitor run can send mail.
		MAIL.start();
	}

	@Resource
	DataSource dataSource;
	@Resource
	IDataSource iDataSource;
	@Resource
	IDataSourceDefService defService;
	@Resource
	DruidMeterRegistryMonitor druidMonitor;
	@Resource
	HikariMeterRegistryMonitor hikariMonitor;
	@Resource
	MeterRegistry meterRegistry;

	@AfterAll
	static void stopMail() {
		MAIL.stop();
	}

	// Opens and closes one connection to tell which database the given data source routes to right
	// now.
	static String product(DataSource ds) throws Exception {
		try (Connection c = ds.getConnection()) {
			return c.getMetaData().getDatabaseProductName();
		}
	}

	@Test
	void routesToDefaultAndToTheChosenAlias() throws Exception {
		assertEquals("MariaDB", product(dataSource));
		// An empty alias resolves to the default pool here.
		assertTrue(DataSourceUtil.getDataSourceByAlias("") instanceof DruidDataSource);
		assertEquals("SELECT 'x'", ((DruidDataSource) DataSourceUtil.getDataSourceByAlias("")).getValidationQuery());
		try {
			iDataSource.setDataSource("dataSource_pg");
			assertEquals("PostgreSQL", product(dataSource));
		} finally {
			// Clearing in finally keeps the alias from leaking into later tests that run on this
			// thread.
			DbContextHolder.setDataSource(null, null);
		}
		// With the alias cleared, routing falls back to the default pool.
		assertEquals("MariaDB", product(dataSource));
	}

	@Test
	void listsAndSearchesDefinitions() {
		assertEquals("dataSource_default", iDataSource.getDataSourceVo("").getAlias());
		assertEquals("dataSource_default", iDataSource.getDefaultDataSourceVo().getAlias());
		assertEquals(2, iDataSource.getAllDataSourceVo().size());
		assertEquals(2, iDataSource.getAllDataSource().size());
		assertEquals(iDataSource.getAllDataSourceMap().get("dataSource_default"), iDataSource.getDefaultDataSource());
		assertEquals("dataSource_pg", iDataSource.findDataSourceVos("postgresql").get(0).getAlias());
		assertEquals("postgresql", iDataSource.getDbType("dataSource_pg"));
		assertEquals("mariadb", iDataSource.getDbType("dataSource_default"));
		// NAME and ALIAS take % wildcards at either end. A STATUS value with spaces around it
		// still matches both definitions, and an empty filter returns every definition.
		assertEquals(List.of("dataSource_pg"), aliases(iDataSource.findDataSources(() -> Collections.singletonMap("NAME", "%Postgre%"))));
		assertEquals(List.of("dataSource_default"), aliases(iDataSource.findDataSources(() -> Collections.singletonMap("ALIAS", "%default"))));
		assertEquals(2, iDataSource.findDataSources(() -> Collections.singletonMap("STATUS", " actived ")).size());
		assertEquals(2, iDataSource.findDataSources(Collections::emptyMap).size());
	}

	static List<String> aliases(List<DataSourceVo> vos) {
		return vos.stream().map(DataSourceVo::getAlias).collect(Collectors.toList());
	}

	@Test
	void addsAndRemovesDataSourcesAtRunTime() throws Exception {
		assertEquals("dataSource_default", DataSourceUtil.getDefaultDsAlias());
		assertEquals("mariadb", DataSourceUtil.getDefaultDbType());
		DataSourceVo vo = new DataSourceVo();
		// Alias lookup ignores case, since DATASOURCE_PG finds dataSource_pg; the copy under a new
		// alias gives a second pool on the same database.
		BeanUtils.copyProperties(vo, DataSourceUtil.getDataSourceVoByDsAlias("DATASOURCE_PG"));
		vo.setAlias("extra");
		// An unknown alias throws BaseException carrying the not-found state code, not a null
		// result.
		BaseException e = assertThrows(BaseException.class, () -> DataSourceUtil.getDataSourceVoByDsAlias("nope"));
		assertEquals(StateEnum.ERROR_DATA_DATASOURCE_NOT_FOUND.getCode(), e.getCode());

		DataSource extra = defService.createDataSource(vo);
		DataSourceUtil.addDataSource("extra", extra, false);
		assertSame(extra, DataSourceUtil.getDataSourceByAlias("extra"));
		try {
			DbContextHolder.setDataSource("extra", "postgresql");
			assertEquals("PostgreSQL", product(dataSource));
			// Once the pool is removed, routing falls back to MariaDB even though the thread still
			// names extra.
			DataSourceUtil.removeDataSource("extra");
			assertFalse(DataSourceUtil.getDataSources().containsKey("extra"));
			assertEquals("MariaDB", product(dataSource));
		} finally {
			DbContextHolder.setDataSource(null, null);
		}
	}

	@Test
	void reloadKeepsDefinitionsAndRouting() throws Exception {
		// After a reload the same two definitions and the default routing remain.
		iDataSource.reload();
		assertEquals(2, iDataSource.getAllDataSourceVo().size());
		assertEquals("dataSource_default", iDataSource.getDefaultDataSourceVo().getAlias());
		assertEquals("MariaDB", product(dataSource));
	}

	@Test
	void xmlRoundTripAndSensitiveCopy() {
		List<DataSourceVo> live = iDataSource.getAllDataSourceVo();
		// A fresh DataSourceConfig has enabled false, so no node overrides change the parsed
		// definitions, and each one must equal its live counterpart field by field.
		List<DataSourceVo> back = DataSourceXmlUtil.toVos(DataSourceXmlUtil.toXml(live), new com.lc.ibps.base.datasource.config.DataSourceConfig());
		assertEquals(live.size(), back.size());
		for (int i = 0; i < live.size(); i++) {
			org.assertj.core.api.Assertions.assertThat(back.get(i)).usingRecursiveComparison().isEqualTo(live.get(i));
		}
		// The stripped copy drops the user while the live definition keeps root, so stripping
		// works on copies.
		List<DataSourceVo> safe = DataSourceXmlUtil.removeSensitiveAttibutes(live);
		assertNull(safe.get(0).getUser());
		assertEquals("root", live.get(0).getUser());
	}

	@Test
	void monitorSamplesPoolsStoresThemInRedisAndMailsTheAlarm() throws Exception {
		// not a pool: other meters carry a "name" tag too
		meterRegistry.gauge("executor.pool.size", Tags.of("name", "applicationTaskExecutor"), 1);
		// Polls once a second for up to 90 seconds until the local model list and the stored list
		// are both filled and the alarm mail has arrived.
		long end = System.currentTimeMillis() + 90_000;
		while (druidMonitor.get().isEmpty() || druidMonitor.getAll().isEmpty() || MAIL.getReceivedMessages().length == 0) {
			assertTrue(System.currentTimeMillis() < end, "no monitor run in time");
			Thread.sleep(1000);
		}
		List<MeterRegistryDatabasePoolModel> models = druidMonitor.get();
		assertEquals(Set.of("dataSource_default", "dataSource_pg"),
				models.stream().map(MeterRegistryDatabasePoolModel::getName).collect(Collectors.toSet()));
		MeterRegistryDatabasePoolModel model = models.get(0);
		// Max 20 and min 1 are the Druid pool sizes read back through the metadata getters.
		assertEquals(20.0, model.getMax());
		assertEquals(1.0, model.getMin());
		assertFalse(model.getActives().isEmpty() || model.getIdles().isEmpty() || model.getTimeline().isEmpty());
		assertEquals(models.size(), druidMonitor.getAll().size());
		// With Druid chosen, the Hikari monitor holds no models.
		assertTrue(hikariMonitor.get().isEmpty());
		assertEquals("admin@localhost", MAIL.getReceivedMessages()[0].getAllRecipients()[0].toString());
		// One mail is expected although both pools sit at or above the threshold of 0; a second
		// mail fails this check.
		assertEquals(1, MAIL.getReceivedMessages().length);
	}
}
