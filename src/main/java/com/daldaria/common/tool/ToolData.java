/*
 * Reads request parameters into a JSON object, and pulls strings or integers out of a JSON object
 * with a fallback value.
 */
package com.daldaria.common.tool;

import com.daldaria.data.json.JSONObject;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ToolData
{
	/** each request parameter, name to its first value */
	@SuppressWarnings("unchecked")
	public static JSONObject reqJSONObject(HttpServletRequest request)
	{
		JSONObject json = new JSONObject();
		// Each parameter keeps only its first value; one with an empty values array is stored as
		// null.
		for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet())
			json.put(e.getKey(), e.getValue().length > 0 ? e.getValue()[0] : null);
		return json;
	}

	public static String reqStr(JSONObject json, String key, String valDefault)
	{
		Object o = json.get(key);
		return o == null ? valDefault : o.toString();
	}

	public static Integer reqInt(JSONObject json, String key, Integer valDefault)
	{
		Object o = json.get(key);
		// A number is truncated to int, e.g. 3.9 gives 3; a string is trimmed and parsed; anything
		// unreadable or absent gives the default.
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof String) {
			try {
				return Integer.valueOf(((String) o).trim());
			} catch (NumberFormatException e) { }
		}
		return valDefault;
	}
}
