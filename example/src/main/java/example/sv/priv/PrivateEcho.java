package example.sv.priv;

import com.daldaria.api.interf.IService;
import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

/** The example's private service: answers the user of the session. */
public class PrivateEcho implements IService {
	public void doService(JSONObject json, HttpServletResponse response) throws Exception {
		JSONObject out = new JSONObject();
		out.put("sv_name", json.get("sv_name"));
		out.put("userInfo", json.get("userInfo"));
		response.getWriter().print(out.toJSONString());
	}
}
