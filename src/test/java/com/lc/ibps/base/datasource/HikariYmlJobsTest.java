/*
 * Boots the Spring context with two Hikari pool definitions supplied as YML properties, with
 * encrypted passwords and per-node overrides, plus an in-process SMTP server on the port the mail
 * settings name. One test checks pool size, stored passwords and switching the current datasource
 * by alias. The other waits for the Hikari monitor to sample both pools, then checks that no alarm
 * mail was sent and that the Druid monitor stayed idle.
 */
package com.lc.ibps.base.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.ext.MeterRegistryDatabasePoolModel;
import com.lc.ibps.base.datasource.ext.druid.DruidMeterRegistryMonitor;
import com.lc.ibps.base.datasource.ext.hikari.HikariMeterRegistryMonitor;
import com.zaxxer.hikari.HikariDataSource;

import java.util.List;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Definitions from YML with encrypted passwords and node overrides, Hikari pools; the Druid monitor
 * and the alarm are off.
 */
@SpringBootTest(properties = { "spring.application.name=hikari-yml-test", "com.lc.mail.port=3126",
		"com.lc.db.datasources.druid-enabled=false", "com.lc.db.datasources.hikari-enabled=true",
		"com.lc.db.datasources.xml.enabled=false", "com.lc.db.datasources.yml.enabled=true",
		"com.lc.db.datasources.yml.hikari[0].alias=maria", "com.lc.db.datasources.yml.hikari[0].name=MariaDB",
		"com.lc.db.datasources.yml.hikari[0].db-type=mariadb", "com.lc.db.datasources.yml.hikari[0].driver=org.mariadb.jdbc.Driver",
		"com.lc.db.datasources.yml.hikari[0].driver-url=jdbc:mariadb://127.0.0.1:3306/test",
		"com.lc.db.datasources.yml.hikari[0].user=root", "com.lc.db.datasources.yml.hikari[0].password=AGN+gZEdJuH3P1jfQPUlnP==",
		"com.lc.db.datasources.yml.hikari[0].is-default=true",
		"com.lc.db.datasources.yml.hikari[1].alias=pg", "com.lc.db.datasources.yml.hikari[1].name=PostgreSQL",
		"com.lc.db.datasources.yml.hikari[1].db-type=postgresql", "com.lc.db.datasources.yml.hikari[1].driver=org.postgresql.Driver",
		"com.lc.db.datasources.yml.hikari[1].driver-url=jdbc:postgresql://127.0.0.1:5432/missing",
		"com.lc.db.datasources.yml.hikari[1].user=postgres", "com.lc.db.datasources.yml.hikari[1].password=hRIYba9noWwUvp5TDdHXOF==",
		"com.lc.db.datasources.enabled=true", "com.lc.db.datasources.node[0].max-active=7",
		"com.lc.db.datasources.node[1].driver-url=jdbc:postgresql://127.0.0.1:5432/test",
		"db.encrypt=true", "db.encrypt-key=00112233445566778899aabbccddeeff",
		"com.lc.db.datasources.druid.meter-registry.enabled=false",
		"com.lc.db.datasources.hikari.meter-registry.pending.enabled=true",
		"com.lc.db.datasources.hikari.meter-registry.alarm.enabled=false",
		"com.lc.db.datasources.hikari.meter-registry.alarm.threshold=0",
		"com.lc.db.datasources.hikari.meter-registry.alarm.hold-minutes=0" })
class HikariYmlJobsTest {

	// Started from a static initializer so the SMTP server is already listening on 3126, the port
	// set by com.lc.mail.port, before the test context is created; both tests share it and it is
	// stopped once after them.
	static final GreenMail MAIL = new GreenMail(new ServerSetup(3126, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
	static {
		MAIL.start();
	}

	@Resource
	DataSource dataSource;
	@Resource
	IDataSource iDataSource;
	@Resource
	DruidMeterRegistryMonitor druidMonitor;
	@Resource
	HikariMeterRegistryMonitor hikariMonitor;

	@AfterAll
	static void stopMail() {
		MAIL.stop();
	}

	@Test
	void hikariPoolsFromYmlWithOverridesAndDecryptedPasswords() throws Exception {
		// The default connection reaches maria because that entry is the one with is-default=true.
		assertEquals("MariaDB", DruidXmlJobsTest.product(dataSource));
		HikariDataSource maria = (HikariDataSource) DataSourceUtil.getDataSourceByAlias("maria");
		// The YML entry gives no pool size; 7 comes from the node[0] max-active override, which
		// applies to the first entry.
		assertEquals(7, maria.getMaximumPoolSize());
		assertEquals("SELECT 1", maria.getConnectionTestQuery());
		// Both entries store their passwords encrypted under db.encrypt-key, and these assertions
		// expect the view objects to hold the plain values.
		assertEquals("", iDataSource.getDataSourceVo("maria").getPassword());
		assertEquals("secret", iDataSource.getDataSourceVo("pg").getPassword());
		try {
			// Switching to pg reaches a live database only because node[1] replaces the entry's
			// /missing URL with /test.
			iDataSource.setDataSource("pg");
			assertEquals("PostgreSQL", DruidXmlJobsTest.product(dataSource));
		} finally {
			// Runs even when an assertion fails, clearing this thread's selection so the other
			// test starts on the default pool.
			DbContextHolder.setDataSource(null, null);
		}
	}

	@Test
	void hikariMonitorSamplesWithoutAlarmAndDruidMonitorIsOff() throws Exception {
		// Hikari publishes a pool's meters when it starts
		DruidXmlJobsTest.product(dataSource);
		// Opening a connection on each pool starts both pools, so each publishes the meters the
		// monitor needs before it holds two entries.
		DruidXmlJobsTest.product(DataSourceUtil.getDataSourceByAlias("pg"));
		// Polls once a second for up to 90 seconds; the assertion fails the test if the monitor
		// has still not collected both pools by then.
		long end = System.currentTimeMillis() + 90_000;
		while (hikariMonitor.getAll().size() < 2) {
			assertTrue(System.currentTimeMillis() < end, "no monitor run in time");
			Thread.sleep(1000);
		}
		List<MeterRegistryDatabasePoolModel> models = hikariMonitor.get();
		MeterRegistryDatabasePoolModel model = models.get(0);
		assertNotNull(model.getMax());
		// Pending samples exist only because pending sampling is switched on in the properties.
		assertFalse(model.getTotals().isEmpty() || model.getPendings().isEmpty() || model.getActives().isEmpty());
		// With a threshold and hold of zero any sample would qualify, so an empty inbox means
		// alarm.enabled=false alone keeps mail from being sent.
		assertEquals(0, MAIL.getReceivedMessages().length);
		assertTrue(druidMonitor.get().isEmpty());
		// Druid's meter registry is disabled, so there should be neither samples nor a running
		// thread with that name prefix.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("druid-meter-registry")));
	}
}
