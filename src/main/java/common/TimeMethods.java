/*
 * Converts between server time strings, epoch milliseconds and local-zone strings, and formats
 * short dates for list rows. A new SimpleDateFormat is built on every call, so no formatter is
 * shared between threads.
 */
package common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server times are "yyyy-MM-dd HH:mm:ss" strings in UTC; the app keeps milliseconds since the epoch.
 */
public class TimeMethods {

	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static SimpleDateFormat format(TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
		format.setTimeZone(zone);
		return format;
	}

	public static String getUTCtime() {
		return unix2timeStamp(System.currentTimeMillis());
	}

	/** A UTC time string as milliseconds since the epoch; 0 when it can't be read. */
	public static long timeStamp2unix(String timeStamp) {
		try {
			// The string is parsed as UTC, so "00:01:00" on the epoch's first day gives 60000.
			// Unreadable text gives 0.
			return format(TimeZone.getTimeZone("UTC")).parse(timeStamp).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String unix2timeStamp(long time) {
		return format(TimeZone.getTimeZone("UTC")).format(new Date(time));
	}

	public static String UTC2local(String utc) {
		return convert(utc, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
	}

	public static String local2UTC(String local) {
		return convert(local, TimeZone.getDefault(), TimeZone.getTimeZone("UTC"));
	}

	private static String convert(String time, TimeZone from, TimeZone to) {
		try {
			// The string is parsed in the from zone and formatted in the to zone, so 12:00:00 UTC
			// becomes 17:30:00 in a UTC+5:30 zone. Unreadable input comes back unchanged.
			return format(to).format(format(from).parse(time));
		} catch (ParseException e) {
			return time;
		}
	}

	/** The date for "Created On", e.g. "07 Mar 2015". */
	public static String getDate(long time) {
		return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(time));
	}

	/** A short time for list rows: the time of day for today, else the date. */
	public static String presentionTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		// Compares year and day of year in the default zone, so a time from yesterday evening gets
		// the "dd MMM" form.
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
			return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(time));
		return new SimpleDateFormat("dd MMM", Locale.US).format(new Date(time));
	}
}
