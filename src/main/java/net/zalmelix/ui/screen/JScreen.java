package net.zalmelix.ui.screen;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.Rectangle2D;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.color.CGAColor;
import net.zalmelix.ui.screen.font.IBMFont;
import net.zalmelix.ui.screen.mode.IBMScreenMode;
import net.zalmelix.ui.screen.protocol.TextProtocol;
import net.zalmelix.util.Pause;

/**
 * A text screen of character cells, each a character with a CGA foreground and background colour
 * and attributes, drawn in a monospaced font in a Swing component.
 * <p>
 * Output goes to the current window, a rectangle of cells in which text wraps and scrolls and
 * whose cursor is window-relative. Every method that touches cells or the window is synchronised
 * on the screen; drawing happens on the event dispatch thread.
 */
public class JScreen {

	/**
	 * The colours of the lines scrolled into a window: light grey on black (DEFAULT) or the
	 * current colours (CURRENT).
	 */
	public static enum ScrollFillMethod {
		DEFAULT, CURRENT
	}

	private static final int[] TEXT_SIZES = { 10, 12, 14, 16, 18, 20 };
	private static final int DEFAULT_TEXT_SIZE = 12;
	private static final int BOLD = 1 << Attr.BOLD.ordinal();
	private static final int BLINKING = 1 << Attr.BLINKING.ordinal();

	public final Keyboard keyboard = new Keyboard();
	public final Sound sound = new Sound();

	private final int columns;
	private final int rows;
	private final char[] chars;
	private final byte[] fgs;
	private final byte[] bgs;
	private final byte[] attrs;
	private final Canvas canvas;
	private final Timer blinkTimer;
	private JFrame frame;
	private TextProtocol protocol;
	private ScrollFillMethod scrollFill = ScrollFillMethod.DEFAULT;

	// The current window: bounds in screen cells, frame depth, window-relative cursor, colours.
	private Rectangle window;
	private int frames = 0;
	private int cx = 0;
	private int cy = 0;
	private int fg = 7;
	private int bg = 0;
	private int attr = 0;

	private boolean cursorVisible = true;
	private boolean blinkOn = true;
	// Mouse selection as cell indices, anchor and end: selEnd is -1 when nothing is selected,
	// -2 while the button is down without a drag.
	private int selStart = -1;
	private int selEnd = -1;

	private JScreen(IBMScreenMode mode) {
		columns = mode.columns;
		rows = mode.rows;
		chars = new char[columns * rows];
		fgs = new byte[columns * rows];
		bgs = new byte[columns * rows];
		attrs = new byte[columns * rows];
		window = new Rectangle(0, 0, columns, rows);
		Arrays.fill(chars, ' ');
		Arrays.fill(fgs, (byte)7);
		canvas = new Canvas();
		blinkTimer = new Timer(500, e -> {
			blinkOn = !blinkOn;
			canvas.repaint();
		});
		blinkTimer.start();
	}

	/**
	 * Opens a JFrame titled title holding a screen of the mode's size.
	 */
	public static JScreen createJScreenWindow(String name, IBMScreenMode mode, String title) {
		JScreen[] screen = new JScreen[1];
		onEDT(() -> {
			screen[0] = new JScreen(mode);
			JFrame frame = new JFrame(title);
			frame.setName(name);
			// GECP shuts down in its windowClosing listener, which runs before the exit.
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setResizable(false);
			frame.add(screen[0].canvas);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			screen[0].canvas.requestFocusInWindow();
			screen[0].frame = frame;
		});
		return screen[0];
	}

	private static void onEDT(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		}
	}

	public JComponent getComponent() {
		return canvas;
	}

	/**
	 * Disposes the frame, on the event dispatch thread, before returning.
	 */
	public void close() {
		sound.close();
		onEDT(() -> {
			blinkTimer.stop();
			if (frame != null)
				frame.dispose();
		});
	}

	public synchronized void setScrollFillMethod(ScrollFillMethod method) {
		scrollFill = method;
	}

	public synchronized void setTextProtocol(TextProtocol protocol) {
		this.protocol = protocol;
	}

	// ---- Cells --------------------------------------------------------------------------------

	private static int bits(Iterable<Attr> list) {
		int bits = 0;
		for (Attr a : list)
			if (a != null)
				bits |= 1 << a.ordinal();
		return bits;
	}

	private static int bits(Attr... list) {
		return list == null ? 0 : bits(Arrays.asList(list));
	}

	/**
	 * Sets a cell given in screen coordinates; cells off the screen are skipped.
	 */
	private void set(int sx, int sy, char c, int f, int b, int a) {
		if (sx < 0 || sy < 0 || sx >= columns || sy >= rows)
			return;
		int i = sy * columns + sx;
		chars[i] = c;
		fgs[i] = (byte)(f & 15);
		bgs[i] = (byte)(b & 15);
		attrs[i] = (byte)a;
	}

	/**
	 * Sets a cell given in window coordinates; cells outside the window are skipped.
	 */
	private void put(int x, int y, char c, int f, int b, int a) {
		if (x >= 0 && y >= 0 && x < window.width && y < window.height)
			set(window.x + x, window.y + y, c, f, b, a);
	}

	private void fill(int x, int y, int w, int h, int f, int b) {
		for (int j = y; j < y + h; j++)
			for (int i = x; i < x + w; i++)
				put(i, j, ' ', f, b, 0);
	}

	private void repaint() {
		canvas.repaint();
	}

	private void clampCursor() {
		cx = Math.max(0, Math.min(cx, window.width - 1));
		cy = Math.max(0, Math.min(cy, window.height - 1));
	}

	// ---- Output -------------------------------------------------------------------------------

	/**
	 * Prints the objects at the cursor through the text protocol, if one is set.
	 */
	public synchronized void print(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objs)
			sb.append(o);
		if (protocol != null)
			protocol.print(sb.toString());
		else
			printRaw(sb.toString());
	}

	public synchronized void println(Object... objs) {
		print(objs);
		printRaw("\n");
	}

	/**
	 * Prints without the text protocol. '\n' starts a new line, '\r' returns to its start, '\b'
	 * moves left, '\t' to the next multiple of 8; other control characters are skipped. Text
	 * wraps right after the window's last column and scrolls the window at its bottom.
	 */
	public synchronized void printRaw(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\n' -> {
					cx = 0;
					lineFeed();
				}
				case '\r' -> cx = 0;
				case '\b' -> cx = Math.max(0, cx - 1);
				case '\t' -> cx = Math.min((cx / 8 + 1) * 8, window.width - 1);
				default -> {
					if (c < 32 || c == 127)
						break;
					put(cx, cy, c, fg, bg, attr);
					if (++cx >= window.width) {
						cx = 0;
						lineFeed();
					}
				}
			}
		}
		repaint();
	}

	private void lineFeed() {
		if (++cy < window.height)
			return;
		cy = window.height - 1;
		for (int y = 1; y < window.height; y++) {
			for (int x = 0; x < window.width; x++) {
				int sx = window.x + x;
				int sy = window.y + y;
				if (sx >= 0 && sx < columns && sy > 0 && sy < rows) {
					int i = sy * columns + sx;
					set(sx, sy - 1, chars[i], fgs[i], bgs[i], attrs[i]);
				}
			}
		}
		if (scrollFill == ScrollFillMethod.CURRENT)
			fill(0, window.height - 1, window.width, 1, fg, bg);
		else
			fill(0, window.height - 1, window.width, 1, 7, 0);
	}

	public synchronized void putChar(int x, int y, char ch) {
		putChar(x, y, ch, fg, bg, attr);
	}

	public synchronized void putChar(int x, int y, char ch, int fg, int bg, Attr... attrs) {
		putChar(x, y, ch, fg, bg, bits(attrs));
	}

	private void putChar(int x, int y, char ch, int fg, int bg, int attr) {
		put(x, y, ch, fg, bg, attr);
		repaint();
	}

	public synchronized void putChar(Point p, char ch) {
		putChar(p.x, p.y, ch);
	}

	public synchronized void putChar(Point p, char ch, int fg, int bg, Attr... attrs) {
		putChar(p.x, p.y, ch, fg, bg, attrs);
	}

	public synchronized void putStr(int x, int y, String s) {
		putStr(x, y, s, fg, bg, attr);
	}

	public synchronized void putStr(int x, int y, String s, int fg, int bg, Attr... attrs) {
		putStr(x, y, s, fg, bg, bits(attrs));
	}

	private void putStr(int x, int y, String s, int fg, int bg, int attr) {
		for (int i = 0; i < s.length(); i++)
			put(x + i, y, s.charAt(i), fg, bg, attr);
		repaint();
	}

	/**
	 * Puts the string centred in the cursor's line.
	 */
	public synchronized void putStrCentered(String s) {
		putStr(Math.max(0, (window.width - s.length()) / 2), cy, s);
	}

	public synchronized void putStrCentered(String s, int fg, int bg, Attr... attrs) {
		putStr(Math.max(0, (window.width - s.length()) / 2), cy, s, fg, bg, attrs);
	}

	public synchronized char getWindowCellChar(int x, int y) {
		int sx = window.x + x;
		int sy = window.y + y;
		if (x < 0 || y < 0 || x >= window.width || y >= window.height || sx < 0 || sy < 0
				|| sx >= columns || sy >= rows)
			return 0;
		return chars[sy * columns + sx];
	}

	public synchronized void clearWindow() {
		fill(0, 0, window.width, window.height, fg, bg);
		cx = 0;
		cy = 0;
		repaint();
	}

	public synchronized void clearScreen() {
		for (int y = 0; y < rows; y++)
			for (int x = 0; x < columns; x++)
				set(x, y, ' ', fg, bg, 0);
		cx = 0;
		cy = 0;
		repaint();
	}

	public synchronized void clearToEOL() {
		fill(cx, cy, window.width - cx, 1, fg, bg);
		repaint();
	}

	/**
	 * Moves the cursor back one cell, to the end of the line above from the first column, and
	 * blanks that cell.
	 */
	public synchronized void backspace() {
		if (cx > 0) {
			cx--;
		} else if (cy > 0) {
			cy--;
			cx = window.width - 1;
		} else {
			return;
		}
		put(cx, cy, ' ', fg, bg, attr);
		repaint();
	}

	// ---- Window -------------------------------------------------------------------------------

	public synchronized void setWindow(Rectangle r) {
		window = new Rectangle(r);
		clampCursor();
	}

	public synchronized void setWindow(int x, int y, int width, int height) {
		setWindow(new Rectangle(x, y, width, height));
	}

	public synchronized Rectangle getWindow() {
		return new Rectangle(window);
	}

	public synchronized void adjustWindow(int dx, int dy, int dw, int dh) {
		setWindow(window.x + dx, window.y + dy, window.width + dw, window.height + dh);
	}

	public synchronized void resizeWindow(int dw, int dh) {
		adjustWindow(0, 0, dw, dh);
	}

	/**
	 * Draws the frame on the window's edge in the current colours, with the title centred in the
	 * top line between the frame set's title joints, and moves the window inside the frame. A
	 * null frame draws nothing.
	 */
	public synchronized void frameWindow(String title, char[] frame) {
		frameWindow(title, frame, fg, bg, attr);
	}

	/**
	 * As frameWindow(title, frame), the frame in fg and bg, the title in the current colours.
	 */
	public synchronized void frameWindow(String title, char[] frame, int fg, int bg) {
		frameWindow(title, frame, fg, bg, 0);
	}

	private void frameWindow(String title, char[] frame, int f, int b, int a) {
		int w = window.width;
		int h = window.height;
		if (frame != null) {
			for (int x = 1; x < w - 1; x++) {
				put(x, 0, frame[1], f, b, a);
				put(x, h - 1, frame[6], f, b, a);
			}
			for (int y = 1; y < h - 1; y++) {
				put(0, y, frame[3], f, b, a);
				put(w - 1, y, frame[4], f, b, a);
			}
			put(0, 0, frame[0], f, b, a);
			put(w - 1, 0, frame[2], f, b, a);
			put(0, h - 1, frame[5], f, b, a);
			put(w - 1, h - 1, frame[7], f, b, a);
			if (title != null && w > 4) {
				String t = title.length() > w - 4 ? title.substring(0, w - 4) : title;
				int x = 1 + (w - 2 - (t.length() + 2)) / 2;
				put(x, 0, frame[8], f, b, a);
				for (int i = 0; i < t.length(); i++)
					put(x + 1 + i, 0, t.charAt(i), fg, bg, attr);
				put(x + 1 + t.length(), 0, frame[9], f, b, a);
			}
			repaint();
		}
		frames++;
		adjustWindow(1, 1, -2, -2);
	}

	/**
	 * Gives back the window a frameWindow took; the frame stays drawn.
	 */
	public synchronized void unframeWindow() {
		if (frames > 0) {
			frames--;
			adjustWindow(-1, -1, 2, 2);
		}
	}

	public synchronized JScreenWindowState saveWindowState() {
		EnumSet<Attr> set = EnumSet.noneOf(Attr.class);
		for (Attr a : Attr.values())
			if ((attr & (1 << a.ordinal())) != 0)
				set.add(a);
		return new JScreenWindowState(new Rectangle(window), frames, new Point(cx, cy), fg, bg, set);
	}

	public synchronized void restoreWindowState(JScreenWindowState state) {
		window = new Rectangle(state.window);
		frames = state.frames;
		cx = state.cursor.x;
		cy = state.cursor.y;
		fg = state.fgColor;
		bg = state.bgColor;
		attr = state.attrs == null ? 0 : bits(state.attrs);
		clampCursor();
	}

	/**
	 * Copies the cells of a rectangle in screen coordinates; cells off the screen come back blank.
	 */
	private JScreenRegion read(Rectangle r) {
		JScreenRegion region = new JScreenRegion(r.width, r.height);
		for (int y = 0; y < r.height; y++) {
			for (int x = 0; x < r.width; x++) {
				int sx = r.x + x;
				int sy = r.y + y;
				int j = y * r.width + x;
				if (sx < 0 || sy < 0 || sx >= columns || sy >= rows) {
					region.chars[j] = ' ';
					region.fg[j] = 7;
					continue;
				}
				int i = sy * columns + sx;
				region.chars[j] = chars[i];
				region.fg[j] = fgs[i];
				region.bg[j] = bgs[i];
				region.attrs[j] = attrs[i];
			}
		}
		return region;
	}

	private void write(Rectangle r, JScreenRegion region) {
		for (int y = 0; y < Math.min(r.height, region.height); y++) {
			for (int x = 0; x < Math.min(r.width, region.width); x++) {
				int j = y * region.width + x;
				set(r.x + x, r.y + y, region.chars[j], region.fg[j], region.bg[j], region.attrs[j]);
			}
		}
		repaint();
	}

	public synchronized JScreenRegion readWindow() {
		return read(window);
	}

	/**
	 * Writes the region at the window's origin, clipped to the window.
	 */
	public synchronized void writeWindow(JScreenRegion region) {
		write(window, region);
	}

	public synchronized JScreenRegion readScreen() {
		return read(new Rectangle(0, 0, columns, rows));
	}

	public synchronized void writeScreen(JScreenRegion region) {
		write(new Rectangle(0, 0, columns, rows), region);
	}

	// ---- Colours and cursor -------------------------------------------------------------------

	/**
	 * Sets the colours of the text to come; the attributes replace the current ones.
	 */
	public synchronized void setTextColors(int fg, int bg, Attr... attrs) {
		this.fg = fg & 15;
		this.bg = bg & 15;
		attr = bits(attrs);
	}

	public synchronized void setFGColor(int fg) {
		this.fg = fg & 15;
	}

	public synchronized Point getCursor() {
		return new Point(cx, cy);
	}

	public synchronized void setCursor(int x, int y) {
		cx = x;
		cy = y;
		clampCursor();
		repaint();
	}

	public synchronized void setCursor(Point p) {
		setCursor(p.x, p.y);
	}

	public synchronized void hideCursor() {
		cursorVisible = false;
		repaint();
	}

	public synchronized void showCursor() {
		cursorVisible = true;
		repaint();
	}

	// ---- Selection ----------------------------------------------------------------------------

	private synchronized void select(int start, int end) {
		selStart = start;
		selEnd = end;
		repaint();
	}

	/**
	 * Puts the text of the mouse selection on the system clipboard, one line per screen row with
	 * trailing blanks dropped.
	 */
	public synchronized void copySelectionToClipboard() {
		if (selEnd < 0)
			return;
		int lo = Math.min(selStart, selEnd);
		int hi = Math.max(selStart, selEnd);
		StringBuilder sb = new StringBuilder();
		for (int y = lo / columns; y <= hi / columns; y++) {
			int from = Math.max(lo, y * columns);
			int to = Math.min(hi, y * columns + columns - 1);
			if (y > lo / columns)
				sb.append('\n');
			sb.append(new String(chars, from, to - from + 1).stripTrailing());
		}
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard()
					.setContents(new StringSelection(sb.toString()), null);
		} catch (IllegalStateException e) {
			// The clipboard is busy; nothing is copied.
		}
	}

	// ---- Drawing ------------------------------------------------------------------------------

	private class Canvas extends JComponent {

		private static final long serialVersionUID = 1L;

		private Font font;
		private int cw;
		private int ch;
		private int ascent;

		Canvas() {
			setFocusable(true);
			// Tab and Shift-Tab reach the key listener instead of moving the focus.
			setFocusTraversalKeysEnabled(false);
			setTextSize(DEFAULT_TEXT_SIZE);
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					// Other keys come as KEY_TYPED; action keys have no typed event.
					if (e.isActionKey())
						keyboard.add(e);
				}

				@Override
				public void keyTyped(KeyEvent e) {
					keyboard.add(e);
				}
			});
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					requestFocusInWindow();
					if (SwingUtilities.isLeftMouseButton(e))
						select(cell(e), -2);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e))
						select(selStart, cell(e));
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					// A click without a drag clears the selection.
					if (SwingUtilities.isLeftMouseButton(e) && selEnd == -2)
						select(-1, -1);
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
			JPopupMenu menu = new JPopupMenu();
			menu.add(new JMenuItem("Copy")).addActionListener(e -> copySelectionToClipboard());
			menu.add(new JMenuItem("Paste")).addActionListener(e -> keyboard.pasteClipboard());
			menu.addSeparator();
			JMenu sizes = new JMenu("Text Size");
			ButtonGroup group = new ButtonGroup();
			for (int size : TEXT_SIZES) {
				JRadioButtonMenuItem item =
						new JRadioButtonMenuItem(size + " pt", size == DEFAULT_TEXT_SIZE);
				item.addActionListener(e -> setTextSize(size));
				group.add(item);
				sizes.add(item);
			}
			menu.add(sizes);
			setComponentPopupMenu(menu);
		}

		private int cell(MouseEvent e) {
			int x = Math.max(0, Math.min(columns - 1, e.getX() / cw));
			int y = Math.max(0, Math.min(rows - 1, e.getY() / ch));
			return y * columns + x;
		}

		private void setTextSize(int size) {
			font = new Font(Font.MONOSPACED, Font.PLAIN, size);
			FontMetrics fm = getFontMetrics(font);
			// The cell is as high as the full block, so box-drawing lines join across rows.
			Rectangle2D block = font.createGlyphVector(fm.getFontRenderContext(), "\u2588")
					.getVisualBounds();
			cw = fm.charWidth('W');
			ch = (int)Math.round(block.getHeight());
			ascent = (int)Math.round(-block.getY());
			setPreferredSize(new Dimension(cw * columns, ch * rows));
			Window w = SwingUtilities.getWindowAncestor(this);
			if (w != null)
				w.pack();
			repaint();
		}

		/** Bold brightens the foreground colour of cell i. */
		private Color foreground(int i) {
			return CGAColor.PALETTE.get(fgs[i] | ((attrs[i] & BOLD) != 0 ? 8 : 0));
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setFont(font);
			char[] one = new char[1];
			synchronized (JScreen.this) {
				int lo = selEnd < 0 ? -1 : Math.min(selStart, selEnd);
				int hi = selEnd < 0 ? -1 : Math.max(selStart, selEnd);
				for (int i = 0; i < chars.length; i++) {
					int x = (i % columns) * cw;
					int y = (i / columns) * ch;
					Color f = foreground(i);
					Color b = CGAColor.PALETTE.get(bgs[i]);
					if (i >= lo && i <= hi) {
						Color t = f;
						f = b;
						b = t;
					}
					g2.setColor(b);
					g2.fillRect(x, y, cw, ch);
					char c = chars[i];
					if (c < 32 || c == 127)
						c = IBMFont.CP437.charAt(c);
					if (c != ' ' && (blinkOn || (attrs[i] & BLINKING) == 0)) {
						one[0] = c;
						g2.setColor(f);
						g2.drawChars(one, 0, 1, x, y + ascent);
					}
				}
				int sx = window.x + cx;
				int sy = window.y + cy;
				if (cursorVisible && blinkOn && sx >= 0 && sy >= 0 && sx < columns && sy < rows) {
					int i = sy * columns + sx;
					int hgt = Math.max(2, ch / 8);
					g2.setColor(foreground(i));
					g2.fillRect(sx * cw, sy * ch + ch - hgt, cw, hgt);
				}
			}
		}
	}

	// ---- Keyboard -----------------------------------------------------------------------------

	/**
	 * A buffer of the screen's key events: every KEY_TYPED event, and the KEY_PRESSED events of
	 * action keys (arrows, Home, End, Page Up/Down, Insert, function keys...), which type nothing.
	 */
	public class Keyboard {

		private final BlockingQueue<KeyEvent> queue = new LinkedBlockingQueue<>();
		private volatile boolean enabled = false;

		private void add(KeyEvent e) {
			if (enabled)
				queue.add(e);
		}

		/**
		 * While off, the start state, key events are dropped.
		 */
		public void enableKeyBuffer(boolean on) {
			enabled = on;
		}

		public void clearKeyBuffer() {
			queue.clear();
		}

		public boolean isKeyEvent() {
			return !queue.isEmpty();
		}

		/**
		 * Takes the next key event, waiting until one comes.
		 */
		public KeyEvent awaitKeyEvent() throws InterruptedException {
			return queue.take();
		}

		public String readLine() throws InterruptedException {
			return readLine(Integer.MAX_VALUE);
		}

		/**
		 * Reads a line of at most max typed characters, echoed at the cursor. Backspace deletes
		 * the last one; Enter ends the line and moves to the next.
		 */
		public String readLine(int max) throws InterruptedException {
			StringBuilder line = new StringBuilder();
			while (true) {
				KeyEvent e = awaitKeyEvent();
				if (e.getID() != KeyEvent.KEY_TYPED)
					continue;
				char ch = e.getKeyChar();
				if (ch == '\n') {
					printRaw("\n");
					return line.toString();
				}
				if (ch == '\b') {
					if (line.length() > 0) {
						line.setLength(line.length() - 1);
						backspace();
					}
				} else if (ch >= 32 && ch != 127 && ch != KeyEvent.CHAR_UNDEFINED
						&& line.length() < max) {
					line.append(ch);
					printRaw(String.valueOf(ch));
				}
			}
		}

		/**
		 * Queues the clipboard's text as typed keys, line ends as Enter.
		 */
		public void pasteClipboard() {
			String text;
			try {
				text = (String)Toolkit.getDefaultToolkit().getSystemClipboard()
						.getData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
				return;
			}
			for (char ch : text.replace("\r\n", "\n").replace('\r', '\n').toCharArray())
				add(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, ch));
		}
	}

	// ---- Sound --------------------------------------------------------------------------------

	/**
	 * A square-wave tone generator. Where no audio line can be opened it stays silent.
	 */
	public class Sound {

		private static final float RATE = 22050f;

		private volatile int hz = 0;
		private volatile boolean closed = false;
		private boolean started = false;

		/**
		 * Sounds a tone until the next play or stop.
		 */
		public void play(int hz) {
			this.hz = hz;
			start();
		}

		/**
		 * Sounds a tone for ms milliseconds, returning when it ends.
		 */
		public void play(int hz, int ms) {
			play(hz);
			Pause.milli(ms);
			stop();
		}

		public void stop() {
			hz = 0;
		}

		public void beep() {
			play(800, 150);
		}

		private void close() {
			closed = true;
		}

		private synchronized void start() {
			if (started || closed)
				return;
			started = true;
			AudioFormat format = new AudioFormat(RATE, 8, 1, true, false);
			SourceDataLine line;
			try {
				line = AudioSystem.getSourceDataLine(format);
				line.open(format, 2048);
			} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
				return;
			}
			line.start();
			Thread thread = new Thread(() -> run(line), "JScreen sound");
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Writes the current tone, or silence, in short blocks until closed.
		 */
		private void run(SourceDataLine line) {
			byte[] buf = new byte[256];
			double phase = 0;
			while (!closed) {
				int f = hz;
				for (int i = 0; i < buf.length; i++) {
					if (f <= 0) {
						buf[i] = 0;
						continue;
					}
					phase = (phase + f / RATE) % 1.0;
					buf[i] = (byte)(phase < 0.5 ? 24 : -24);
				}
				line.write(buf, 0, buf.length);
			}
			line.close();
		}
	}
}
