/*
 * Answers with a JSON object holding the sv_name, msg and fileNames entries of the JSON it
 * receives; a key that is missing there is written as null.
 */
package example.sv.pub;

import com.daldaria.api.interf.IService;
import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

/** The example's public service: answers what it received. */
public class PublicEcho implements IService {
	public void doService(JSONObject json, HttpServletResponse response) throws Exception {
		JSONObject out = new JSONObject();
		out.put("sv_name", json.get("sv_name"));
		out.put("msg", json.get("msg"));
		out.put("fileNames", json.get("fileNames"));
		response.getWriter().print(out.toJSONString());
	}
}
