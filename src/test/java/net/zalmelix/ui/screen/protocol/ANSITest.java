/*
 * Drives a real JScreen window through the ANSI text protocol and checks the outcome by reading
 * state back: painted pixel colours, the characters in window cells, the window's colour and
 * attribute state, and the replies the protocol hands to its callback. One window is opened for
 * the whole class and shared by every test. reset() runs before each test and puts the window, the
 * colours, the screen contents and the reply list back to a known state.
 */
package net.zalmelix.ui.screen.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.color.CGAColor;
import net.zalmelix.ui.screen.mode.IBMScreenMode;

class ANSITest {

	/**
	 * Each reply the protocol sends back, such as a cursor position report, is appended here;
	 * reset() clears it before every test.
	 */
	private static final List<String> responses = new CopyOnWriteArrayList<>();
	private static JScreen screen;

	@BeforeAll
	static void open() {
		screen = JScreen.createJScreenWindow("test", IBMScreenMode.VGA_80x60, "ANSITest");
		screen.setTextProtocol(new ANSI(screen, new CGAANSIColor(), responses::add));
		screen.hideCursor();
	}

	@AfterAll
	static void close() {
		screen.close();
	}

	@BeforeEach
	void reset() {
		// Restores the full 80x60 window and grey on black, so a test that narrowed the window or
		// changed colours does not affect the next one.
		screen.setWindow(0, 0, 80, 60);
		screen.setTextColors(7, 0);
		screen.clearScreen();
		responses.clear();
	}

	/**
	 * The colour drawn at the centre of a screen cell.
	 */
	private static Color drawn(int x, int y) throws Exception {
		// Paints the component into an off-screen image on the event thread and samples the pixel
		// at the centre of the given screen cell (screen, not window, coordinates); for example, a
		// 640x480 component gives 8x8 cells, and cell (1, 10) is read at pixel (12, 84).
		JComponent c = screen.getComponent();
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
		int cw = c.getWidth() / 80;
		int ch = c.getHeight() / 60;
		return new Color(img.getRGB(x * cw + cw / 2, y * ch + ch / 2));
	}

	@Test
	void colourSequencesLandInTheRightCells() throws Exception {
		screen.setWindow(0, 10, 80, 20);
		// Traced against the asserts: 31 (red) shows as CGA 4, bold then brightens it to 12, 44
		// (blue) background is CGA 1, 0 returns to 7, and 46/33 give cyan 3 and yellow 6; 3;5H is
		// window row 3, column 5, which is screen cell (4, 12).
		screen.print("\033[31m█\033[1m█\033[22;44m \033[0m█\033[5;46;33m \033[25m\033[3;5H█");
		assertEquals(CGAColor.PALETTE.get(4), drawn(0, 10));
		assertEquals(CGAColor.PALETTE.get(12), drawn(1, 10));
		assertEquals(CGAColor.PALETTE.get(1), drawn(2, 10));
		assertEquals(CGAColor.PALETTE.get(7), drawn(3, 10));
		assertEquals(CGAColor.PALETTE.get(3), drawn(4, 10));
		assertEquals(CGAColor.PALETTE.get(6), drawn(4, 12));
		// 25 clears only blinking, so the 33 foreground and 46 background set earlier are still in
		// force here.
		assertEquals(6, screen.saveWindowState().fgColor);
		assertEquals(3, screen.saveWindowState().bgColor);
		screen.print("\033[5;1m");
		assertEquals(List.of(Attr.BOLD, Attr.BLINKING), List.copyOf(screen.saveWindowState().attrs));
		screen.print("\033[m");
		assertEquals(7, screen.saveWindowState().fgColor);
		assertEquals(0, screen.saveWindowState().bgColor);
		assertEquals(List.of(), List.copyOf(screen.saveWindowState().attrs));
	}

	@Test
	void cursorMovesSaveRestoreAndErase() {
		screen.setWindow(0, 5, 80, 10);
		screen.print("\033[2;3Habc\033[s\033[5;1Hxy\033[u\033[Dz\033[A\033[2Cq\0337\033[9;9H\0338r");
		assertEquals("  abz", line(1).substring(0, 5));
		assertEquals("xy", line(4).substring(0, 2));
		assertEquals("       qr", line(0).substring(0, 9));
		// Bytes 0x80..0xFF show as code page 437.
		screen.print("\033[4;1H\u00c9\u00cd\u00bb");
		assertEquals("╔═╗", line(3).substring(0, 3));
		screen.print("\033[2;5H\033[K");
		assertEquals("  ab ", line(1).substring(0, 5));
		screen.print("\033[1;8H\033[1K");
		assertEquals("        r", line(0).substring(0, 9));
		screen.print("\033[2J");
		assertEquals(" ".repeat(80), line(4));
		assertEquals(new Point(0, 0), screen.getCursor());
	}

	@Test
	void cursorPositionRequestIsAnswered() {
		screen.setWindow(0, 20, 80, 10);
		screen.print("\033[4;7H\033[6n");
		// A sequence split across prints is still understood.
		screen.print("ab\033[");
		screen.print("6");
		screen.print("n");
		// The first report gives row 4, column 7; printing "ab" there moves the cursor to column
		// 9, and that is what the split request reports.
		assertEquals(List.of("\033[4;7R", "\033[4;9R"), responses);
	}

	private static String line(int y) {
		StringBuilder sb = new StringBuilder();
		for (int x = 0; x < 80; x++)
			sb.append(screen.getWindowCellChar(x, y));
		return sb.toString();
	}
}
