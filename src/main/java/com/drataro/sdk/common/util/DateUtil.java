/*
 * Works on compact yyyyMMdd and HHmmss strings in the default time zone. Each call builds a new
 * formatter, because SimpleDateFormat is not thread-safe. Unparseable input surfaces as
 * IllegalArgumentException.
 */
package com.drataro.sdk.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateUtil {
	private static SimpleDateFormat fmt(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	private static Date parse(String pattern, String text) {
		try {
			return fmt(pattern).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public static String getNowDateMo() {
		return fmt("yyyyMMdd").format(new Date());
	}

	public static String getNowTime() {
		return fmt("HHmmss").format(new Date());
	}

	/** Days from date "from" to date "to" (yyyyMMdd). */
	public static long diffOfDate(String from, String to) {
		// The added 12 hours absorbs days of 23 or 25 hours before truncation: across a 23-hour
		// day, 23+12=35 hours still gives 1 day.
		return TimeUnit.MILLISECONDS.toDays(parse("yyyyMMdd", to).getTime() - parse("yyyyMMdd", from).getTime() + TimeUnit.HOURS.toMillis(12));
	}

	/** Seconds from time "from" to time "to" (HHmmss) on the given date. */
	public static long diffOfTime(String from, String to, String date) {
		// Both times share the same date, so "235900" to "000100" gives -86280 rather than 120.
		return (parse("yyyyMMddHHmmss", date + to).getTime() - parse("yyyyMMddHHmmss", date + from).getTime()) / 1000;
	}

	public static String getTomorrowDate(String date) {
		Calendar c = Calendar.getInstance();
		c.setTime(parse("yyyyMMdd", date));
		// Calendar rolls over month and year, so the last day of a month becomes the 1st of the
		// next.
		c.add(Calendar.DATE, 1);
		return fmt("yyyyMMdd").format(c.getTime());
	}
}
