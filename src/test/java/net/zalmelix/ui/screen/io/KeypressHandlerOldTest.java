package net.zalmelix.ui.screen.io;

import static net.zalmelix.ui.screen.io.KeypressHandlerTest.ALT;
import static net.zalmelix.ui.screen.io.KeypressHandlerTest.CTRL;
import static net.zalmelix.ui.screen.io.KeypressHandlerTest.NONE;
import static net.zalmelix.ui.screen.io.KeypressHandlerTest.NUM;
import static net.zalmelix.ui.screen.io.KeypressHandlerTest.STD;
import static net.zalmelix.ui.screen.io.KeypressHandlerTest.pressed;
import static net.zalmelix.ui.screen.io.KeypressHandlerTest.typed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeypressHandlerOldTest {

	@Test
	void sortsKeysIntoTypeAndPressAndTellsWhatWasConsumed() {
		List<String> calls = new ArrayList<>();
		KeypressHandlerOld handler = new KeypressHandlerOld(
				(ch, numpad) -> calls.add("type " + ch + (numpad ? " numpad" : "")),
				(key, mod, numpad) -> calls.add("press " + key + " " + mod + (numpad ? " numpad" : "")));
		assertTrue(handler.accept(typed(0, 'a')));
		assertTrue(handler.accept(typed(InputEvent.SHIFT_DOWN_MASK, 'A')));
		assertTrue(handler.accept(pressed(ALT, KeyEvent.VK_X, 'x', STD)));
		assertTrue(handler.accept(pressed(CTRL, KeyEvent.VK_A, '\u0001', STD)));
		assertTrue(handler.accept(pressed(0, KeyEvent.VK_ENTER, '\n', STD)));
		assertTrue(handler.accept(pressed(InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F1, NONE, STD)));
		assertTrue(handler.accept(pressed(0, KeyEvent.VK_PAGE_UP, NONE, STD)));
		assertTrue(handler.accept(pressed(0, KeyEvent.VK_SCROLL_LOCK, NONE, STD)));
		assertTrue(handler.accept(pressed(0, KeyEvent.VK_NUMPAD7, '7', NUM)));
		assertTrue(handler.accept(pressed(CTRL, KeyEvent.VK_ADD, '+', NUM)));
		assertTrue(handler.accept(pressed(CTRL, KeyEvent.VK_6, NONE, STD)));
		// A lone modifier is consumed without a call; unknown keys are not consumed.
		assertTrue(handler.accept(pressed(CTRL, KeyEvent.VK_CONTROL, NONE, KeyEvent.KEY_LOCATION_LEFT)));
		assertFalse(handler.accept(pressed(0, KeyEvent.VK_KANA, NONE, STD)));
		assertFalse(handler.accept(pressed(0, KeyEvent.VK_A, '\u0001', STD)));
		assertFalse(handler.accept(pressed(CTRL, KeyEvent.VK_7, NONE, STD)));
		assertEquals(List.of("type a", "type A", "press 88 " + ALT, "press 65 " + CTRL,
				"press 10 0", "press 112 " + InputEvent.SHIFT_DOWN_MASK, "press 33 0", "press 145 0",
				"type 7 numpad", "press 107 " + CTRL + " numpad", "press 54 " + CTRL), calls);

		KeypressHandlerOld none = new KeypressHandlerOld(null, null);
		assertFalse(none.accept(typed(0, 'a')));
		assertFalse(none.accept(pressed(0, KeyEvent.VK_F1, NONE, STD)));
	}
}
