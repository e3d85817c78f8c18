/*
 * Base for windows that share one JScreen: each keeps its own window, cursor and colors in state
 * and swaps them in around every drawing step. preserveState saves the screen's current state and
 * loads this window's state. It then runs the step, stores the result back into state and restores
 * the caller's state. preserveWindowAndCursor does the same but can pass colors in and out.
 * waitForChar reads typed keys, and waitForNumber builds a fixed-width numeric field on top of it.
 */
package net.zalmelix.gecp.ui;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.function.Supplier;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.JScreenWindowState;
import net.zalmelix.ui.screen.color.Attr;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class TextUI {

    protected final JScreen screen;
    protected final int FGColor;
    protected final int BGColor;
    /**
     * Null until the first preserveState call finishes; while null, a step runs on whatever state
     * the screen has, which is how the constructor's first step sets the window.
     */
    protected JScreenWindowState state = null;

    public TextUI(JScreen screen, int fg, int bg, Rectangle coords) {
        this.screen = screen;
        FGColor = fg;
        BGColor = bg;
        preserveState(() -> {
            screen.setWindow(coords);
            screen.setTextColors(FGColor, BGColor);
        });
    }

    protected void preserveState(Runnable callback) {
        JScreenWindowState temp = screen.saveWindowState();
        if (state != null) screen.restoreWindowState(state);
        callback.run();
        state = screen.saveWindowState();
        screen.restoreWindowState(temp);
    }

    /**
     * Same swap as the Runnable form, but hands back the step's result, such as a key read inside
     * it.
     */
    protected Object preserveState(Supplier<Object> callback) {
        JScreenWindowState temp = screen.saveWindowState();
        if (state != null) screen.restoreWindowState(state);
        Object obj = callback.get();
        state = screen.saveWindowState();
        screen.restoreWindowState(temp);
        return obj;
    }

    protected void preserveWindowAndCursor(boolean leakIn, boolean leakOut, Runnable callback) {
        JScreenWindowState temp = screen.saveWindowState();
        if (state != null) {
            // With leakIn, the caller's colors replace this window's saved colors, so only window
            // and cursor stay private.
            if (leakIn) {
                state.fgColor = temp.fgColor;
                state.bgColor = temp.bgColor;
                state.attrs = temp.attrs;
            }
            screen.restoreWindowState(state);
        }
        callback.run();
        state = screen.saveWindowState();
        // With leakOut, colors set inside the step stay in effect for the caller once its window
        // and cursor are restored.
        if (leakOut) {
            temp.fgColor = state.fgColor;
            temp.bgColor = state.bgColor;
            temp.attrs = state.attrs;
        }
        screen.restoreWindowState(temp);
    }

    protected char waitForChar(int... valid) {
        char ch = 0;
        try {
            // Events other than KEY_TYPED leave ch unchanged, so the loop test checks the last
            // typed character again; uppercasing lets a list of capitals accept lower-case keys.
            do {
                KeyEvent event = screen.keyboard.awaitKeyEvent();
                if (event.getID() == KeyEvent.KEY_TYPED) {
                    ch = event.getKeyChar();
                    if (valid == null || valid.length == 0) return ch;
                }
            } while (!ArrayUtils.contains(valid, Character.toUpperCase(ch)));
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for callers and returns the last typed character, or 0
            // if none was typed.
            Thread.currentThread().interrupt();
        }
        return ch;
    }

    protected String waitForNumber(int x, int y, int length, boolean zero, boolean negative, boolean decimal, int... chars) {
        if (negative && decimal) {
            throw new NotImplementedException("Negative and decimal cannot be specified at the same time!");
        }
        // Digits, Enter, Escape and Backspace are always accepted; the caller's extra characters
        // end input and are returned on their own.
        int[] numChars = ArrayUtils.addAll(chars, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '\n', '\033', '\b');
        if (negative) numChars = ArrayUtils.add(numChars, '-');
        if (decimal) numChars = ArrayUtils.add(numChars, '.');
        String input = "";
        do {
            String output = StringUtils.leftPad(input, length);
            screen.putStr(x, y, output, 3, 1, Attr.BOLD);
            screen.setCursor(x + length - 1, y);
            char ch = waitForChar(numChars);
            // An interrupt ends the input as Escape does.
            if (Thread.currentThread().isInterrupted()) return "\033";
            ch = Character.toUpperCase(ch);
            // A minus or period is only taken as the first character; later ones are dropped.
            if (negative && ch == '-' && input.length() > 0) continue;
            if (decimal && ch == '.' && input.length() > 0) continue;
            if (ch == '\n') return input;
            if (ch == '\033' || ArrayUtils.contains(chars, ch)) return String.valueOf(ch);
            if (decimal && ch == '.') {
                // A leading period becomes 0., so decimal input always starts with 0.
                input = "0.";
            } else if (ch == '\b') {
                if (input.length() > 0) {
                    input = StringUtils.substring(input, 0, -1);
                    // Deleting the period from 0. leaves 0, which is cleared so the field is empty
                    // again.
                    if (decimal && StringUtils.equals(input, "0")) input = "";
                }
            } else {
                input += ch;
            }
            // Returns early once the field is as full as its mode allows. For length 4 in decimal
            // mode, typing . then 5 gives 0.5, whose length 3 exceeds 2, so 0.5 is returned; a
            // lone 0 returns at once when zero is set.
            if ((zero && input.equals("0"))
                    || (negative && input.length() > length - 2 && input.charAt(0) != '-')
                    || (decimal && input.length() > length - 2 && input.charAt(0) == '0')) return input;
        } while (input.length() < length);
        return input;
    }
}
