package ibase.utility;

/**
 * The signed-in user: login code, enterprise and the transaction database the user's data is in.
 */
public class UserInfoBean {
	private String loginCode = "";
	private String enterprise = "";
	private String transDB = "";

	public UserInfoBean(String loginCode, String enterprise, String transDB) {
		this.loginCode = loginCode;
		this.enterprise = enterprise;
		this.transDB = transDB;
	}

	public String getLoginCode() {
		return loginCode;
	}

	public String getEnterprise() {
		return enterprise;
	}

	public String getTransDB() {
		return transDB;
	}
}
