/*
 * Maps an AWT KeyEvent to one of two caller-supplied handlers: typeHandler for chars and
 * pressHandler for keys acted on by code and modifiers, each also told whether the key sits on the
 * numpad. accept settles the key code, char and modifiers, then hands off to one process method in
 * a fixed order: action key, numpad location, undefined char, control char, and everything else.
 * Each returns the chosen handler's answer, or false when the key matches no rule or that handler
 * is null, so the caller learns whether the event was taken.
 */
package net.zalmelix.ui.screen.io;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.apache.commons.lang3.ArrayUtils;

public class KeypressHandlerOld {

	/**
	 * The handler's boolean result is passed straight back out of accept.
	 */
	@FunctionalInterface
	public interface PressHandler {
		public abstract boolean accept(int key, int mod, boolean numpad);
	}

	@FunctionalInterface
	public interface TypeHandler {
		public abstract boolean accept(char ch, boolean numpad);
	}

	public static final int[] MODIFIERS = new int[] { KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL,
			KeyEvent.VK_ALT, KeyEvent.VK_META, KeyEvent.VK_ALT_GRAPH };
	public static final int[] FKEYS = new int[] { KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3,
			KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8,
			KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11, KeyEvent.VK_F12, KeyEvent.VK_F13,
			KeyEvent.VK_F14, KeyEvent.VK_F15, KeyEvent.VK_F16, KeyEvent.VK_F17, KeyEvent.VK_F18,
			KeyEvent.VK_F19, KeyEvent.VK_F20, KeyEvent.VK_F21, KeyEvent.VK_F22, KeyEvent.VK_F23,
			KeyEvent.VK_F24 };
	public static final int[] KEYPAD = new int[] { KeyEvent.VK_INSERT, KeyEvent.VK_BEGIN,
			KeyEvent.VK_HOME, KeyEvent.VK_END, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN,
			KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
			KeyEvent.VK_KP_UP, KeyEvent.VK_KP_DOWN, KeyEvent.VK_KP_LEFT, KeyEvent.VK_KP_RIGHT };
	public static final int[] NUMPAD_NUM = new int[] { KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1,
			KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD5,
			KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9 };
	public static final int[] NUMPAD_MATH = new int[] { KeyEvent.VK_ADD, KeyEvent.VK_SUBTRACT,
			KeyEvent.VK_MULTIPLY, KeyEvent.VK_DIVIDE, KeyEvent.VK_DECIMAL };
	public static final int[] SPECIAL = new int[] { KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_NUM_LOCK,
			KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_PAUSE, KeyEvent.VK_PRINTSCREEN, KeyEvent.VK_WINDOWS,
			KeyEvent.VK_CONTEXT_MENU };
	public static final int[] CONTROL = new int[] { KeyEvent.VK_BACK_SPACE, KeyEvent.VK_TAB,
			KeyEvent.VK_ESCAPE, KeyEvent.VK_CANCEL, KeyEvent.VK_DELETE, KeyEvent.VK_ENTER,
			KeyEvent.VK_CLEAR };

	/**
	 * Either handler may be null; type and press then return false without calling anything.
	 */
	private final TypeHandler typeHandler;
	private final PressHandler pressHandler;

	public KeypressHandlerOld(TypeHandler typeHandler, PressHandler pressHandler) {
		this.typeHandler = typeHandler;
		this.pressHandler = pressHandler;
	}

	private boolean type(char ch, boolean numpad) {
		if (typeHandler != null)
			return typeHandler.accept(ch, numpad);
		return false;
	}

	private boolean press(int key, int mod, boolean numpad) {
		if (pressHandler != null)
			return pressHandler.accept(key, mod, numpad);
		return false;
	}
	
	public boolean accept(KeyEvent e) {
		char ch = e.getKeyChar();
		int key = e.getExtendedKeyCode();
		// When both codes are 0, key stays 0, so the event is left to the char tests below.
		if (key == 0)
			key = e.getKeyCode();
		int mod = e.getModifiersEx();
		boolean numpad = e.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD;
		
		if (e.isActionKey())
			return processAction(key, mod, numpad);
		
		if (numpad)
			return processNumPad(ch, key, mod, numpad);
		
		if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
			return processUndefined(key, mod, numpad);
		
		if (ch < 32 || ch == 127)
			return processControl(ch, key, mod, numpad);
		
		return processOther(ch, key, mod, numpad);
		
	}

	/**
	 * Function, keypad and special keys all go to pressHandler alike; any other action key returns
	 * false.
	 */
	private boolean processAction(int key, int mod, boolean numpad) {
		if (ArrayUtils.contains(FKEYS, key))
			return press(key, mod, numpad);
		if (ArrayUtils.contains(KEYPAD, key))
			return press(key, mod, numpad);
		if (ArrayUtils.contains(SPECIAL, key))
			return press(key, mod, numpad);
		return false;
	}

	/**
	 * Digits and operators are typed when no modifier is held and pressed with any modifier, Shift
	 * included. Control keys on the numpad are always pressed.
	 */
	private boolean processNumPad(char ch, int key, int mod, boolean numpad) {
		if (ArrayUtils.contains(NUMPAD_NUM, key))
			return mod == 0 ? type(ch, numpad) : press(key, mod, numpad);
		if (ArrayUtils.contains(NUMPAD_MATH, key))
			return mod == 0 ? type(ch, numpad) : press(key, mod, numpad);
		if (ArrayUtils.contains(CONTROL, key))
			return press(key, mod, numpad);
		return false;
	}

	private boolean processUndefined(int key, int mod, boolean numpad) {
		// A modifier key on its own returns true without calling either handler.
		if (ArrayUtils.contains(MODIFIERS, key))
			return true;
		// With Ctrl down, only 6 and minus reach pressHandler; any other key without a char
		// returns false.
		if ((mod & InputEvent.CTRL_DOWN_MASK) > 0) {
			if (key == KeyEvent.VK_6)
				return press(key, mod, numpad);
			if (key == KeyEvent.VK_MINUS)
				return press(key, mod, numpad);
		}
		return false;
	}

	private boolean processControl(char ch, int key, int mod, boolean numpad) {
		// A char equal to its key code, such as Enter ('\n') or Tab ('\t'), is a control key. A
		// differing control char counts only when Ctrl is down, and it is passed on as its key
		// code, not the char.
		if (ch == key) {
			if (ArrayUtils.contains(CONTROL, key))
				return press(key, mod, numpad);
			return false;
		}
		if ((mod & InputEvent.CTRL_DOWN_MASK) > 0)
			return press(key, mod, numpad);
		return false;
	}

	private boolean processOther(char ch, int key, int mod, boolean numpad) {
		// Shift is left out of the mask, so Shift with a letter is typed as its shifted char
		// rather than pressed.
		if ((mod & (InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK
				| InputEvent.ALT_GRAPH_DOWN_MASK | InputEvent.CTRL_DOWN_MASK)) > 0)
			return press(key, mod, numpad);
		return type(ch, numpad);
	}

}
