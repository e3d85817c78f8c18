package net.zalmelix.ui.screen.font;

/**
 * The IBM PC character set and the frame sets drawn by JScreen.frameWindow.
 * <p>
 * A frame set holds, in order: top-left corner, top edge, top-right corner, left edge, right
 * edge, bottom-left corner, bottom edge, bottom-right corner, and the two joints placed left and
 * right of a title in the top edge.
 */
public final class IBMFont {

	public static final char[] DOUBLE_FRAME =
			{ '╔', '═', '╗', '║', '║', '╚', '═', '╝', '═', '═' };
	public static final char[] DOUBLE_FRAME_SINGLE_BAR =
			{ '╔', '═', '╗', '║', '║', '╚', '═', '╝', '╡', '╞' };
	public static final char[] DOUBLE_FRAME_SINGLE_UP =
			{ '╔', '═', '╗', '║', '║', '╚', '═', '╝', '╛', '╘' };
	public static final char[] DOUBLE_FRAME_SINGLE_DOWN =
			{ '╔', '═', '╗', '║', '║', '╚', '═', '╝', '╕', '╒' };

	/**
	 * Code page 437: the Unicode character shown for each of the 256 byte values. The control
	 * codes 0..31 and 127 map to their glyphs.
	 */
	public static final String CP437;

	static {
		StringBuilder sb = new StringBuilder(" ☺☻♥♦♣♠•◘○◙♂♀♪♫☼►◄↕‼¶§▬↨↑↓→←∟↔▲▼");
		for (char c = 32; c < 127; c++)
			sb.append(c);
		sb.append("⌂ÇüéâäàåçêëèïîìÄÅÉæÆôöòûùÿÖÜ¢£¥₧ƒáíóúñÑªº¿⌐¬½¼¡«»░▒▓│┤╡╢╖╕╣║╗╝╜╛┐└┴┬├─┼╞╟╚╔╩╦╠═╬╧╨╤╥╙╘╒╓╫╪┘┌█▄▌▐▀αßΓπΣσµτΦΘΩδ∞φε∩≡±≥≤⌠⌡÷≈°∙·√ⁿ²■\u00A0");
		CP437 = sb.toString();
	}

	private IBMFont() {
	}
}
