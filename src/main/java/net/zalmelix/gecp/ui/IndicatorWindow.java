package net.zalmelix.gecp.ui;

import java.awt.Rectangle;

import net.zalmelix.gecp.obj.Status;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.font.IBMFont;

/**
 * A column of lamps beside the scan window, one per indicator: lit (black on the lamp's color)
 * when on, dark grey when off. Its left edge is the scan window's right edge.
 */
public class IndicatorWindow extends TextUI {

    private static final int OFF_COLOR = 8;

    private static final int SHIELD_Y = 2;
    private static final int CLOAK_Y = 4;
    private static final int PHASER_Y = 6;
    private static final int MISSILE_Y = 8;
    private static final int ORBIT_Y = 10;
    private static final int LOG_Y = 12;

    public IndicatorWindow(JScreen screen) {
        super(screen, 3, 0, new Rectangle(74, 0, 6, 17));
        preserveState(() -> {
            screen.frameWindow(null, null);
            screen.clearWindow();
            drawFrame();
        });
    }

    /**
     * Redraws the frame and the joints with the scan and dashboard windows, whose frames are drawn
     * over this window's left and bottom edges.
     */
    public void reframeWindow() {
        preserveState(this::drawFrame);
    }

    public void displayShield(boolean on) {
        preserveState(() -> lamp(SHIELD_Y, "SHLD", on, 2));
    }

    public void displayCloak(boolean on) {
        preserveState(() -> lamp(CLOAK_Y, "CLOK", on, 5));
    }

    /**
     * Off, phaser armed (PHSR) or hyper-phaser armed (HYPR).
     */
    public void displayPhaser(Status.Phaser phaser) {
        preserveState(() -> {
            if (phaser == Status.Phaser.HyperPhaser) {
                lamp(PHASER_Y, "HYPR", true, 12);
            } else {
                lamp(PHASER_Y, "PHSR", phaser == Status.Phaser.Phaser, 4);
            }
        });
    }

    public void displayMissile(boolean on) {
        preserveState(() -> lamp(MISSILE_Y, "MISL", on, 6));
    }

    public void displayOrbit(boolean on) {
        preserveState(() -> lamp(ORBIT_Y, "ORBT", on, 3));
    }

    public void displayLog(boolean on) {
        preserveState(() -> lamp(LOG_Y, "LOG ", on, 7));
    }

    private void lamp(int y, String label, boolean on, int color) {
        if (on) {
            screen.putStr(0, y, label, 0, color);
        } else {
            screen.putStr(0, y, label, OFF_COLOR, BGColor);
        }
    }

    private void drawFrame() {
        screen.unframeWindow();
        screen.setTextColors(FGColor, 1);
        screen.frameWindow(null, IBMFont.DOUBLE_FRAME);
        screen.unframeWindow();
        // The top and bottom corners on the left meet the scan window's frame, and the bottom
        // edge is the dashboard's top edge.
        screen.putChar(0, 0, '╦');
        screen.putChar(0, 16, '╩');
        screen.putChar(5, 16, '╣');
        screen.frameWindow(null, null);
        screen.setTextColors(FGColor, BGColor);
    }
}
