/*
 * Turns a signed JWT into the user bean and keeps API_CALL_LOG in that user's transaction
 * database, one row per external API call. writeApiCallLog inserts a row and hands back its
 * generated TRAN_ID. A caller that passes this id to updateApiCallLog later rewrites the same row
 * instead of adding another. Both methods share setLogValues, so their SQL must list the same
 * thirteen columns in the same order. Both log a failure and swallow it, so it never reaches the
 * caller.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

public class APIUtility {

	/**
	 * Verifies the token's HMAC signature with the secret of the settings and builds the user from
	 * its claims loginCode, enterprise and transDB. A token that fails verification throws
	 * JWTVerificationException.
	 */
	public UserInfoBean createUserInfoFromJWTToken(String token) {
		// Only the signature is checked here; the claims are not required, and the transDB claim
		// chooses the database that every later connection for this user goes to.
		DecodedJWT decodedJWT = JWT.require(Algorithm.HMAC256(ConnDriver.getSetting("jwt.secret"))).build().verify(token);
		return new UserInfoBean(decodedJWT.getClaim("loginCode").asString(), decodedJWT.getClaim("enterprise").asString(), decodedJWT.getClaim("transDB").asString());
	}

	/**
	 * Inserts a row into API_CALL_LOG of the user's transaction database and returns its TRAN_ID,
	 * or "" when the row could not be written. A failure is only logged.
	 */
	public String writeApiCallLog(UserInfoBean userInfo, String response, String callStatus, String param4, String param5, String request, String apiName, String apiUrl, String apiScope, String apiType, String refId, String refSer) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String tranId = "";
		try {
			// There are thirteen placeholders; CALL_TIME comes from the database clock, not from
			// Java.
			String sql = "INSERT INTO API_CALL_LOG (LOGIN_CODE, ENTERPRISE, RESPONSE, CALL_STATUS, PARAM4, PARAM5, REQUEST, API_NAME, API_URL, API_SCOPE, API_TYPE, REF_ID, REF_SER, CALL_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, NOW())";
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			// Asking for generated keys is what lets TRAN_ID, which the database fills, be read
			// back below.
			pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			// The argument order must follow the column order: response goes to place 3,
			// callStatus to 4, and so on up to refSer in 13.
			setLogValues(pstmt, userInfo, response, callStatus, param4, param5, request, apiName, apiUrl, apiScope, apiType, refId, refSer);
			pstmt.executeUpdate();
			rs = pstmt.getGeneratedKeys();
			// When the driver returns no key, tranId stays empty even though the row was written.
			if (rs.next()) {
				tranId = rs.getString(1);
			}
			BaseLogger.log("3", userInfo, null, "APIUtility.writeApiCallLog() tranId = [" + tranId + "]");
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "APIUtility.writeApiCallLog() Exception = [" + E12GenericUtility.getStackTrace(e) + "]");
		} finally {
			close(conn, pstmt, rs);
		}
		return tranId;
	}

	/**
	 * Writes the same columns as writeApiCallLog on the API_CALL_LOG row with that TRAN_ID. A
	 * failure is only logged.
	 */
	public void updateApiCallLog(UserInfoBean userInfo, String response, String callStatus, String param4, String param5, String request, String apiName, String apiUrl, String apiScope, String apiType, String refId, String refSer, String apiLogTranId) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			String sql = "UPDATE API_CALL_LOG SET LOGIN_CODE = ?, ENTERPRISE = ?, RESPONSE = ?, CALL_STATUS = ?, PARAM4 = ?, PARAM5 = ?, REQUEST = ?, API_NAME = ?, API_URL = ?, API_SCOPE = ?, API_TYPE = ?, REF_ID = ?, REF_SER = ?, CALL_TIME = NOW() WHERE TRAN_ID = ?";
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = conn.prepareStatement(sql);
			setLogValues(pstmt, userInfo, response, callStatus, param4, param5, request, apiName, apiUrl, apiScope, apiType, refId, refSer);
			pstmt.setString(14, apiLogTranId);
			// A TRAN_ID that matches no row updates nothing and inserts nothing; the resulting
			// count of 0 only shows up in the log.
			int count = pstmt.executeUpdate();
			BaseLogger.log("3", userInfo, null, "APIUtility.updateApiCallLog() tranId = [" + apiLogTranId + "] rows updated = [" + count + "]");
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "APIUtility.updateApiCallLog() Exception = [" + E12GenericUtility.getStackTrace(e) + "]");
		} finally {
			close(conn, pstmt, null);
		}
	}

	/**
	 * Places 1 and 2 are the user's login code and enterprise, and value i goes to place i + 3, so
	 * the callers' eleven values fill places 3 to 13.
	 */
	private void setLogValues(PreparedStatement pstmt, UserInfoBean userInfo, String... values) throws Exception {
		pstmt.setString(1, userInfo.getLoginCode());
		pstmt.setString(2, userInfo.getEnterprise());
		for (int i = 0; i < values.length; i++) {
			pstmt.setString(i + 3, values[i]);
		}
	}

	/**
	 * Closes in the reverse order of opening and skips null arguments, since updateApiCallLog
	 * passes no result set.
	 */
	private void close(Connection conn, PreparedStatement pstmt, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
	}
}
