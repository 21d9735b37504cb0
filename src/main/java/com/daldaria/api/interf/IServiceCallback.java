/*
 * Callback taking the request, the response and a JSON object; the example uses one to log each
 * served sv_class.
 */
package com.daldaria.api.interf;

import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServiceCallback
{
	void doCallBack(HttpServletRequest request, HttpServletResponse response, JSONObject json) throws Exception;
}
