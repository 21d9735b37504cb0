/*
 * Drives API directly with Spring's mock requests and responses. start registers a mock servlet
 * context, the public services scanned from target/test-classes and one private EchoService under
 * the name Secret. The tests cover public and private dispatch, the session lifecycle and idle
 * timeout, uploads that keep the file name, asynchronous dispatch and the typed parameter readers.
 * Tests that change the idle timeout or the async mode put them back in a finally block, because
 * those settings last beyond a single test.
 */
package com.daldaria.test;

import static org.junit.jupiter.api.Assertions.*;

import com.daldaria.api.def.DefAPI;
import com.daldaria.api.main.API;
import com.daldaria.test.sv.EchoService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.multipart.MultipartFile;

class ApiTest {
	/**
	 * Set by the callback in the public dispatch test, to prove that the callback ran with the
	 * request's sv_name.
	 */
	static String called;

	@BeforeAll
	static void start() {
		MockServletContext ctx = new MockServletContext();
		ctx.addInitParameter("appName", "testapp");
		ctx.addInitParameter("comName", "testcom");
		ctx.addInitParameter("authorName", "tester");
		API.doSetServletContext(ctx);
		API.doLoadWebServiceFrom(API.SV_TYPE_PUBLIC, "target/test-classes", "com/daldaria/test/sv", false);
		// Registered by hand under a mixed-case name; the private test reaches it as secret.
		API.doAddSVClass(API.SV_TYPE_PRIVATE, "Secret", new EchoService());
	}

	/**
	 * Each request names the service and carries sv_name hello and x=7, which the echo answer is
	 * checked against.
	 */
	static MockHttpServletRequest req(String svClass) {
		MockHttpServletRequest r = new MockHttpServletRequest();
		r.addParameter("sv_class", svClass);
		r.addParameter("sv_name", "hello");
		r.addParameter("x", "7");
		return r;
	}

	@Test
	void loadsAndDispatchesPublicService() throws Exception {
		// The service registered from its class file as EchoService is found as echoservice, but
		// only under the public type.
		assertNotNull(API.reqSVClass(API.SV_TYPE_PUBLIC, "echoservice"));
		assertNull(API.reqSVClass(API.SV_TYPE_PRIVATE, "echoservice"));
		MockHttpServletResponse res = new MockHttpServletResponse();
		API.doService(API.SV_TYPE_PUBLIC, req("EchoService"), res, (q, s, json) -> called = (String) json.get("sv_name"));
		assertTrue(res.getContentAsString().contains("\"x\":\"7\""));
		// The answer must also hold userIP, which is not one of the request's parameters.
		assertTrue(res.getContentAsString().contains("userIP"));
		assertEquals("hello", called);
		res = new MockHttpServletResponse();
		API.doService(API.SV_TYPE_PUBLIC, req("nothing"), res, null);
		// An unknown service name gives the generic API error body.
		assertEquals(DefAPI.API_MSG_ERR_API, res.getContentAsString());
	}

	@Test
	void privateServiceNeedsValidSession() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// With no session checked on the request, the private dispatch answers with the
		// authentication error.
		API.doService(API.SV_TYPE_PRIVATE, req("secret"), res, null);
		assertEquals(DefAPI.API_MSG_ERR_AUTHEN, res.getContentAsString());

		long sid = API.reqSessionId(true);
		assertTrue(sid > 0);
		API.reqPutNewSession(sid, new MockHttpServletRequest(), "bob");
		MockHttpServletRequest r = req("secret");
		// The check runs on the very request object that is dispatched next, which must then
		// answer with bob as userInfo.
		assertTrue(API.canBeValideSession(r, String.valueOf(sid)));
		res = new MockHttpServletResponse();
		API.doService(API.SV_TYPE_PRIVATE, r, res, (q, s, j) -> { });
		assertTrue(res.getContentAsString().contains("\"userInfo\":\"bob\""));

		assertEquals("bob", API.reqRemoveUserAccessInfo(sid).reqUserProfile());
		// Once removed, the same id is refused.
		assertFalse(API.canBeValideSession(req("secret"), sid));
		// A non-numeric id removes nothing.
		assertNull(API.reqRemoveUserAccessInfo("abc"));
	}

	@Test
	void idleSessionIsRefused() throws Exception {
		// A 50 ms idle limit and a 120 ms sleep leave the session stale before the check.
		API.doSetUserAccessMaxTimeOut(50);
		try {
			long sid = API.reqSessionId(true);
			API.reqPutNewSession(sid, new MockHttpServletRequest(), "ann");
			Thread.sleep(120);
			assertFalse(API.canBeValideSession(new MockHttpServletRequest(), sid));
		} finally {
			// Restores the 30-minute default so that sessions in later tests do not expire.
			API.doSetUserAccessMaxTimeOut(30 * 60 * 1000);
		}
	}

	@Test
	void uploadKeepsNameAndExtension(@TempDir Path dir) throws Exception {
		MultipartFile[] files = { new MockMultipartFile("f", "my report.pdf", "application/pdf", new byte[] { 1, 2 }) };
		MockHttpServletResponse res = new MockHttpServletResponse();
		java.util.Map<String, Object> params = new java.util.HashMap<>();
		params.put("sv_class", "echoservice");
		// With keepname set to 1, the answer and the stored file must use the original name with
		// its space turned into an underscore.
		params.put("keepname", "1");
		API.doServiceUpload(API.SV_TYPE_PUBLIC, new MockHttpServletRequest(), res, files, params, dir.toString(), (q, s, j) -> { });
		assertTrue(res.getContentAsString().contains("my_report.pdf"), res.getContentAsString());
		// The upload lands one folder down; the test takes the first entry listed in the temporary
		// folder.
		File day = dir.toFile().listFiles()[0];
		assertTrue(new File(day, "my_report.pdf").exists());
		res = new MockHttpServletResponse();
		API.doServiceUpload(API.SV_TYPE_PUBLIC, new MockHttpServletRequest(), res, files, params, dir.toString(), (q, s, j) -> { });
		// A second upload of the same name into the same place must give the generic error.
		assertEquals(DefAPI.API_MSG_ERR_API, res.getContentAsString());
	}

	@Test
	void asyncRequestIsServed() throws Exception {
		// Before async mode is switched on, the async call must throw ServletException.
		assertThrows(javax.servlet.ServletException.class, () -> API.doGetAsync(null, req("x"), new MockHttpServletResponse(), "x", null));
		API.doActivateModeAsynchro(true);
		try {
			CountDownLatch done = new CountDownLatch(1);
			MockHttpServletRequest r = req("EchoService");
			r.setAsyncSupported(true);
			MockHttpServletResponse res = new MockHttpServletResponse();
			API.doGetAsync((q, s, j) -> done.countDown(), r, res, "EchoService", "/up");
			assertTrue(done.await(5, TimeUnit.SECONDS));
			// Polls up to about one second (50 × 20 ms) for the async context to complete after
			// the callback has fired.
			for (int i = 0; i < 50 && r.getAsyncContext() != null && r.isAsyncStarted(); i++) Thread.sleep(20);
			assertFalse(r.isAsyncStarted());
			// The last argument comes back as uploadPath, with the slash escaped as \/ by the JSON
			// writer.
			assertTrue(res.getContentAsString().contains("\"uploadPath\":\"\\/up\""), res.getContentAsString());
		} finally {
			// Switched back off so that later tests see the mode as it was before.
			API.doActivateModeAsynchro(false);
		}
	}

	@Test
	void readersAndTypedMaps() throws Exception {
		MockHttpServletRequest r = new MockHttpServletRequest();
		r.addParameter("n", "12");
		r.addParameter("bad", "x1");
		r.addParameter("d", "2024-05-06");
		r.addParameter("j", "{\"a\":1}");
		assertEquals(12, API.reqParamInt(r, "n"));
		// x1 is not an integer, so the reader gives null; the Long reader with default 5 gives 5.
		assertNull(API.reqParamInt(r, "bad"));
		assertEquals(5L, API.reqParamLong(r, "bad", 5L));
		assertNotNull(API.reqParamDate(r, "d"));
		// json-simple parses whole numbers as Long, hence 1L.
		assertEquals(1L, API.reqParamJson(r, "j").get("a"));
		// n asked as Long gives 12L, and bad is dropped rather than stored as null.
		assertEquals(Collections.singletonMap("n", 12L), API.reqMapParams(r, "n", Long.class, "bad", Integer.class));
		assertEquals(Collections.singletonMap("n", 3.5), API.reqMapParams("{\"n\":3.5}", "n", Double.class));
		// Malformed JSON text throws instead of giving an empty map.
		assertThrows(Exception.class, () -> API.reqMapParams("{bad", "n", Double.class));
	}
}
