/*
 * STAND-IN, NOT THE REAL SERVICE: a tiny local web server that plays the maker's web service for
 * GECP's update check (updates.php) and usage report (usage.php), so both can run on this machine.
 *
 * It listens on 127.0.0.1 only, prints each request, answers the update check with JSON that
 * reports a newer version, and answers the usage report with 200.
 *
 * Run (JDK 17, no other library):  java stubs/WebStandIn.java --port 8080
 * Then start GECP with:            java -Dgecp.webBase=http://127.0.0.1:8080 -jar target/GECP.jar
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public class WebStandIn {

	static final String NEWER_VERSION = "2.2.0";

	public static void main(String[] args) throws IOException {
		int port = 8080;
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", WebStandIn::handle);
		server.start();
		System.out.println("Web stand-in listening on http://127.0.0.1:" + server.getAddress().getPort()
				+ "  (GECP: -Dgecp.webBase=http://127.0.0.1:" + server.getAddress().getPort() + ")");
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + ex.getRequestMethod() + " " + ex.getRequestURI()
				+ "  User-Agent: " + ex.getRequestHeaders().getFirst("User-Agent"));
		int status = 200;
		String type = "text/plain", body;
		if (path.endsWith("/updates.php")) {
			type = "application/json";
			String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
			body = "{\"error\":false,\"update\":true,\"version\":\"" + NEWER_VERSION + "\","
					+ "\"link\":\"" + base + "/download.html\",\"changes\":\"" + base + "/changes.html\"}";
		} else if (path.endsWith("/usage.php")) {
			body = "OK";
		} else if (path.endsWith(".html")) {
			type = "text/html";
			body = "<html><body><p>GECP " + NEWER_VERSION + " (web stand-in page).</p></body></html>";
		} else {
			status = 404;
			body = "Not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
