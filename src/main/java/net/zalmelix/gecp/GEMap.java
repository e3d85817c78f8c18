/*
 * Opens a Swing window that draws one BBS galaxy as a scaled map of sectors, planets, wormhole
 * links, a planned route, the player's ship and other ships. Planets come from MapDB for the
 * sectors within the zoom radius plus one around `center`, and are reloaded whenever the player or
 * the zoom changes. The inner canvas turns galaxy units into pixels through the shared `scale` and
 * `scaledWindow` fields, which only `zoom` recomputes. `open` must run before any method that
 * repaints, because it builds the frame and canvas that `setJammed`, `addShip` and `loadMapData`
 * use. `main` shows the window, then routes forever to random destinations and paints each route.
 */
package net.zalmelix.gecp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Line2D;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.zalmelix.gecp.autopilot.Route;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint;
import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.config.ConfigDB;
import net.zalmelix.gecp.db.map.MapDB;
import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;
import net.zalmelix.gecp.obj.Ship;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.color.CGAColor;
import net.zalmelix.util.Pause;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the map state shared by the outer methods and the inner canvas: BBS, center, player, zoom
 * radius and scale, loaded planets, ships and route.
 */
public class GEMap {
    /**
     * Side length of one sector in galaxy units; sector index times this value plus
     * `getCoordX`/`getCoordY` gives the unit offset used by `getScaledCoord`.
     */
    private static final int SECTOR_SIZE = 10000; // 10k units per sector per side
    private static final int WINDOW_SIZE = 800; // 800x800 pixel window
    /**
     * Outline of the ship arrow in pixels, with its tip at (0,-10) and a notch at (0,5), so
     * heading 0 points up the screen.
     */
    private static final int[] SHIP_X_POINTS = {0, -10, 0, 10};
    private static final int[] SHIP_Y_POINTS = {-10, 10, 5, 10};
    /**
     * Clip rectangle for scaled lines, covering pixels 0 to 799 on each axis.
     */
    private static final Rectangle WINDOW = new Rectangle(0, 0, WINDOW_SIZE, WINDOW_SIZE);

    /**
     * BBS whose map is shown; `open` compares its id with the incoming BBS to decide whether to
     * reset the player, center, jam flag and ships.
     */
    private BBS bbs = null;
    /**
     * Point around which map data is loaded and drawn; only `open` (for a new BBS) and `setPlayer`
     * change it, and zooming keeps it.
     */
    private Location center = Location.NEUTRAL_ZONE_CENTER; // map center
    private MapShip player;
    /**
     * Zoom level in sectors; `zoom` keeps it between 0 and Short.MAX_VALUE, and the canvas display
     * thresholds are compared against it.
     */
    private int radius = 0;
    /**
     * Initialized while radius is still 0, giving 10000 * 1 / 800 = 12.5 galaxy units per pixel.
     */
    double scale = (double) SECTOR_SIZE * (2 * radius + 1) / WINDOW_SIZE; // units per scaled pixel
    /**
     * Half the window width in galaxy units (800 * 12.5 / 2 = 5000 at radius 0); it is shown as
     * the range in the title and shifts coordinates so the center lands mid-window.
     */
    double scaledWindow = WINDOW_SIZE * scale / 2;
    /**
     * Planets keyed by sector location, replaced as a whole on each `loadMapData`.
     */
    private Map<Location, List<Planet>> mapData = null;
    /**
     * Null while no window is showing; `isOpen` relies on it, and both `close` and the
     * window-closing listener reset it.
     */
    private JFrame frame = null;
    private MapCanvas map = null;
    private boolean jammed = false;
    /**
     * Ships other than the player; every access locks the list itself, because `addShip` and
     * `clearShips` can run while `paintComponent` iterates it on the Swing thread.
     */
    private List<MapShip> ships = new ArrayList<>();
    /**
     * Route drawn from the player's location; null draws no route.
     */
    private Route route = null;

    /**
     * Arguments, all optional and positional: BBS id (default 1), start x and y (both needed,
     * default 0,0), hop count (default 3) and weight (default 5).
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException, SQLException {
        long bbsId = 1;
        if (args.length > 0) {
            bbsId = Long.parseLong(args[0]);
        }

        // Ensure config db is opened
        ConfigDB.init();

        BBS bbs = BBSTable.readBBS(bbsId);
        GECP.bbs = bbs;
        // Turns on wrapping so the drawn routes exercise the wrap-around line drawing.
        bbs.galaxy.setWraps(true);

        // `viewMap` uses EXIT_ON_CLOSE, so closing this window ends the endless loop below.
        GEMap map = viewMap(bbs, null);

        double x = 0, y = 0;
        if (args.length > 2) {
            x = Double.parseDouble(args[1]);
            y = Double.parseDouble(args[2]);
        }

        // null ship places the player at the neutral zone center
        map.setPlayer(null);
        // force a player location to anchor map rendering
        map.player = new MapShip();
        map.player.commander = "Dread";
        map.player.location = new Location(x, y);
        map.player.heading = 0;
        map.player.speed = 0;

        byte hops = 3;
        if (args.length > 3) {
            hops = Byte.parseByte(args[3]);
        }
        short weight = 5;
        if (args.length > 4) {
            weight = Short.parseShort(args[4]);
        }

        while (true) {
            // Create random end coordinates for route finding
            double x2 = Math.random() * bbs.galaxy.getDiameter() -  bbs.galaxy.getRadius();
            double y2 = Math.random() * bbs.galaxy.getDiameter() -  bbs.galaxy.getRadius();

            Location start = new Location(x, y);
            Location end = new Location(x2, y2);
            System.out.println("\nRouting from " + start.toString() + " to " + end.toString()
                    + " (dist " + start.wrapDistance(end, bbs.galaxy) + ")");

            // A new route from the fixed start is computed on every pass; the start itself never
            // moves.
            Route route = PlanetTable.findRoute(bbs, start, end, hops, weight);
            Iterator<Waypoint> itr = route.waypoints.iterator();
            while (itr.hasNext()) {
                Waypoint waypoint = itr.next();
                System.out.println("Fly from " + start + " to " + waypoint.getArrivalLocation()
                        + " (dist " + start.distance(waypoint.getArrivalLocation()) + ")");
                switch (waypoint.type) {
                case PLANET:
                    System.out.println("Pause at planet");
                    break;
                case WORMHOLE:
                    System.out.println("Wormhole from " + waypoint.getArrivalLocation() + " to " +  waypoint.getDepartureLocation());
                    break;
                default:
                    break;
                }
                // The next leg starts at the departure location, which differs from the arrival
                // only for a wormhole waypoint, so the printed legs skip the wormhole jump.
                start = waypoint.getDepartureLocation();
            }
            System.out.println("Fly from " + start + " to " + end
                    + " (dist " + start.distance(end) + ")");
            // Both the plain length and the length weighted by `weight` are printed so the two can
            // be compared.
            System.out.println("Flight distance " + route.length(bbs.galaxy));
            System.out.println("Weighted distance " + route.length(bbs.galaxy, weight));

            // Hands the route to the canvas, which repaints only if the window is still open.
            map.setPlayerRoute(route);

            // Pause before routing to the next random destination
            Pause.second(1);
        }
    }

    /**
     * Public maps close with DISPOSE_ON_CLOSE and copy the key listeners of the given screen.
     */
    public GEMap(BBS bbs, Ship ship, JScreen screen, List<Image> icons) {
        open(bbs,  ship, screen, icons);
    }

    /**
     * Used by `viewMap` to choose the close operation; it passes no screen, so no key listeners
     * are copied.
     */
    private GEMap(BBS bbs, Ship ship, int operation, List<Image> icons) {
        open(bbs, ship, operation, null, icons);
    }

    /**
     * Each call opens MapDB and adds another shutdown hook that closes it when the JVM exits.
     */
    public static GEMap viewMap(BBS bbs, List<Image> icons) throws IOException, ClassNotFoundException, SQLException {
        // Ensure map db is opened
        MapDB.init();
        // Close map db on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                MapDB.close();
            }
        });
        // Create map that exits the application when its window closes
        return new GEMap(bbs, null, JFrame.EXIT_ON_CLOSE, icons);
    }

    private void setTitle(double range) {
        // The range is truncated to an int and grouped with commas, e.g. a scaledWindow of 5000.0
        // shows as "Range:5,000".
        String title = String.format("GE Map - Range:%,d (use scroll wheel to zoom)", (int)range);
        frame.setTitle(title);
    }

    public boolean isOpen() {
        return frame != null;
    }

    /**
     * Reopening with the same BBS keeps the earlier player, center, jam flag and ships; the ship
     * argument is applied only when the BBS id differs.
     */
    public void open(BBS bbs, Ship ship, JScreen screen, List<Image> icons) {
        open(bbs, ship, JFrame.DISPOSE_ON_CLOSE, screen, icons);
    }

    private void open(BBS bbs, Ship ship, int operation, JScreen screen, List<Image> icons) {
        // The null check makes the first call always take the reset path.
        if (this.bbs == null || bbs.id != this.bbs.id) {
            this.bbs = bbs;
            this.player = convertPlayerShip(ship);
            this.center = player.location;
            this.jammed = false;
            this.ships.clear();
        }
        // A new frame and a new canvas are built only when no window is showing, so calling open
        // on an open map just reloads data.
        if (!isOpen()) {
            try {
                // Builds the frame on the Swing event thread and blocks until it is visible, so
                // `map` is set before `loadMapData` repaints it below.
                SwingUtilities.invokeAndWait(() -> {
                    frame = new JFrame();
                    // At this point `scaledWindow` still holds the value from the last zoom, so a
                    // reopened window keeps its previous range.
                    setTitle(scaledWindow);
                    frame.setDefaultCloseOperation(operation);
                    frame.setLayout(new BorderLayout());
                    frame.setResizable(false);
                    frame.setIconImages(icons);
                    map = new MapCanvas();
                    map.setEnabled(true);
                    map.setFocusable(true); // Enable for key events
                    map.setFocusTraversalKeysEnabled(false); // Pass tab keys through to the key listeners
                    if (screen != null) {
                        // Copying the screen component's key listeners lets keys typed while the
                        // map has focus reach the same handlers as the screen.
                        for (KeyListener listener : screen.getComponent().getKeyListeners()) {
                            map.addKeyListener(listener);
                        }
                    }
                    frame.add(map);
                    // Clearing `frame` on close makes `isOpen` false, so the next `open` builds a
                    // fresh window instead of reusing a disposed one.
                    frame.addWindowListener(new WindowAdapter() {
                        @Override public void windowClosing(WindowEvent e) {
                            frame.dispose();
                            frame = null;
                        }
                    });
                    // The canvas's preferred size of 800x800 sets the frame size through `pack`,
                    // and the frame is not resizable, so the scale math keeps matching the pixels.
                    frame.pack();
                    frame.setLocationRelativeTo(null); // center in screen
                    frame.setLocationByPlatform(true); // use platform default placement
                    frame.setVisible(true);
                });
            } catch (HeadlessException | InvocationTargetException | InterruptedException e) {
                e.printStackTrace();
                // On failure the half-built frame is disposed and the method returns before
                // loading map data.
                close();
                return;
            }
        }
        // Loads the planets for the current center and zoom, which also repaints the canvas.
        loadMapData(this.center, this.radius);
    }

    public void close() {
        if (frame != null) {
            frame.dispose();
            frame = null;
        }
    }

    /**
     * Moves the map center to the new player location and reloads the sectors around it.
     */
    public void setPlayer(Ship ship) {
        this.player = convertPlayerShip(ship);
        this.center = player.location;
        loadMapData(this.center, this.radius);
    }

    /**
     * A null ship, or one with no location, yields a ship at the neutral zone center; a missing
     * course leaves heading and speed at 0.
     */
    private MapShip convertPlayerShip(Ship ship) {
        MapShip mapShip = new MapShip();
        if (ship != null) {
            mapShip.commander = ship.getCommanderName();
            mapShip.location = ship.getLocation();
            Course course = ship.getCurrentCourse();
            if (course != null) {
                mapShip.heading = course.heading;
                mapShip.speed = course.speed;
            }
        }
        if (mapShip.location == null) {
            mapShip.location = Location.NEUTRAL_ZONE_CENTER;
        }
        return mapShip;
    }

    /**
     * Stores the route even while closed, so it is drawn once a window is opened.
     */
    public void setPlayerRoute(Route route) {
        this.route = route;
        if (isOpen()) {
            this.map.repaint();
        }
    }

    /**
     * Repaints without checking `isOpen`, so a canvas must already exist; while jammed, every
     * other ship is drawn in one color regardless of class.
     */
    public void setJammed(boolean jammed) {
        this.jammed = jammed;
        this.map.repaint();
    }

    /**
     * Does not repaint; the removed ships stay on screen until the next repaint.
     */
    public void clearShips() {
        synchronized(ships) {
            ships.clear();
        }
    }

    /**
     * `classno` selects the ship's color band in `paintComponent`, and `letter` is drawn beside
     * it; the repaint needs an existing canvas.
     */
    public void addShip(char letter, Location location, int heading, double speed, int classno) {
        MapShip ship = new MapShip();
        ship.letter = letter;
        ship.location = location;
        ship.heading = heading;
        ship.speed = speed;
        ship.classno = classno;
        synchronized(ships) {
            ships.add(ship);
        }
        this.map.repaint();
    }

    /**
     * Reads one extra sector beyond the zoom radius so sectors at the window edge are filled; with
     * no BBS set nothing is loaded or repainted.
     */
    private void loadMapData(Location location, int radius) {
        if (bbs != null) {
            mapData = MapDB.readSectorPlanets(bbs.id, location, radius + 1);
            map.repaint();
        }
    }

    /**
     * Converts a location to window pixels relative to the center; with `sector` true it returns
     * the sector's top-left corner instead of the point.
     */
    private Point getScaledCoord(Location center, Location loc, boolean sector) {
        // Example at radius 0 (scaledWindow 5000, scale 12.5) with the center at within-sector x
        // 5000: a point in the same sector at x 5000 gives 5000 - 5000 + 0 + 5000 = 5000 units, or
        // pixel 400, the window middle.
        double secLeft = scaledWindow - center.getCoordX() + (loc.getSectorX() - center.getSectorX()) * SECTOR_SIZE;
        double secTop = scaledWindow - center.getCoordY() + (loc.getSectorY() - center.getSectorY()) * SECTOR_SIZE;
        if (!sector) {
            secLeft += loc.getCoordX();
            secTop += loc.getCoordY();
        }
        // The cast truncates toward zero, so points left of or above the window can land on pixel
        // 0 rather than a negative value.
        int x = (int)(secLeft / scale);
        int y = (int)(secTop / scale);
        return new Point(x, y);
    }

    /**
     * Rotates the arrow outline by the heading in degrees with the standard rotation matrix; each
     * vertex is truncated to whole pixels.
     */
    private Polygon createShip(int heading) {
        double angle = Math.toRadians(heading);
        Polygon ship = new Polygon();
        for (int i = 0; i < SHIP_X_POINTS.length; i++) {
            // For heading 90 the tip (0,-10) maps to x = 0 - (-10) * 1 = 10, y = 0, so headings
            // turn clockwise on screen starting from up.
            int x = (int) (SHIP_X_POINTS[i] * Math.cos(angle) - SHIP_Y_POINTS[i] * Math.sin(angle));
            int y = (int) (SHIP_X_POINTS[i] * Math.sin(angle) + SHIP_Y_POINTS[i] * Math.cos(angle));
            ship.addPoint(x, y);
        }
        return ship;
    }

    /**
     * Ignored while the window is closed: the canvas zoom retitles the frame, which close() has
     * cleared.
     */
    public void zoom(int clicks) {
        if (isOpen()) {
            map.zoom(clicks);
        }
    }

    /**
     * Swing panel that paints the map from the outer class's fields, and turns mouse wheel
     * rotation into zoom steps.
     */
    private class MapCanvas extends JPanel {
        private static final long serialVersionUID = -2544866792633929007L;

        /**
         * Colors are picked from the CGA palette by index.
         */
        private final Color FOREGROUND_COLOR = CGAColor.PALETTE.get(15);
            private final Color UNEXPLORED_BACKGROUND_COLOR = CGAColor.PALETTE.get(8); // dark gray
            private final Color EXPLORED_BACKGROUND_COLOR = CGAColor.PALETTE.get(0); // black
            private final Color GALAXY_BORDER_COLOR = CGAColor.PALETTE.get(14);
            private final Color SECTOR_BORDER_COLOR = CGAColor.PALETTE.get(7);
            private final Color SECTOR_LABEL_COLOR = CGAColor.PALETTE.get(8);
            private final Color AXIS_COLOR = CGAColor.PALETTE.get(9);
            private final Color SCANNED_PLANET_LABEL_COLOR = CGAColor.PALETTE.get(15);
            private final Color UNSCANNED_PLANET_LABEL_COLOR = CGAColor.PALETTE.get(7);
            private final Color UNCLAIMED_PLANET_COLOR = CGAColor.PALETTE.get(9);
            private final Color CLAIMED_PLANET_COLOR = CGAColor.PALETTE.get(11);
            private final Color PLAYER_PLANET_COLOR = CGAColor.PALETTE.get(2);
            private final Color WORMHOLE_PLANET_COLOR = CGAColor.PALETTE.get(13);
            private final Color WORMHOLE_COLOR = CGAColor.PALETTE.get(5);
            private final Color ROUTE_COLOR = CGAColor.PALETTE.get(10);
            private final Color ROUTE_WORMHOLE_COLOR = CGAColor.PALETTE.get(2);
            private final Color PLAYER_SHIP_COLOR = CGAColor.PALETTE.get(10);
            private final Color JAMMED_SHIP_COLOR = CGAColor.PALETTE.get(15);
            private final Color USER_CLASS_SHIP_COLOR = CGAColor.PALETTE.get(14);
            private final Color CYBORG_CLASS_SHIP_COLOR = CGAColor.PALETTE.get(12);
            private final Color DROID_CLASS_SHIP_COLOR = CGAColor.PALETTE.get(4);
            private final Color OTHER_CLASS_SHIP_COLOR = CGAColor.PALETTE.get(13);

            /**
             * Detail thresholds in sectors of zoom radius: each detail is drawn only while radius
             * is below its constant, so zooming out drops commander names first (3), then planet
             * names (5), planet labels (9), sector labels (10), sector borders (60), planets
             * (100), wormhole links (200) and finally the explored-sector backgrounds (4000).
             */
            private static final int SECTOR_BACKGROUND_DISPLAY_RADIUS = 4000;
            private static final int WORMHOLE_LINK_DISPLAY_RADIUS = 200;
            private static final int PLANET_DISPLAY_RADIUS = 100;
            private static final int SECTOR_BORDER_DISPLAY_RADIUS = 60;
            private static final int SECTOR_LABEL_DISPLAY_RADIUS = 10;
            private static final int PLANET_LABEL_DISPLAY_RADIUS = 9;
            private static final int PLANET_NAME_DISPLAY_RADIUS = 5;
            private static final int PLANET_COMMANDER_DISPLAY_RADIUS = 3;

        public MapCanvas() {
            super();
            setForeground(FOREGROUND_COLOR);
            // Sectors without map data keep this background, while loaded sectors are filled over
            // it in `paintComponent`.
            setBackground(UNEXPLORED_BACKGROUND_COLOR);
            // Positive wheel rotation, toward the user, increases the radius and so zooms out.
            addMouseWheelListener(e -> {
                zoom(e.getWheelRotation());
            });
        }

        /**
         * Step example: radius 50 and one click gives 50 + 5 = 55; radius 15 gives 15 + 1.5 =
         * 16.5, truncated to 16; radius 0 and one click back gives -1, which is clamped to 0.
         */
        protected void zoom(int clicks) {
            // step size grows with the current radius, at least 1 per click
            radius = (int)(radius + clicks * Math.max(radius / 10.0, 1.0));
            radius = Math.max(radius, 0);
            radius = Math.min(radius, Short.MAX_VALUE);
            // Radius 0 and 1 both map to a factor of 1 or 2 sectors; e.g. radius 3 gives 10000 * 6
            // / 800 = 75 units per pixel and a half window of 30000 units.
            scale = (double) SECTOR_SIZE * Math.max(1, 2 * radius) / WINDOW_SIZE; // units per scaled pixel
            scaledWindow = WINDOW_SIZE * scale / 2;
            setTitle(scaledWindow);
            // Zooming changes how many sectors are visible, so the planets are reloaded for the
            // new radius around the same center.
            loadMapData(center, radius);
        }

        private Location getCenter() {
            // Only the zero radius, the closest zoom, uses a center rebuilt from the sector
            // indices alone.
            if (radius > 0) {
                // Full precision outside of sector view
                return center;
            } else {
                // Snap to exact sector boundaries for sector view
                return new Location(center.getSectorX(), center.getSectorY());
            }
        }

        // Draw a line clipped to the window
        private void drawLine(Graphics g, Point start, Point end) {
            // Clipping first keeps far-off endpoints from overflowing the int pixel casts.
            Line2D clipped = clipLiangBarsky(new Line2D.Double(start, end), WINDOW);
            if (clipped != null) {
                g.drawLine((int)clipped.getX1(), (int)clipped.getY1(), (int)clipped.getX2(), (int)clipped.getY2());
            }
        }

        /**
         * Scales both galaxy locations against the same view center and draws only the part inside
         * the window.
         */
        private void drawScaledLine(Graphics g, Location start, Location end) {
            Location center = getCenter();
            Point newStart = GEMap.this.getScaledCoord(center, start, false);
            Point newEnd = GEMap.this.getScaledCoord(center, end, false);
            Line2D clipped = clipLiangBarsky(new Line2D.Double(newStart, newEnd), WINDOW);
            if (clipped != null) {
                g.drawLine((int)clipped.getX1(), (int)clipped.getY1(), (int)clipped.getX2(), (int)clipped.getY2());
            }
        }

        /**
         * Returns the part of the line inside the rectangle, or null when none of it is inside.
         * The parameter t runs from 0 at the first point to 1 at the second, and each edge raises
         * t0 or lowers t1.
         */
        private Line2D clipLiangBarsky(Line2D line, Rectangle rect) {
            // Implements the Liang-Barsky algorithm for line clipping

            // Variable for clipping
            double t0 = 0.0, t1 = 1.0;

            // Variables to store the extent of the line
            double xdelta = line.getX2() - line.getX1();
            // Example: (400,400) to (1200,400) has xdelta 800; the right edge gives q = 799 - 400
            // = 399 and t1 = 0.49875, so the clipped end is x = 400 + 0.49875 * 800 = 799.
            double ydelta = line.getY2() - line.getY1();

            // Calculate clipping values
            double p = 0, q = 0, r = 0;
            // Edges in order: left (x >= rect x), right (x <= width - x - 1), top, bottom, each
            // written as p * t <= q.
            for (int edge = 0; edge < 4; edge++) {
                // Traverse through each edge of the rectangle.
                switch (edge) {
                case 0:
                    p = -xdelta;
                    q = -(rect.getX() - line.getX1());
                    break;
                case 1:
                    p = xdelta;
                    q = (rect.getWidth() - rect.getX() - 1.0) - line.getX1();
                    break;
                case 2:
                    p = -ydelta;
                    q = -(rect.getY() - line.getY1());
                    break;
                case 3:
                    p = ydelta;
                    q = (rect.getHeight() - rect.getY() - 1.0) - line.getY1();
                    break;
                }

                // When p is 0 this ratio is infinite or NaN, but it is used only in the p < 0 and
                // p > 0 branches below.
                r = q / p;

                // Check to see if line is completely outside of window
                if (p == 0 && q < 0) {
                    // A line parallel to this edge and on its outer side cannot cross the window.
                    return null;
                }

                // Negative p means the line enters across this edge, so r can only raise the
                // start; positive p means it leaves, so r can only lower the end.
                if (p < 0) {
                    if (r > t1) {
                        return null; // Don't draw line at all.
                    } else if (r > t0) {
                        t0 = r; // Line is clipped!
                    }
                } else if (p > 0) {
                    if (r < t0) {
                        return null; // Don't draw line at all.
                    } else if (r < t1) {
                        t1 = r; // Line is clipped!
                    }
                }
            }

            // Both clipped endpoints are points on the original line at the final t0 and t1.
            double x0clip = line.getX1() + t0 * xdelta;
            double y0clip = line.getY1() + t0 * ydelta;
            double x1clip = line.getX1() + t1 * xdelta;
            double y1clip = line.getY1() + t1 * ydelta;

            // Return the clipped line
            return new Line2D.Double(x0clip, y0clip, x1clip, y1clip);
        }

        /**
         * Moves the end point back along the line from start until it lies inside the galaxy
         * bounds, fixing x first and then y.
         */
        private Location truncateRouteToGalaxy(Location start, Location end) {
            double startX = start.getX();
            double startY = start.getY();
            double endX = end.getX();
            double endY = end.getY();
            double min = bbs.galaxy.getGalaxyMin();
            double max = bbs.galaxy.getGalaxyMax();
            if (endX < min || endX > max) {
                // Check target X first
                double newX = endX < min ? min : max;
                // Example with bounds -100..100, start (50,0) and end (150,40): x is set to 100
                // and y to 40 / 100 * 50 = 20, giving (100,20), which is already inside on y.
                endY = ((endY - startY) / (endX - startX)) * (newX - startX) + startY;
                endX = newX;
            }
            if (endY < min || endY > max) {
                // Check target Y second
                double newY = endY < min ? min : max;
                // Running after the x step, this uses the already adjusted end, so a line leaving
                // through a corner region is cut at whichever bound it meets first.
                endX = ((endX - startX) / (endY - startY)) * (newY - startY) + startX;
                endY = newY;
            }
            return new Location(endX, endY);
        }

        /**
         * Draws a line that may cross a wrapping galaxy edge as several pieces: to the edge, then
         * on from the matching opposite edge toward the end, recursing until the end is the
         * nearest copy.
         */
        private void drawWrappingScaledLine(Graphics g, Location start, Location end, Color color) {
            g.setColor(color);
            if (!bbs.galaxy.getWraps()) {
                drawScaledLine(g, start, end);
                return;
            }
            // Picks the copy of `end` closest to `start` across wrapped edges; when that copy is
            // `end` itself, the straight line is already the shortest.
            Location closestEnd = Location.getClosestLocation(start, end, bbs.galaxy);
            if (end.sameAs(closestEnd)) {
                drawScaledLine(g, start, end);
                return;
            }
            // Compute truncated endpoint
            Location cutPoint = truncateRouteToGalaxy(start, closestEnd);
            drawScaledLine(g, start, cutPoint);
            // The shift is twice the galaxy maximum, e.g. 200 for bounds -100..100, so a cut at x
            // = 100 continues from x = -100.
            double diameter = bbs.galaxy.getGalaxyMax() * 2;
            double newX = cutPoint.getX();
            double newY = cutPoint.getY();
            double min = bbs.galaxy.getGalaxyMin();
            double max = bbs.galaxy.getGalaxyMax();
            // The exact comparisons work because `truncateRouteToGalaxy` sets the cut coordinate
            // to the bound itself; a cut at a corner shifts both axes.
            if (newX == min) {
                newX += diameter;
            } else if (newX == max) {
                newX -= diameter;
            }
            if (newY == min) {
                newY += diameter;
            } else if (newY == max) {
                newY -= diameter;
            }
            cutPoint = new Location(newX, newY);
            // If the pieces never reach the nearest copy of `end`, the recursion ends in a
            // StackOverflowError, which is logged here and stops drawing this line.
            try {
                drawWrappingScaledLine(g, cutPoint, end, color);
            } catch (StackOverflowError e) {
                System.out.printf("Caught %s in drawWrappingScaledLine: %s\n",
                        e.getClass().getSimpleName(), e.getMessage());
                System.out.printf("Color: %s, Start: %s, End: %s, Cutpoint: %s\n",
                        color, start, end, cutPoint);
            }
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(WINDOW_SIZE, WINDOW_SIZE);
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Every element this paint draws uses this one view center.
            Location center = getCenter();

            // Draw sector map
            Map<Location, List<Planet>> planets = mapData;
            // The field is copied to a local first so a `loadMapData` call that replaces it
            // mid-paint cannot swap the map while it is drawn.
            if (planets != null) {
                // One sector in pixels, e.g. 10000 / 12.5 = 800 at radius 0, so one sector fills
                // the whole window.
                int scaledSector = (int) (SECTOR_SIZE / scale);
                for (Location location : planets.keySet()) {
                    Point winCoord = GEMap.this.getScaledCoord(center, location, true);
                    // Only sectors that have a map entry are filled black; others keep the gray
                    // panel background.
                    if (radius < SECTOR_BACKGROUND_DISPLAY_RADIUS) {
                        // Draw explored background for known sectors
                        g.setColor(EXPLORED_BACKGROUND_COLOR);
                        g.fillRect(winCoord.x, winCoord.y, scaledSector, scaledSector);
                        if (radius < SECTOR_BORDER_DISPLAY_RADIUS) {
                            // Draw sector borders
                            g.setColor(SECTOR_BORDER_COLOR);
                            g.drawRect(winCoord.x, winCoord.y, scaledSector, scaledSector);
                            if (radius < SECTOR_LABEL_DISPLAY_RADIUS) {
                                // Draw sector labels
                                g.setColor(SECTOR_LABEL_COLOR);
                                g.drawString(location.getSectorX() + "x" + location.getSectorY(),
                                        winCoord.x + 1, winCoord.y + scaledSector - 1);
                            }
                        }
                    }
                }
                // Draw axes
                Point winCoord = GEMap.this.getScaledCoord(center, Location.NEUTRAL_ZONE, true);
                // Axis lines run through the top-left corner of the neutral-zone sector and are
                // drawn only when the bounds checks on that point pass.
                if (winCoord.x >= 0 && winCoord.x <= scaledWindow) {
                    g.setColor(AXIS_COLOR);
                    g.drawLine(winCoord.x, 0, winCoord.x, (int)scaledWindow);
                }
                if (winCoord.y >= 0 && winCoord.y <= scaledWindow) {
                    g.setColor(AXIS_COLOR);
                    g.drawLine(0, winCoord.y, (int)scaledWindow, winCoord.y);
                }
                // Draw galaxy borders
                winCoord = GEMap.this.getScaledCoord(center, new Location(bbs.galaxy.getMinSector(), bbs.galaxy.getMinSector()), true);
                // The galaxy border runs from the corner of the minimum sector to the far corner
                // of the maximum sector, one scaled sector past its top-left point.
                Rectangle border = new Rectangle(winCoord);
                winCoord = GEMap.this.getScaledCoord(center, new Location(bbs.galaxy.getMaxSector(), bbs.galaxy.getMaxSector()), true);
                border.width = (winCoord.x + scaledSector) - border.x;
                border.height = (winCoord.y + scaledSector) - border.y;
                g.setColor(GALAXY_BORDER_COLOR);
                g.drawRect(border.x, border.y, border.width, border.height);
                // Draw planets
                for (Location location : planets.keySet()) {
                    // Planet color defaults to claimed; wormholes, unclaimed planets and planets
                    // of the player's commander override it, and only the player's planets are
                    // drawn double size.
                    for (Planet planet : planets.get(location)) {
                        boolean playerOwned = false;
                        Color planetColor = CLAIMED_PLANET_COLOR;
                        // Wormhole links are drawn before the wormhole's own dot, and only while
                        // radius is below 200 and the destination is known.
                        if (planet.isWormhole()) {
                            if (radius < WORMHOLE_LINK_DISPLAY_RADIUS) {
                                if (planet.hasWormDest()) {
                                    // Only draw lines for known wormhole destinations
                                    drawWrappingScaledLine(g, planet.getLocation(), planet.getWormDest(), WORMHOLE_COLOR);
                                }
                            }
                            planetColor = WORMHOLE_PLANET_COLOR;
                        } else {
                            // A blank commander means unclaimed; a commander equal to the player's
                            // marks the planet as the player's.
                            if (StringUtils.isBlank(planet.getCommander())) {
                                planetColor = UNCLAIMED_PLANET_COLOR;
                            } else if (StringUtils.equals(planet.getCommander(), player.commander)) {
                                playerOwned = true;
                                planetColor = PLAYER_PLANET_COLOR;
                            }
                        }
                        // Planet color is decided for every planet, but dots are drawn only below
                        // radius 100.
                        if (radius < PLANET_DISPLAY_RADIUS) {
                            winCoord = GEMap.this.getScaledCoord(center, planet.getLocation(), false);
                            // Size shrinks 2 pixels per radius step with a minimum of 3: 20 at
                            // radius 0, 10 at radius 5, 3 from radius 9 on; player planets double,
                            // up to 20.
                            int diam = Math.max(20 - 2 * radius, 3);
                            if (playerOwned) {
                                diam = Math.min(diam * 2, 20); // Player planets are double size, up to max size
                            }
                            // Half the diameter centers the oval on the planet's point.
                            int offset = diam / 2;
                            g.setColor(planetColor);
                            g.fillOval(winCoord.x - offset, winCoord.y - offset, diam, diam);
                            if (radius < PLANET_LABEL_DISPLAY_RADIUS) {
                                // The label starts a quarter diameter left of and below the planet
                                // center.
                                offset = diam / 4;
                                winCoord.translate(-offset, offset);
                                // Labels read like "12 GV": the number, or "?" when it is
                                // negative, then an environment letter and a resources letter from
                                // Poor, Marginal, Good and VeryGood.
                                String label = planet.num < 0 ? "?" : String.valueOf(planet.num);
                                if (planet.getEnvironment() != null) {
                                    label += " ";
                                    switch (planet.getEnvironment()) {
                                    case Poor:
                                        label += "P";
                                        break;
                                    case Marginal:
                                        label += "M";
                                        break;
                                    case Good:
                                        label += "G";
                                        break;
                                    case VeryGood:
                                        label += "V";
                                        break;
                                    }
                                }
                                // Resources add a letter with no space of their own, so a planet
                                // with only resources known gets a label like "12P".
                                if (planet.getResources() != null) {
                                    switch (planet.getResources()) {
                                    case Poor:
                                        label += "P";
                                        break;
                                    case Marginal:
                                        label += "M";
                                        break;
                                    case Good:
                                        label += "G";
                                        break;
                                    case VeryGood:
                                        label += "V";
                                        break;
                                    }
                                }
                                // Below radius 5 the name is added; the commander is added below
                                // radius 3, or at any radius below 5 when the planet has no name.
                                if (radius < PLANET_NAME_DISPLAY_RADIUS) {
                                    if (StringUtils.isNotEmpty(planet.getName())) {
                                        label += " " + planet.getName();
                                    }
                                    if (radius < PLANET_COMMANDER_DISPLAY_RADIUS
                                            || StringUtils.isEmpty(planet.getName())) {
                                        if (StringUtils.isNotEmpty(planet.getCommander())) {
                                            label += " (" + planet.getCommander() + ")";
                                        }
                                    }
                                }
                                // A planet counts as scanned once both environment and resources
                                // are known; a non-planet, such as a wormhole, counts once its
                                // destination is known.
                                Color planetLabelColor = UNSCANNED_PLANET_LABEL_COLOR;
                                if (planet.isPlanet()) {
                                    if (planet.getEnvironment() != null && planet.getResources() != null) {
                                        planetLabelColor = SCANNED_PLANET_LABEL_COLOR;
                                    }
                                } else if (planet.hasWormDest()) {
                                    planetLabelColor = SCANNED_PLANET_LABEL_COLOR;
                                }
                                g.setColor(planetLabelColor);
                                g.drawString(label, winCoord.x, winCoord.y);
                            }
                        }
                    }
                }
            }

            // Draw selected route
            if (route != null) {
                // Wormhole waypoints add a second leg, in its own color, from arrival to
                // departure; other waypoints continue from their arrival location, and a final leg
                // reaches the route destination.
                Location start = player.location; // start of first leg is start of route
                Iterator<Waypoint> itr = route.waypoints.iterator();
                while (itr.hasNext()) {
                    Waypoint waypoint = itr.next();
                    Location end = waypoint.getArrivalLocation();
                    drawWrappingScaledLine(g, start, end, ROUTE_COLOR);
                    start = end;
                    // After the wormhole leg, the next leg starts from the departure location.
                    if (waypoint.is(Waypoint.Type.WORMHOLE)) {
                        end = waypoint.getDepartureLocation();
                        drawWrappingScaledLine(g, start, end, ROUTE_WORMHOLE_COLOR);
                        start = end;
                    }
                }
                // Draw last leg from wherever start is to destination
                Location end = route.getDestLocation();
                // Drawn after all waypoints, so a route with no waypoints is a single line from
                // the player to the destination.
                drawWrappingScaledLine(g, start, end, ROUTE_COLOR);
            }

            // Draw players ship
            g.setColor(PLAYER_SHIP_COLOR);
            // Drawn after the route so the player's ship stays on top of its lines.
            Polygon poly = GEMap.this.createShip(player.heading);
            Point winCoord = GEMap.this.getScaledCoord(center, player.location, false);
            poly.translate(winCoord.x, winCoord.y);
            g.fillPolygon(poly);

            // Draw other ships
            synchronized(ships) {
                // Drawn last, so other ships cover the player's ship where they overlap.
                for (MapShip ship : ships) {
                    poly = GEMap.this.createShip(ship.heading);
                    winCoord = GEMap.this.getScaledCoord(center, ship.location, false);
                    poly.translate(winCoord.x, winCoord.y);
                    // Jamming hides class information by giving every ship the same color.
                    if (jammed) {
                        g.setColor(JAMMED_SHIP_COLOR);
                    } else {
                        // Update color based on class number
                        if (ship.classno < 20) {
                            // Class bands: below 20, 20 to 29, 30 to 39, and 40 or more each get
                            // their own color.
                            g.setColor(USER_CLASS_SHIP_COLOR);
                        } else if (ship.classno < 30) {
                            g.setColor(CYBORG_CLASS_SHIP_COLOR);
                        } else if (ship.classno < 40) {
                            g.setColor(DROID_CLASS_SHIP_COLOR);
                        } else {
                            g.setColor(OTHER_CLASS_SHIP_COLOR);
                        }
                    }
                    g.fillPolygon(poly);
                    // Three leading spaces push the ship letter to the right of the ship center.
                    g.drawString("   " + ship.letter, winCoord.x, winCoord.y);
                }
            }
        }
    }

    /**
     * Plain holder for one drawn ship; the player uses `commander` and leaves `letter` as '\0',
     * while other ships use `letter` and `classno` and leave `commander` null.
     */
    private static class MapShip {
        public String commander = null;
        public char letter = '\0';
        public Location location = null;
        public int heading = 0;
        public double speed = 0.0;
        public int classno = 0;
    }
}
