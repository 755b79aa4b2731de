/*
 * Builds a preview image for a document object from a caller's JWT token. The token is decoded
 * into user details, and the document handler supplies the object's data rows. Each row's
 * Document_Id is then used to read an ICON blob from the DOC_CONTENTS table in the user's
 * transaction database. getPreviewImage drives the flow, getPreviewImageAgainstDocId substitutes a
 * one-byte placeholder for blank ids, and getVideoFrame performs the query.
 */
package ibase.webitm.utility;

import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.UserInfoBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocumentViewerServiceUtility extends RestAPIServiceUtility{

	/**
	 * Each pass of the id loop overwrites byteArray, so only the last id's bytes are returned. The
	 * result is null when no ids were parsed or when the data call threw.
	 */
	public byte[] getPreviewImage(String objName, String refId, String tokenIDfromHeader) {
		BaseLogger.log("3", null, null, " getPreviewImage method call: ");
		UserInfoBean userInfo = null;

		// This check always passes because userInfo was just set to null, so every call decodes
		// the token.
		if (userInfo == null) {

			APIUtility apiUtility=new APIUtility();
				userInfo=apiUtility.createUserInfoFromJWTToken(tokenIDfromHeader);

			BaseLogger.log("3", null, null, "USER_INFO created from TOKEN: ["+userInfo+"]");
		}

		DocumentHandlerServiceUtility documentHandlerServiceUtility = new DocumentHandlerServiceUtility();
		String responseData = null;
		String refCol = "";
		String dataFormat = "xml";
		byte[] byteArray =null;
		try
		{
			 // The data is requested with dataFormat "xml", yet below it is parsed as a JSON array
			 // of row objects.
			 responseData = new String(documentHandlerServiceUtility.documentGetData(objName, refId, refCol, dataFormat, tokenIDfromHeader));

				List<String> docIds = new ArrayList<String>();
				try {
					// If parsing fails partway, the ids already collected are kept and still
					// looked up below.
					JSONArray jsonArray = new JSONArray(responseData);
					BaseLogger.log("3", null, null, "jsonArray : ["+jsonArray+"]");
					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);
						// optString returns an empty string when the key is absent, and such ids
						// get the placeholder downstream.
						String docId = jsonObject.optString("Document_Id");

						docIds.add(docId);
						BaseLogger.log("3", null, null, "DocumentViewerServlet :: docIDs are : ["+docIds+"]");
					}

				} catch (JSONException e) {
					BaseLogger.log("3", null, null, "DocumentViewerServlet :: docIDs are : ["+docIds+"]");
					e.printStackTrace();
				}

				// the preview of the last document is returned
				for (String docId : docIds) {
					try {
						BaseLogger.log("3", null, null, "DocumentViewerServlet :: docID ["+docId+"]");
						 byteArray =  getPreviewImageAgainstDocId(docId,userInfo);
					} catch(Exception ex) {
						BaseLogger.log("3", null, null,	"Exception in DocumentViewerServlet :: handleDocument() : "+ex);
						ex.printStackTrace();
					}
				}
			 


		}catch (Exception e) {

			BaseLogger.log("3", null, null, "Exception :: " + e);

			e.printStackTrace();

		}
		BaseLogger.log("3", null, null, "responseData ==> " + responseData);

		return byteArray;
	}

	/**
	 * A null or blank id yields a one-byte array instead of a query, so callers get a non-null
	 * result unless an exception escapes getVideoFrame.
	 */
	private byte[] getPreviewImageAgainstDocId(String docId, UserInfoBean userInfo) {
		BaseLogger.log("3", null, null,"getPreviewImageAgainstDocId Service Called");
		byte[] byteArray = null;
	
			 try
				{
					BaseLogger.log("3", null, null,"DocumentViewerServlet :: handleDocument() : GET_VIDEO_FRAME : docID ["+docId+"]");
					if (docId != null && (!"".equals(docId.trim()))) {
						byteArray = getVideoFrame(docId, userInfo);
						byteArray = (byteArray == null) ? new byte[1] : byteArray;
						
					} else
					{
						byteArray = new byte[1];
					}
				
				}
				catch(Exception ex) {
					BaseLogger.log("3", null, null,"Exception in DocumentViewerServlet :: handleDocument() : "+ex);
					ex.printStackTrace();
				}
			BaseLogger.log("3", null, null,"byteArray:: "+byteArray);
		return byteArray;
	}

	/**
	 * Connects to the database named by the user's getTransDB() and takes only the first matching
	 * row. The one-byte starting array is returned unchanged when no row matches, the column is
	 * null or an exception occurs.
	 */
	private byte[] getVideoFrame(String docId, UserInfoBean userInfo) {
		BaseLogger.log("3", null, null,"getVideoFrame() Called");
			
			Connection conn = null;
			PreparedStatement st = null;
			ResultSet rs = null;
			InputStream inputStream = null;
			byte[] iconByteArray = new byte[1];
			BaseLogger.log("3", null, null," getVideoFrame method call: ");
			try	{
				String sql = "SELECT ICON FROM DOC_CONTENTS WHERE DOC_ID = ?";
				BaseLogger.log("3", userInfo, null,"DocumentViewerServlet :: getVideoFrame() : sql ["+sql+"]");


				// A null userInfo throws here; the catch below handles it and the placeholder is
				// returned.
				conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
				st = conn.prepareStatement(sql);
				st.setString(1, docId);
				rs = st.executeQuery();
				if(rs.next()){

					inputStream = rs.getBinaryStream(1);
					if(inputStream != null){
						int i;
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						// Copies the stream one byte at a time until read returns -1 at end of
						// stream.
						while(true){
							i = inputStream.read();
							if(i != -1)
								byteArrayOutputStream.write(i);
							else
								break;
						}
						iconByteArray = byteArrayOutputStream.toByteArray();
					}
				}

			} catch(Exception ex) {
				BaseLogger.log("3", userInfo, null,"Exception in DocumentViewerServlet :: getVideoFrame() : "+ex);
			}
			finally {
				try {
					if(conn != null)
						conn.close();
					if(st != null)
						st.close();
					if(rs != null)
						rs.close();
				} catch (Exception e) {
				}
			}

			return iconByteArray;
	
	}
	
}
