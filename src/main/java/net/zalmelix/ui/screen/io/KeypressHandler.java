/*
 * Sorts one AWT KeyEvent into exactly one of ten callbacks: function, keypad or special action
 * key, numpad key, modifier, control key, control char, modified char, typed char, or anything
 * else. accept first settles the key code, the char and the modifier mask. It then tests in a
 * fixed order: unknown key, action key, numpad location, Ctrl with a char from 63 to 95, printable
 * or undefined char, and last the remaining control chars. Every path ends in one call and
 * returns, so the order of the tests decides which callback wins.
 */
package net.zalmelix.ui.screen.io;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.apache.commons.lang3.ArrayUtils;

public interface KeypressHandler {

	/**
	 * Key codes are grouped so accept can sort a key by set membership; MODIFIERS is consulted
	 * only when the key char is undefined.
	 */
	static final int[] MODIFIERS = new int[] { KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL,
			KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_ALT_GRAPH };
	static final int[] FKEYS = new int[] { KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3,
			KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8,
			KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12, KeyEvent.VK_F13,
			KeyEvent.VK_F14, KeyEvent.VK_F15, KeyEvent.VK_F16, KeyEvent.VK_F17, KeyEvent.VK_F18,
			KeyEvent.VK_F19, KeyEvent.VK_F20, KeyEvent.VK_F21, KeyEvent.VK_F22, KeyEvent.VK_F23,
			KeyEvent.VK_F24 };
	static final int[] KEYPAD = new int[] { KeyEvent.VK_INSERT, KeyEvent.VK_BEGIN,
			KeyEvent.VK_HOME, KeyEvent.VK_END, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN,
			KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
			KeyEvent.VK_KP_UP, KeyEvent.VK_KP_DOWN, KeyEvent.VK_KP_LEFT, KeyEvent.VK_KP_RIGHT };
	static final int[] NUMPAD = new int[] { KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1,
			KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5,
			KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9,
			KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT, KeyEvent.VK_MULTIPLY, KeyEvent.VK_DIVIDE,
			KeyEvent.VK_DECIMAL };
	static final int[] SPECIAL = new int[] { KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_NUM_LOCK,
			KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_PAUSE, KeyEvent.VK_PRINTSCREEN, KeyEvent.VK_WINDOWS,
			KeyEvent.VK_CONTEXT_MENU };
	static final int[] CONTROL = new int[] { KeyEvent.VK_BACK_SPACE, KeyEvent.VK_TAB,
			KeyEvent.VK_ESCAPE, KeyEvent.VK_CANCEL, KeyEvent.VK_DELETE, KeyEvent.VK_ENTER,
			KeyEvent.VK_CLEAR };

	/**
	 * Each callback does nothing by default, so an implementor overrides only the kinds of key it
	 * cares about.
	 */
	default void pressFunctionKey(KeyEvent e, int key, int mod) {};
	default void pressKeypadActionKey(KeyEvent e, int key, int mod) {};
	default void pressSpecialActionKey(KeyEvent e, int key, int mod) {};
	default void pressModifiedNumPadKey(KeyEvent e, int key, int mod) {};
	default void pressControlKey(KeyEvent e, int key, int mod) {};
	default void pressModifierKey(KeyEvent e, int key, int mod) {};
	default void typeControlChar(KeyEvent e, char ch, int mod) {};
	default void pressModifiedChar(KeyEvent e, int key, int mod) {};
	default void typeChar(KeyEvent e, char ch) {};
	default void pressOtherKey(KeyEvent e) {};

	default void accept(KeyEvent e) {

		char ch = e.getKeyChar();
		int key = e.getExtendedKeyCode();
		// An extended code of 0 falls back to the plain key code, then to the char itself, so key
		// can end up equal to ch; the ch == key test near the end relies on this.
		if (key == 0) {
			key = e.getKeyCode();
			if (key == 0 && ch != KeyEvent.CHAR_UNDEFINED)
				key = ch;
		}
		int mod = e.getModifiersEx();
		boolean numpad = e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD;

		// Unhandled.
		if (ch == KeyEvent.CHAR_UNDEFINED && key == 0) {
            pressOtherKey(e);
            return;
        }
		
		// Action keys are split by the three tables, and an action key in none of them goes to
		// pressOtherKey.
		if (e.isActionKey()) {
			if (ArrayUtils.contains(FKEYS, key)) {
				pressFunctionKey(e, key, mod);
			} else if (ArrayUtils.contains(KEYPAD, key)) {
				pressKeypadActionKey(e, key, mod);
			} else if (ArrayUtils.contains(SPECIAL, key)) {
				pressSpecialActionKey(e, key, mod);
			} else {
				pressOtherKey(e);
			}
			return;
		}
		
		if (numpad) {
			if (ArrayUtils.contains(NUMPAD, key)) {
				// Any modifier, Shift included, sends a numpad digit or operator to
				// pressModifiedNumPadKey; with no modifier it is typed as its char.
				if (mod == 0)
					typeChar(e, ch);
				else
					pressModifiedNumPadKey(e, key, mod);
			} else if (ArrayUtils.contains(CONTROL, key)) {
				pressControlKey(e, key, mod);
			} else {
				pressOtherKey(e);
			}
			return;
		}
		
		// Ctrl with a char from 63 to 95 maps to its control char by clearing bit 0x40, so 'A'
		// (65) becomes 1. If Meta, Alt or AltGraph is also down, it is a modified char instead.
		if (ch >= 63 && ch < 96 && (mod & InputEvent.CTRL_DOWN_MASK) > 0) {
			if ((mod & (InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK
					| InputEvent.ALT_GRAPH_DOWN_MASK)) == 0)
				typeControlChar(e, (char)(ch & ~0x40), mod);
			else
				pressModifiedChar(e, key, mod);
			return;
		}
		
		// CHAR_UNDEFINED is 0xFFFF, so it passes the >= 32 test and needs its own branch here.
		if (ch >= 32 && ch != 127) {
			if (ch == KeyEvent.CHAR_UNDEFINED) {
				// With no char, modifier keys are tested first and then control keys. Any other
				// key counts as a modified char only when some modifier bit is set.
				if (ArrayUtils.contains(MODIFIERS, key))
					pressModifierKey(e, key, mod);
				else if (ArrayUtils.contains(CONTROL, key))
					pressControlKey(e, key, mod);
				else if (mod > 0)
					pressModifiedChar(e, key, mod);
				else
					pressOtherKey(e);
			} else {
				// Shift is not in this mask, so Shift with a letter still reaches typeChar with
				// its shifted char.
				if ((mod & (InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK
						| InputEvent.ALT_GRAPH_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)) > 0)
					pressModifiedChar(e, key, mod);
				else
					typeChar(e, ch);
			}
			return;
		}
		
		// Only chars below 32 or equal to 127 get here. When the char equals the key code, as with
		// Enter ('\n') or Tab ('\t'), it is a control key. A differing char with Ctrl down goes to
		// typeControlChar unchanged, unless Meta, Alt or AltGraph is also down.
		if (ch == key) {
			if (ArrayUtils.contains(CONTROL, key))
				pressControlKey(e, key, mod);
			else
				pressOtherKey(e);
		} else if ((mod & InputEvent.CTRL_DOWN_MASK) > 0) {
			if ((mod & (InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK
					| InputEvent.ALT_GRAPH_DOWN_MASK)) == 0)
				typeControlChar(e, ch, mod);
			else
				pressModifiedChar(e, key, mod);
		} else {
			pressOtherKey(e);
		}
		
	}

}
