/*
 * Shows one of two scans, sector or range, in a framed window, and keeps a separate copy of the
 * window contents for each, so switching scans brings back what that scan last showed. start picks
 * the scan from the title's first letter, stores the outgoing contents and redraws the frame and
 * the stored contents; reset and print then write lines. Each step runs through the TextUI state
 * helpers, so the shared screen's window and cursor are restored for other callers.
 */
package net.zalmelix.gecp.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.JScreenRegion;
import net.zalmelix.ui.screen.JScreenWindowState;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;

import org.apache.commons.lang3.StringUtils;

public class ScanWindow extends TextUI {

    public static enum ScanType {
        Sector, Range
    }

    private static final String defaultTitle = "Tactical Sensor Display";

    /**
     * One saved copy of the window contents per scan type; the constructor fills an entry for
     * every type, so lookups for either type find one.
     */
    private Map<ScanType, JScreenRegion> scanBuffer = new HashMap<>();

    /**
     * Null until start sees a title beginning with S or R; while null, drawing clears the window
     * instead of writing a stored copy.
     */
    private ScanType type = null;

    private String title = "";
    private String header = "";

    public ScanWindow(JScreen screen) {
        super(screen, 3, 0, new Rectangle(0, 0, 75, 17));
        preserveState(() -> {
            screen.setTextColors(FGColor, 1);
            screen.frameWindow(defaultTitle, IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
            screen.setTextColors(FGColor, BGColor);
            screen.clearWindow();
            for (ScanType type : ScanType.values()) {
                scanBuffer.put(type, screen.readWindow());
            }
        });
    }

    public void start(String title) {
        preserveState(() -> {
            // Stores the outgoing scan's contents before switching, so they can be written back
            // when that scan is started again.
            if (type != null) scanBuffer.put(type, screen.readWindow());
            screen.unframeWindow();
            // A first letter other than S or R leaves the previous type in place; an empty title
            // makes charAt throw.
            switch (title.charAt(0)) {
                case 'S' -> type = ScanType.Sector;
                case 'R' -> type = ScanType.Range;
            }
            this.title = '╕' + title + '╒';
            // Pads the bracketed title with frame characters to 30 columns. For example, a
            // 6-letter title becomes 8 characters with 11 '═' on each side, and then the column
            // headings are appended.
            this.title = StringUtils.center(this.title, 30, '═');
            this.title += "══╕Shp Distance Bearing Heading Speed╒═════";
            screen.setTextColors(FGColor, 1);
            screen.frameWindow(this.title, IBMFont.DOUBLE_FRAME);
            if (type == null) {
                screen.clearWindow();
            } else {
                screen.writeWindow(scanBuffer.get(type));
            }
            screen.setCursor(0, 0);
        });
        // Copies the caller's current colors into this window's state, so later prints use them
        // rather than the frame colors set above.
        JScreenWindowState temp = screen.saveWindowState();
        state.fgColor = temp.fgColor;
        state.bgColor = temp.bgColor;
        state.attrs = temp.attrs;
    }

    public void reset(String header) {
        preserveWindowAndCursor(true, true, () -> {
            screen.setCursor(0, 0);
            screen.setTextColors(7, 0, Attr.BOLD);
        });
    }

    public void print(String scan, String info) {
        preserveWindowAndCursor(true, true, () -> {
            Point cursor = screen.getCursor();
            // Starts a new line except at the origin, so the first line after reset lands on the
            // top row.
            if (cursor.x != 0 || cursor.y != 0) screen.println();
            screen.clearToEOL();
            screen.print(scan, '|', info);
        });
    }

    public void save() {
        if (type != null) preserveState(() -> { scanBuffer.put(type, screen.readWindow()); });
    }

    public void restore() {
        preserveState(() -> {
            if (type == null) {
                screen.clearWindow();
            } else {
                screen.writeWindow(scanBuffer.get(type));
            }
        });
    }
}
