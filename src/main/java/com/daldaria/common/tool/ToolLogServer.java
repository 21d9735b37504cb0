/*
 * Writes timestamped log lines: information to standard output, errors to standard error,
 * optionally with the stack trace.
 */
package com.daldaria.common.tool;

import java.util.Date;

public class ToolLogServer
{
	private static String now()
	{
		return ToolDate.reqString(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public static void doLogInf(String msg)
	{
		System.out.println(now() + " INFO  " + msg);
	}

	public static void doLogErr(String msg)
	{
		System.err.println(now() + " ERROR " + msg);
	}

	public static void doLogErr(Exception e, boolean withStackTrace)
	{
		// String.valueOf gives the exception's class name followed by its message.
		doLogErr(String.valueOf(e));
		if (withStackTrace) e.printStackTrace();
	}
}
