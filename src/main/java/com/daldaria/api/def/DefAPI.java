/*
 * Fixed JSON error bodies: one for a failed authentication, one for an unknown service or a
 * request error.
 */
package com.daldaria.api.def;

public class DefAPI
{
	public static final String API_MSG_ERR_AUTHEN	= "{\"sv_code\":\"ERR_AUTHEN\",\"sv_msg\":\"Authentication required\"}";
	public static final String API_MSG_ERR_API		= "{\"sv_code\":\"ERR_API\",\"sv_msg\":\"Unknown service or request error\"}";
}
