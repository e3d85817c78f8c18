package net.zalmelix.gecp.ui;

import java.awt.Point;
import java.awt.Rectangle;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.font.IBMFont;

/**
 * Beacon messages and hails, scrolling in their own window between the dashboard and the main
 * text area.
 */
public class HailingWindow extends TextUI {

    private static final String TITLE = "Hailing Frequencies";

    public HailingWindow(JScreen screen) {
        super(screen, 3, 0, new Rectangle(0, 24, 80, 8));
        preserveState(() -> {
            screen.setTextColors(FGColor, 1);
            screen.frameWindow(TITLE, IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
            screen.setTextColors(FGColor, BGColor);
            screen.clearWindow();
            screen.setTextColors(6, BGColor);
        });
    }

    /**
     * Each message starts at the beginning of a line.
     */
    public void print(Object... objs) {
        preserveState(() -> {
            Point cursor = screen.getCursor();
            if (cursor.x != 0) screen.println();
            screen.print(objs);
        });
    }
}
