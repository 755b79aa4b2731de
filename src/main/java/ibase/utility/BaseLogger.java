package ibase.utility;

public class BaseLogger {

	/**
	 * Writes the level ("0" error, "3" detail), the user's login code when given, and the message
	 * to standard error. The third argument is not used.
	 */
	public static void log(String level, UserInfoBean userInfo, Object source, String message) {
		String user = (userInfo == null) ? "" : " [" + userInfo.getLoginCode() + "]";
		System.err.println("[" + level + "]" + user + " " + message);
	}
}
