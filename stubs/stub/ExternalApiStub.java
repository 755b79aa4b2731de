/*
 * STAND-IN for the external HTTP API that the ENT_EXT_API_KEY rows point at; not the real service.
 * JDK HTTP server on 127.0.0.1, with the org.json library that the utility library uses.
 *   POST /login with "user" and "password" in its JSON body: {"SessionId": a new id, "received": the body's keys}
 *   POST /token with them: {"access_token": a new token, "received": the body's keys}
 *   either login without them: {"error": ...}
 *   anything else: with the cookie B1SESSION=<an id it issued> or "Authorization: Bearer <a token it issued>"
 *   {"errorCode": "000", "method", "contentType", "body": what it received}; otherwise an errorCode "401" and a message.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stub.ExternalApiStub -Dexec.args=PORT
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExternalApiStub {
	private final Set<String> sessionIds = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	/** Starts a stand-in on 127.0.0.1 at the port (0: any free one); each keeps its own sessions. */
	public static HttpServer start(int port) throws IOException {
		ExternalApiStub stub = new ExternalApiStub();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("External API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject();
		int status = 200;
		if ("POST".equals(method) && ("/login".equals(path) || "/token".equals(path))) {
			JSONObject login = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
			if (login.optString("user").isEmpty() || login.optString("password").isEmpty()) {
				status = 400;
				answer.put("error", "a login needs user and password");
			} else if ("/login".equals(path)) {
				answer.put("SessionId", issue(sessionIds));
			} else {
				answer.put("access_token", issue(tokens));
			}
			answer.put("received", login.keySet());
		} else if (isIssued(exchange)) {
			answer.put("errorCode", "000");
			answer.put("method", method);
			answer.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
			answer.put("body", body);
		} else {
			status = 401;
			answer.put("errorCode", "401");
			answer.put("message", "no session or token that this API issued");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String issue(Set<String> issued) {
		String value = UUID.randomUUID().toString();
		issued.add(value);
		return value;
	}

	private boolean isIssued(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Bearer ") && tokens.contains(authorization.substring(7))) {
			return true;
		}
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String part : cookie.split(";")) {
				part = part.trim();
				if (part.startsWith("B1SESSION=") && sessionIds.contains(part.substring(10))) {
					return true;
				}
			}
		}
		return false;
	}
}
