/*
 * Checks getPreviewImage against rows the test writes itself into TRANSDB. Before each test the
 * TEST_ links and contents are deleted and inserted again. The token is signed like a real sign-in
 * for that same database, so the utility reads exactly these rows.
 */
package ibase.webitm.utility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ibase.system.config.ConnDriver;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import stub.SignInStub;

class DocumentViewerServiceUtilityTest {
	private static final String TOKEN = SignInStub.token("tester", "ENT1", "TRANSDB");

	@BeforeEach
	void linkDocuments() throws Exception {
		Connection conn = new ConnDriver().getConnectDB("TRANSDB");
		try {
			Statement st = conn.createStatement();
			st.executeUpdate("DELETE FROM DOC_OBJ_LINK WHERE OBJ_NAME = 'TEST_OBJ'");
			st.executeUpdate("DELETE FROM DOC_CONTENTS WHERE DOC_ID LIKE 'TEST_DOC%'");
			// TEST_DOC2 is inserted before TEST_DOC1, so the first test can tell DOC_ID order
			// apart from insertion order; TEST_DOC3 gets no contents row.
			st.executeUpdate("INSERT INTO DOC_OBJ_LINK VALUES ('TEST_OBJ', 'R1', 'TEST_DOC2'), ('TEST_OBJ', 'R1', 'TEST_DOC1'), ('TEST_OBJ', 'R2', 'TEST_DOC3')");
			st.executeUpdate("INSERT INTO DOC_CONTENTS VALUES ('TEST_DOC1', X'010203'), ('TEST_DOC2', X'0405')");
		} finally {
			conn.close();
		}
	}

	@Test
	void previewIsTheIconOfTheLastLinkedDocument() {
		// Expects {4, 5}, the contents of TEST_DOC2, which is last in DOC_ID order.
		assertArrayEquals(new byte[] { 4, 5 }, new DocumentViewerServiceUtility().getPreviewImage("TEST_OBJ", "R1", TOKEN));
	}

	@Test
	void noDocumentGivesNullAndADocumentWithoutContentsOneByte() {
		assertNull(new DocumentViewerServiceUtility().getPreviewImage("TEST_OBJ", "R9", TOKEN));
		// R2 links only TEST_DOC3, which has no contents, yet a single zero byte is expected
		// rather than null.
		assertArrayEquals(new byte[1], new DocumentViewerServiceUtility().getPreviewImage("TEST_OBJ", "R2", TOKEN));
	}

	@Test
	void tokenSignedWithAnotherSecretIsRefused() {
		// Relies on jwt.secret differing from this string, so that the signature check throws.
		String token = JWT.create().withClaim("loginCode", "tester").withClaim("transDB", "TRANSDB").sign(Algorithm.HMAC256("another-secret"));
		assertThrows(JWTVerificationException.class, () -> new DocumentViewerServiceUtility().getPreviewImage("TEST_OBJ", "R1", token));
	}
}
