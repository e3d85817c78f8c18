package net.zalmelix.gecp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.zalmelix.gecp.obj.Ship;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.JScreenWindowState;

/**
 * A GECP started as the program starts it, with begin() on its own thread, that joins a BBS played
 * by the test on a loopback socket through its own "telnet" command. Keys go in through the
 * screen's key listener, the way the window delivers them.
 */
public final class LoopbackBbs implements AutoCloseable {

	private static final long TIMEOUT_MS = 10_000;

	final GECP gecp;
	final JScreen screen;
	final ServerSocket server;
	private final Socket socket;
	private final OutputStream out;
	final Thread loop;
	final BlockingQueue<String> commands = new LinkedBlockingQueue<>();

	LoopbackBbs() throws Exception {
		// Unless a test set it, the update check at start goes to a closed local port, not the web.
		if (System.getProperty("gecp.webBase") == null) {
			System.setProperty("gecp.webBase", "http://127.0.0.1:9");
		}
		gecp = new GECP(new ArrayList<>());
		screen = (JScreen) field(gecp, "screen");
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout((int) TIMEOUT_MS);
		loop = new Thread(() -> {
			try {
				gecp.begin();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, "gecp-begin");
		loop.start();
		type("telnet 127.0.0.1 " + server.getLocalPort() + "\n");
		socket = server.accept();
		out = socket.getOutputStream();
		Thread reader = new Thread(this::readCommands, "bbs-reader");
		reader.setDaemon(true);
		reader.start();
		expect(""); // the carriage return of the typed telnet command
	}

	/** Sends text to the client as the BBS. */
	void send(String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Closes the connection from the BBS's side. */
	void hangUp() throws IOException {
		socket.close();
	}

	void key(int modifiers, char ch) {
		key(screen, modifiers, ch);
	}

	private static void key(JScreen screen, int modifiers, char ch) {
		KeyEvent event = new KeyEvent(screen.getComponent(), KeyEvent.KEY_TYPED, System.currentTimeMillis(),
				modifiers, KeyEvent.VK_UNDEFINED, ch);
		for (KeyListener listener : screen.getComponent().getKeyListeners()) {
			listener.keyTyped(event);
		}
	}

	/** A press of a key that types nothing, as the screen's key listener gets it. */
	void press(int modifiers, int keyCode) {
		KeyEvent event = pressed(modifiers, keyCode);
		for (KeyListener listener : screen.getComponent().getKeyListeners()) {
			listener.keyPressed(event);
		}
	}

	KeyEvent pressed(int modifiers, int keyCode) {
		return new KeyEvent(screen.getComponent(), KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode,
				KeyEvent.CHAR_UNDEFINED);
	}

	void type(String keys) {
		type(screen, keys);
	}

	/** Types each character into the screen, as its key listener gets it. */
	public static void type(JScreen screen, String keys) {
		for (char ch : keys.toCharArray()) {
			key(screen, 0, ch);
		}
	}

	void alt(char ch) {
		key(InputEvent.ALT_DOWN_MASK, ch);
	}

	void ctrl(char ch) {
		key(InputEvent.CTRL_DOWN_MASK, ch);
	}

	/** Sends the game's welcome and waits for the client's opening scan, report and data requests. */
	void board() throws Exception {
		send(GECPGameTrackingTest.WELCOME);
		expect("sca ra 9", "rep sys", "data qazwsx scan", "data qazwsx report", "data qazwsx sector");
	}

	/**
	 * Waits for each command in turn. Commands the client sends on its own (the 5 s scan refresh,
	 * data requests and course changes) are skipped; any other command fails the test.
	 */
	void expect(String... expected) throws InterruptedException {
		for (String command : expected) {
			List<String> skipped = new ArrayList<>();
			long end = System.currentTimeMillis() + TIMEOUT_MS;
			while (true) {
				String got = commands.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (got == null) {
					fail("no command " + show(command) + ", skipped " + show(skipped));
				}
				if (got.equals(command)) {
					break;
				}
				if (!got.matches("data qazwsx .*|sca (ra \\d|se|lo)|(imp|war|rot) .*")) {
					assertEquals(show(command), show(got), "after " + show(skipped));
				}
				skipped.add(got);
			}
		}
	}

	/** Drops the commands left over from an earlier case, after a short pause for late ones. */
	void clear() throws InterruptedException {
		Thread.sleep(300);
		commands.clear();
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	Ship ship() {
		return (Ship) field(gecp, "ship");
	}

	/**
	 * Rows top to bottom of the whole 80x60 screen, read while holding the screen's lock so the
	 * client cannot change windows in between.
	 */
	String screenText(int fromRow, int toRow) {
		synchronized (screen) {
			JScreenWindowState state = screen.saveWindowState();
			try {
				screen.setWindow(0, 0, 80, 60);
				StringBuilder sb = new StringBuilder();
				for (int y = fromRow; y < toRow; y++) {
					for (int x = 0; x < 80; x++) {
						sb.append(screen.getWindowCellChar(x, y));
					}
					sb.append('\n');
				}
				return sb.toString();
			} finally {
				screen.restoreWindowState(state);
			}
		}
	}

	/** Reads a private field, for state the client shows nowhere else. */
	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Exits as the user does, with Alt-X and Y, and waits for the client's loop to end. */
	@Override
	public void close() throws Exception {
		alt('x');
		type("y");
		loop.join(TIMEOUT_MS);
		socket.close();
		server.close();
	}

	/**
	 * Queues each command the client sends, up to its carriage return. Telnet negotiation and the
	 * line feed or NUL after a carriage return are left out; a bare control character (a Ctrl key
	 * while the controls are locked) is queued on its own.
	 */
	private void readCommands() {
		try {
			InputStream in = socket.getInputStream();
			StringBuilder sb = new StringBuilder();
			int b;
			while ((b = dataByte(in)) >= 0) {
				if (b == '\r') {
					commands.add(sb.toString());
					sb.setLength(0);
				} else if (b > 0 && b < 0x20 && b != '\n') {
					commands.add(String.valueOf((char) b));
				} else if (b >= 0x20) {
					sb.append((char) b);
				}
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** The next byte that is not telnet negotiation, or -1 at the end of the stream. */
	static int dataByte(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) == 0xFF) {
			int command = in.read();
			if (command == 0xFA) {
				while (!(in.read() == 0xFF && in.read() == 0xF0)) {
					// skip the subnegotiation
				}
			} else if (command >= 0xFB) {
				in.read();
			}
		}
		return b;
	}

	private static String show(Object text) {
		return String.valueOf(text).replace("\r", "\\r").replace("\n", "\\n").replace("\u0001", "^A")
				.replace("\u0002", "^B");
	}
}
