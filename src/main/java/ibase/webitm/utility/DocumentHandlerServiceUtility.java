package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentHandlerServiceUtility {

	/**
	 * Returns the UTF-8 text of a JSON array with one {"Document_Id": ...} per document linked to
	 * (objName, refId) in the token user's transaction database, ordered by DOC_ID. refCol and
	 * dataFormat are only logged.
	 */
	public byte[] documentGetData(String objName, String refId, String refCol, String dataFormat, String tokenIDfromHeader) throws Exception {
		UserInfoBean userInfo = new APIUtility().createUserInfoFromJWTToken(tokenIDfromHeader);
		BaseLogger.log("3", userInfo, null, "DocumentHandlerServiceUtility.documentGetData() objName = [" + objName + "] refId = [" + refId + "] refCol = [" + refCol + "] dataFormat = [" + dataFormat + "]");
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		JSONArray documents = new JSONArray();
		try {
			String sql = "SELECT DOC_ID FROM DOC_OBJ_LINK WHERE OBJ_NAME = ? AND REF_ID = ? ORDER BY DOC_ID";
			conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, objName);
			pstmt.setString(2, refId);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				documents.put(new JSONObject().put("Document_Id", rs.getString("DOC_ID")));
			}
		} finally {
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
			if (conn != null)
				conn.close();
		}
		return documents.toString().getBytes(StandardCharsets.UTF_8);
	}
}
