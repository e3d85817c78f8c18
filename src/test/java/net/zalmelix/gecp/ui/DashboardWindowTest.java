package net.zalmelix.gecp.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;


import net.zalmelix.gecp.LoopbackBbs;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.mode.IBMScreenMode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dashboard's inputs, fed with key events on the screen's component as the user types them.
 */
class DashboardWindowTest {

    private static JScreen screen;
    private static DashboardWindow dashboard;

    @BeforeAll
    static void open() {
        screen = JScreen.createJScreenWindow("test", IBMScreenMode.VGA_80x60, "DashboardWindowTest");
        screen.keyboard.enableKeyBuffer(true);
        dashboard = new DashboardWindow(screen);
    }

    @AfterAll
    static void close() {
        screen.close();
    }

    @Test
    void typedHeadingComesBackAndShowsInTheDesiredCourse() {
        type("-45\n");
        assertEquals("-45", dashboard.inputDesiredHeading());
        // Desired course row 4 of the frame's inside (screen row 21), heading at columns 22..25.
        StringBuilder shown = new StringBuilder();
        for (int x = 22; x < 26; x++) shown.append(screen.getWindowCellChar(x, 21));
        assertEquals(" -45", shown.toString());
    }

    @Test
    void escapeEnterAndOfferedLettersEndTheInput() {
        type("\u001b");
        assertEquals("\u001b", dashboard.inputDesiredSpeed());
        type("\n");
        assertEquals("", dashboard.inputAutoBearing());
        type("1z");
        assertEquals("Z", dashboard.inputAutoSectorY());
        type(".5\n");
        assertEquals("0.5", dashboard.inputDesiredSpeed());
    }

    @Test
    void mineDelayIsAByteInRangeOrNull() {
        type("25");
        assertEquals((byte) 25, dashboard.inputDelay());
        type("75");
        assertNull(dashboard.inputDelay());
        type("0");
        assertNull(dashboard.inputDelay());
        type("\u001b");
        assertNull(dashboard.inputDelay());
    }

    @Test
    void scanWindowSideEndsOnTheDashboardTopEdge() {
        // Column 74 is the side shared by the scan and indicator windows; below row 16 it does
        // not go on, so both the dashboard and the indicator window draw an up joint there.
        assertEquals('╩', screen.getWindowCellChar(74, 16));
        new IndicatorWindow(screen);
        assertEquals('╩', screen.getWindowCellChar(74, 16));
    }

    private static void type(String keys) {
        LoopbackBbs.type(screen, keys);
    }
}
