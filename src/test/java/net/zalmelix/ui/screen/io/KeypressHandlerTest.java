package net.zalmelix.ui.screen.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class KeypressHandlerTest {

	private static final JLabel SOURCE = new JLabel();

	static KeyEvent pressed(int mod, int code, char ch, int location) {
		return new KeyEvent(SOURCE, KeyEvent.KEY_PRESSED, 0, mod, code, ch, location);
	}

	static KeyEvent typed(int mod, char ch) {
		return new KeyEvent(SOURCE, KeyEvent.KEY_TYPED, 0, mod, KeyEvent.VK_UNDEFINED, ch);
	}

	static final int STD = KeyEvent.KEY_LOCATION_STANDARD;
	static final int NUM = KeyEvent.KEY_LOCATION_NUMPAD;
	static final char NONE = KeyEvent.CHAR_UNDEFINED;
	static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	static final int ALT = InputEvent.ALT_DOWN_MASK;

	@Test
	void sortsKeysIntoTheirCallbacks() {
		List<String> calls = new ArrayList<>();
		KeypressHandler handler = new KeypressHandler() {
			@Override public void pressFunctionKey(KeyEvent e, int key, int mod) { calls.add("function " + key + " " + mod); }
			@Override public void pressKeypadActionKey(KeyEvent e, int key, int mod) { calls.add("keypad " + key); }
			@Override public void pressSpecialActionKey(KeyEvent e, int key, int mod) { calls.add("special " + key); }
			@Override public void pressModifiedNumPadKey(KeyEvent e, int key, int mod) { calls.add("numpad " + key + " " + mod); }
			@Override public void pressControlKey(KeyEvent e, int key, int mod) { calls.add("control " + key); }
			@Override public void pressModifierKey(KeyEvent e, int key, int mod) { calls.add("modifier " + key); }
			@Override public void typeControlChar(KeyEvent e, char ch, int mod) { calls.add("controlChar " + (int)ch); }
			@Override public void pressModifiedChar(KeyEvent e, int key, int mod) { calls.add("modified " + key + " " + mod); }
			@Override public void typeChar(KeyEvent e, char ch) { calls.add("type " + ch); }
			@Override public void pressOtherKey(KeyEvent e) { calls.add("other"); }
		};
		handler.accept(typed(0, 'a'));
		handler.accept(typed(InputEvent.SHIFT_DOWN_MASK, 'A'));
		handler.accept(pressed(CTRL, KeyEvent.VK_OPEN_BRACKET, '[', STD));
		handler.accept(pressed(CTRL, KeyEvent.VK_A, '\u0001', STD));
		handler.accept(pressed(CTRL | ALT, KeyEvent.VK_A, '\u0001', STD));
		handler.accept(pressed(0, KeyEvent.VK_ENTER, '\n', STD));
		handler.accept(pressed(0, KeyEvent.VK_DELETE, NONE, STD));
		handler.accept(pressed(ALT, KeyEvent.VK_X, 'x', STD));
		handler.accept(pressed(CTRL, KeyEvent.VK_F5, NONE, STD));
		handler.accept(pressed(0, KeyEvent.VK_HOME, NONE, STD));
		handler.accept(pressed(0, KeyEvent.VK_LEFT, NONE, NUM));
		handler.accept(pressed(0, KeyEvent.VK_PAUSE, NONE, STD));
		handler.accept(pressed(0, KeyEvent.VK_NUMPAD5, '5', NUM));
		handler.accept(pressed(CTRL, KeyEvent.VK_NUMPAD5, '5', NUM));
		handler.accept(pressed(0, KeyEvent.VK_ENTER, '\n', NUM));
		handler.accept(pressed(InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, NONE, KeyEvent.KEY_LOCATION_LEFT));
		handler.accept(pressed(0, KeyEvent.VK_KANA, NONE, STD));
		handler.accept(pressed(0, KeyEvent.VK_UNDEFINED, NONE, STD));
		assertEquals(List.of("type a", "type A", "controlChar 27", "controlChar 1",
				"modified 65 " + (CTRL | ALT), "control 10", "control 127", "modified 88 " + ALT,
				"function 116 " + CTRL, "keypad 36", "keypad 37", "special 19", "type 5",
				"numpad 101 " + CTRL, "control 10", "modifier 16", "other", "other"), calls);
	}
}
