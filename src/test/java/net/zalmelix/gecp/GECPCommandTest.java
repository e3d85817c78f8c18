package net.zalmelix.gecp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/**
 * Lines typed into a running client and sent with Enter, through the key handlers that the
 * client's loop calls for each typed key, to a BBS played by a local socket.
 */
class GECPCommandTest {

	@Test
	void typedCargoCommandsLeaveAsGameCommandsWithOneCarriageReturnEach() throws Exception {
		GECP gecp = new GECP(new ArrayList<>());
		try (ServerSocket bbs = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			bbs.setSoTimeout(10_000);
			type(gecp, "telnet 127.0.0.1 " + bbs.getLocalPort());
			try (Socket client = bbs.accept()) {
				client.setSoTimeout(10_000);
				InputStream in = client.getInputStream();
				readLine(in); // the Enter of the telnet command

				type(gecp, "buy 1,500 men");
				assertEquals("buy 1500 men\r", readLine(in));
				type(gecp, "sell 1 gol", "jet 2 foo", "tra u 3 mis, tor", "tra d 4 dec");
				for (String command : new String[] { "sell 1 gol", "jettison 2 foo", "transfer up 3 mis",
						"transfer up 3 tor", "transfer down 4 dec" }) {
					assertEquals(command + "\r", readLine(in));
				}
				// a macro ending in ^M is sent at once, another one only joins the command entry
				handler("macro", String.class).invoke(gecp, "buy 2 spy^M");
				assertEquals("buy 2 spy\r", readLine(in));
				handler("macro", String.class).invoke(gecp, "buy 3 spy");
				client.setSoTimeout(500);
				assertThrows(SocketTimeoutException.class, () -> readLine(in));
			}
		} finally {
			handler("shutdown").invoke(gecp);
		}
	}

	/** Types the lines joined by Shift-Enter, then Enter. */
	private static void type(GECP gecp, String... lines) throws Exception {
		Method typed = handler("keybd_typed", KeyEvent.class);
		Canvas source = new Canvas();
		for (int i = 0; i < lines.length; i++) {
			for (char ch : lines[i].toCharArray()) {
				typed.invoke(gecp, new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
			}
			if (i < lines.length - 1) {
				handler("keybd_typed_shift", KeyEvent.class).invoke(gecp, new KeyEvent(source, KeyEvent.KEY_TYPED, 0,
						KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_UNDEFINED, '\n'));
			}
		}
		typed.invoke(gecp, new KeyEvent(source, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
	}

	private static Method handler(String name, Class<?>... params) throws NoSuchMethodException {
		Method method = GECP.class.getDeclaredMethod(name, params);
		method.setAccessible(true);
		return method;
	}

	/**
	 * Reads up to and including a carriage return, leaving out telnet negotiation and the NUL or
	 * line feed that telnet may put after a carriage return.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = LoopbackBbs.dataByte(in)) != '\r') {
			if (b < 0) {
				throw new IOException("closed after " + sb);
			} else if (b != 0 && b != '\n') {
				sb.append((char) b);
			}
		}
		return sb.append('\r').toString();
	}
}
