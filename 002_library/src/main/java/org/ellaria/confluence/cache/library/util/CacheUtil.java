package org.ellaria.confluence.cache.library.util;

import com.atlassian.cache.Cache;
import com.opensymphony.oscache.util.FastCronParser;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.quartz.impl.triggers.CronTriggerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.library.bean.CachedContent;

public class CacheUtil {

	private static final Logger log = LoggerFactory.getLogger(CacheUtil.class);

	/**
	 * Keys are ordered by their values through ValueComparator, so firstKey() gives the entry with
	 * the lowest value.
	 */
	public static TreeMap<String, Long> sortMap(HashMap<String, Long> sourceMap) throws Exception {
		ValueComparator comparator = new ValueComparator(sourceMap);
		TreeMap<String, Long> sortedMap = new TreeMap<String, Long>(comparator);
		sortedMap.putAll(sourceMap);

		printMap(sortedMap);

		return sortedMap;
	}

	/**
	 * Maps each key to its lastAccessTime + refreshPeriod * 1000 - now in milliseconds, which is
	 * negative once the entry is overdue. For example, last access 10000 ms ago with a 60 s period
	 * gives 50000.
	 */
	public static HashMap<String, Long> getTempMap(Cache<String, CachedContent> cache) throws Exception {

		CachedContent content = null;

		Iterator<String> itr = cache.getKeys().iterator();

		long timeRemainingToExpire = 0;

		HashMap<String, Long> tempMap = new HashMap<String, Long>();
		while (itr.hasNext()) {
			String entryKey = itr.next();

			// we need to sort it based on timeoflastaccess as well as
			// refreshperiod

			content = cache.get(entryKey);

			timeRemainingToExpire = content.getLastAccessTime()
					+ content.getCacheSetting().getRefreshPeriod() * 1000L
					- Calendar.getInstance().getTimeInMillis();

			tempMap.put(entryKey, Long.valueOf(timeRemainingToExpire));

		}
		return tempMap;
	}

	/*
	 * Convert the cron expression from non-quartz style to quartz style Quartz:
	 * Format: <Seconds> <Minutes> <Hours> <Day-of-Month> <Month> <Day-of-Week>
	 * <Year>(optional)? Oscache: Format: <Minutes><Hours><Day-of-Month>
	 * <month><Day-of-Week> Scheduler throws ParseException when both the
	 * day-of-month and day-of-week are specified. To avoid that exception we
	 * are using that question mark (?)
	 */
	private static String convertToQuartzCronExpression(String cronExpression) {
		// Only a five-field expression is rewritten; any other input is returned unchanged.
		String[] cron = cronExpression.split(" ");

		if (cron.length == 5) {

			// With both day fields as "*", day-of-week becomes "?" so that only one day field is
			// set.
			if (cron[2].equalsIgnoreCase("*") && cron[4].equalsIgnoreCase("*")) {
				cron[4] = "?";
			}

			// if any of day-of-month and day-of-week is* use question mark (?)
			// in either field
			else if ("*".equalsIgnoreCase(getDayOfMonth(cronExpression))
					&& !"*".equalsIgnoreCase(getDayOfWeek(cronExpression))) {
				// day-of-month
				cron[2] = "?";
			}

			// day-of-month is specified and day-of-week is *
			else if (!"*".equalsIgnoreCase(getDayOfMonth(cronExpression))
					&& "*".equalsIgnoreCase(getDayOfWeek(cronExpression))) {
				// day-of-week
				cron[4] = "?";
			}
			// Dont add any year field as it is optional
			// <SENCOND><MINUTE><HOUR><day-of-month><MONTH><DAY_OF_WEEK>
			cronExpression = "0 " + cron[0] + " " + cron[1] + " " + cron[2] + " " + cron[3] + " " + cron[4];
		}

		// For example, "30 2 * * 1" becomes "0 30 2 ? * 1".
		return cronExpression;
	}

	/*
	 * Calculates the nearest refresh point based on the given cron expression
	 */
	public static long getRefreshPeriodFromCronExpression(String cronExpression, long lastAccessTime) {

		cronExpression = convertToQuartzCronExpression(cronExpression);
		log.debug("Equivalent Quartz cronExpression:{}", cronExpression);
		Date currTime = new Date();
		CronTriggerImpl tr = new CronTriggerImpl();
		log.debug("lastAccessTime: {}", lastAccessTime);
		// A lastAccessTime of 0 counts as now, so the period is measured from the current time.
		lastAccessTime = (lastAccessTime == 0) ? currTime.getTime() : lastAccessTime;
		long refreshPeriod = 0;
		try {
			tr.setCronExpression(cronExpression);
			Date nextFireAt = tr.getFireTimeAfter(currTime);
			log.debug("Next fire after reference time: {}", nextFireAt);
			log.debug("lastAccessTime: {}", lastAccessTime);
			// The next fire time is taken after the current time, not after lastAccessTime, so an
			// old access time gives a longer period.
			refreshPeriod = nextFireAt.getTime() - lastAccessTime;

			// refresh period is always in seconds.
			refreshPeriod = refreshPeriod / 1000;
			log.debug("Calculated refreshPeriod from cronexpression : {}", refreshPeriod);
		} catch (ParseException e) {
			log.error("Invalid Cron expression.{}", e.getMessage());
			// An unparsable expression gives a period of 0.
			refreshPeriod = 0;
		}
		return refreshPeriod;
	}

	/**
	 * Reads the fifth field of FastCronParser's summary and returns null if the expression does
	 * not parse.
	 */
	private static String getDayOfWeek(String cronExpression) {
		try {
			FastCronParser parser = new FastCronParser(cronExpression);
			log.debug("parser.getExpressionSummary():{}", parser.getExpressionSummary());
			String cronSummary[] = parser.getExpressionSummary().split(" ");
			return cronSummary[4];
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String getDayOfMonth(String cronExpression) {
		try {
			FastCronParser parser = new FastCronParser(cronExpression);
			log.debug("parser.getExpressionSummary():{}", parser.getExpressionSummary());
			String cronSummary[] = parser.getExpressionSummary().split(" ");
			return cronSummary[2];
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void printMap(Map<String, Long> treeMap) {
		for (Map.Entry<String, Long> entry : treeMap.entrySet()) {
			log.debug("Key: {}, Value:{}", entry.getKey(), entry.getValue());
		}
	}

}
