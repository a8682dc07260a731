/*
 * Decides on each usage sample whether to mail the admins, checking in turn: enabled, ratio at or
 * above threshold, held long enough, and far enough from the last alarm. AlarmConfig carries the
 * state from call to call. The method is synchronized on the class, so callers on several threads
 * do not race on that state.
 */
package com.lc.ibps.base.core.alarm;

import com.lc.ibps.base.core.config.BaseMailProperties;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * 使用率告警：active/max持续holdMinutes达到阈值时，邮件通知管理员，intervalMinutes内不再通知。
 */
public class AlarmUtil {

	private AlarmUtil() {}

	public static AlarmConfig createConfig(boolean enabled, double threshold, int holdMinutes, int intervalMinutes) {
		return new AlarmConfig(enabled, threshold, holdMinutes, intervalMinutes);
	}

	public static synchronized void alarm(BaseMailProperties mailProperties, AlarmConfig config, int max, int active,
			Date now, String subject, String content) {
		if (!config.isAlarmEnabled()) {
			return;
		}
		// A max of zero or less counts as below the threshold, which also avoids a division by
		// zero; e.g. active 15 of max 20 gives 0.75 and reaches a 0.75 threshold.
		if (max <= 0 || (double) active / max < config.getThreshold()) {
			config.setOverSince(null);
			return;
		}
		if (config.getOverSince() == null) {
			config.setOverSince(now);
		}
		// With holdMinutes 0, the first sample at or over the threshold passes this check at once.
		if (now.getTime() - config.getOverSince().getTime() < TimeUnit.MINUTES.toMillis(config.getHoldMinutes())) {
			return;
		}
		if (config.getLastAlarm() != null
				&& now.getTime() - config.getLastAlarm().getTime() < TimeUnit.MINUTES.toMillis(config.getIntervalMinutes())) {
			return;
		}
		send(mailProperties, subject, content);
		// Recorded only after send returns, so a send that throws leaves lastAlarm unchanged and
		// the next qualifying sample tries again.
		config.setLastAlarm(now);
	}

	private static void send(BaseMailProperties mailProperties, String subject, String content) {
		JavaMailSenderImpl sender = new JavaMailSenderImpl();
		sender.setHost(mailProperties.getHost());
		sender.setPort(mailProperties.getPort());
		sender.setUsername(mailProperties.getUsername());
		sender.setPassword(mailProperties.getPassword());
		sender.setDefaultEncoding("UTF-8");
		SimpleMailMessage message = new SimpleMailMessage();
		message.setFrom(mailProperties.getFrom());
		message.setTo(mailProperties.getAdmins().toArray(new String[0]));
		message.setSubject(subject);
		message.setText(content);
		sender.send(message);
	}
}
