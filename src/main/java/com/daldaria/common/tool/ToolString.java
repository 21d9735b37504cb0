/*
 * URL-encodes text as UTF-8, e.g. a space becomes +.
 */
package com.daldaria.common.tool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ToolString
{
	public static String reqEncodeUTF8(String s)
	{
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
