/*
 * Builds a date from separate fields, and formats a date with a pattern.
 */
package com.daldaria.common.tool;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ToolDate
{
	/** month from 1 to 12 */
	public static Date reqDate(int year, int month, int day, int hour, int minute, int second)
	{
		Calendar cal = Calendar.getInstance();
		// clear() wipes the milliseconds left over from the current time, so equal arguments
		// always give equal dates.
		cal.clear();
		// Calendar counts months from 0, so month 1 becomes January.
		cal.set(year, month - 1, day, hour, minute, second);
		return cal.getTime();
	}

	public static String reqString(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern).format(date);
	}
}
