package net.zalmelix.gecp;

import static net.zalmelix.gecp.LoopbackBbs.field;
import static net.zalmelix.gecp.LoopbackBbs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.ui.InputWindow;

import org.junit.jupiter.api.Test;

/**
 * The session with a BBS as the user runs it: connecting and disconnecting, the command entry
 * keys, the radio and exit keys, and copy and paste with the mouse, the keys and the menu.
 */
class GECPSessionTest {

	private static final int CTRL_SHIFT = InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK;

	@Test
	void telnetRecordsTheBbsShowsItsColoursAndDisconnectOrAClosedPortLeaveItOffline() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			BBS stored = BBSTable.readBBS(GECP.bbs.id);
			assertEquals("127.0.0.1", stored.host);
			assertEquals(bbs.server.getLocalPort(), stored.port);
			waitFor(() -> bbs.screenText(0, 32).contains("Online"), "online indicator");

			bbs.send("\u001b[31mRed\u001b[0m Plain\r\n");
			waitFor(() -> bbs.screenText(32, 57).contains("Red Plain"), "the BBS's text");
			int at = bbs.screenText(0, 60).indexOf("Red Plain");
			byte[] fg = (byte[]) field(bbs.screen.readScreen(), "fg");
			int cell = at / 81 * 80 + at % 81;
			assertEquals(4, fg[cell]); // CGA red
			assertNotEquals(4, fg[cell + 4]);

			bbs.type("disconnect\n");
			waitFor(() -> bbs.screenText(32, 57).contains("*** Disconnected ***"), "Disconnected");
			assertTrue(bbs.screenText(0, 32).contains("Offline"));

			int closed;
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				closed = free.getLocalPort();
			}
			bbs.type("telnet 127.0.0.1 " + closed + "\n");
			waitFor(() -> bbs.screenText(32, 57).contains("*** Connection FAILED"), "Connection FAILED");
			assertTrue(bbs.screenText(0, 32).contains("Offline"));
			bbs.type("telnet 127.0.0.1 99999\n"); // a mistyped port
			waitFor(() -> bbs.screenText(32, 57).contains("*** Connection FAILED: port out of range"), "bad port FAILED");
		}
	}

	@Test
	void theBbsClosingShowsDisconnectedAfterItsLastTextAndGoesOffline() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			waitFor(() -> bbs.screenText(0, 32).contains("Online"), "online indicator");
			bbs.send("Your ship is parked.\r\n".repeat(40) + "Goodbye, Commander.\r\n");
			bbs.hangUp();
			waitFor(() -> bbs.screenText(32, 57).contains("*** Disconnected ***"), "Disconnected");
			String text = bbs.screenText(32, 57);
			assertTrue(text.indexOf("Goodbye, Commander.") >= 0
					&& text.indexOf("Goodbye, Commander.") < text.indexOf("*** Disconnected ***"), text);
			assertTrue(bbs.screenText(0, 32).contains("Offline"));
		}
	}

	@Test
	void commandEntryKeysEditRepeatAndSendTheLineOtherTextUnchanged() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			bbs.type("Hail,  all! (1+2)*3 = 9; 'ok'\n");
			bbs.expect("Hail,  all! (1+2)*3 = 9; 'ok'");

			// Escape clears, Tab adds 4 spaces, Shift-Tab takes 4 back, Backspace one character
			bbs.type("junk\u001bsay\t\t");
			bbs.key(InputEvent.SHIFT_DOWN_MASK, '\t');
			bbs.type("hix\b");
			bbs.key(InputEvent.SHIFT_DOWN_MASK, '\n');
			bbs.type("\n");
			bbs.expect("say    hi");
			bbs.alt('b'); // the last command ends in ^M, so it is sent again at once
			bbs.expect("say    hi");

			bbs.type("rep");
			bbs.alt('\n'); // sent without a carriage return
			bbs.type(" sys\n");
			bbs.expect("rep sys");
		}
	}

	@Test
	void altYYellsOnTheChosenChannelAndAltXYExits() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			bbs.alt('y');
			bbs.type("bhello\n");
			bbs.expect("send B hello");
			bbs.alt('y');
			bbs.type("hi\n"); // not a channel: channel A, and the letter starts the message
			bbs.expect("send A hi");

			bbs.alt('x');
			bbs.type("n"); // not Y: the client keeps running
			bbs.alt('y');
			bbs.type("cok\n");
			bbs.expect("send C ok");
			bbs.alt('x');
			bbs.type("y");
			bbs.loop.join(10_000);
			assertFalse(bbs.loop.isAlive());
		}
	}

	@Test
	void closingTheWindowEndsTheClient() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			Window frame = SwingUtilities.getWindowAncestor(bbs.screen.getComponent());
			WindowEvent closing = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
			SwingUtilities.invokeAndWait(() -> {
				for (WindowListener listener : frame.getWindowListeners()) {
					listener.windowClosing(closing);
				}
			});
			bbs.loop.join(10_000);
			assertFalse(bbs.loop.isAlive());
		}
	}

	/** With no BBS yet, then aboard with the location reported but not yet the course. */
	@Test
	void beforeTheCourseIsKnownABearingLockIsRefusedAndARouteWaitsForIt() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			BBS connected = GECP.bbs;
			GECP.bbs = null; // as before the first telnet
			bbs.alt('a');
			bbs.type("b45\n"); // no prompt: the digits are a command of their own
			bbs.expect("45");
			GECP.bbs = connected;
			bbs.send(GECPGameTrackingTest.WELCOME);
			bbs.expect("rep sys");
			bbs.send("Galactic Pos. Xsect:2 Ysect:-3\r\nSector Pos. X:2500 Y:7500\r\n");
			waitFor(() -> bbs.ship().getLocation() != null, "location reported");
			bbs.alt('a');
			bbs.type("b45\n");
			bbs.type("route 1 4,-3\n");
			waitFor(() -> bbs.ship().onAutopilot(), "route set");
			bbs.send(GECPGameTrackingTest.DATASCAN);
			waitFor(() -> new Course(0.5, 83).equals(bbs.ship().getDesiredCourse()), "turn toward 4,-3");
		}
	}

	@Test
	void mouseSelectionIsCopiedAndPastedWithTheKeysAndTheMenuWhichAlsoSizesTheText() throws Exception {
		try (LoopbackBbs bbs = new LoopbackBbs()) {
			bbs.send("radio check\r\n");
			waitFor(() -> bbs.screenText(32, 57).contains("radio check"), "the BBS's text");
			int at = bbs.screenText(0, 60).indexOf("radio check");
			JComponent c = bbs.screen.getComponent();
			int cw = c.getWidth() / 80;
			int ch = c.getHeight() / 60;
			int x = at % 81 * cw + 1;
			int y = at / 81 * ch + 1;
			MouseEvent press = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1,
					false, MouseEvent.BUTTON1);
			MouseEvent drag = new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
					x + 10 * cw, y, 0, false, MouseEvent.NOBUTTON);
			for (MouseListener l : c.getMouseListeners()) {
				l.mousePressed(press);
			}
			for (MouseMotionListener l : c.getMouseMotionListeners()) {
				l.mouseDragged(drag);
			}

			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new StringSelection("other"), null);
			bbs.key(CTRL_SHIFT, '\u0003');
			waitFor(() -> clip(clipboard).equals("radio check"), "Ctrl-Shift-C copy");
			InputWindow input = (InputWindow) field(bbs.gecp, "inputWin");
			bbs.key(CTRL_SHIFT, '\u0016');
			waitFor(() -> input.getCommand().equals("radio check"), "Ctrl-Shift-V paste");
			bbs.type("\n");
			bbs.expect("radio check");

			JPopupMenu menu = c.getComponentPopupMenu();
			clipboard.setContents(new StringSelection("other"), null);
			SwingUtilities.invokeAndWait(((JMenuItem) menu.getComponent(0))::doClick); // Copy
			assertEquals("radio check", clip(clipboard));
			SwingUtilities.invokeAndWait(((JMenuItem) menu.getComponent(1))::doClick); // Paste
			waitFor(() -> input.getCommand().equals("radio check"), "menu paste");
			bbs.type("\n");
			bbs.expect("radio check");

			int width = c.getPreferredSize().width;
			JMenu sizes = (JMenu) menu.getComponent(3);
			SwingUtilities.invokeAndWait(sizes.getItem(sizes.getItemCount() - 1)::doClick); // the largest
			assertTrue(c.getPreferredSize().width > width);
		}
	}

	private static String clip(Clipboard clipboard) {
		try {
			return (String) clipboard.getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return "";
		}
	}
}
