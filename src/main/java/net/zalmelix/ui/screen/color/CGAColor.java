package net.zalmelix.ui.screen.color;

import java.awt.Color;
import java.util.List;

/**
 * The 16 colours of the CGA palette, indexed as the screen's colour numbers: 0..7 the normal
 * colours, 8..15 their bright versions.
 */
public final class CGAColor {

	public static final List<Color> PALETTE = List.of(
			new Color(0x00, 0x00, 0x00), new Color(0x00, 0x00, 0xAA), // black, blue
			new Color(0x00, 0xAA, 0x00), new Color(0x00, 0xAA, 0xAA), // green, cyan
			new Color(0xAA, 0x00, 0x00), new Color(0xAA, 0x00, 0xAA), // red, magenta
			new Color(0xAA, 0x55, 0x00), new Color(0xAA, 0xAA, 0xAA), // brown, light grey
			new Color(0x55, 0x55, 0x55), new Color(0x55, 0x55, 0xFF), // dark grey, light blue
			new Color(0x55, 0xFF, 0x55), new Color(0x55, 0xFF, 0xFF), // light green, light cyan
			new Color(0xFF, 0x55, 0x55), new Color(0xFF, 0x55, 0xFF), // light red, light magenta
			new Color(0xFF, 0xFF, 0x55), new Color(0xFF, 0xFF, 0xFF)); // yellow, white

	private CGAColor() {
	}
}
