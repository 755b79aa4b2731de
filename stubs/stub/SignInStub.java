/*
 * STAND-IN for the sign-in service; not the real service. It prints the JWT token a caller would
 * get, carrying loginCode, enterprise and transDB, signed with jwt.secret of utility.properties.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=stub.SignInStub -Dexec.args="LOGIN_CODE ENTERPRISE TRANS_DB"
 */
package stub;

import ibase.system.config.ConnDriver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

public class SignInStub {

	public static String token(String loginCode, String enterprise, String transDB) {
		return JWT.create().withClaim("loginCode", loginCode).withClaim("enterprise", enterprise).withClaim("transDB", transDB).sign(Algorithm.HMAC256(ConnDriver.getSetting("jwt.secret")));
	}

	public static void main(String[] args) {
		System.out.println(token(args[0], args[1], args[2]));
	}
}
