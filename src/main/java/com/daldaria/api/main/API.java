/*
 * Dispatches JSON service calls from servlet requests to IService implementations held in
 * ServiceLoader, either inline through doService and doServiceUpload or through a one-thread
 * executor that drains a bounded FIFO queue of AsyncRequest entries. All state is static: upload
 * limits, the async queue and executor, and the serviceEnabled gate. That gate is set only by
 * verifyContext, which runs from doSetServletContext, so the context must be set before
 * doLoadWebServiceFrom or doAddSVClass, or they return without registering anything. Most other
 * public methods pass straight through to APIHelper.
 */
package com.daldaria.api.main;

import com.daldaria.api.def.DefAPI;
import com.daldaria.api.interf.IService;
import com.daldaria.api.interf.IServiceCallback;
import com.daldaria.common.tool.ToolData;
import com.daldaria.common.tool.ToolDate;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.loader.ServiceLoader;
import com.daldaria.web.service.main.AsyncHelper;
import com.daldaria.web.service.main.UserAccessInfo;
import com.daldaria.web.service.utilities.UploadFileService_v1;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.AsyncContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Static helpers that also extend HttpServlet; every member shown is static and no request handler
 * is overridden here.
 */
public class API extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays false until verifyContext sets it, and while it is false both loaders and doAddSVClass
	 * return without doing anything.
	 */
	private static boolean 			serviceEnabled	= false;
	
	/**
	 * Both flags are written only by doSetAPIConfig; nothing in this class reads them.
	 */
	public static boolean 			API_SESSION_CHECK	= true;
	/**
	 * The service type passed to reqSVClass; public services are the only ones served to a request
	 * with no "userInfo" attribute.
	 */
	public static final int 		SV_TYPE_PUBLIC		= 1;
	public static final int 		SV_TYPE_PRIVATE		= 0;
	
	public static boolean 			API_PPROXY_CHECK	= true;
	
	
	public static void doSetAPIConfig(boolean sessionActive, boolean useProxy){
		API_SESSION_CHECK	= sessionActive;
		API_PPROXY_CHECK	= useProxy;
	}
	
	private static ServletContext servletContext;
	
	/**
	 * Stores the context, then checks its init parameters at once; this is the only call path that
	 * can enable services.
	 */
	public static void doSetServletContext(ServletContext contxt){
		servletContext	= contxt;
		verifyContext();
	}
	
	/**
	 * When no context has been set it logs and returns a fixed instruction message rather than
	 * null, so callers cannot tell that text from a configured value.
	 */
	public static String reqContextParameter(String paramName){
		if(servletContext == null){
			ToolLogServer.doLogErr("------The system context is not yet initialized ------");
			return "You have to initialize svContext by using API.doSetServletContext";
		}
		return servletContext.getInitParameter(paramName);
	}
	
	private static boolean modeDebug	= false;
	
	/**
	 * Milliseconds; AsyncRequest uses it whenever the given timeout is zero or negative.
	 */
	private static int asyncTimeOutDefault	= 30 * 1000;
	private static boolean modeAsynchro		= false;
	private static ScheduledExecutorService asyncExecutor	= null;
	/**
	 * Bounded to 20000 entries; ArrayBlockingQueue.add throws IllegalStateException when full, so
	 * enqueueing fails rather than blocks.
	 */
	private static final BlockingQueue<AsyncRequest> asyncQueue	= new ArrayBlockingQueue<>(20000);
	
	
	/**
	 * One queued async call: the objects doServeAsyncRequest needs later, plus the AsyncContext
	 * that keeps the response open until it is completed.
	 */
	static class AsyncRequest{
		IServiceCallback callback;
		HttpServletRequest request;
		HttpServletResponse response;
		String svClassName;
		String uploadPath;
		AsyncContext asyncContext;
		
		AsyncRequest(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response, String svClassName, String uploadPath, long timeout){
			callback		= classCallback;
			this.request	= request;
			this.response	= response;
			this.svClassName	= svClassName;
			this.uploadPath		= uploadPath;
			// A zero timeout, as the five-argument doGetAsync passes, becomes asyncTimeOutDefault.
			if(timeout <= 0) timeout	= asyncTimeOutDefault;
			// Obtained at enqueue time on the caller's thread; doServeAsyncRequest completes it in
			// its finally block.
			asyncContext	= AsyncHelper.reqAsyncContext(request, response, timeout);
		}
	}
	
	public static void doSetModeDebug(boolean yes){
		modeDebug	= yes;
	}
	
	public static void doSetAsyncTimeOutDefault(int timeout){
		asyncTimeOutDefault	= timeout;
	}
	
	/**
	 * Switching off stops the executor and drops every queued entry; switching on replaces
	 * asyncExecutor with a new single-thread pool.
	 */
	public static void doActivateModeAsynchro(boolean activ){
		modeAsynchro	= activ;
		if(!activ){
			if(asyncExecutor != null){
				asyncExecutor.shutdownNow();
				asyncExecutor	= null;
			}
			// Locked on the same monitor as addAsyncRequest, so a clear cannot land between an add
			// and its matching execute.
			synchronized (asyncQueue) {
				asyncQueue.clear();
			}
		}
		else asyncExecutor = 
	        Executors.newScheduledThreadPool(1);
	}
	
	
	/**
	 * Requires async mode to be active, since asyncExecutor is null otherwise; doGetAsync checks
	 * modeAsynchro first.
	 */
	private static void addAsyncRequest(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response, String svClassName, String uploadPath, long timeout){
		synchronized (asyncQueue) {
			asyncQueue.add(new AsyncRequest(classCallback, request, response, svClassName, uploadPath, timeout));
			// One task is submitted per queued entry, and each task polls one entry, so with a
			// single worker thread requests are served one at a time in arrival order.
			asyncExecutor.execute(API::doServeAsyncRequest);
		}
	}
	
	/** serves the oldest queued request as doService does, then completes its AsyncContext */
	private static void doServeAsyncRequest(){
		// Null only if the queue was cleared after this task was submitted.
		AsyncRequest req	= asyncQueue.poll();
		if(req == null) return;
		try {
			Object user	= req.request.getAttribute("userInfo");
			JSONObject json	= reqJson(req.request);
			json.put("userInfo", user);
			json.put("userIP", reqClientIP(req.request));
			if(req.uploadPath != null) json.put("uploadPath", req.uploadPath);
			IService service	= reqSVClass(SV_TYPE_PUBLIC, req.svClassName);
			// Unlike doService, the class name comes from the enqueue call, not the JSON, and
			// public services are tried first, falling back to private ones only when a user is
			// attached.
			if(service == null && user != null) service = reqSVClass(SV_TYPE_PRIVATE, req.svClassName);
			if(service != null){
				service.doService(json, req.response);
				// The callback runs only after the service has written its response.
				req.callback.doCallBack(req.request, req.response, json);
			}
			else doResponse(req.response, DefAPI.API_MSG_ERR_API);
		} catch (Exception e) {
			ToolLogServer.doLogErr(e, true);
		} finally {
			// Runs on success, on failure and on the unknown-service path; an exception is only
			// logged, with no error body written.
			req.asyncContext.complete();
		}
	}
	
	
	/**
	 * Throws ServletException when async mode is off; otherwise queues with the default timeout.
	 */
	public static void doGetAsync(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response, String svClassName, String uploadPath) throws Exception{
		if(modeAsynchro){
			addAsyncRequest(classCallback, request, response, svClassName, uploadPath, 0);
		}
		else throw new ServletException("The asynchro mode is not supported, set the config for API first");
	}
	
	public static void doGetAsync(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response, String svClassName, String uploadPath, long timeout) throws Exception{
		if(modeAsynchro){
			addAsyncRequest(classCallback, request, response, svClassName, uploadPath, timeout);
		}
		else throw new ServletException("The asynchro mode is not supported, set the config for API first");
	}
	
	
	public static void doSetUserAccessMaxTimeOut(long timeOut){
		APIHelper.doSetUserAccessMaxTimeOut(timeOut);
	}
	
	public static long reqSessionId(boolean sessionActiv){
		return APIHelper.reqSessionId(sessionActiv);
	}
	
	public static long reqSessionIdFromString(String sessionid){
		return APIHelper.reqSessionIdFromString(sessionid);
	}
	
	/**
	 * Each path is tried in turn; a failing path is printed and the loop goes on to the next.
	 */
	public static void doLoadWebServiceFrom(int type, String apiPath, String[] svPaths, boolean getSubFolder) {
		if(!serviceEnabled) return;
		for(String packPath: svPaths){
			try {
				ServiceLoader.doLoadServiceClassFrom(type, apiPath, packPath, getSubFolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Single-path form of the loader above, with the same serviceEnabled gate.
	 */
	public static void doLoadWebServiceFrom(int type, String apiPath, String svPath, boolean getSubFolder) {
		try {
			if(!serviceEnabled) return;
			ServiceLoader.doLoadServiceClassFrom(type, apiPath, svPath, getSubFolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**---------------------); Session User (-------------------------*/
	
	public static boolean canBeValideSession(HttpServletRequest request, long sessionId) throws Exception{
		return APIHelper.canBeValideSession(request, sessionId);
	}
	
	public static boolean canBeValideSession(HttpServletRequest request, String sessionId) throws Exception{
		return APIHelper.canBeValideSession(request, sessionId);
	}
	
	public static UserAccessInfo reqRemoveUserAccessInfo(long sessionid){
		return APIHelper.reqRemoveUserAccessInfo(sessionid);
	}
	
	public static UserAccessInfo reqRemoveUserAccessInfo(String sessionid){
		return APIHelper.reqRemoveUserAccessInfo(sessionid);
	}
	
	public static UserAccessInfo reqPutNewSession(long sessionId, HttpServletRequest request, Object userProfile){
		return APIHelper.reqPutNewSession(sessionId, request, userProfile);
	}
	
	protected static UserAccessInfo reqPutNewSessionId(long sessionId, HttpServletRequest request, Object objToSave){
		return APIHelper.reqPutNewSessionId(sessionId, request, objToSave);
	}
	
	
	//	Verification du Context.xml du projet
	private static String 		appName				= null;
	private static String 		comName				= null;
	private static String 		authorName			= null;

	private static final String PARAM_APP_NAME		= "appName";
	private static final String PARAM_COM_NAME		= "comName";
	private static final String PARAM_AUTHOR_NAME	= "authorName";
	
	/**
	 * Matched by verifyContext against the lowercased author and company names.
	 */
	private static final String HNV_MARK			= "hnv";
	private static final String HNV_MARK_2			= "hnv";
	
	
	/**
	   * split a service url path into its segments, '\' being treated as '/'
	   * @return the array str of url param, or null for an empty path
	*/
	
	protected static String[] parseURLPath(String path){
		if(path == null || path.length() == 0) return null;
		path	= path.replace("\\", "/");
		// String.split drops trailing empty strings but keeps leading ones, so "/a/b/" gives "",
		// "a", "b".
		return path.split("/");
	}
	
	/**
	 * Same splitting as parseURLPath, copied into a mutable list.
	 */
	public static List<String> reqParseURLPath(String path){
		if(path == null || path.length() == 0) return null;
		path	= path.replace("\\", "/");
		String[] p	= path.split("/");		
		List<String> l	= new ArrayList<String>();
		for(String s: p) l.add(s);
		return l;
	}
	
	
	/**
	 * Prints to the response writer without flushing or setting a content type.
	 */
	public static void doResponse(HttpServletResponse response, String msg) throws Exception {
		PrintWriter out 	= response.getWriter();
		out.print(msg);
	}
	
	
	public static void doResponse(HttpServletResponse response, JSONObject js) throws Exception {
		PrintWriter out 	= response.getWriter();
		out.print(js.toJSONString());
	}
	
	
	public static JSONObject reqJson(HttpServletRequest request) throws Exception {
		return ToolData.reqJSONObject(request);
	}
	
	
	/**
	 * Defaults to an empty string, so the result is never null, and is lowercased, so lookups are
	 * case-insensitive only if services are registered under lowercase names.
	 */
	public static String reqSVClassName(JSONObject json) throws Exception {
		return ToolData.reqStr(json, "sv_class", "").toLowerCase();
	}
	
	public static String reqSVFunctName(JSONObject json) throws Exception {
		return ToolData.reqStr(json, "sv_name", "").toLowerCase();
	}
	
	/**
	 * Skipped silently when services are disabled or either argument is null.
	 */
	public static void doAddSVClass(int svType, String svClass, IService service) {
		if(!serviceEnabled) return;
		if ((svClass != null) && (service != null))	{
			ServiceLoader.doAddService( svType, svClass, service);
		}
	}
	
	/**
	 * A null name returns null without consulting ServiceLoader.
	 */
	public static IService reqSVClass(int svType, String svClassName) {
		if(svClassName == null) return null;
		return ServiceLoader.reqService( svType, svClassName);
	}
	
	
	public static List<String> reqRequestParamNameLst(HttpServletRequest req) throws Exception{
		return APIHelper.reqRequestParamNameLst(req);
	}
	
	
	public static Map<String, String[]> reqRequestParamMap(HttpServletRequest req) throws Exception{
		return req.getParameterMap();
	}
	
	
	public static Map<String, Object> reqMapParams(HttpServletRequest req, Object... params) throws Exception{
		return APIHelper.reqMapParams(req, params);
	}
	
	
	public static Map<String, Object> reqMapParams(String jsonStr, Object... params) throws Exception{
		return APIHelper.reqMapParams(jsonStr, params);
	}
	
	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz) throws Exception{
		return APIHelper.reqMapParamsByClass(jsonStr, clazz);
	}
	public static Map<String, Object> reqMapParamsByClassNoSafe(String jsonStr, Class<?> clazz) throws Exception{
		return APIHelper.reqMapParamsByClassNoSafe(jsonStr, clazz);
	}
	
	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws Exception{
		return APIHelper.reqMapParamsByClass(jsonStr, clazz, jsonNameLoader);
	}
	
	public static Map<String, Object> reqMapParamsByClass(JSONObject json, Class<?> clazz) throws Exception{
		return APIHelper.reqMapParamsByClass(json, clazz);
	}
	
	public static Map<String, Object> reqMapParamsByClassNoSafe(JSONObject json, Class<?> clazz) throws Exception{
		return APIHelper.reqMapParamsByClassNoSafe(json, clazz);
	}
	
	public static Map<String, Object> reqMapParamsByClass(JSONObject json, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws Exception{
		return APIHelper.reqMapParamsByClass(json, clazz, jsonNameLoader);
	}
	
	public static Map<String, Object> reqMapParamsByClass(Map mapAttrs, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws Exception{
		return APIHelper.reqMapParamsByClass(mapAttrs, clazz, jsonNameLoader);
	}
	
	public static Map<String, Object> reqMapParamsByClass(HttpServletRequest req, Class<?> clazz) throws Exception{
		return APIHelper.reqMapParamsByClass(req, clazz);
	}
	
	
	/**
	 * Lines are joined with no separator, so line breaks inside JSON string values are lost.
	 */
	private static JSONObject readJsonBody(HttpServletRequest req) throws Exception {
		StringBuffer jb = new StringBuffer();
		String line = null;
		BufferedReader reader = req.getReader();
		while ((line = reader.readLine()) != null)
			jb.append(line);

		JSONObject jsonObject = null;
		try {
			// Any parse failure is replaced by a generic exception, dropping the original cause.
			jsonObject = ToolJSON.reqJSonFromString(jb.toString());
		} catch (Exception e) {
			throw new Exception("Error parsing JSON request string");
		}
		return jsonObject;
	}
	
	public static JSONObject reqRequestParamsJson(HttpServletRequest req) throws Exception{
		return readJsonBody(req);
	}

	public static Map<String, Object> reqMapParamsByClass(Map mapAttrs, Class<?> clazz) throws Exception{
		return APIHelper.reqMapParamsByClass(mapAttrs, clazz, null);
	}
	
	
	/**
	 * Decides serviceEnabled from the context's appName, comName and authorName init parameters.
	 */
	private static void verifyContext(){
		ToolLogServer.doLogInf("---- Verify context.xml----");
		// The parameters are read only while authorName is null, so once an author name is loaded
		// later calls reuse the cached lowercase values.
		if(authorName == null){
			appName		= servletContext.getInitParameter(PARAM_APP_NAME);
			comName		= servletContext.getInitParameter(PARAM_COM_NAME);
			authorName	= servletContext.getInitParameter(PARAM_AUTHOR_NAME);

			if(appName != null)
				appName	= appName.toLowerCase();
			if(comName != null)
				comName	= comName.toLowerCase();
			if(authorName != null)
				authorName	= authorName.toLowerCase();
		}
		
		// An author name is required; with it present, the mark may appear in either the author or
		// the company name.
		boolean hnv = ((authorName != null) && (authorName.contains(HNV_MARK) || (comName != null && comName.contains(HNV_MARK))));
		if(hnv) serviceEnabled = true;
		else{ //expired date
			long now = new Date().getTime();
			// Without the mark, services stay enabled only until this fixed cutoff, and after it
			// they are disabled on every later verification.
			Date dLim = ToolDate.reqDate(2026, 12, 31, 0, 0, 0);
			if (now > dLim.getTime()) {
				ToolLogServer.doLogErr("---- Err!!! Verify context.xml----");
				serviceEnabled = false;
			} else {
				serviceEnabled = true;
			}
		}
	}
	
	public static Map<String, String> reqRequestHeader(HttpServletRequest request){
		return APIHelper.reqRequestHeader(request);
	}
	
	public static String reqAddressIP(HttpServletRequest request){
		return APIHelper.reqAddressIP(request);
	}
	
	public static Integer reqParamInt(HttpServletRequest request, String paramName){
		return APIHelper.reqParamInt(request, paramName);
	}
	
	public static Long reqParamLong(HttpServletRequest request, String paramName){
		return APIHelper.reqParamLong(request, paramName);
	}
	
	public static Boolean reqParamBool(HttpServletRequest request, String paramName){
		return APIHelper.reqParamBool(request, paramName);
	}
	
	public static Date reqParamDate(HttpServletRequest request, String paramName){
		return APIHelper.reqParamDate(request, paramName);
	}
	
	public static String reqParamString(HttpServletRequest request, String paramName){
		return APIHelper.reqParamString(request, paramName);
	}
	
	public static Float reqParamFloat(HttpServletRequest request, String paramName){
		return APIHelper.reqParamFloat(request, paramName);
	}
	
	public static Double reqParamDouble(HttpServletRequest request, String paramName){
		return APIHelper.reqParamDouble(request, paramName);
	}
	
	public static JSONObject reqParamJson(HttpServletRequest request, String paramName){
		return APIHelper.reqParamJson(request, paramName);
	}
	
	public static JSONArray reqParamJsonArr(HttpServletRequest request, String paramName){
		return APIHelper.reqParamJsonArr(request, paramName);
	}
	
	
	public static Integer reqParamInt(HttpServletRequest request, String paramName, Integer valDefault){
		return APIHelper.reqParamInt(request, paramName, valDefault);
	}
	
	public static Long reqParamLong(HttpServletRequest request, String paramName, Long valDefault){
		return APIHelper.reqParamLong(request, paramName, valDefault);
	}
	
	public static Boolean reqParamBool(HttpServletRequest request, String paramName, Boolean valDefault){
		return APIHelper.reqParamBool(request, paramName, valDefault);
	}
	
	public static Date reqParamDate(HttpServletRequest request, String paramName, Date valDefault){
		return APIHelper.reqParamDate(request, paramName, valDefault);
	}
	
	public static String reqParamString(HttpServletRequest request, String paramName, String valDefault){
		return APIHelper.reqParamString(request, paramName, valDefault);
	}
	
	public static Float reqParamFloat(HttpServletRequest request, String paramName, Float valDefault){
		return APIHelper.reqParamFloat(request, paramName, valDefault);
	}
	
	public static Double reqParamDouble(HttpServletRequest request, String paramName, Double valDefault){
		return APIHelper.reqParamDouble(request, paramName, valDefault);
	}
	
	public static JSONObject reqParamJson(HttpServletRequest request, String paramName, JSONObject valDefault){
		return APIHelper.reqParamJson(request, paramName, valDefault);
	}
	
	public static JSONArray reqParamJsonArr(HttpServletRequest request, String paramName, JSONArray valDefault){
		return APIHelper.reqParamJsonArr(request, paramName, valDefault);
	}
	
	
	public static void doSetAPIUploadMaxSize(int maxSize){
		UploadFileService_v1.doSetConfig(maxSize, maxSize);
	}
	
	/**
	 * Serves one request synchronously: checks authentication, reads the body as JSON, finds the
	 * service named by sv_class and runs it, then the callback.
	 */
	public static void doService(int svType, HttpServletRequest request, HttpServletResponse response, IServiceCallback callbackAPI) throws Exception
	{
		/* check Session if needed*/
		Object user	= request.getAttribute("userInfo");
		// Private services need a "userInfo" request attribute; a public request proceeds with a
		// null user.
		if(user == null && svType != SV_TYPE_PUBLIC){
			doResponse(response, DefAPI.API_MSG_ERR_AUTHEN);
			return;
		}
			
		/** extract data to JSON*/
		JSONObject json 		= reqJson(request);
		// An absent sv_class yields "" and, unless a service is registered under that name, ends
		// in the API error message.
		String svClassName  	= reqSVClassName(json);
		
		//call service
		
		/* find Service, and Do the job*/
		IService service 		= reqSVClass(svType, svClassName);	/*find class service*/

		if(service != null){
			//add private value
			json.put("userInfo", user);
			// Added after lookup, so these keys override any client-sent values of the same name
			// before the service sees them.
			json.put("userIP", reqClientIP(request));
			
			//do the jobs
			service.doService(json, response);
			// The callback receives the same JSON object the service may have changed.
			callbackAPI.doCallBack(request, response, json);
		}
		else {
			doResponse(response, DefAPI.API_MSG_ERR_API);
		}
	}
	
	
	private static int bufferSize		= 1024*1024;
	/**
	 * Both limits default to 1 GiB (1073741824 bytes), and doSetUploadFileSizeMax sets them
	 * together.
	 */
	private static int maxFileSize		= 1024*1024*1024;
	private static int maxUploadSize	= 1024*1024*1024;
	
	/**
	 * Caps both the size of one file and the total size of all files in a call.
	 */
	public static void doSetUploadFileSizeMax(int maxFileSize){
		API.maxFileSize		= maxFileSize;
		API.maxUploadSize	= maxFileSize;
	}
	

	///## Upload File
	public static void doServiceUpload(int svType, HttpServletRequest request, HttpServletResponse response, MultipartFile[] files, Map<String, Object> paramMap, String uploadPath, IServiceCallback callbackAPI) throws Exception
    {
		//Verify authen
		/** check Session*/
		Object user	= request.getAttribute("userInfo");
		if(user == null && svType != SV_TYPE_PUBLIC){
			doResponse(response, DefAPI.API_MSG_ERR_AUTHEN);
			return;
		}
    	
    	
    	/** velidate upload directory*/
        uploadPath = uploadPath.replace("..\\", "");
        // With the replacement above, removes "../" and "..\" sequences and turns "./" and ".\"
        // into "/", in that order.
        uploadPath = uploadPath.replace("../", "");
        uploadPath = uploadPath.replace(".\\", "/");
        uploadPath = uploadPath.replace("./", "/");
		// Files go into a per-day subfolder named by a six-digit yyMMdd stamp, created along with
		// any missing parents.
		String sDate = ToolDate.reqString(new Date(), "yyMMdd");
		uploadPath	+= File.separator+sDate;
        File uploadDir 	= new File(uploadPath);
        if(!uploadDir.exists()) {
        	uploadDir.mkdirs();
        }
        
        // An absolute path, so saveUploadedFile resolves names against it regardless of the
        // working directory.
        Path upPath		= Paths.get(uploadDir.getAbsolutePath());
        
		JSONObject params			= new JSONObject();// Put other parameters into JSON
		params.putAll(paramMap);
		// Any value other than 0 keeps the cleaned original name without truncation or a numeric
		// suffix.
		Integer keepName = ToolData.reqInt(params, "keepname", 0);
		try {
			long uploadSize = 0;
			// Every size is checked before any file is written; with both limits at 10 bytes,
			// files of 6 and 6 fail on the second because the running total reaches 12.
			for(MultipartFile item: files){
				uploadSize += item.getSize();
				if(item.getSize() > maxFileSize || uploadSize > maxUploadSize) throw new Exception("The upload is over its maximum size");
			}
			List<String> fileNames	= new ArrayList<String>();
			List<String> filePaths	= new ArrayList<String>();
			for(MultipartFile item: files){
				String fileName = item.getOriginalFilename();
				// Parts with no original filename are skipped and appear in neither list.
				if(fileName == null ||  fileName.length() == 0) continue;
				fileNames.add(fileName);
				// fileNames keeps the client's names while filePaths holds the cleaned names
				// actually written, so the two lists line up entry for entry.
				fileName	= buildFileName(fileName, keepName != 0);
				String filePath = uploadPath + File.separator + fileName;
				filePaths.add(filePath);
				// Throws RuntimeException on any write failure, which the outer catch turns into
				// the API error response.
				saveUploadedFile(item, upPath, fileName);
			}
			
			params.put("fileNames", fileNames);
			params.put("filePaths", filePaths);
			params.put("userInfo", user);
			// The service name comes from the form parameters, not from a JSON body.
			String svClassName  	= reqSVClassName(params);
			
			/* find Service, and Do the job*/
			IService service 		= reqSVClass(svType, svClassName);	/*find class service*/
			
			if(service != null){
				//do the jobs
				service.doService(params, response);
				callbackAPI.doCallBack(request, response, params);
			}
			else {
				doResponse(response, DefAPI.API_MSG_ERR_API);
			}
		} catch (Exception ex) {
			// Size overflow, name clashes and service exceptions all end here with the same
			// generic message.
			doResponse(response, DefAPI.API_MSG_ERR_API);
			ToolLogServer.doLogErr(ex, true);
		}
    }
	
	/**
	 * Files.copy without a replace option fails if the target exists; that case gets its own
	 * message, and every other failure keeps only the message text.
	 */
	private static void saveUploadedFile(MultipartFile file, Path upPath, String fileName) {
		try (InputStream in = file.getInputStream()) {
			Files.copy(in, upPath.resolve(fileName));
		} catch(Exception e) {
			if(e instanceof FileAlreadyExistsException) {
				throw new RuntimeException("A file of that name already exists.");
			}
			throw new RuntimeException(e.getMessage());
		}
	}
	
	

	/**
	 * Cleans a client filename into a safe base name plus its original extension, which keeps its
	 * case; on any exception the input is returned unchanged.
	 */
	private static String buildFileName(String fileName, boolean keepname) {

		try {
			String ext	= FilenameUtils.getExtension(fileName);
			String name	= FilenameUtils.getBaseName(fileName);
			
			if(ext == null) ext = "";
			if(name == null) name = "";
			// Inside the class, "-" is the last character and so is matched literally.
			name = name.replaceAll("[’'\"&#%$¤|,;<>§²-]", "_");
			name = name.replace("°", "_");
			name = name.replace("]", "_");
			name = name.replace("[", "_");
			name = name.replace("!", "_");
			name = name.replace("(", "_");
			name = name.replace(")", "_");
			name = name.replace(" ", "_");
			name = name.replace(":", "_");
			name = name.replace("+", "_");
			name = name.replace("/", "_");
			name = name.replace("\\", "_");
			// Collapses runs of underscores left by the replacements, so "My File (1)" becomes
			// "My_File_1_".
			name = name.replaceAll("__+", "_");
			// Truncation happens before conversion, and conversion can lengthen the name ("œ"
			// becomes "oe"), so the result can exceed 50 characters.
			if(!keepname && name.length() > 50){
				name = name.substring(0, 50);
			}
			
			// Also lowercases, so "My_File_1_" becomes "my_file_1_".
			name	= reqConvertViToEn(name, false);
			
			if(!keepname){
				// A suffix from 0 to 9999 lowers the chance of a name clash; "My File (1).PDF"
				// might become "my_file_1__1234.PDF".
				long date = System.currentTimeMillis()%10000;
				fileName = (name + "_" + date).trim()+((ext.length() > 0)?"."+ext:"");
			}
			else fileName = name+((ext.length() > 0)?"."+ext:"");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// On the keepname path the name is not truncated, so long client names pass through at
		// full length.
		return fileName;
	}
	
	
	/**
	 * Prefers the first X-Forwarded-For entry and falls back to the socket's remote address when
	 * the header is absent or empty.
	 */
	public static String reqClientIP(HttpServletRequest request) {
        String xfHeader = request.getHeader("X-FORWARDED-FOR");
        if (xfHeader == null || xfHeader.isEmpty()){
            return request.getRemoteAddr();
        }
        // Not trimmed: a header "a , b" yields "a " with its trailing space.
        return xfHeader.split(",")[0];
    }
	
	/**
	 * Lowercases first, so the character classes below list only lowercase letters; toUpperCase
	 * applies to the converted result.
	 */
	public static String reqConvertViToEn(String str, boolean toUpperCase) {
		str	= str.toLowerCase();
		
		// "@" is mapped to "a" along with the accented vowels.
		str = str.replaceAll("[àáạảãâầấậẩẫăằắặẳẵα@]", "a");
		str = str.replaceAll("[β]", "b");
		str = str.replaceAll("[π]", "pi");
		str = str.replaceAll("[èéẹẻẽêềếệểễ]", "e");
		str = str.replaceAll("[ìíịỉĩ]", "i");
		str = str.replaceAll("[òóọỏõôồốộổỗơờớợởỡ]", "o");
		str = str.replaceAll("[ùúụủũưừứựửữ]", "u");
		str = str.replaceAll("[ỳýỵỷỹ]", "y");
		str = str.replaceAll("[đ]", "d");
		str = str.replaceAll("[ç]", "c");
		str = str.replaceAll("[œ]", "oe");
		// These unrelated symbols all become the two letters "nc".
		str = str.replaceAll("[γΣΩñß∞≈]", "nc");
		// Thêm quy tắc xóa dấu
		str = str.replaceAll("[\\u0300\\u0301\\u0303\\u0309\\u0323]", ""); 
		// Strips leftover combining marks, such as accents stored as separate code points, that
		// the precomposed classes above do not cover.
		str = str.replaceAll("[\\u02C6\\u0306\\u031B]", ""); // circumflex, breve and horn marks
		return toUpperCase?str.toUpperCase():str;
	}
	
	 // main method
    public static void main(String args[]) {
        // Prints the result of each converter on fixed sample text; nothing else calls it.
        String s = "Có con chim non đậu trên đặc tả không biết bao giờ";
        String t = reqConvertViToEn(s, false);
        System.out.println(t);
        
        String fname = "Capture d’écran 2024-06-18 () x : §! !154935 có con chim   non trên - cành cây cao  chót vót jdhskuhnkjn  ²²²²² # -- + <> !§+-.*°";
        fname = buildFileName(fname, true);
        
        System.out.println(fname);
    }
	
}
