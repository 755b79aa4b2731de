/*
 * What a caller of the library writes. All input comes from the arguments:
 *   preview TOKEN OBJ_NAME REF_ID OUT_FILE
 *   api TOKEN API_NAME API_URL API_TYPE API_SCOPE REF_ID REF_SER METHOD DATA [API_LOG_TRAN_ID]
 * DATA that is a JSON object goes through the JSONObject form of apiCallToPostData, any other
 * text through the String form.
 */
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.APIUtility;
import ibase.webitm.utility.DocumentViewerServiceUtility;
import ibase.webitm.utility.E12ExternalAPICall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilityExample {

	public static void main(String[] args) {
		try {
			if ("preview".equals(args[0])) {
				byte[] icon = new DocumentViewerServiceUtility().getPreviewImage(args[2], args[3], args[1]);
				if (icon == null) {
					System.out.println("no document is linked to " + args[2] + " " + args[3]);
					return;
				}
				Files.write(Paths.get(args[4]), icon);
				System.out.println(icon.length + " bytes written to " + args[4]);
			} else {
				UserInfoBean userInfo = new APIUtility().createUserInfoFromJWTToken(args[1]);
				E12ExternalAPICall apiCall = new E12ExternalAPICall(args[2], userInfo);
				String apiLogTranId = (args.length > 10) ? args[10] : "";
				JSONObject jsonData = null;
				try {
					jsonData = new JSONObject(args[9]);
				} catch (JSONException e) {
				}
				String response;
				if (jsonData != null) {
					response = apiCall.apiCallToPostData(args[2], args[3], args[4], args[5], args[6], args[7], args[8], jsonData, userInfo, apiLogTranId);
				} else {
					response = apiCall.apiCallToPostData(args[2], args[3], args[4], args[5], args[6], args[7], args[8], args[9], userInfo, apiLogTranId);
				}
				System.out.println(response);
			}
		} catch (Exception e) {
			System.out.println(E12ExternalAPICall.exceptionToString(e));
		}
	}
}
