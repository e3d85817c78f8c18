/*
 * Binds a macro string to a packed function-key code built from an AWT key-pressed event: the low
 * bits hold the F-key number 1 to 12 and each modifier adds its own bit from 256 upward.
 */
package net.zalmelix.gecp.obj;

import java.awt.event.KeyEvent;

public class Macro {

	private static final char CONTROL = 256;
	private static final char SHIFT = 512;
	private static final char ALT = 1024;
	private static final char META = 2048;
	private static final char ALTGR = 4096;
	public final char key;
	public final String macro;



	public Macro(char key, String macro) {
		this.key = key;
		this.macro = macro;
	}



	public Macro(KeyEvent event, String macro) {
		this(buildKey(event), macro);
	}



	public static String getKeyName(KeyEvent event) {
		if (event == null || event.getID() != KeyEvent.KEY_PRESSED) { return null; }
		int key = (event.getKeyCode() - KeyEvent.VK_F1) + 1;
		if (key < 1 || key > 12) { return null; }
		String name = "";
		name += event.isControlDown() ? "Ctrl-" : "";
		name += event.isShiftDown() ? "Shift-" : "";
		name += event.isAltDown() ? "Alt-" : "";
		name += event.isMetaDown() ? "Meta-" : "";
		name += event.isAltGraphDown() ? "AltGr-" : "";
		name += "F" + key;
		return name;
	}



	/**
	 * Ctrl-Shift-F3 packs to 3 | 256 | 512 = 771, the key getKeyName calls "Ctrl-Shift-F3"; a code
	 * below F1 wraps to a large char and, like any non-press event, yields 0.
	 */
	public static char buildKey(KeyEvent event) {
		if (event == null || event.getID() != KeyEvent.KEY_PRESSED) { return 0; }
		char key = (char) ((event.getKeyCode() - KeyEvent.VK_F1) + 1);
		if (key < 1 || key > 12) { return 0; }
		key |= event.isControlDown() ? CONTROL : 0;
		key |= event.isShiftDown() ? SHIFT : 0;
		key |= event.isAltDown() ? ALT : 0;
		key |= event.isMetaDown() ? META : 0;
		key |= event.isAltGraphDown() ? ALTGR : 0;
		return key;
	}
}
