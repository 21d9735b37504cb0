/*
 * Runs the example app as one servlet. init hands the servlet context to API, switches API into
 * asynchronous mode and registers the service classes found under target/classes: example/sv/pub
 * as public services and example/sv/priv as private ones. service picks a branch by the request's
 * path info. It writes JSON itself for login and logout and passes every other known path to one
 * of API's dispatch methods, with LOG as the callback. Any exception thrown inside service is
 * rethrown wrapped in a ServletException.
 */
package example;

import com.daldaria.api.interf.IServiceCallback;
import com.daldaria.api.main.API;
import com.daldaria.common.tool.ToolLogServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.StandardMultipartHttpServletRequest;

/** The example web app's servlet: routes requests to API. */
public class ExampleServer extends API {
	private static final long serialVersionUID = 1L;
	/**
	 * Callback handed to every dispatch below; it logs the sv_class entry of the JSON object it
	 * receives.
	 */
	private static final IServiceCallback LOG = (req, res, json) -> ToolLogServer.doLogInf("served " + json.get("sv_class"));

	@Override
	public void init() throws ServletException {
		API.doSetServletContext(getServletContext());
		API.doActivateModeAsynchro(true);
		// A relative path resolves against the process's working directory, so the server has to
		// be started from the folder that holds target/classes.
		String classes = new File("target/classes").getAbsolutePath();
		API.doLoadWebServiceFrom(API.SV_TYPE_PUBLIC, classes, "example/sv/pub", false);
		API.doLoadWebServiceFrom(API.SV_TYPE_PRIVATE, classes, "example/sv/priv", false);
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			response.setContentType("application/json;charset=UTF-8");
			// A request with no extra path has null path info, and switching on a null String
			// throws NullPointerException, which the catch below turns into a ServletException.
			switch (request.getPathInfo()) {
			case "/login":
				long sid = API.reqSessionId(true);
				API.reqPutNewSession(sid, request, request.getParameter("user"));
				// The id goes back as a JSON string, for the client to send it as the sid
				// parameter on later calls.
				API.doResponse(response, "{\"sid\":\"" + sid + "\"}");
				break;
			case "/logout":
				// removed is true only when reqRemoveUserAccessInfo returned a session for that
				// sid.
				API.doResponse(response, "{\"removed\":" + (API.reqRemoveUserAccessInfo(request.getParameter("sid")) != null) + "}");
				break;
			case "/api/public":
				API.doService(API.SV_TYPE_PUBLIC, request, response, LOG);
				break;
			case "/api/private":
				API.canBeValideSession(request, request.getParameter("sid"));
				API.doService(API.SV_TYPE_PRIVATE, request, response, LOG);
				break;
			case "/upload":
				StandardMultipartHttpServletRequest multi = new StandardMultipartHttpServletRequest(request);
				// Each multipart field keeps only its first value; the map is sized to the field
				// count.
				Map<String, Object> params = new HashMap<>(multi.getParameterMap().size());
				multi.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
				File dir = new File("uploads");
				// The folder is created before the upload writes into it; mkdirs simply returns
				// false when it already exists.
				dir.mkdirs();
				// Only parts sent under the field name file are passed on; parts under other names
				// are left out.
				API.doServiceUpload(API.SV_TYPE_PUBLIC, request, response, multi.getFiles("file").toArray(new MultipartFile[0]), params, dir.getPath(), LOG);
				break;
			case "/async":
				API.doGetAsync(LOG, request, response, request.getParameter("sv_class"), null);
				break;
			default:
				response.sendError(404);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}
