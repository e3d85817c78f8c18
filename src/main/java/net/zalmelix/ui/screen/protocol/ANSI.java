package net.zalmelix.ui.screen.protocol;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumSet;
import java.util.function.Consumer;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.JScreenWindowState;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;

/**
 * The ANSI/VT100 sequences a BBS sends: SGR colours, bold and blink, cursor position and moves,
 * erase in line and display, save and restore cursor, and the cursor position report (ESC [6n),
 * answered through the response consumer. Bytes 0x80..0xFF are shown as code page 437.
 * Positions are relative to the screen's current window. A sequence may be split across calls.
 */
public class ANSI implements TextProtocol {

	private static final int TEXT = 0;
	private static final int ESCAPE = 1;
	private static final int CSI = 2;

	private final JScreen screen;
	private final CGAANSIColor colors;
	private final Consumer<String> response;
	private final StringBuilder text = new StringBuilder();
	private final StringBuilder params = new StringBuilder();
	private int state = TEXT;
	private Point saved = new Point();

	public ANSI(JScreen screen, CGAANSIColor colors, Consumer<String> response) {
		this.screen = screen;
		this.colors = colors;
		this.response = response;
	}

	@Override
	public void print(String s) {
		synchronized (screen) {
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (state) {
					case TEXT:
						if (c == '\033') {
							flush();
							state = ESCAPE;
						} else {
							text.append(c >= 0x80 && c <= 0xFF ? IBMFont.CP437.charAt(c) : c);
						}
						break;
					case ESCAPE:
						state = TEXT;
						if (c == '[') {
							params.setLength(0);
							state = CSI;
						} else if (c == '7') {
							saved = screen.getCursor();
						} else if (c == '8') {
							screen.setCursor(saved);
						}
						break;
					default:
						// Parameter and intermediate bytes are collected until the final byte.
						if (c >= 0x40 && c <= 0x7E) {
							state = TEXT;
							command(c, params.toString().replace("?", "").split(";", -1));
						} else {
							params.append(c);
						}
				}
			}
			flush();
		}
	}

	private void flush() {
		if (text.length() > 0) {
			screen.printRaw(text.toString());
			text.setLength(0);
		}
	}

	/**
	 * The numeric parameter at index i, or def when it is missing, empty or not a number.
	 */
	private static int num(String[] params, int i, int def) {
		if (i >= params.length || params[i].isEmpty())
			return def;
		try {
			return Integer.parseInt(params[i]);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void command(char c, String[] params) {
		Point p = screen.getCursor();
		// Counts and positions of 0 count as 1.
		int n = Math.max(1, num(params, 0, 1));
		Rectangle window = screen.getWindow();
		int width = window.width;
		int height = window.height;
		switch (c) {
			case 'A' -> screen.setCursor(p.x, p.y - n);
			case 'B' -> screen.setCursor(p.x, p.y + n);
			case 'C' -> screen.setCursor(p.x + n, p.y);
			case 'D' -> screen.setCursor(p.x - n, p.y);
			case 'H', 'f' -> screen.setCursor(Math.max(1, num(params, 1, 1)) - 1, n - 1);
			case 'J' -> {
				switch (num(params, 0, 0)) {
					case 0 -> {
						screen.clearToEOL();
						for (int y = p.y + 1; y < height; y++)
							screen.putStr(0, y, " ".repeat(width));
					}
					case 1 -> {
						for (int y = 0; y < p.y; y++)
							screen.putStr(0, y, " ".repeat(width));
						screen.putStr(0, p.y, " ".repeat(p.x + 1));
					}
					case 2 -> screen.clearWindow();
				}
			}
			case 'K' -> {
				switch (num(params, 0, 0)) {
					case 0 -> screen.clearToEOL();
					case 1 -> screen.putStr(0, p.y, " ".repeat(p.x + 1));
					case 2 -> screen.putStr(0, p.y, " ".repeat(width));
				}
			}
			case 'm' -> sgr(params);
			case 's' -> saved = p;
			case 'u' -> screen.setCursor(saved);
			case 'n' -> {
				if (num(params, 0, 0) == 6)
					response.accept("\033[" + (p.y + 1) + ";" + (p.x + 1) + "R");
			}
			default -> {
			}
		}
	}

	private void sgr(String[] params) {
		JScreenWindowState state = screen.saveWindowState();
		int fg = state.fgColor;
		int bg = state.bgColor;
		EnumSet<Attr> attrs = state.attrs;
		for (int i = 0; i < params.length; i++) {
			int n = num(params, i, 0);
			if (n == 0) {
				fg = 7;
				bg = 0;
				attrs.clear();
			} else if (n == 1) {
				attrs.add(Attr.BOLD);
			} else if (n == 5) {
				attrs.add(Attr.BLINKING);
			} else if (n == 22) {
				attrs.remove(Attr.BOLD);
			} else if (n == 25) {
				attrs.remove(Attr.BLINKING);
			} else if (n >= 30 && n <= 37) {
				fg = colors.toCGA(n - 30);
			} else if (n == 39) {
				fg = 7;
			} else if (n >= 40 && n <= 47) {
				bg = colors.toCGA(n - 40);
			} else if (n == 49) {
				bg = 0;
			}
		}
		screen.setTextColors(fg, bg, attrs.toArray(new Attr[0]));
	}
}
