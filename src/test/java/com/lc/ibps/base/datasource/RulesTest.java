/*
 * Checks start-up rules by launching the application in a child JVM with a chosen datasource.xml
 * and arguments, then searching its combined output for the expected message after it exits with
 * status -1. A separate test drives the alarm with explicit timestamps against a local SMTP server
 * and counts delivered mails to check the hold period and the gap between mails.
 */
package com.lc.ibps.base.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lc.ibps.base.core.alarm.AlarmConfig;
import com.lc.ibps.base.core.alarm.AlarmUtil;
import com.lc.ibps.base.core.config.BaseMailProperties;
import com.lc.ibps.base.Application;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The start-up rules that stop the process with status -1, and the alarm's hold and interval.
 */
class RulesTest {

	/**
	 * Starts the application in a new JVM, with the given datasource.xml before the shipped one on
	 * the class path; asserts that it exits with status -1 and returns its log.
	 */
	static String startAndExit(String xml, String... args) throws Exception {
		// Each call gets its own temporary directory, which holds both the datasource.xml and the
		// child's log.
		Path dir = Files.createTempDirectory("rules");
		Files.writeString(dir.resolve("datasource.xml"), xml);
		// The child runs on the same Java installation and class path as this JVM, with the
		// temporary directory first so its datasource.xml is found before the shipped one.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), Application.class.getName()));
		command.addAll(List.of(args));
		File log = dir.resolve("out.log").toFile();
		// Error output is merged into standard output, so the message search covers both streams.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		assertTrue(process.waitFor(90, TimeUnit.SECONDS), "the process did not stop");
		// On POSIX systems the process status keeps only its low eight bits, so the child's exit
		// with -1 is seen here as 255.
		assertEquals(255, process.exitValue());
		return Files.readString(log.toPath());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "|DataSource is null",
			"<status>disabled</status><isDefault>true</isDefault>|must status=actived",
			"<isDefault>true</isDefault><auth>true</auth>|cannot set 'default=true and auth=true'" })
	void xmlStartUpRulesExit(String fields, String message) throws Exception {
		// An empty first CSV column arrives as null and gives a file with no dataSource at all;
		// otherwise one entry with alias a gets the extra fields, for example
		// <status>disabled</status><isDefault>true</isDefault>.
		String xml = fields == null ? "<dataSources/>" : "<dataSources><dataSource><alias>a</alias>" + fields + "</dataSource></dataSources>";
		assertTrue(startAndExit(xml).contains(message));
	}

	@Test
	void ymlDefaultWithAuthExits() throws Exception {
		// An empty file plus Spring command-line arguments move the definitions to YML, so the
		// same default-and-auth rule is checked on that path.
		assertTrue(startAndExit("", "--com.lc.db.datasources.xml.enabled=false", "--com.lc.db.datasources.yml.enabled=true",
				"--com.lc.db.datasources.yml.druid[0].is-default=true", "--com.lc.db.datasources.yml.druid[0].auth=true")
				.contains("cannot set 'default=true and auth=true'"));
	}

	@Test
	void alarmWaitsForTheHoldAndKeepsTheInterval() {
		GreenMail mail = new GreenMail(new ServerSetup(3127, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try {
			BaseMailProperties properties = new BaseMailProperties();
			properties.setHost("127.0.0.1");
			properties.setPort(3127);
			properties.setFrom("monitor@localhost");
			properties.setAdmins(List.of("admin@localhost"));
			// The assertions below expect usage at or above half of the maximum to count, a
			// two-minute hold and a thirty-minute gap between mails.
			AlarmConfig config = AlarmUtil.createConfig(true, 0.5, 2, 30);
			long t = System.currentTimeMillis();
			long minute = 60_000;
			// Timestamps are passed in, so minutes are simulated without waiting; 6 of 10 is 0.6,
			// above the threshold, which starts a hold at t.
			AlarmUtil.alarm(properties, config, 10, 6, new Date(t), "s", "c");
			// 4 of 10 is below half, which ends the hold begun at t.
			AlarmUtil.alarm(properties, config, 10, 4, new Date(t + minute), "s", "c");
			// 5 of 10 meets the threshold and starts a new hold at t+2; at t+3 only one minute of
			// it has passed.
			AlarmUtil.alarm(properties, config, 10, 5, new Date(t + 2 * minute), "s", "c");
			AlarmUtil.alarm(properties, config, 10, 5, new Date(t + 3 * minute), "s", "c");
			assertEquals(0, mail.getReceivedMessages().length, "usage fell below the threshold, so the hold starts again");
			// Two minutes after the hold began at t+2, usage is still high, so the first mail goes
			// out.
			AlarmUtil.alarm(properties, config, 10, 9, new Date(t + 4 * minute), "s", "c");
			assertEquals(1, mail.getReceivedMessages().length);
			// Sixteen minutes after the first mail, still inside the thirty-minute gap, so nothing
			// is sent.
			AlarmUtil.alarm(properties, config, 10, 9, new Date(t + 20 * minute), "s", "c");
			assertEquals(1, mail.getReceivedMessages().length);
			// Thirty minutes after the mail at t+4 the gap has passed, so a second mail is sent.
			AlarmUtil.alarm(properties, config, 10, 9, new Date(t + 34 * minute), "s", "c");
			assertEquals(2, mail.getReceivedMessages().length);
		} finally {
			mail.stop();
		}
	}
}
