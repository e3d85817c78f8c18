package net.zalmelix.gecp.ui;

import java.awt.Point;
import java.awt.Rectangle;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;

import org.apache.commons.lang3.StringUtils;

public class InputWindow extends TextUI {

    private static final int CURSOR_COLOR = 2;
    private static final char CURSOR_CHAR = '\u000f';

    private static final String DEFAULT_TITLE = "Galactic Empire Control Panel V2.1.0";

    private String command = "";
    private String title = "";
    private String subtitle = "";
    private String prompt = null;
    private boolean locked = false;

    public InputWindow(JScreen screen) {
        super(screen, 3, 1, new Rectangle(0, 57, 80, 3));
        preserveState(() -> {
            screen.frameWindow(null, null);
            screen.putChar(0, 0, '>');
            screen.adjustWindow(1, 0, -4, 0);
            screen.clearWindow();
            putCursor();
            command_count();
            reframeWindow();
        });
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String value) {
        preserveState(() -> {
            command = value;
            screen.clearWindow();
            screen.print(command);
            putCursor();
            command_count();
        });
    }

    public void appendCommand(String add) {
        preserveState(() -> {
            String stradd = StringUtils.substring(add, 0, 127 - command.length());
            command += stradd;
            screen.print(stradd);
            putCursor();
            command_count();
        });
    }

    public void appendCommand(char add) {
        preserveState(() -> {
            if (command.length() < 127) {
                command += add;
                screen.print(add);
                putCursor();
                command_count();
            }
        });
    }

    public void clearCommand() {
        setCommand("");
    }

    public void backspace() {
        preserveState(() -> {
            if (command.length() > 0) {
                command = StringUtils.substring(command, 0, -1);
                screen.clearWindow();
                screen.print(command);
                putCursor();
                command_count();
            }
        });
    }

    public void shiftTab() {
        preserveState(() -> {
            screen.putChar(screen.getCursor(), ' ');
            for (int i = 0; i < 4; i++) {
                if (command.length() > 0 && command.charAt(command.length() - 1) == ' ') {
                    command = StringUtils.substring(command, 0, -1);
                    screen.backspace();
                }
            }
            putCursor();
            command_count();
        });
    }

    public void setTitle(String title) {
        preserveState(() -> {
            this.title = title;
            reframeWindow();
        });
    }

    public void setTitles(String title, String subtitle) {
        preserveState(() -> {
            this.title = title;
            this.subtitle = subtitle;
            reframeWindow();
        });
    }

    public void setSubTitle(String subtitle) {
        preserveState(() -> {
            this.subtitle = subtitle;
            reframeWindow();
        });
    }

    public void setPrompt(String prompt) {
        preserveState(() -> {
            this.prompt = prompt;
            reframeWindow();
        });
    }

    public char promptInput(String prompt) {
        Object ret = preserveState(() -> {
            this.prompt = prompt;
            reframeWindow();
            char ch = waitForChar(null);
            this.prompt = null;
            reframeWindow();
            return ch;
        });
        return ret == null ? 0 : (char)ret;
    }

    public void setLocked(boolean lock) {
        preserveState(() -> {
            locked = lock;
            reframeWindow();
        });
    }

    private void reframeWindow() {
        screen.adjustWindow(-1, 0, 4, 0);
        screen.unframeWindow();
        String title = DEFAULT_TITLE;
        Attr attr = null;
        char[] frame;
        int color;
        if (StringUtils.isNotBlank(prompt)) {
            title = prompt;
            frame = IBMFont.DOUBLE_FRAME_SINGLE_BAR;
            color = 2;
            attr = Attr.BOLD;
        } else {
            if (StringUtils.isNotBlank(this.title)) title = this.title;
            frame = IBMFont.DOUBLE_FRAME_SINGLE_UP;
            color = FGColor;
        }
        screen.setTextColors(color, BGColor, attr);
        screen.frameWindow(" " + title + " ", frame, FGColor, BGColor);
        String subtitle = locked ? "Controls Locked" : this.subtitle;
        if (StringUtils.isNotBlank(subtitle)) {
            screen.resizeWindow(0, 1);
            int pos = (screen.getWindow().width - (subtitle.length() + 4)) / 2;
            screen.setTextColors(FGColor, BGColor);
            screen.putStr(pos, 1, "╡ ");
            pos += 2;
            if (locked) screen.setTextColors(4, BGColor, Attr.BOLD);
            screen.putStr(pos, 1, subtitle);
            pos += subtitle.length();
            screen.setTextColors(FGColor, BGColor);
            screen.putStr(pos, 1, " ╞");
            screen.resizeWindow(0, -1);
        }
        screen.adjustWindow(1, 0, -4, 0);
    }

    private void command_count() {
        Point cursor = screen.getCursor();
        screen.resizeWindow(4, 0);
        screen.setCursor(74, 0);
        screen.print(String.format("%3d", command.length()));
        screen.resizeWindow(-4, 0);
        screen.setCursor(cursor);
    }

    private void putCursor() {
        screen.putChar(screen.getCursor(), CURSOR_CHAR, CURSOR_COLOR, BGColor, Attr.BOLD, Attr.BLINKING);
    }
}
