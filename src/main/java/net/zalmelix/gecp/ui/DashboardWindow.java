package net.zalmelix.gecp.ui;

import java.awt.Rectangle;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.zalmelix.gecp.autopilot.Autopilot;
import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Ship;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;

import org.apache.commons.lang3.StringUtils;

/**
 * The ship's dashboard under the scan window: location, courses, autopilot, weapon settings,
 * online status and clock. Its top edge is the scan window's bottom edge.
 */
public class DashboardWindow extends TextUI {

    private static final String TITLE = "Navigation Console";
    private static final int VALUE_COLOR = 7;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    // Field positions inside the frame. Values are drawn right-aligned so that they end where
    // waitForNumber's input field of the same width ends.
    private static final int NAV_X = 11;            // sector, coordinates, bell, speeds
    private static final int HEADING_X = 21;        // 4 wide: -179
    private static final int SECTOR_Y = 0;
    private static final int COORD_Y = 1;
    private static final int BELL_Y = 2;
    private static final int CURRENT_Y = 3;
    private static final int DESIRED_Y = 4;
    private static final int AUTO_LABEL_X = 31;
    private static final int AUTO_X = 42;           // 6 wide: -32000
    private static final int AUTO_NAME_Y = 0;
    private static final int AUTO_PARAM_Y = 1;
    private static final int AUTO_DEST_X_Y = 2;
    private static final int AUTO_DEST_Y_Y = 3;
    private static final int AUTO_PAUSED_Y = 4;
    private static final int SET_LABEL_X = 58;
    private static final int SET_X = 70;            // 8 wide, ends at the right edge
    private static final int DELAY_Y = 0;
    private static final int HOPS_Y = 1;
    private static final int TARGET_Y = 2;
    private static final int SPREAD_Y = 3;
    private static final int ONLINE_Y = 4;
    private static final int TIME_Y = 5;

    private int shownSecond = -1;

    public DashboardWindow(JScreen screen) {
        super(screen, 3, 0, new Rectangle(0, 16, 80, 8));
        preserveState(() -> {
            screen.frameWindow(null, null);
            screen.clearWindow();
            screen.putStr(1, SECTOR_Y, "Sector:");
            screen.putStr(1, COORD_Y, "Coords:");
            screen.putStr(1, BELL_Y, "Bell:");
            screen.putStr(1, CURRENT_Y, "Current:");
            screen.putStr(1, DESIRED_Y, "Desired:");
            screen.putStr(AUTO_LABEL_X, AUTO_NAME_Y, "Autopilot:");
            screen.putStr(AUTO_LABEL_X, AUTO_PARAM_Y, "Parameter:");
            screen.putStr(AUTO_LABEL_X, AUTO_DEST_X_Y, "Dest X:");
            screen.putStr(AUTO_LABEL_X, AUTO_DEST_Y_Y, "Dest Y:");
            screen.putStr(SET_LABEL_X, DELAY_Y, "Mine Delay:");
            screen.putStr(SET_LABEL_X, HOPS_Y, "Max Hops:");
            screen.putStr(SET_LABEL_X, TARGET_Y, "Target:");
            screen.putStr(SET_LABEL_X, SPREAD_Y, "Spread:");
            screen.putStr(SET_LABEL_X, ONLINE_Y, "Status:");
            screen.putStr(SET_LABEL_X, TIME_Y, "Time:");
            drawFrame();
        });
    }

    /**
     * Redraws the frame and the joints with the scan and indicator windows, whose frames are drawn
     * over this window's top edge.
     */
    public void reframeWindow() {
        preserveState(this::drawFrame);
    }

    public void displaySector(Location location) {
        preserveState(() -> {
            String sector = "", coords = "";
            if (location != null) {
                sector = String.format("%6d %6d", location.getSectorX(), location.getSectorY());
                if (!location.sectorOnly) coords = String.format("%6d %6d", location.getCoordX(), location.getCoordY());
            }
            putValue(NAV_X, SECTOR_Y, 13, sector);
            putValue(NAV_X, COORD_Y, 13, coords);
        });
    }

    public void displayCurrentCourse(Ship.Bell bell, Course course) {
        preserveState(() -> {
            putValue(NAV_X, BELL_Y, -13, bell == null ? "" : bell.name());
            putCourse(CURRENT_Y, course);
        });
    }

    public void displayDesiredCourse(Course course) {
        preserveState(() -> putCourse(DESIRED_Y, course));
    }

    /**
     * Name, parameter (bearing, radius or planet), destination sector and pause state, or "None".
     */
    public void displayAutopilot(Autopilot autopilot) {
        preserveState(() -> {
            String name = "None", param = "", destX = "", destY = "", paused = "";
            if (autopilot != null) {
                name = autopilot.getName();
                param = StringUtils.defaultString(autopilot.getParam());
                Location dest = autopilot.getDestination();
                if (dest != null) {
                    destX = String.valueOf(dest.getSectorX());
                    destY = String.valueOf(dest.getSectorY());
                }
                if (autopilot.isPaused()) paused = "PAUSED";
            }
            putValue(AUTO_X, AUTO_NAME_Y, -14, name);
            putValue(AUTO_X, AUTO_PARAM_Y, 6, param);
            putValue(AUTO_X, AUTO_DEST_X_Y, 6, destX);
            putValue(AUTO_X, AUTO_DEST_Y_Y, 6, destY);
            screen.putStr(AUTO_X, AUTO_PAUSED_Y, StringUtils.rightPad(paused, 14), 14, BGColor, Attr.BLINKING);
        });
    }

    public void displayMineDelay(byte delay) {
        preserveState(() -> putValue(SET_X, DELAY_Y, 8, String.valueOf(delay)));
    }

    public void displayMaxHops(char hops) {
        preserveState(() -> putValue(SET_X, HOPS_Y, 8, String.valueOf(hops)));
    }

    /**
     * A space means no target.
     */
    public void displayTargetShip(char target) {
        preserveState(() -> putValue(SET_X, TARGET_Y, 8, target == ' ' ? "None" : String.valueOf(target)));
    }

    public void displaySpread(char spread) {
        preserveState(() -> putValue(SET_X, SPREAD_Y, 8, String.valueOf(spread)));
    }

    public void displayOnline(boolean online) {
        preserveState(() -> {
            screen.putStr(SET_X, ONLINE_Y, StringUtils.leftPad(online ? "Online" : "Offline", 8), online ? 2 : 4, BGColor, Attr.BOLD);
        });
    }

    /**
     * Called on every pass of the main loop, so it draws only when the shown time changes.
     */
    public void displayTime() {
        LocalTime now = LocalTime.now();
        if (now.toSecondOfDay() == shownSecond) return;
        shownSecond = now.toSecondOfDay();
        String time = now.format(TIME_FORMAT);
        preserveState(() -> putValue(SET_X, TIME_Y, 8, time));
    }

    // The inputs return the typed text, "" for Enter alone, "\u001b" for Escape, or the letter
    // their prompt offers.

    public String inputDesiredHeading() {
        return input(HEADING_X, DESIRED_Y, 4, false, true, false, 'X');
    }

    public String inputDesiredSpeed() {
        return input(NAV_X, DESIRED_Y, 8, true, false, true, 'X');
    }

    public String inputAutoBearing() {
        return input(AUTO_X + 2, AUTO_PARAM_Y, 4, false, true, false, 'X');
    }

    public String inputExplorationRadius() {
        return input(AUTO_X + 4, AUTO_PARAM_Y, 2, true, false, false, 'X');
    }

    public String inputAutoPlanet() {
        return input(AUTO_X + 4, AUTO_PARAM_Y, 2, true, false, false, 'X');
    }

    public String inputAutoSectorX() {
        return input(AUTO_X, AUTO_DEST_X_Y, 6, false, true, false, 'C', 'Z', 'X');
    }

    public String inputAutoSectorY() {
        return input(AUTO_X, AUTO_DEST_Y_Y, 6, false, true, false, 'C', 'Z', 'X');
    }

    /**
     * Returns the delay 1..50, or null on Escape, Enter alone or a value out of range.
     */
    public Byte inputDelay() {
        String input = input(SET_X + 6, DELAY_Y, 2, true, false, false);
        try {
            byte delay = Byte.parseByte(input);
            if (delay >= 1 && delay <= 50) return delay;
        } catch (NumberFormatException e) {
        }
        return null;
    }

    private String input(int x, int y, int length, boolean zero, boolean negative, boolean decimal, int... chars) {
        return (String) preserveState(() -> {
            return waitForNumber(x, y, length, zero, negative, decimal, chars);
        });
    }

    private void putCourse(int y, Course course) {
        String speed = "", heading = "";
        if (course != null) {
            // Whole warp speeds without decimals, impulse and fractional warp with two.
            speed = course.speed >= 1 && course.speed == Math.floor(course.speed)
                    ? String.format("%.0f", course.speed) : String.format("%.2f", course.speed);
            heading = String.valueOf(course.heading);
        }
        putValue(NAV_X, y, 8, speed);
        putValue(HEADING_X, y, 4, heading);
    }

    /**
     * Draws a value in a field of the given width, right-aligned, or left-aligned for a negative
     * width.
     */
    private void putValue(int x, int y, int width, String value) {
        value = width < 0 ? StringUtils.rightPad(value, -width) : StringUtils.leftPad(value, width);
        screen.putStr(x, y, value, VALUE_COLOR, BGColor, Attr.BOLD);
    }

    private void drawFrame() {
        screen.unframeWindow();
        screen.setTextColors(FGColor, 1);
        screen.frameWindow(TITLE, IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
        screen.unframeWindow();
        // The scan window's sides end on this edge at columns 0 and 74, the indicator window's
        // right side at column 79.
        screen.putChar(0, 0, '╠');
        screen.putChar(74, 0, '╩');
        screen.putChar(79, 0, '╣');
        screen.frameWindow(null, null);
        screen.setTextColors(FGColor, BGColor);
    }
}
