/*
 * Echoes a JSON object by printing its JSON text to the HTTP response.
 */
package com.daldaria.test.sv;

import com.daldaria.api.interf.IService;
import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

public class EchoService implements IService {
	/**
	 * Any exception from obtaining the writer propagates to the caller.
	 */
	public void doService(JSONObject json, HttpServletResponse response) throws Exception {
		response.getWriter().print(json.toJSONString());
	}
}
