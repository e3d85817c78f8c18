package net.zalmelix.ui.screen;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumSet;

import net.zalmelix.ui.screen.color.Attr;

/**
 * A copy of a JScreen's current window: its bounds in screen cells, how many frames it sits
 * inside, the window-relative cursor, the text colours and the attributes.
 */
public class JScreenWindowState {

	public Rectangle window;
	public int frames;
	public Point cursor;
	public int fgColor;
	public int bgColor;
	public EnumSet<Attr> attrs;

	JScreenWindowState(Rectangle window, int frames, Point cursor, int fgColor, int bgColor,
			EnumSet<Attr> attrs) {
		this.window = window;
		this.frames = frames;
		this.cursor = cursor;
		this.fgColor = fgColor;
		this.bgColor = bgColor;
		this.attrs = attrs;
	}
}
