/*
 * Drives one 80x60 JScreen through its text, window, frame, saved state, region copy, keyboard,
 * mouse selection and sound calls, and checks the cells it reads back. All tests share the screen;
 * before each one the window state saved at open is restored, the screen is cleared, scroll fill
 * goes back to default and the key buffer is emptied and enabled. Key and mouse events are handed
 * straight to the component's listeners, as the window would deliver them.
 */
package net.zalmelix.ui.screen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;
import net.zalmelix.ui.screen.mode.IBMScreenMode;

class JScreenTest {

	private static JScreen screen;
	private static JScreenWindowState initial;

	@BeforeAll
	static void open() {
		screen = JScreen.createJScreenWindow("test", IBMScreenMode.VGA_80x60, "JScreenTest");
		initial = screen.saveWindowState();
	}

	@AfterAll
	static void close() {
		screen.close();
	}

	@BeforeEach
	void reset() {
		// Undoes any window, frame, cursor or colours that an earlier test left behind.
		screen.restoreWindowState(initial);
		screen.clearScreen();
		screen.setScrollFillMethod(JScreen.ScrollFillMethod.DEFAULT);
		screen.keyboard.clearKeyBuffer();
		screen.keyboard.enableKeyBuffer(true);
	}

	private static String row(int y) {
		// readScreen keeps the cells row by row, 80 per row, so row y starts at y*80.
		return new String(screen.readScreen().chars, y * 80, 80);
	}

	private static void key(int id, int mod, int code, char ch) {
		// Listeners are called directly rather than through the event queue, so each key's effect
		// is done when this returns.
		KeyEvent e = new KeyEvent(screen.getComponent(), id, 0, mod, code, ch);
		for (KeyListener l : screen.getComponent().getKeyListeners()) {
			if (id == KeyEvent.KEY_TYPED)
				l.keyTyped(e);
			else
				l.keyPressed(e);
		}
	}

	private static void type(String s) {
		for (char ch : s.toCharArray())
			key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, ch);
	}

	@Test
	void textWrapsAndScrollsInsideTheWindowOnly() {
		// Row 4 lies just above the window and shows whether scrolling reaches outside it.
		screen.putStr(0, 4, "x".repeat(80));
		// In a 4x3 window at column 10, row 5, 14 characters need four rows of 4, 4, 4 and 2, so
		// abcd scrolls out and the cursor ends at column 2 of the last row.
		screen.setWindow(10, 5, 4, 3);
		screen.setTextColors(2, 1);
		// CURRENT fills the row a scroll opens with the current colours, so the blank cell at
		// index 2*4+3 has background 1.
		screen.setScrollFillMethod(JScreen.ScrollFillMethod.CURRENT);
		screen.print("abcdefghijklmn");
		assertEquals("x".repeat(80), row(4));
		assertEquals(" ".repeat(10) + "efgh" + " ".repeat(66), row(5));
		assertEquals(" ".repeat(10) + "ijkl" + " ".repeat(66), row(6));
		assertEquals(" ".repeat(10) + "mn  " + " ".repeat(66), row(7));
		assertEquals(" ".repeat(80), row(8));
		assertEquals(new Point(2, 2), screen.getCursor());
		JScreenRegion win = screen.readWindow();
		assertEquals(1, win.bg[2 * 4 + 3]);
		// With DEFAULT, println scrolls once more, mn moves up to row 1, and the new bottom row
		// gets background 0 and foreground 7.
		screen.setScrollFillMethod(JScreen.ScrollFillMethod.DEFAULT);
		screen.println();
		win = screen.readWindow();
		assertEquals("mn  ", new String(win.chars, 4, 4));
		assertEquals(0, win.bg[2 * 4]);
		assertEquals(7, win.fg[2 * 4]);
	}

	@Test
	void frameDrawsTitleAndUnframeGivesTheWindowBack() {
		screen.setWindow(2, 2, 12, 5);
		screen.setTextColors(3, 1);
		screen.setCursor(4, 3);
		// The frame uses foreground 4 on background 0, and the title uses the text colours 3 on 1;
		// the window shrinks by one cell on each side, and the cursor reads back as 4,2 in the
		// three-row inside.
		screen.frameWindow("Ab", IBMFont.DOUBLE_FRAME_SINGLE_DOWN, 4, 0);
		assertEquals(new Rectangle(3, 3, 10, 3), screen.getWindow());
		assertEquals(new Point(4, 2), screen.getCursor());
		assertEquals("╔═══╕Ab╒═══╗", row(2).substring(2, 14));
		assertEquals("║          ║", row(3).substring(2, 14));
		assertEquals("╚══════════╝", row(6).substring(2, 14));
		JScreenRegion all = screen.readScreen();
		assertEquals(4, all.fg[2 * 80 + 2]);
		assertEquals(0, all.bg[2 * 80 + 6]);
		assertEquals(3, all.fg[2 * 80 + 7]);
		assertEquals(1, all.bg[2 * 80 + 7]);

		// Unframing restores the outer window while the frame stays drawn; a second unframe with
		// no frame left changes nothing.
		screen.unframeWindow();
		assertEquals(new Rectangle(2, 2, 12, 5), screen.getWindow());
		assertEquals('╔', screen.getWindowCellChar(0, 0));
		screen.unframeWindow();
		assertEquals(new Rectangle(2, 2, 12, 5), screen.getWindow());

		screen.clearScreen();
		// With a null title and style no frame is drawn, so row 2 stays blank, yet the window
		// still shrinks and unframe still restores it.
		screen.frameWindow(null, null);
		assertEquals(new Rectangle(3, 3, 10, 3), screen.getWindow());
		assertEquals(" ".repeat(80), row(2));
		screen.unframeWindow();
		assertEquals(new Rectangle(2, 2, 12, 5), screen.getWindow());
	}

	@Test
	void restoredStateCarriesWindowFrameCursorAndColours() {
		screen.setWindow(5, 5, 20, 10);
		screen.setTextColors(4, 2, Attr.BOLD);
		screen.frameWindow(null, null);
		screen.setCursor(3, 4);
		JScreenWindowState saved = screen.saveWindowState();
		screen.setWindow(0, 0, 80, 60);
		screen.setTextColors(7, 0, Attr.BLINKING);
		screen.setCursor(50, 50);

		// The saved state holds the framed inside 6,6,18,8, the cursor and the bold colours, and
		// restoring it brings back all three after each was changed.
		screen.restoreWindowState(saved);
		assertEquals(new Rectangle(6, 6, 18, 8), screen.getWindow());
		assertEquals(new Point(3, 4), screen.getCursor());
		screen.print("x");
		JScreenRegion all = screen.readScreen();
		// Cursor 3,4 inside a window at 6,6 is screen column 9, row 10.
		int i = 10 * 80 + 9;
		assertEquals('x', all.chars[i]);
		assertEquals(4, all.fg[i]);
		assertEquals(2, all.bg[i]);
		// attrs keep one bit per Attr, at the enum constant's ordinal.
		assertEquals(1 << Attr.BOLD.ordinal(), all.attrs[i]);
		// The frame belongs to the restored state, so unframe still returns to the outer window.
		screen.unframeWindow();
		assertEquals(new Rectangle(5, 5, 20, 10), screen.getWindow());
	}

	@Test
	void readAndWriteCopyCellsWithColours() {
		// Eight characters in a 6x2 window put abcdef on the first row and gh on the second.
		screen.setWindow(10, 10, 6, 2);
		screen.setTextColors(5, 3, Attr.BLINKING);
		screen.print("abcdefgh");
		JScreenRegion saved = screen.readWindow();
		JScreenRegion whole = screen.readScreen();
		screen.setTextColors(7, 0);
		// Cleared with other colours, so the comparison shows that writeWindow brings the colours
		// back too.
		screen.clearWindow();
		screen.writeWindow(saved);
		JScreenRegion back = screen.readWindow();
		assertArrayEquals(saved.chars, back.chars);
		assertArrayEquals(saved.fg, back.fg);
		assertArrayEquals(saved.bg, back.bg);
		assertArrayEquals(saved.attrs, back.attrs);

		// Written into a smaller window, the region is clipped to it.
		screen.setWindow(0, 0, 3, 1);
		screen.writeWindow(saved);
		assertEquals("abc" + " ".repeat(77), row(0));

		screen.clearScreen();
		// The whole-screen copy goes back to its own rows 10 and 11, unaffected by the 3x1 window
		// still set.
		screen.writeScreen(whole);
		assertEquals(" ".repeat(10) + "abcdef" + " ".repeat(64), row(10));
		assertEquals(" ".repeat(10) + "gh    " + " ".repeat(64), row(11));
	}

	@Test
	void readLineEchoesTypedKeys() throws InterruptedException {
		screen.setWindow(0, 0, 80, 2);
		// A non-action press types nothing and is not buffered; an action key press is.
		key(KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_A, 'a');
		assertFalse(screen.keyboard.isKeyEvent());
		key(KeyEvent.KEY_PRESSED, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
		assertTrue(screen.keyboard.isKeyEvent());
		// Backspace removes c, readLine(3) refuses e as a fourth character, and Enter ends the
		// line.
		type("abc\bde\n");
		assertEquals("abd", screen.keyboard.readLine(3));
		assertEquals("abd ", row(0).substring(0, 4));
		assertEquals(new Point(0, 1), screen.getCursor());
		// readLine also used up the F1 press that was buffered before the typed keys.
		assertFalse(screen.keyboard.isKeyEvent());

		key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
		KeyEvent e = screen.keyboard.awaitKeyEvent();
		assertEquals(KeyEvent.VK_F2, e.getKeyCode());
		assertTrue(e.isControlDown());

		screen.keyboard.enableKeyBuffer(false);
		type("z");
		assertFalse(screen.keyboard.isKeyEvent());
	}

	@Test
	void mouseSelectionIsCopiedAndPastedAsTypedKeys() throws Exception {
		screen.putStr(2, 1, "hello world");
		screen.putStr(0, 2, "second line");
		JComponent c = screen.getComponent();
		// Cell size in pixels, so each event falls one pixel inside a cell: press at column 2, row
		// 1, then drag and release at column 5, row 2.
		int cw = c.getWidth() / 80;
		int ch = c.getHeight() / 60;
		MouseEvent press = new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON1_DOWN_MASK, 2 * cw + 1, ch + 1, 1, false, MouseEvent.BUTTON1);
		MouseEvent drag = new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, 0,
				InputEvent.BUTTON1_DOWN_MASK, 5 * cw + 1, 2 * ch + 1, 0, false, MouseEvent.NOBUTTON);
		MouseEvent release = new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5 * cw + 1,
				2 * ch + 1, 1, false, MouseEvent.BUTTON1);
		for (MouseListener l : c.getMouseListeners())
			l.mousePressed(press);
		for (MouseMotionListener l : c.getMouseMotionListeners())
			l.mouseDragged(drag);
		for (MouseListener l : c.getMouseListeners())
			l.mouseReleased(release);
		screen.copySelectionToClipboard();
		String text = (String)Toolkit.getDefaultToolkit().getSystemClipboard()
				.getData(DataFlavor.stringFlavor);
		// The selection runs from column 2 of row 1 to its end, with trailing blanks gone, then
		// row 2 up to and including column 5.
		assertEquals("hello world\nsecond", text);

		// The clipboard text is queued as typed keys, newline included, and awaitKeyEvent returns
		// them in order.
		screen.keyboard.pasteClipboard();
		StringBuilder typed = new StringBuilder();
		while (screen.keyboard.isKeyEvent())
			typed.append(screen.keyboard.awaitKeyEvent().getKeyChar());
		assertEquals(text, typed.toString());
	}

	@Test
	void soundStaysSilentWithoutError() {
		// Passes as long as none of these calls throws.
		screen.sound.play(440, 20);
		screen.sound.play(880);
		screen.sound.stop();
		screen.sound.beep();
	}
}
