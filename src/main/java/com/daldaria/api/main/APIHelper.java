/*
 * Keeps the open sessions in one static concurrent map from id to UserAccessInfo, and reads typed
 * values out of request parameters, JSON text or maps. A login takes a fresh id from reqSessionId
 * and stores it with reqPutNewSession. Each later request is checked with canBeValideSession,
 * which also refreshes the idle clock. Idle sessions are dropped lazily, either when a new one is
 * stored or when an expired one is checked. The typed readers other than the String ones go
 * through convert, which gives null for text not of the asked form, so the overloads with a
 * default fall back on that default.
 */
package com.daldaria.api.main;

import com.daldaria.common.tool.ToolData;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.main.UserAccessInfo;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/** Sessions and request readers behind API. */
public class APIHelper
{
	/**---------------------); Sessions (-------------------------*/

	private static long maxIdleTime	= 30 * 60 * 1000;
	private static final SecureRandom random	= new SecureRandom();
	/**
	 * Shared by all request threads; a ConcurrentHashMap lets login, check and removal run from
	 * different threads without extra locking.
	 */
	private static final Map<Long, UserAccessInfo> sessions	= new ConcurrentHashMap<>();

	/**
	 * Takes effect for sessions already open too, because both the purge and the check read the
	 * limit on each call; the default is 30 minutes in milliseconds.
	 */
	public static void doSetUserAccessMaxTimeOut(long timeOut) {
		maxIdleTime	= timeOut;
	}

	/** a new random positive id that no open session has, or -1 */
	public static long reqSessionId(boolean sessionActiv) {
		// With sessions off, the caller gets -1 and the session map is not read.
		if (!sessionActiv) return -1;
		long id;
		do {
			// Masking with Long.MAX_VALUE clears the sign bit, e.g. a draw of -1 (all bits set)
			// becomes 9223372036854775807. Zero and ids already in the map are drawn again, so the
			// result is positive and unused at the time of the check.
			id = random.nextLong() & Long.MAX_VALUE;
		} while (id == 0 || sessions.containsKey(id));
		return id;
	}

	public static long reqSessionIdFromString(String sessionId) {
		try {
			// Surrounding spaces are ignored, e.g. " 42 " gives 42; null (NullPointerException)
			// and non-numeric text such as "abc" both give -1.
			return Long.parseLong(sessionId.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static UserAccessInfo reqPutNewSession(long sessionId, HttpServletRequest request, Object userProfile) {
		long now = System.currentTimeMillis();
		// Every session idle longer than maxIdleTime is dropped before each insert, so expired
		// sessions are cleared when someone logs in or when canBeValideSession meets them.
		sessions.values().removeIf(u -> now - u.reqLastAccess() > maxIdleTime);
		// The stored address comes from reqAddressIP, so it depends on API_PPROXY_CHECK.
		UserAccessInfo info = new UserAccessInfo(sessionId, userProfile, reqAddressIP(request), now);
		// An existing entry under the same id is replaced.
		sessions.put(sessionId, info);
		return info;
	}

	/**
	 * Same as reqPutNewSession; the object becomes the session's user profile.
	 */
	public static UserAccessInfo reqPutNewSessionId(long sessionId, HttpServletRequest request, Object objToSave) {
		return reqPutNewSession(sessionId, request, objToSave);
	}

	/** a session open and not idle too long: renewed, and the request gets the attribute userInfo */
	public static boolean canBeValideSession(HttpServletRequest request, long sessionId) {
		// With session checking off in API, every id passes, the request gets no userInfo
		// attribute and the last access time is not refreshed.
		if (!API.API_SESSION_CHECK) return true;
		UserAccessInfo info = sessions.get(sessionId);
		if (info == null) return false;
		long now = System.currentTimeMillis();
		// Worked example with the default 30 minutes: a last access 31 minutes ago is over the
		// limit, so the session is removed and refused; one 29 minutes ago passes.
		if (now - info.reqLastAccess() > maxIdleTime) {
			sessions.remove(sessionId);
			return false;
		}
		// Refreshing the access time makes the timeout a sliding window counted from the last
		// successful check, not from login.
		info.doSetLastAccess(now);
		// Set only on success; this is how a later dispatch of the same request can see the
		// session's user under the name userInfo.
		request.setAttribute("userInfo", info.reqUserProfile());
		return true;
	}

	public static boolean canBeValideSession(HttpServletRequest request, String sessionId) {
		// Text that is not a number becomes -1, which is then looked up like any other id.
		return canBeValideSession(request, reqSessionIdFromString(sessionId));
	}

	public static UserAccessInfo reqRemoveUserAccessInfo(long sessionId) {
		// Returns the removed session, or null when no session had that id.
		return sessions.remove(sessionId);
	}

	public static UserAccessInfo reqRemoveUserAccessInfo(String sessionId) {
		// A non-numeric id becomes -1, so it removes nothing unless a session was stored under -1.
		return reqRemoveUserAccessInfo(reqSessionIdFromString(sessionId));
	}

	/**---------------------); Request readers (-------------------------*/

	public static List<String> reqRequestParamNameLst(HttpServletRequest req) {
		return Collections.list(req.getParameterNames());
	}

	public static Map<String, String> reqRequestHeader(HttpServletRequest req) {
		Map<String, String> headers = new HashMap<String, String>();
		// For a header sent more than once, getHeader keeps only its first value.
		for (String name : Collections.list(req.getHeaderNames())) headers.put(name, req.getHeader(name));
		return headers;
	}

	public static String reqAddressIP(HttpServletRequest req) {
		// With proxy checking on, the address comes from API.reqClientIP instead of the socket's
		// remote address.
		return API.API_PPROXY_CHECK ? API.reqClientIP(req) : req.getRemoteAddr();
	}

	/**
	 * These readers give null both for an absent parameter and for text that does not fit the
	 * type, e.g. "x1" read as an Integer.
	 */
	public static Integer reqParamInt(HttpServletRequest req, String name) { return (Integer) convert(req.getParameter(name), Integer.class); }
	public static Long reqParamLong(HttpServletRequest req, String name) { return (Long) convert(req.getParameter(name), Long.class); }
	public static Boolean reqParamBool(HttpServletRequest req, String name) { return (Boolean) convert(req.getParameter(name), Boolean.class); }
	public static Date reqParamDate(HttpServletRequest req, String name) { return (Date) convert(req.getParameter(name), Date.class); }
	public static String reqParamString(HttpServletRequest req, String name) { return req.getParameter(name); }
	public static Float reqParamFloat(HttpServletRequest req, String name) { return (Float) convert(req.getParameter(name), Float.class); }
	public static Double reqParamDouble(HttpServletRequest req, String name) { return (Double) convert(req.getParameter(name), Double.class); }
	public static JSONObject reqParamJson(HttpServletRequest req, String name) { return (JSONObject) convert(req.getParameter(name), JSONObject.class); }
	public static JSONArray reqParamJsonArr(HttpServletRequest req, String name) { return (JSONArray) convert(req.getParameter(name), JSONArray.class); }

	/**
	 * The default covers both a missing and an unreadable parameter, e.g. bad=x1 read as Long with
	 * default 5 gives 5.
	 */
	public static Integer reqParamInt(HttpServletRequest req, String name, Integer valDefault) { return or(reqParamInt(req, name), valDefault); }
	public static Long reqParamLong(HttpServletRequest req, String name, Long valDefault) { return or(reqParamLong(req, name), valDefault); }
	public static Boolean reqParamBool(HttpServletRequest req, String name, Boolean valDefault) { return or(reqParamBool(req, name), valDefault); }
	public static Date reqParamDate(HttpServletRequest req, String name, Date valDefault) { return or(reqParamDate(req, name), valDefault); }
	/**
	 * Only an absent parameter falls back to the default; an empty string is kept as it is.
	 */
	public static String reqParamString(HttpServletRequest req, String name, String valDefault) { return or(reqParamString(req, name), valDefault); }
	public static Float reqParamFloat(HttpServletRequest req, String name, Float valDefault) { return or(reqParamFloat(req, name), valDefault); }
	public static Double reqParamDouble(HttpServletRequest req, String name, Double valDefault) { return or(reqParamDouble(req, name), valDefault); }
	public static JSONObject reqParamJson(HttpServletRequest req, String name, JSONObject valDefault) { return or(reqParamJson(req, name), valDefault); }
	public static JSONArray reqParamJsonArr(HttpServletRequest req, String name, JSONArray valDefault) { return or(reqParamJsonArr(req, name), valDefault); }

	private static <T> T or(T value, T valDefault) {
		return value != null ? value : valDefault;
	}

	/** the value as that class (a number, true/false, a date, a JSON text...), or null when it is not of that form */
	private static Object convert(Object value, Class<?> type) {
		if (value == null) return null;
		// A primitive target such as int.class, e.g. from a field type, is widened to its wrapper
		// Integer so the instance check and the comparisons below match.
		if (type.isPrimitive()) type = MethodType.methodType(type).wrap().returnType();
		// A value already of the target class is returned unchanged, e.g. a Long parsed from JSON
		// and asked for as Long.
		if (type.isInstance(value)) return value;
		// Text is trimmed before parsing, so " 12 " reads as 12.
		String s = value.toString().trim();
		try {
			if (type == Integer.class) return Integer.valueOf(s);
			if (type == Long.class) return Long.valueOf(s);
			if (type == Double.class) return Double.valueOf(s);
			if (type == Float.class) return Float.valueOf(s);
			if (type == Short.class) return Short.valueOf(s);
			if (type == Byte.class) return Byte.valueOf(s);
			// A String target keeps the original untrimmed text.
			if (type == String.class) return value.toString();
			// Only the exact lower-case words count; "TRUE" or "1" give null, not false.
			if (type == Boolean.class) return s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null;
			if (type == Date.class) return parseDate(s);
			if (type == JSONObject.class) return ToolJSON.reqJSonObjectFromString(s);
			if (type == JSONArray.class) return ToolJSON.reqJSonArrayFromString(s);
		} catch (NumberFormatException e) { }
		// Also reached for a target class not listed above, e.g. a List field, which therefore
		// always gives null.
		return null;
	}

	/**
	 * Tries a date-and-time form first, then a date-only form; text with no time fails the first
	 * and parses as local midnight in the second.
	 */
	private static Date parseDate(String s) {
		try {
			// A new formatter on each call, because SimpleDateFormat keeps parse state and is not
			// thread-safe; parse(String) accepts a leading match and ignores trailing text.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
		} catch (ParseException e) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd").parse(s);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/**---------------------); Maps of typed values (-------------------------*/

	/** params: pairs of (name, Class) */
	public static Map<String, Object> reqMapParams(HttpServletRequest req, Object... params) {
		// params alternates names and target classes, e.g. ("n", Long.class, "bad",
		// Integer.class); each request parameter contributes its first value.
		return mapParams(ToolData.reqJSONObject(req), params);
	}

	public static Map<String, Object> reqMapParams(String jsonStr, Object... params) throws Exception {
		// Malformed JSON throws here rather than giving an empty map.
		return mapParams(parse(jsonStr), params);
	}

	private static Map<String, Object> mapParams(Map<?, ?> source, Object... params) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Walks the pairs two at a time; a trailing name with no class is ignored, because i + 1
		// must stay in range.
		for (int i = 0; i + 1 < params.length; i += 2) {
			// A class slot that holds anything other than a Class throws ClassCastException.
			Object val = convert(source.get(params[i]), (Class<?>) params[i + 1]);
			// A name whose value is missing or cannot be converted is left out rather than stored
			// as null, so n=12 and bad=x1 give just {n=12}.
			if (val != null) map.put((String) params[i], val);
		}
		return map;
	}

	private static JSONObject parse(String jsonStr) throws Exception {
		JSONObject json = ToolJSON.reqJSonObjectFromString(jsonStr);
		// reqJSonObjectFromString reports a parse failure as null, which becomes an exception here
		// so that callers can tell bad JSON from an empty object.
		if (json == null) throw new Exception("Error parsing JSON string");
		return json;
	}

	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz) throws Exception {
		// Each value is converted to its field's type; values that do not fit are dropped.
		return byClass(parse(jsonStr), clazz, null, true);
	}

	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws Exception {
		return byClass(parse(jsonStr), clazz, jsonNameLoader, true);
	}

	public static Map<String, Object> reqMapParamsByClass(Map<?, ?> mapAttrs, Class<?> clazz) {
		return byClass(mapAttrs, clazz, null, true);
	}

	public static Map<String, Object> reqMapParamsByClass(Map<?, ?> mapAttrs, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) {
		return byClass(mapAttrs, clazz, jsonNameLoader, true);
	}

	public static Map<String, Object> reqMapParamsByClass(HttpServletRequest req, Class<?> clazz) {
		return byClass(ToolData.reqJSONObject(req), clazz, null, true);
	}

	public static Map<String, Object> reqMapParamsByClassNoSafe(String jsonStr, Class<?> clazz) throws Exception {
		// This variant copies values as parsed, without conversion, so a JSON 9 stays a Long even
		// for an Integer field.
		return byClass(parse(jsonStr), clazz, null, false);
	}

	public static Map<String, Object> reqMapParamsByClassNoSafe(JSONObject json, Class<?> clazz) {
		return byClass(json, clazz, null, false);
	}

	/** for each non-static field of the class: the source's value under its JSON name, by the field's name */
	private static Map<String, Object> byClass(Map<?, ?> source, Class<?> clazz, JSONNameMappingInterface jsonNameLoader, boolean safe) {
		Map<String, Object> map = new HashMap<String, Object>();
		String className = clazz.getSimpleName();
		// Only fields declared by the class itself are read, not inherited ones; static fields
		// such as serialVersionUID are skipped.
		for (Field f : clazz.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			// A custom mapping wins. When there is none, or it returns null, the default asks the
			// modules added to ToolJSON and otherwise keeps the field name.
			String jsonName = (jsonNameLoader != null) ? jsonNameLoader.reqJsonName(className, f.getName()) : null;
			if (jsonName == null) jsonName = JSONNameMappingDefault.reqJsonName(className, f.getName());
			Object val = source.get(jsonName);
			// When converting, a value that does not fit the field type becomes null and is
			// dropped, e.g. "abc" for an Integer field.
			if (safe) val = convert(val, f.getType());
			// Keys are field names, not JSON names, e.g. the JSON key nm mapped to field name
			// comes back under name.
			if (val != null) map.put(f.getName(), val);
		}
		return map;
	}
}
