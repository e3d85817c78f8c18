package net.zalmelix.ui.screen;

/**
 * A copy of a rectangle of screen cells, row by row, as JScreen.readWindow and readScreen give
 * it.
 */
public class JScreenRegion {

	public final int width;
	public final int height;
	final char[] chars;
	final byte[] fg;
	final byte[] bg;
	final byte[] attrs;

	JScreenRegion(int width, int height) {
		this.width = width;
		this.height = height;
		chars = new char[width * height];
		fg = new byte[width * height];
		bg = new byte[width * height];
		attrs = new byte[width * height];
	}
}
