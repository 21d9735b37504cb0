/*
 * Puts the request into asynchronous mode with a timeout in milliseconds and returns the context;
 * startAsync throws IllegalStateException when async is not supported.
 */
package com.daldaria.web.service.main;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncHelper
{
	public static AsyncContext reqAsyncContext(HttpServletRequest request, HttpServletResponse response, long timeoutMs)
	{
		AsyncContext ctx = request.startAsync(request, response);
		ctx.setTimeout(timeoutMs);
		return ctx;
	}
}
