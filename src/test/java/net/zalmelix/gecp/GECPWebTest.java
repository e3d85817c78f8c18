/*
 * Checks the client's update check and usage report against an HTTP server on a loopback port. The
 * server records the path, raw query and User-Agent of each request in a queue and answers every
 * request with the current answer text; the gecp.webBase property points the client at it. One
 * GECP built in start is shared by both cases, and its private methods and one private field are
 * reached by reflection. Each case sets answer, triggers the call and polls the queue with a
 * timeout; the update case then also waits for the dialog and reads its HTML.
 */
package net.zalmelix.gecp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import com.sun.net.httpserver.HttpServer;

import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update check and the usage report against a local web service whose address is given by
 * the gecp.webBase property. Both are private steps of a running client, reached by reflection.
 */
class GECPWebTest {

	private static HttpServer server;
	/**
	 * Filled on the server's handler threads and drained by the tests; poll on this blocking queue
	 * can wait with a timeout.
	 */
	private static final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	/**
	 * Volatile because the test thread sets it while the server's handler threads read it.
	 */
	private static volatile String answer = "";
	private static GECP gecp;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the base
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v2/", exchange -> {
			requests.add(new String[] { exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
					exchange.getRequestHeaders().getFirst("User-Agent") });
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The body length is sent in the headers before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("gecp.webBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
		gecp = new GECP(new ArrayList<>());
	}

	@AfterAll
	static void stop() {
		server.stop(0);
		// Cleared so the property does not carry over into other test classes in the same JVM.
		System.clearProperty("gecp.webBase");
	}

	@Test
	void updateCheckSendsVersionAndShowsOnlyANewerVersion() throws Exception {
		answer = "{\"error\":false,\"update\":false}";
		call("checkUpdates");
		// poll returns null if no request arrives within 10 s.
		String[] request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull(request, "no update request");
		assertEquals("/v2/updates.php", request[0]);
		assertEquals("version=" + GECP.VERSION, request[1]);
		assertTrue(request[2].startsWith("GECP/" + GECP.VERSION + " ("), request[2]);
		// Waiting a second gives any dialog time to appear before checking that none did.
		Thread.sleep(1000);
		assertNull(dialog(), "dialog without an update");

		answer = "{\"error\":false,\"update\":true,\"version\":\"9.9\",\"link\":\"http://dl.example/gecp\",\"changes\":\"http://dl.example/changes\"}";
		call("checkUpdates");
		assertNotNull(requests.poll(10, TimeUnit.SECONDS));
		JDialog dialog = null;
		// Checks every 100 ms, for at most 50 tries or about 5 s, until a dialog shows.
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(100);
			dialog = dialog();
		}
		assertNotNull(dialog, "no dialog for an update");
		assertEquals("New Version", dialog.getTitle());
		JEditorPane pane = find(dialog, JEditorPane.class);
		HTMLDocument doc = (HTMLDocument) pane.getDocument();
		StringBuilder text = new StringBuilder(); // the shown text, a line break for each <br/>
		ElementIterator elements = new ElementIterator(doc);
		for (Element e = elements.next(); e != null; e = elements.next()) {
			if (e.isLeaf()) {
				// Leaf elements are text runs or BR tags; each BR becomes a newline, so the text
				// can be matched line by line.
				boolean br = e.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BR;
				text.append(br ? "\n" : doc.getText(e.getStartOffset(), e.getEndOffset() - e.getStartOffset()));
			}
		}
		assertTrue(text.toString().contains("available!\nYour current version is " + GECP.VERSION + "\nThe new version is 9.9\n\n"
				+ "You can download GECP at\nhttp://dl.example/gecp\n\nChanges can be viewed at\nhttp://dl.example/changes"), text.toString());
		List<String> links = new ArrayList<>();
		// Each A element's text is collected in document order, so the two links must show these
		// addresses in this order.
		for (HTMLDocument.Iterator it = doc.getIterator(HTML.Tag.A); it.isValid(); it.next()) {
			links.add(doc.getText(it.getStartOffset(), it.getEndOffset() - it.getStartOffset()));
		}
		assertEquals(List.of("http://dl.example/gecp", "http://dl.example/changes"), links);
		JDialog shown = dialog;
		// Disposed on the event thread so that this dialog is no longer showing for later calls to
		// dialog().
		SwingUtilities.invokeAndWait(shown::dispose);
	}

	@Test
	void usageReportWhenEnabledSendsTheBbsAndMarksItReported() throws Exception {
		// A BBS object never reported, whatever earlier runs left in the database.
		GECP.bbs = new BBS(BBSTable.readOrCreateBBS("usage.example", 2324).id, "usage.example", 2324);
		// Truncated to whole milliseconds so that a report time stored at that precision is not
		// judged earlier than the start.
		Instant start = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		Field version = GECP.class.getDeclaredField("GEVersion");
		version.setAccessible(true);
		// The game version is set directly on the private field and comes back as the version
		// parameter below.
		version.set(gecp, "GE 4.2");
		Method report = GECP.class.getDeclaredMethod("reportBBS", String.class);
		report.setAccessible(true);

		Config.current.usage = false;
		report.invoke(gecp, "Dread Pirate");
		// A one second wait with nothing queued shows that the disabled report sent no request.
		assertNull(requests.poll(1, TimeUnit.SECONDS), "report while disabled");

		Config.current.usage = true;
		report.invoke(gecp, "Dread Pirate");
		String[] request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull(request, "no usage report");
		assertEquals("/v2/usage.php", request[0]);
		// Spaces are form-encoded as plus signs, so GE 4.2 becomes GE+4.2 and Dread Pirate becomes
		// Dread+Pirate.
		assertEquals("host=usage.example&port=2324&version=GE+4.2&user=Dread+Pirate", request[1]);
		assertTrue(request[2].startsWith("GECP/"), request[2]);
		Instant reported = Instant.EPOCH;
		// The stored report time is polled every 100 ms for up to 5 s; EPOCH is only a starting
		// value earlier than any start time.
		for (int i = 0; i < 50 && reported.isBefore(start); i++) {
			Thread.sleep(100);
			reported = BBSTable.readBBS(GECP.bbs.id).getReported();
		}
		assertFalse(reported.isBefore(start), "not marked reported: " + reported);
	}

	/**
	 * Looks up a private no-argument method by name and invokes it on the shared client.
	 */
	private static Object call(String method) throws Exception {
		Method m = GECP.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(gecp);
	}

	/**
	 * Returns the first showing JDialog, or null if none is showing.
	 */
	private static JDialog dialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isShowing()) {
				return (JDialog) window;
			}
		}
		return null;
	}

	/**
	 * Searches the component tree depth first and returns the first component of the given type,
	 * or null.
	 */
	private static <T> T find(java.awt.Container container, Class<T> type) {
		for (java.awt.Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof java.awt.Container) {
				T found = find((java.awt.Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
