/*
 * Logs in to an external API whose settings come from the ENT_EXT_API_KEY table, then sends data
 * requests to that API using the credential the login returned. The constructor runs the login
 * once. It picks a configuration row that is in effect today, trying the user's enterprise scope
 * "E" first and the global scope "G" second. It posts that row's login parameters and stores
 * either a session id or an auth key value in instance fields. Both apiCallToPostData overloads
 * need one of those fields to be set; they build the Cookie and Authorization headers from them,
 * send the request, classify the reply and record it through APIUtility. Every failure is recorded
 * with status "F" and rethrown wrapped in ITMException.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class E12ExternalAPICall {
	/**
	 * Session id taken from the "SessionId" field of the login response and sent in the Cookie
	 * header of data calls. It stays empty when the login response has no such field.
	 */
	private String sessionID = "";
	/**
	 * Name of the login-response field that holds the bearer token. It is read from the
	 * "apiAuthKeyName" entry of the configured login parameters.
	 */
	private String apiAuthKeyName = "";
	/**
	 * Token read from the login response under apiAuthKeyName. Data calls require either this or
	 * sessionID to be non-blank, and when this one is present it is sent as a Bearer Authorization
	 * header.
	 */
	private String apiAuthKeyValue = "";

	/**
	 * Logs in as soon as the object is built, so a returned instance already holds its credential
	 * fields. A lookup, HTTP or parse failure comes out of the constructor as ITMException instead
	 * of leaving a half-ready object.
	 */
	public E12ExternalAPICall(String apiName, UserInfoBean userInfo) throws Exception {
		try {
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() apiName = [" + apiName + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() logincode = [" + userInfo.getLoginCode() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() transdb = [" + userInfo.getTransDB() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() enterprise = [" + userInfo.getEnterprise() + "]");
			callLoginApiAndSetSession(apiName, userInfo);
			// The session value is masked, so real credentials never reach the log.
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() sessionID = [****]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() apiAuthKeyName = [" + apiAuthKeyName + "]");
		} catch (Exception ex) {
			BaseLogger.log("0", userInfo, null, "E12ExternalAPICall.E12ExternalAPICall() Exception = [" + E12GenericUtility.getStackTrace(ex) + "]");
			throw new ITMException(ex);
		}
	}

	/**
	 * Gives both HTTP client builders the JVM's default SSLContext. It returns null only when the
	 * platform cannot supply a default context.
	 */
	static SSLContext defaultSSLContext() {

		// Platform default SSLContext
		try {
			return SSLContext.getDefault();
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}

	/**
	 * Finds the active configuration row, posts its login parameters, and fills sessionID or
	 * apiAuthKeyName/apiAuthKeyValue from the reply. The constructor ignores the returned body;
	 * callers rely only on the fields it sets.
	 */
	private String callLoginApiAndSetSession(String apiName, UserInfoBean userInfo) throws Exception {
		String responseStr = "";
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		PreparedStatement countpstmt = null;
		ResultSet countrs = null;

		APIUtility apiUtility = new APIUtility();

		String apiKey = "";
		String apiUrl = "";
		String apiProvider = "";
		String apiPurpose = "";
		String apiAuthType = "";
		String apiLoginParameter = "";
		String apiRespType = "";
		String apiType = "";
		String apiScope = "";

		String sql = "";
		String sysDate = "";

		try {

			// This connection is used only for the configuration lookups. The success path closes
			// it before the network call, and the finally block closes it if a lookup throws.
			connection = new ConnDriver().getConnectDB("Driver");

			// The same formatted string is bound to both EFF_FROM and VALID_UPTO. A row matches
			// when it is in effect on the current day; the DATE columns compare against this text.
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			LocalDateTime now = LocalDateTime.now();
			sysDate = dtf.format(now);

			// Counting first decides which scope to read. Enterprise-specific rows (scope "E" for
			// the user's enterprise) take precedence over global rows.
			sql = "SELECT COUNT(*) AS COUNT FROM ENT_EXT_API_KEY WHERE ENTERPRISE = ? AND API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO IS NULL OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, userInfo.getEnterprise());
			pstmt.setString(2, apiName);
			pstmt.setString(3, "E");
			pstmt.setString(4, sysDate);
			pstmt.setString(5, sysDate);
			rs = pstmt.executeQuery();

			// COUNT(*) always yields one row, so this branch runs on every successful query.
			if (rs.next()) {
				int count = rs.getInt("COUNT");
				BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() api count against enterprise = [" + count + "]");
				// When several rows match, only the first row returned is read, and the query has
				// no ORDER BY.
				if (count > 0) {
					sql = "SELECT * FROM ENT_EXT_API_KEY WHERE ENTERPRISE = ? AND API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO IS NULL OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
					preparedStatement = connection.prepareStatement(sql);
					preparedStatement.setString(1, userInfo.getEnterprise());
					preparedStatement.setString(2, apiName);
					preparedStatement.setString(3, "E");
					preparedStatement.setString(4, sysDate);
					preparedStatement.setString(5, sysDate);
					resultSet = preparedStatement.executeQuery();
					if (resultSet.next()) {
						apiKey = resultSet.getString("API_KEY");
						apiUrl = resultSet.getString("API_URL");
						apiProvider = resultSet.getString("API_PROVIDER");
						apiPurpose = resultSet.getString("API_PURPOSE");
						apiAuthType = resultSet.getString("API_AUTH_TYPE");
						apiLoginParameter = resultSet.getString("API_LOGIN_PARAMETER");
						apiRespType = resultSet.getString("API_RESP_TYPE");
						apiType = resultSet.getString("API_TYPE");
						apiScope = resultSet.getString("API_SCOPE");
					}
					// Each statement and result set is set to null right after closing, so the
					// finally block does not close it a second time.
					resultSet.close();
					resultSet = null;
					preparedStatement.close();
					preparedStatement = null;
				} else {
					// Global fallback: scope "G" rows are matched on API name and dates only,
					// whatever the enterprise.
					sql = "SELECT COUNT(*) AS COUNT FROM ENT_EXT_API_KEY WHERE API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO IS NULL OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
					countpstmt = connection.prepareStatement(sql);
					countpstmt.setString(1, apiName);
					countpstmt.setString(2, "G");
					countpstmt.setString(3, sysDate);
					countpstmt.setString(4, sysDate);
					countrs = countpstmt.executeQuery();
					if (countrs.next()) {
						count = countrs.getInt("COUNT");
						BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() api count against global = [" + count + "]");
						if (count > 0) {
							sql = "SELECT * FROM ENT_EXT_API_KEY WHERE API_NAME = ? AND API_SCOPE = ? AND EFF_FROM <= ? AND (VALID_UPTO IS NULL OR VALID_UPTO = '' OR VALID_UPTO >= ?)";
							preparedStatement = connection.prepareStatement(sql);
							preparedStatement.setString(1, apiName);
							preparedStatement.setString(2, "G");
							preparedStatement.setString(3, sysDate);
							preparedStatement.setString(4, sysDate);
							resultSet = preparedStatement.executeQuery();
							if (resultSet.next()) {
								apiKey = resultSet.getString("API_KEY");
								apiUrl = resultSet.getString("API_URL");
								apiProvider = resultSet.getString("API_PROVIDER");
								apiPurpose = resultSet.getString("API_PURPOSE");
								apiAuthType = resultSet.getString("API_AUTH_TYPE");
								apiLoginParameter = resultSet.getString("API_LOGIN_PARAMETER");
								apiRespType = resultSet.getString("API_RESP_TYPE");
								apiType = resultSet.getString("API_TYPE");
								apiScope = resultSet.getString("API_SCOPE");
							}
							resultSet.close();
							resultSet = null;
							preparedStatement.close();
							preparedStatement = null;
						} else {
							// No active row in either scope. An INVALIDKEY error string with an
							// updated description is thrown as the exception message; the outer
							// catch records it as "F" and wraps it.
							E12GenericUtility e12GenericUtility = new E12GenericUtility();
							String resultStr = e12GenericUtility.getErrorString("", "INVALIDKEY", userInfo.getLoginCode());

							String msg = "Valid OpenAI api key is not found against your enterprise " + userInfo.getEnterprise() + ".";

							resultStr = e12GenericUtility.updateXMLString("description", msg, resultStr, userInfo);

							BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() resultStr = [" + resultStr + "]");

							throw new Exception(resultStr);
						}
					}
					countrs.close();
					countrs = null;
					countpstmt.close();
					countpstmt = null;
				}
			}
			// All database resources are released here, before the HTTP call, so none are held
			// during the network wait.
			rs.close();
			rs = null;
			pstmt.close();
			pstmt = null;
			connection.close();
			connection = null;

			// apiAuthKeyName is removed from the parsed object, which the request below posts, so
			// the key name stays out of the body. An empty parameter string makes the JSONObject
			// constructor throw.
			JSONObject jsonObjectAPILoginParameter = new JSONObject(apiLoginParameter);
			// When the entry is absent, apiAuthKeyName keeps its initial value and only a
			// "SessionId" in the response can supply the credential.
			if (jsonObjectAPILoginParameter.has("apiAuthKeyName")) {
				apiAuthKeyName = jsonObjectAPILoginParameter.getString("apiAuthKeyName");
				BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiAuthKeyName : [" + apiAuthKeyName + "]");
				jsonObjectAPILoginParameter.remove("apiAuthKeyName");
			}

			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiName : [" + apiName + "]");
			// The key, the login parameters and the response body are masked in these logs.
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiKey : [****]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiUrl -->: [" + apiUrl + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiProvider : [" + apiProvider + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiPurpose : [" + apiPurpose + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiAuthType--> : [" + apiAuthType + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiLoginParameter : [****]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiRespType : [" + apiRespType + "]");

			BaseLogger.log("3", userInfo, null, "Value of Props : [" + System.getProperties() + "]");
			// The login request is a JSON POST whose body is the configured login parameters,
			// minus the removed key-name entry.
			HttpRequest request = HttpRequest.newBuilder()
					.uri(URI.create(apiUrl))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(jsonObjectAPILoginParameter.toString()))
					.build();

			// A new client is built for each call, with the default SSL context.
			HttpClient client = HttpClient.newBuilder()
					.sslContext(defaultSSLContext())
					.build();
			BaseLogger.log("3", userInfo, null, "Value of client : [" + client + "]");

			// send blocks until the reply arrives. Error HTTP statuses do not throw here; the
			// outcome is judged only from the body.
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() Response Status = [" + response.statusCode() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() Response Body = [****]");

			responseStr = response.body();
			// An empty body sets no credential. The constructor still succeeds, but every later
			// data call then throws "Invalid Session OR API authentication parameter not found!".
			if (responseStr != null && responseStr.trim().length() > 0) {
				JSONObject loginObject = new JSONObject(responseStr);
				// "SessionId" wins. When it is present, the auth-key field is not read even if the
				// response also contains it.
				if (loginObject.has("SessionId")) {
					sessionID = loginObject.getString("SessionId");
				} else if (loginObject.has(apiAuthKeyName)) {
					apiAuthKeyValue = loginObject.getString(apiAuthKeyName);
					BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() apiAuthKeyValue= [****]");
				}
				// The login log status is "E" when the body has an "error" key and "S" otherwise,
				// whether or not a credential was found.
				if(loginObject.has("error")) {
					System.out.print("inside if condition - callLoginApiAndSetSession method");
					apiUtility.writeApiCallLog(userInfo, responseStr, "E", "", "", "", apiName, apiUrl, apiScope, apiType, "", "");

				}
				else {
					System.out.print("inside else condition - callLoginApiAndSetSession method");
					apiUtility.writeApiCallLog(userInfo, responseStr, "S", "", "", "", apiName, apiUrl, apiScope, apiType, "", "");

				}
			}
		} catch (Exception e) {
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.callLoginApiAndSetSession() Exception = [" + E12GenericUtility.getStackTrace(e) + "]");
			// The shortened exception text is only logged. The call-log row gets the full stack
			// trace with status "F".
			responseStr = exceptionToString(e);
			BaseLogger.log("3", userInfo, null, "value of responseStr = [" + responseStr + "]");
			apiUtility.writeApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", "", apiName, apiUrl, apiScope, apiType, "", "");
			throw new ITMException(e);
		} finally {
			// After a normal run every handle is already null, so this block only releases what a
			// failing lookup left open.
			if (connection != null) {
				if (rs != null) {
					rs.close();
					rs = null;
				}

				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}

				if (preparedStatement != null) {
					preparedStatement.close();
					preparedStatement = null;
				}

				if (resultSet != null) {
					resultSet.close();
					resultSet = null;
				}

				if (countpstmt != null) {
					countpstmt.close();
					countpstmt = null;
				}

				if (countrs != null) {
					countrs.close();
					countrs = null;
				}

				if (connection != null) {
					connection.close();
					connection = null;
				}

			}
		}
		BaseLogger.log("3", userInfo, null, "value of responseStr is :: = [****]");
		return responseStr;
	}

	/**
	 * Builds a readable dump of class, message and stack frames. A message longer than 470
	 * characters is cut: for example, 500 characters become the first 467 plus "..." for exactly
	 * 470. A null message appears as "null", and a null exception returns a fixed notice.
	 */
	public static String exceptionToString(Exception e) {
		if (e == null) {
			return "No exception object provided";
		}

		String exceptionString = "Exception: " + e.getClass().getName() + "\n";
		String message = e.getMessage();

		if (message != null && message.length() > 470) {
			message = message.substring(0, 467) + "...";
		}
		exceptionString += "Message: " + message + "\n";

		exceptionString += "StackTrace:\n";
		for (StackTraceElement element : e.getStackTrace()) {
			exceptionString += "\t" + element.toString() + "\n";
		}

		return exceptionString;
	}	

	/**
	 * Sends jsonData to apiUrl with the logged-in credential and records the outcome. jsonData
	 * must be non-null even for GET and DELETE, because its text is written to the call log.
	 */
	public String apiCallToPostData(String apiName, String apiUrl, String apiType, String apiScope, String refID, String refSer, String requestMethod, JSONObject jsonData, UserInfoBean userInfo, String apiLogTranId) throws Exception {
		String responseStr = "";
		APIUtility apiUtility = new APIUtility();
		try {
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiName = [" + apiName + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiUrl = [" + apiUrl + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiType = [" + apiType + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiScope = [" + apiScope + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() refID = [" + refID + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() refSer = [" + refSer + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() requestMethod = [" + requestMethod + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiLogTranId = [" + apiLogTranId + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() logincode = [" + userInfo.getLoginCode() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() transdb = [" + userInfo.getTransDB() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() enterprise = [" + userInfo.getEnterprise() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() jsonData = [" + jsonData + "]");

			// Either credential is enough. The check stops the request before any network traffic
			// if the login produced neither.
			if ((sessionID == null || sessionID.trim().length() == 0) && (apiAuthKeyValue == null || apiAuthKeyValue.trim().length() == 0)) {
				throw new Exception("Invalid Session OR API authentication parameter not found!");
			}

			// When checkNull yields an empty string for the method, the request defaults to POST.
			if ("".equalsIgnoreCase(E12GenericUtility.checkNull(requestMethod))) {
				requestMethod = "POST";
			}

			// The cookie is always attached and carries sessionID as it stands, even when only the
			// bearer token was obtained.
			String sesStr = "B1SESSION=" + sessionID + "; ROUTEID";
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
					.uri(URI.create(apiUrl))
					.header("Content-Type", "application/json")
					.header("Cookie", sesStr);
			// When both credentials exist, the cookie and the Bearer header are both sent.
			if (apiAuthKeyValue != null && apiAuthKeyValue.trim().length() != 0) {
				BaseLogger.log("3", null, null, "Inside apiCallToPostData authorizationKey [****]");
				requestBuilder.header("Authorization", "Bearer " + apiAuthKeyValue);
			}
			HttpRequest request;
			// Method names match case-sensitively: "post" falls through to the
			// IllegalArgumentException, which the catch below records as "F". GET and DELETE send
			// no body.
			if (requestMethod.equals("POST")) {
				request = requestBuilder.POST(HttpRequest.BodyPublishers.ofString(jsonData.toString())).build();
			} else if (requestMethod.equals("GET")) {
				request = requestBuilder.GET().build();
			} else if (requestMethod.equals("PUT")) {
				request = requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(jsonData.toString())).build();
			} else if (requestMethod.equals("DELETE")) {
				request = requestBuilder.DELETE().build();
			} else if (requestMethod.equals("PATCH")) {
				request = requestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(jsonData.toString())).build();
			} else {
				throw new IllegalArgumentException("Unsupported HTTP method: " + requestMethod);
			}

			HttpClient client = HttpClient.newBuilder()
					.sslContext(defaultSSLContext())
					.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() Response Status = [" + response.statusCode() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() Response Body = [" + response.body() + "]");

			responseStr = response.body();
			// Classification example: {"errorCode":"000"} gives S, {"errorCode":"101"} gives E,
			// {"error":"x"} gives E, and {"data":1} or an empty body gives S. A body that is not a
			// JSON object makes JSONObject throw, so the call is logged as "F".
			String callStatus = "S";
			if (responseStr != null && responseStr.trim().length() > 0) {
				JSONObject responseObject = new JSONObject(responseStr);

				if (responseObject.has("errorCode")) {
					System.out.print("Inside errorcode condition");
					String errorCode = responseObject.optString("errorCode", "");
					if (errorCode.equals("000")) {
						System.out.print("Inside if condition- errorcode=000");
						callStatus = "S";
					}
					else {
						System.out.print("Inside Else condition - errorcode other than 000");
						callStatus = "E";
					}
				}
				else if (responseObject.has("error")) {
					System.out.print("Inside else if - if object is error");
					callStatus = "E";
				}
			}
			// A blank apiLogTranId creates a new call-log row. Otherwise the existing row with
			// that id is updated, which lets a caller pre-create the entry.
			if ("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId))) {
				apiUtility.writeApiCallLog(userInfo, responseStr, callStatus, "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer);
			} else {
				apiUtility.updateApiCallLog(userInfo, responseStr, callStatus, "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "E12ExternalAPICall.apiCallToPostData() Exception = [" + E12GenericUtility.getStackTrace(e) + "]");
			// Failures follow the same write-or-update choice as successes, so a pre-created log
			// row receives the stack trace under status "F".
			if ("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId))) {
				apiUtility.writeApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer);
			}
			else {
				apiUtility.updateApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", jsonData.toString(), apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
			throw new ITMException(e);
		}
		return responseStr;
	}

	/**
	 * Same flow as the JSONObject overload, but the body is the given text sent unchanged, and its
	 * content type is chosen from its shape.
	 */
	public String apiCallToPostData(String apiName, String apiUrl, String apiType, String apiScope, String refID, String refSer, String requestMethod, String data, UserInfoBean userInfo, String apiLogTranId) throws Exception {
		String responseStr = "";
		APIUtility apiUtility = new APIUtility();
		try {
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiName = [" + apiName + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiUrl = [" + apiUrl + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiType = [" + apiType + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiScope = [" + apiScope + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() refID = [" + refID + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() refSer = [" + refSer + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() requestMethod = [" + requestMethod + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() apiLogTranId = [" + apiLogTranId + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() logincode = [" + userInfo.getLoginCode() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() transdb = [" + userInfo.getTransDB() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() enterprise = [" + userInfo.getEnterprise() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() data = [" + data + "]");

			if ((sessionID == null || sessionID.trim().length() == 0) && (apiAuthKeyValue == null || apiAuthKeyValue.trim().length() == 0)) {
				throw new Exception("Invalid Session OR API authentication parameter not found!");
			}

			if ("".equalsIgnoreCase(E12GenericUtility.checkNull(requestMethod))) {
				requestMethod = "POST";
			}

			String sesStr = "B1SESSION=" + sessionID + "; ROUTEID";
			String contentTypeValue = "application/json";
			// Shape test example: " <order/> " trims to text that starts with "<" and ends with
			// ">", so it goes as application/xml, while "{\"a\":1}" stays application/json.
			if (isXML(data)) {
				contentTypeValue = "application/xml";
			}
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
					.uri(URI.create(apiUrl))
					.header("Content-Type", contentTypeValue)
					.header("Cookie", sesStr);
			if (apiAuthKeyValue != null && apiAuthKeyValue.trim().length() != 0) {
				BaseLogger.log("3", null, null, "Inside apiCallToPostData authorizationKey [****]");
				requestBuilder.header("Authorization", "Bearer " + apiAuthKeyValue);
			}
			HttpRequest request;
			if (requestMethod.equals("POST")) {
				request = requestBuilder.POST(HttpRequest.BodyPublishers.ofString(data)).build();
			} else if (requestMethod.equals("GET")) {
				request = requestBuilder.GET().build();
			} else if (requestMethod.equals("PUT")) {
				request = requestBuilder.PUT(HttpRequest.BodyPublishers.ofString(data)).build();
			} else if (requestMethod.equals("DELETE")) {
				request = requestBuilder.DELETE().build();
			} else if (requestMethod.equals("PATCH")) {
				request = requestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofString(data)).build();
			} else {
				throw new IllegalArgumentException("Unsupported HTTP method: " + requestMethod);
			}

			HttpClient client = HttpClient.newBuilder()
					.sslContext(defaultSSLContext())
					.build();

			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() Response Status = [" + response.statusCode() + "]");
			BaseLogger.log("3", userInfo, null, "E12ExternalAPICall.apiCallToPostData() Response Body = [" + response.body() + "]");

			responseStr = response.body();
			String callStatus = "S";
			// The reply is parsed as JSON even when the request was XML, so an XML reply throws
			// here and the call is logged as "F".
			if (responseStr != null && responseStr.trim().length() > 0) {
				JSONObject responseObject = new JSONObject(responseStr);

				if (responseObject.has("errorCode")) {
					System.out.print("Inside errorcode condition");
					String errorCode = responseObject.optString("errorCode", "");
					if (errorCode.equals("000")) {
						System.out.print("Inside if condition- errorcode=000");
						callStatus = "S";
					}
					else {
						System.out.print("Inside Else condition - errorcode other than 000");
						callStatus = "E";
					}
				}
				else if (responseObject.has("error")) {
					System.out.print("Inside else if - if object is error");
					callStatus = "E";
				}
			}
			// Here the raw data string is logged as the request, not a JSON rendering.
			if ("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId))) {
				apiUtility.writeApiCallLog(userInfo, responseStr, callStatus, "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer);
			} else {
				apiUtility.updateApiCallLog(userInfo, responseStr, callStatus, "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null, "E12ExternalAPICall.apiCallToPostData() Exception = [" + E12GenericUtility.getStackTrace(e) + "]");
			if ("".equalsIgnoreCase(E12GenericUtility.checkNull(apiLogTranId))) {
				apiUtility.writeApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer);
			}
			else {
				apiUtility.updateApiCallLog(userInfo, E12GenericUtility.getStackTrace(e), "F", "", "", data, apiName, apiUrl, apiScope, apiType, refID, refSer, apiLogTranId);
			}
			throw new ITMException(e);
		}
		return responseStr;
	}

	/**
	 * Looks only at the first and last non-blank characters and does not parse the content. A null
	 * input throws NullPointerException from trim, which the caller's catch records as "F".
	 */
	private boolean isXML(String input) {
		if (input.trim().startsWith("<") && input.trim().endsWith(">")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when the text parses as a single JSON object; arrays, plain text and null
	 * give false.
	 */
	private boolean isJSON(String input) {
		try {
			new JSONObject(input);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
