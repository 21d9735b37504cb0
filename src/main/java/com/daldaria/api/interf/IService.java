/*
 * A service gets a JSON object and writes its answer straight to the response.
 */
package com.daldaria.api.interf;

import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

public interface IService
{
	void doService(JSONObject json, HttpServletResponse response) throws Exception;
}
