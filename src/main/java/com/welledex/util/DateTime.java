package com.welledex.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A point in time read from an RFC 3339 string, such as "2019-03-08T19:30:00+11:00",
 * "2019-03-08T08:30:00.250Z" or the date alone, "2019-03-08" (midnight UTC).
 */
public class DateTime
{
	private static final Pattern RFC_3339 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?)?([Zz]|[+-]\\d{2}:\\d{2})?");

	private final long value;

	public DateTime(long value)
	{
		this.value = value;
	}

	/**
	 * @return The time in milliseconds since the epoch.
	 */
	public long getValue()
	{
		return value;
	}

	/**
	 * Parses an RFC 3339 date or date-time. A time without a zone offset is read as UTC.
	 * @throws NumberFormatException if the string is not in that format.
	 */
	public static DateTime parseRfc3339(String str) throws NumberFormatException
	{
		Matcher m = RFC_3339.matcher(str);
		if (!m.matches() || (m.group(4) == null && m.group(8) != null))
			throw new NumberFormatException("Invalid RFC 3339 date/time: " + str);

		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.setLenient(false);
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
		if (m.group(4) != null)
		{
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
			cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
			cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
			if (m.group(7) != null)
				cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
		}
		long millis;
		try
		{
			millis = cal.getTimeInMillis();
		}
		catch (IllegalArgumentException e)
		{
			throw new NumberFormatException("Invalid RFC 3339 date/time: " + str);
		}

		String zone = m.group(8);
		if (zone != null && zone.length() > 1)
		{
			int offsetMinutes = Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(4, 6));
			millis -= (zone.charAt(0) == '-' ? -1 : 1) * offsetMinutes * 60000L;
		}
		return new DateTime(millis);
	}
}
