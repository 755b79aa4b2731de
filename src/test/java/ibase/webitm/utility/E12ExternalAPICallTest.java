package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stub.ExternalApiStub;

class E12ExternalAPICallTest {
	private static final UserInfoBean USER = new UserInfoBean("tester", "ENT1", "TRANSDB");
	private static final String SESSION_LOGIN = "{\"user\":\"u1\",\"password\":\"p1\"}";
	private static final String TOKEN_LOGIN = "{\"user\":\"u1\",\"password\":\"p1\",\"apiAuthKeyName\":\"access_token\"}";
	private static HttpServer api;
	private static String url;

	@BeforeAll
	static void startApi() throws Exception {
		api = ExternalApiStub.start(0);
		url = "http://127.0.0.1:" + api.getAddress().getPort();
	}

	@AfterAll
	static void stopApi() {
		api.stop(0);
	}

	@BeforeEach
	void clean() throws Exception {
		update("Driver", "DELETE FROM ENT_EXT_API_KEY WHERE API_NAME LIKE 'TEST_%'");
		update("TRANSDB", "DELETE FROM API_CALL_LOG WHERE API_NAME LIKE 'TEST_%'");
	}

	@Test
	void enterpriseRowWinsAndItsSessionGoesOutAsCookie() throws Exception {
		// Both rows are in effect today, one for ENT1 with scope E and one for ANY with scope G;
		// the test expects the enterprise row to be used.
		key("ENT1", "TEST_ENT", "E", "/login", SESSION_LOGIN, -1, 1);
		key("ANY", "TEST_ENT", "G", "/token", TOKEN_LOGIN, -1, null);
		PrintStream err = System.err;
		ByteArrayOutputStream logged = new ByteArrayOutputStream();
		// Standard error is captured during the constructor only, to check that neither the
		// password nor the session id is written there.
		System.setErr(new PrintStream(logged, true));
		E12ExternalAPICall call;
		try {
			call = new E12ExternalAPICall("TEST_ENT", USER);
		} finally {
			System.setErr(err);
		}
		List<String[]> log = log("TEST_ENT");
		assertEquals("S", log.get(0)[1]);
		assertEquals("E", log.get(0)[2]);
		assertFalse(logged.toString().contains("\"p1\""), "password logged");
		// The session id is read from the RESPONSE column of the login row, so it is stored there
		// while being kept out of standard error.
		assertFalse(logged.toString().contains(new JSONObject(log.get(0)[3]).getString("SessionId")), "session id logged");

		JSONObject answer = new JSONObject(call.apiCallToPostData("TEST_ENT", url + "/orders", "REST", "E", "R1", "S1", "", new JSONObject("{\"qty\":2}"), USER, ""));
		assertEquals("000", answer.getString("errorCode"));
		assertEquals("POST", answer.getString("method"));
		assertEquals("{\"qty\":2}", answer.getString("body"));
		log = log("TEST_ENT");
		assertEquals(2, log.size());
		assertEquals("S", log.get(1)[1]);

		// Passing the second row's TRAN_ID rewrites that row: the count stays 2 and its REQUEST
		// becomes the new body.
		call.apiCallToPostData("TEST_ENT", url + "/orders", "REST", "E", "R1", "S1", "PUT", new JSONObject("{\"qty\":3}"), USER, log.get(1)[0]);
		log = log("TEST_ENT");
		assertEquals(2, log.size());
		assertEquals("{\"qty\":3}", log.get(1)[4]);
	}

	@Test
	void globalRowIsUsedWhenNoEnterpriseRowIsInEffect() throws Exception {
		// The first ENT1 row ended yesterday and the second starts tomorrow, so only the ANY row
		// with scope G is in effect.
		key("ENT1", "TEST_GLOBAL", "E", "/login", SESSION_LOGIN, -10, -1);
		key("ENT1", "TEST_GLOBAL", "E", "/login", SESSION_LOGIN, 1, null);
		key("ANY", "TEST_GLOBAL", "G", "/token", TOKEN_LOGIN, -1, null);
		E12ExternalAPICall call = new E12ExternalAPICall("TEST_GLOBAL", USER);
		String[] login = log("TEST_GLOBAL").get(0);
		assertEquals("G", login[2]);
		// Only user and password reach the login; apiAuthKeyName is not sent.
		assertEquals(Set.of("user", "password"), new HashSet<Object>(new JSONObject(login[3]).getJSONArray("received").toList()));

		JSONObject answer = new JSONObject(call.apiCallToPostData("TEST_GLOBAL", url + "/orders", "REST", "G", "", "", "GET", new JSONObject(), USER, ""));
		assertEquals("000", answer.getString("errorCode"));
		assertEquals("GET", answer.getString("method"));
	}

	@Test
	void noKeyInEffectGivesInvalidKeyError() throws Exception {
		// With only an expired row, the constructor is expected to throw the INVALIDKEY error XML
		// naming the enterprise, and still to log the attempt as F.
		key("ENT1", "TEST_NOKEY", "E", "/login", SESSION_LOGIN, -10, -1);
		ITMException ex = assertThrows(ITMException.class, () -> new E12ExternalAPICall("TEST_NOKEY", USER));
		assertTrue(ex.getMessage().contains("id=\"INVALIDKEY\""), ex.getMessage());
		assertTrue(ex.getMessage().contains("<description>Valid OpenAI api key is not found against your enterprise ENT1.</description>"), ex.getMessage());
		assertEquals("F", log("TEST_NOKEY").get(0)[1]);
	}

	@Test
	void callStatusComesFromTheReply() throws Exception {
		key("ENT1", "TEST_STATUS", "E", "/login", SESSION_LOGIN, -1, null);
		E12ExternalAPICall call = new E12ExternalAPICall("TEST_STATUS", USER);
		call.apiCallToPostData("TEST_STATUS", url + "/login", "REST", "E", "", "", "POST", new JSONObject(), USER, "");
		HttpServer otherApi = ExternalApiStub.start(0);
		try {
			String answer = call.apiCallToPostData("TEST_STATUS", "http://127.0.0.1:" + otherApi.getAddress().getPort() + "/orders", "REST", "E", "", "", "POST", new JSONObject(), USER, "");
			assertEquals("401", new JSONObject(answer).getString("errorCode"));
		} finally {
			otherApi.stop(0);
		}
		// A lowercase method is expected to throw and to be logged F.
		assertThrows(ITMException.class, () -> call.apiCallToPostData("TEST_STATUS", url + "/orders", "REST", "E", "", "", "post", new JSONObject(), USER, ""));
		List<String> statuses = new ArrayList<String>();
		for (String[] row : log("TEST_STATUS")) {
			statuses.add(row[1]);
		}
		assertEquals(List.of("S", "E", "E", "F"), statuses);

		// This login asks for id_token, which /token never returns, so construction succeeds but
		// the first call throws the session message.
		key("ENT1", "TEST_NOSESSION", "E", "/token", SESSION_LOGIN.replace("}", ",\"apiAuthKeyName\":\"id_token\"}"), -1, null);
		E12ExternalAPICall noSession = new E12ExternalAPICall("TEST_NOSESSION", USER);
		ITMException ex = assertThrows(ITMException.class, () -> noSession.apiCallToPostData("TEST_NOSESSION", url + "/orders", "REST", "E", "", "", "POST", new JSONObject(), USER, ""));
		assertEquals("Invalid Session OR API authentication parameter not found!", ex.getMessage());
	}

	@Test
	void xmlTextGoesAsApplicationXml() throws Exception {
		key("ENT1", "TEST_XML", "E", "/login", SESSION_LOGIN, -1, null);
		E12ExternalAPICall call = new E12ExternalAPICall("TEST_XML", USER);
		// Leading and trailing spaces must survive: both the received body and the logged REQUEST
		// are compared to the untrimmed text.
		String xml = " <order><qty>2</qty></order> ";
		JSONObject answer = new JSONObject(call.apiCallToPostData("TEST_XML", url + "/orders", "REST", "E", "", "", "PUT", xml, USER, ""));
		assertEquals("application/xml", answer.getString("contentType"));
		assertEquals("PUT", answer.getString("method"));
		assertEquals(xml, answer.getString("body"));
		assertEquals(xml, log("TEST_XML").get(1)[4]);
	}

	@Test
	void exceptionSummaryCutsALongMessage() {
		String summary = E12ExternalAPICall.exceptionToString(new IllegalStateException("x".repeat(500)));
		// 500 characters are cut to 467 followed by ..., so the message line holds 470 characters.
		assertTrue(summary.startsWith("Exception: java.lang.IllegalStateException\nMessage: " + "x".repeat(467) + "...\nStackTrace:\n\t"), summary);
	}

	private static void key(String enterprise, String apiName, String scope, String path, String loginParameter, int effFromDays, Integer validUptoDays) throws Exception {
		Connection conn = new ConnDriver().getConnectDB("Driver");
		try {
			PreparedStatement pstmt = conn.prepareStatement("INSERT INTO ENT_EXT_API_KEY (ENTERPRISE, API_NAME, API_SCOPE, EFF_FROM, VALID_UPTO, API_KEY, API_URL, API_LOGIN_PARAMETER, API_TYPE) VALUES (?, ?, ?, ?, ?, 'key', ?, ?, 'REST')");
			pstmt.setString(1, enterprise);
			pstmt.setString(2, apiName);
			pstmt.setString(3, scope);
			// Dates are relative to today: effFromDays -1 started yesterday, and validUptoDays
			// null stores NULL, giving an open-ended row.
			pstmt.setDate(4, Date.valueOf(LocalDate.now().plusDays(effFromDays)));
			pstmt.setDate(5, validUptoDays == null ? null : Date.valueOf(LocalDate.now().plusDays(validUptoDays)));
			pstmt.setString(6, url + path);
			pstmt.setString(7, loginParameter);
			pstmt.executeUpdate();
		} finally {
			conn.close();
		}
	}

	/** The API_CALL_LOG rows of the API in order: TRAN_ID, CALL_STATUS, API_SCOPE, RESPONSE, REQUEST. */
	private static List<String[]> log(String apiName) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		Connection conn = new ConnDriver().getConnectDB("TRANSDB");
		try {
			// The tests read get(0) as the constructor's login, so they rely on TRAN_ID growing
			// with each insert.
			PreparedStatement pstmt = conn.prepareStatement("SELECT TRAN_ID, CALL_STATUS, API_SCOPE, RESPONSE, REQUEST FROM API_CALL_LOG WHERE API_NAME = ? ORDER BY TRAN_ID");
			pstmt.setString(1, apiName);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				rows.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) });
			}
		} finally {
			conn.close();
		}
		return rows;
	}

	private static void update(String dbName, String sql) throws Exception {
		Connection conn = new ConnDriver().getConnectDB(dbName);
		try {
			conn.createStatement().executeUpdate(sql);
		} finally {
			conn.close();
		}
	}
}
