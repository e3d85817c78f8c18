package net.zalmelix.ui.screen.protocol;

/**
 * Maps the ANSI colour numbers (0 black, 1 red, 2 green, 3 yellow, 4 blue, 5 magenta, 6 cyan,
 * 7 white) to CGA palette indices.
 */
public class CGAANSIColor {

	private static final int[] CGA = { 0, 4, 2, 6, 1, 5, 3, 7 };

	public int toCGA(int ansi) {
		return CGA[ansi & 7];
	}
}
