package com.welledex.util;

import java.util.Calendar;

/**
 * Calendar helpers. Each works in the calendar's own time zone.
 */
public class DateTool
{
	/**
	 * Sets the given calendar to 00:00:00.000 of its own day.
	 */
	public static void setMidnight(Calendar cal)
	{
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * @return True if both calendars fall on the same calendar day (same year and day of year).
	 */
	public static boolean isSameCalendarDay(Calendar a, Calendar b)
	{
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}
}
