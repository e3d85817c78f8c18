/*
 * Runs an interactive telnet client for Galactic Empire. Each pass of the begin loop reads at most
 * one network character and at most one key event, prints host text to a JScreen, and keeps a Ship
 * model, the map window and the map tables in step with what arrives. check_modem feeds each
 * character into matchBuffer, hailBuffer and printBuffer, and regex matchers fire actions on
 * prompts and on completed lines. Those actions set and clear the locked flag, which blocks
 * unforced transmits. Key handlers send commands, set autopilot routes or open two-key menus
 * tracked in doublet and triplet. A scheduler thread and two background HTTP threads run alongside
 * the loop.
 */
package net.zalmelix.gecp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Desktop;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import net.zalmelix.gecp.autopilot.Autopilot;
import net.zalmelix.gecp.autopilot.BearingLockAutopilot;
import net.zalmelix.gecp.autopilot.Route;
import net.zalmelix.gecp.autopilot.RouteAutopilot;
import net.zalmelix.gecp.autopilot.waypoint.PlanetWaypoint;
import net.zalmelix.gecp.autopilot.waypoint.SectorWaypoint;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint;
import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.config.ConfigDB;
import net.zalmelix.gecp.db.config.MacroTable;
import net.zalmelix.gecp.db.map.MapDB;
import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Config;
import net.zalmelix.gecp.obj.Item;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Macros;
import net.zalmelix.gecp.obj.Planet;
import net.zalmelix.gecp.obj.Ship;
import net.zalmelix.gecp.obj.Status;
import net.zalmelix.gecp.obj.Wormhole;
import net.zalmelix.gecp.parser.CommandParser;
import net.zalmelix.gecp.parser.GECPParser;
import net.zalmelix.gecp.parser.TriConsumer;
import net.zalmelix.gecp.ui.ConfigWindow;
import net.zalmelix.gecp.ui.DashboardWindow;
import net.zalmelix.gecp.ui.DownloadWindow;
import net.zalmelix.gecp.ui.HailingWindow;
import net.zalmelix.gecp.ui.HelpWindow;
import net.zalmelix.gecp.ui.IndicatorWindow;
import net.zalmelix.gecp.ui.InputWindow;
import net.zalmelix.gecp.ui.ScanWindow;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.mode.IBMScreenMode;
import net.zalmelix.ui.screen.protocol.ANSI;
import net.zalmelix.ui.screen.protocol.CGAANSIColor;
import net.zalmelix.util.Pause;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;

/**
 * GECP - Galactic Empire Control Panel
 * 
 */
public class GECP {

	/**
	 * Current GECP version
	 */
	public static final String VERSION = "2.1.0"; //$NON-NLS-1$
	
	/**
	 * Version compile date
	 */
	public static final String COMPILED = "27 May 2019"; //$NON-NLS-1$
	
	/**
	 * Version copyright string
	 */
	public static final String COPYRIGHT = ""; //$NON-NLS-1$
	
	/**
	 * True if this version is a release build.
	 */
	public static final boolean RELEASE = true;
	
	/**
	 * System property that replaces the base of the update check and usage report addresses
	 * (https://gecp.example/projects/gecp/v2, no trailing slash).
	 */
	private static final String WEB_BASE = "gecp.webBase"; //$NON-NLS-1$
	
	private JScreen screen;
	/**
	 * Single-thread scheduler that runs the periodic scan request from the constructor. Because it
	 * sends from its own thread, the four-argument transmit is synchronized. shutdown stops it
	 * with shutdownNow before the network is closed.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	/**
	 * Matchers run against matchBuffer after every received character, so they catch prompts that
	 * never end in a carriage return, such as the continue prompt. They also catch text that a
	 * line ending would otherwise delay.
	 */
	private final List<StringMatcher> charMatchers = new ArrayList<>();
	/**
	 * Matchers run only when a carriage return arrives and SCAN_LINE did not claim that line. Each
	 * one is given the whole matchBuffer, in the order initMatchers adds them. An action that
	 * clears printBuffer hides the matched line from the screen, because the print happens after
	 * the matchers run.
	 */
	private final List<StringMatcher> lineMatchers = new ArrayList<>();
	/**
	 * Window icons, handed to the main frame and to every map window opened from here.
	 */
	private final List<Image> icons;
	
	/**
	 * Current BBS
	 */
	public static BBS bbs = null;
	/**
	 * Set as soon as reportBBS starts its thread, whether or not the request later succeeds.
	 * telnet resets it, so each connection starts at most one report.
	 */
	private boolean bbsReported = false;
	/**
	 * Follows the network connection, but begin changes it only after buffered host text has been
	 * shown.
	 */
	private boolean online;                          // boolean: Online Status
	private char ch;                                 // char: Keyboard input character
	private HailingWindow hailingWin;                // Hailing Window
	private ConfigWindow configWin;                  // Configuration Window
	private boolean debug_mode;                      // Debug mode
	/**
	 * First key of a two-key sequence ('A', 'G', 'K', 'R', 'X' or 'Y' from an Alt key), or 0 when
	 * none is pending. While it is nonzero, printable keys go to keybd_typed_doublet instead of
	 * the input line.
	 */
	private char doublet;                            // char: Standard Input Character Doublet
	private DownloadWindow downloadWin;              // Download Window
	/**
	 * Updated from the Nav datascan line and the Neutron Flux report line. Either update sends
	 * "flu" when the value falls below 5,000.
	 */
	private int flux;                                // Last known flux level
	private String GEVersion;                        // Galactic Empire software version
	/**
	 * Raw received text that still holds ANSI colour codes. Capped like matchBuffer and scanned
	 * only by COLOR_HAIL_MATCHER.
	 */
	private String hailBuffer;                       // Hailing buffer
	private HelpWindow helpWin;                      // Help Window
	private InputWindow inputWin;                    // Command Input Window
	private boolean inScan = false;                  // Currently collecting scan output
	private String last_command;                     // The last command executed
	/**
	 * Time of the last received character, or of the last idle flush. begin flushes printBuffer
	 * once it is more than 500 ms old.
	 */
	private long lastModemChar;                      // Time of last character to arrive
	/**
	 * Starts true in initialize and is cleared only by matcher actions that recognise command
	 * mode. While true, unforced transmits are dropped and plain arrow keys send terminal cursor
	 * sequences instead of steering.
	 */
	private boolean locked;                          // Commands are locked until current prompt is answered
	private FileOutputStream log;                    // The output log
	/**
	 * Collects received characters until a carriage return, then the line goes to the log with the
	 * data command echoes removed.
	 */
	private String logBuffer;                        // Log Buffer
	/**
	 * The log file is opened in append mode, so each logging session adds to the same file under
	 * the user's home directory.
	 */
	private final Path logfile = Paths.get(System.getProperty("user.home"), "gecp", "gecp.log");
	private boolean logging;                         // boolean: Log Status
	private Macros macros = new Macros();            // Macro keys
	private GEMap map = null;                        // The Map window
	/**
	 * Received text with ANSI escape sequences removed after each character. When it passes 1,024
	 * characters its first 256 are dropped. Most matcher actions clear it so the same text is not
	 * matched again on the next line.
	 */
	private String matchBuffer;                      // Pattern Match Buffer
	private CommandParser cmdParser;                 // Command parser
	private Network network;                         // Network connection
	/**
	 * Text waiting to reach the screen. It is printed on a carriage return, after 500 ms without
	 * input, or in 256-character chunks once it grows past 1,024.
	 */
	private String printBuffer;                      // Output Buffer, for speed
	/**
	 * Together with the four fields below, filled in between a "Scanning Planet" header and the
	 * "End of Scan" line, then written to the planet table.
	 */
	private Planet scanPlanet = null;                // Planet currently being scanned
	private boolean scanPlanetOwned = false;         // This planet is owned (has a commander)
	private Boolean scanPlanetFig = null;            // This planet has fighters (null if unknown)
	private Planet.Populated scanPlanetPop = null;   // This planet is populated
	private int scanPlanetMen = 0;                   // This planet's number of men
	private int scanPlanetTroops = 0;                // This planet's number of troops
	private ScanWindow scanWin;                      // The output scaning window
	private Ship ship;                               // The ship to pilot
	/**
	 * PlanetScan only while a planet scan report is being read. The planet detail matchers do
	 * nothing outside that state.
	 */
	private MatchState state = MatchState.None;      // Current Matcher State
	private DashboardWindow dashWin;                 // Dashboard Window
	private IndicatorWindow indicatorWin;            // Indicator Window
	/**
	 * Volatile because windowClosing sets it on the Swing event thread while the begin loop reads
	 * it on its own thread.
	 */
	private volatile boolean stop;                   // boolean: Program Exit Status
	/**
	 * Third-stage key under the 'K' configure menu ('H', 'S' or 'T'), or 0. When set, the next key
	 * becomes that setting's new value.
	 */
	private char triplet;                            // char: Standard Input Character Triplet
	/**
	 * Created when the ship is pulled into a wormhole. The datascan actions then fill in its exit
	 * sector and planet count, and it is written once the last planet there is listed.
	 */
	private Wormhole wormhole;                       // Wormhole that we are traveling through

	/**
	 * Given to the command parser as its item-to-number function. It returns 0 for every item.
	 */
	private Function<Item, Long> allProvider = item -> 0L;

	/**
	 * Sends a bare carriage return, whatever the lock state.
	 */
	private Runnable newlineHandler = () -> network.send('\r');

	/**
	 * A connect request while already online is ignored. A null port reaches telnet, which then
	 * uses 23.
	 */
	private BiConsumer<String, Integer> telnetHandler = (host, port) -> {
		if (!online) {
			telnet(host, port);
		}
	};

	/**
	 * Closes the connection only while online. begin then sees the closed link and prints the
	 * disconnect notice.
	 */
	private Runnable disconnectHandler = () -> {
		if (online) {
			network.close();
		}
	};
	
	private BiConsumer<Double, List<Entry<Location, Byte>>> routeHandler = (speed, dests) -> route(speed, dests);

	/**
	 * Only the EXPLORE type starts a spiral. Every other type is ignored here.
	 */
	private TriConsumer<Integer, Double, Integer> exploreHandler = (type, speed, radius) -> {
		switch (type) {
		case GECPParser.EXPLORE:
			explore(speed, radius);
			break;
		default:
			break;
		}
	};

	/**
	 * Maps the parser's command type to a host command word; unknown types use their symbolic
	 * vocabulary name. Each cargo entry is sent as word, quantity and item abbreviation, e.g. "buy
	 * 10 " plus the abbreviation. A carriage return goes between entries but not after the last,
	 * leaving the final one to the calling transmit when its newline flag is set.
	 */
	private BiConsumer<Integer, List<Entry<Item, Long>>> cargoHandler = (type, cargo) -> {
		String cmd = null;
		switch (type) {
		case GECPParser.BUY:
			cmd = "buy";
			break;
		case GECPParser.SELL:
			cmd = "sell";
			break;
		case GECPParser.JETTISON:
			cmd = "jettison";
			break;
		case GECPParser.UP:
			cmd = "transfer up";
			break;
		case GECPParser.DOWN:
			cmd = "transfer down";
			break;
		default:
			cmd = GECPParser.VOCABULARY.getSymbolicName(type);
			break;
		}
		Iterator<Entry<Item, Long>> itr = cargo.iterator();
		while (itr.hasNext()) {
			Entry<Item, Long> entry = itr.next();
			Item item = entry.getKey();
			Long qty = entry.getValue();
			network.send(String.format("%s %d %s", cmd, qty, item.abbr));
			if (itr.hasNext()) {
				network.send('\r');
			}
		}
	};

	/**
	 * A null speed changes only the heading. absolute sets the heading outright, otherwise it is
	 * adjusted by the given amount. With a speed, an absolute course sets speed and heading
	 * together, while a relative one sets the speed and then adjusts the heading.
	 */
	private TriConsumer<Double, Integer, Boolean> courseHandler = (speed, heading, absolute) -> {
		if (speed == null) {
			if (absolute) {
				ship.updateDesiredHeading(heading);
			} else {
				ship.adjustDesiredHeading(heading);
			}
		} else {
			if (absolute) {
				ship.setDesiredCourse(speed, heading);
			} else {
				ship.updateDesiredSpeed(speed);
				ship.adjustDesiredHeading(heading);
			}
		}
	};
	
	/**
	 * Any text the parser hands back unhandled goes to the host unchanged, without a carriage
	 * return.
	 */
	private Consumer<String> otherHandler = text -> network.send(text);


	/**
	 * Matcher: Multiple Window Scanner Start/End
	 */
	private final StringMatcher SCAN_START_END = new StringMatcher(
		    /* Action: */ matcher -> {
				// Group 1 holds the optional column heading text, or null for a bare border line.
				// Both buffers are cleared, so the border is neither printed nor matched again.
				scanWin.reset(matcher.group(1));
				matchBuffer = "";
				printBuffer = "";
		    },
		    /* Patterns: */
		    "\r",
		    "\n>?   \\+------------------------------\\+ ( Shp Distance Bearing Heading Speed)?\r"
	);
	
	/**
	 * Matcher: Multiple Window Scanner
	 */
	private final StringMatcher SCAN_LINE = new StringMatcher(
		    /* Action: */ matcher -> {
		    		// Group 1 is the text between the two bars and group 2 the text after them.
		    		// The line goes to the scan window instead of the main screen.
		    		scanWin.print(matcher.group(1), matcher.group(2));
                matchBuffer = "";
                printBuffer = "";
		    },
		    /* Patterns: */
            "\r",
		    "\n>?   \\|([^|\r\n]*)\\|([^\r\n]*)\r"
	);
	
	private final String ANSI = ""; //$NON-NLS-1$
	
	/**
	 * Matcher: Beacon Messages
	 */
	private final StringMatcher COLOR_HAIL_MATCHER = new StringMatcher(
			/* Action: */ matcher -> {
				// Runs on hailBuffer, which still holds colour codes that matchBuffer loses. Group
				// 1 (the asterisks) and group 3 (the message) are printed and group 2's colour
				// escape is dropped. The Beacon pattern has an empty group 2 so the group numbers
				// stay the same across all patterns.
				hailingWin.print(matcher.group(1), ' ', matcher.group(3));
				hailBuffer = "";
			},
			/* Patterns: */
			"\r",
			"(\\*\\*\\*)\r\n(\\x1B\\[[0-9;]*m)?(Hail from .+)\r",
			"\r",
			"(\\*\\*\\*)\r\n()(Beacon Message from Planet # \\d+\r\n[\\s\\S]*)\r",
			"help!!\r",
			"(\\*\\*\\*)\r\n(\\x1B\\[[0-9;]*m)?(Planet .+ help!!)\r",
			"for details.\r",
			"(\\*\\*\\*)\r\n(\\x1B\\[[0-9;]*m)?(.+ for details\\.)\r",
			"\r",
			"(\\*\\*\\*)\r\n(\\x1B\\[[0-9;]*m)?(Radio message on channel [A-C] from .+)\r"
	);
	
	/**
	 * Removes the echo of the three automatic "data qazwsx" requests, with an optional leading
	 * newline, optional '>' prompt and trailing carriage return, so they appear neither on screen
	 * nor in the log. One Matcher is reused through reset.
	 */
	private final Matcher QAZWSX = Pattern.compile("\n?>?data\\s+qazwsx\\s+(scan|report|sector)\r?").matcher(""); //$NON-NLS-1$
	/**
	 * Matches ANSI CSI sequences: ESC, '[', any digits, ';' or '?', then one letter. A single
	 * static Matcher is reused through reset.
	 */
	private static final Matcher ANSI_MATCH = Pattern.compile("\\x1B\\[[0-9;?]*[A-Za-z]").matcher(""); //$NON-NLS-1$
	
	/**
	 * Command line: no argument plays, the others are those of the help's Command Line Options
	 * page (Help, BBSList, MapStats, ViewMap &lt;bbs id&gt;, ImportMap &lt;bbs id&gt; &lt;file&gt;).
	 * @param args mode and its arguments
	 */
	public static void main(String[] args) throws InvalidTelnetOptionException, IOException, SQLException, ClassNotFoundException, InterruptedException {
		// Empty list; every window that takes icons gets this one.
		List<Image> icons = new ArrayList<>(); // no art ships with the code
		// With no arguments the game runs until begin returns, and System.exit ends the JVM before
		// the switch is reached.
		if (args.length == 0) {
			new GECP(icons).begin();
			System.exit(0);
		}
		switch (args[0]) {
		case "BBSList":
			ConfigDB.init();
			// Column layout shared by the header and every row; it is reassigned below for
			// MapStats.
			String format = "%4s  %-30s %5s  %6s  %-5s  %s%n";
			System.out.printf(format, "ID", "Host", "Port", "Radius", "Wraps", "Last report");
			for (BBS b : BBSTable.readBBSList()) {
				Instant reported = b.getReported();
				System.out.printf(format, b.id, b.host, b.port, b.galaxy.getRadius(), b.galaxy.getWraps() ? "Yes" : "No",
						reported == null || reported.equals(Instant.EPOCH) ? "never" : reported);
			}
			break;
		case "MapStats":
			ConfigDB.init();
			MapDB.init();
			format = "%4s  %-30s %5s  %7s  %7s  %7s  %9s%n";
			System.out.printf(format, "ID", "Host", "Port", "Sectors", "Planets", "Owners", "Wormholes");
			for (BBS b : BBSTable.readBBSList()) {
				System.out.printf(format, b.id, b.host, b.port, SectorTable.countBBSSectors(b.id), PlanetTable.countBBSPlanets(b.id),
						PlanetTable.countBBSPlanetOwners(b.id), PlanetTable.countBBSWormholes(b.id));
			}
			MapDB.close();
			break;
		case "ViewMap":
			// The id must be all digits before it is parsed, so text such as "abc" prints usage
			// instead of throwing.
			if (args.length < 2 || !args[1].matches("\\d+")) {
				System.out.println("Usage: java -jar GECP.jar ViewMap <bbs id>");
				break;
			}
			ConfigDB.init();
			BBS b = BBSTable.readBBS(Long.parseLong(args[1]));
			if (b == null) {
				System.out.println("BBS ID " + args[1] + " does not exist in database.");
				break;
			}
			// Opens a map window for the stored BBS without connecting to it.
			GEMap.viewMap(b, icons); // the program ends when the map window closes
			break;
		case "ImportMap":
			if (args.length < 3 || !args[1].matches("\\d+")) {
				System.out.println("Usage: java -jar GECP.jar ImportMap <bbs id> <path to file>");
				break;
			}
			// Passes just the id and file path on to ImportMap.
			ImportMap.main(new String[] { args[1], args[2] });
			break;
		// An unknown option prints a notice and then falls into the Help case, so the usage list
		// follows it.
		default:
			System.out.println("Unknown option " + args[0] + ".");
			System.out.println();
			// fall through
		case "Help":
			System.out.println("Ways to run GECP:");
			System.out.println("   To play Galactic Empire:            java -jar GECP.jar");
			System.out.println("   To display help message:            java -jar GECP.jar Help");
			System.out.println("   To display visited BBS details:     java -jar GECP.jar BBSList");
			System.out.println("   To display map database statistics");
			System.out.println("   for each visited BBS:               java -jar GECP.jar MapStats");
			System.out.println("   To view galaxy map for a BBS:       java -jar GECP.jar ViewMap <bbs id>");
			System.out.println("   To import galaxy map for a BBS");
			System.out.println("   from a GE Starmap file:             java -jar GECP.jar ImportMap <bbs id> <path to file>");
			break;
		}
	}

	/**
	 * Program Start
	 * @param icons 
	 * @throws InvalidTelnetOptionException 
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 */
	public GECP(List<Image> icons) throws InvalidTelnetOptionException, IOException, SQLException, ClassNotFoundException {
		// Order matters below: initialize creates the network, windows and ship that initMatchers'
		// actions and the scheduled task use.
		this.icons = icons;
		screen = JScreen.createJScreenWindow(("GECP"), IBMScreenMode.VGA_80x60, ("GECP v" + VERSION + " \u00A91991-1995,2017-2019 by Sam Sample"));
		// Replies that the ANSI protocol generates go out forced, so answers to the host's
		// terminal queries pass even while locked.
		screen.setTextProtocol(new ANSI(screen, new CGAANSIColor(), response -> transmit(response, true)));
		// Keys are buffered so check_keybd can poll them from the loop instead of handling them on
		// the Swing thread.
		screen.keyboard.clearKeyBuffer();
		screen.keyboard.enableKeyBuffer(true);
		screen.setScrollFillMethod(JScreen.ScrollFillMethod.CURRENT);
		
		initialize();
		initMatchers();
		
		// First run at delay 0, then every 5,000 ms. Each run is skipped while locked, so no scan
		// requests go out before command mode. ship already exists because initialize ran first.
		scheduler.scheduleAtFixedRate(() -> {
			if (!locked) {
				ship.scan();
				transmit("data qazwsx scan");
			}
		}, 0, 5000, TimeUnit.MILLISECONDS);
		
		JFrame frame = (JFrame) SwingUtilities.getRoot(screen.getComponent());
		if (frame != null) {
			frame.setIconImages(icons);
			// Closing the window sets stop for the loop and shuts down at once.
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					stop = true;
					shutdown();
				}
			});
		}
	}
	
	public void begin() throws InterruptedException {
		// Set false whenever the modem or keyboard had something, so the 100 ms idle pause happens
		// only on quiet passes.
		boolean noData = true;
		
		// Runs on its own thread and never blocks the loop.
		checkUpdates();
		
		do {
			// Check the modem and screen
			if (check_modem()) {
				noData = false;
				lastModemChar = System.currentTimeMillis();
			} else {
				long wait = System.currentTimeMillis() - lastModemChar;
				// After half a second of silence, partial text such as a prompt without a line
				// ending is shown rather than held back.
				if (wait > 500) {
					if (printBuffer.length() > 0) {
						Point cursor = screen.getCursor();
						// Skips a lone "\n>" when the cursor is at x 1 and column 0 of its row
						// already shows '>', so a repeated prompt does not stack up.
						if (cursor.x != 1 || !printBuffer.equals("\n>") || screen.getWindowCellChar(0, cursor.y) != '>') {
							// Clear the QAZWSX commands
							printBuffer = stripQAZWSX(printBuffer);
							// Print
							if (printBuffer.length() > 0) {
								// A leading newline is dropped because the previous carriage
								// return already printed its own line break.
								if (printBuffer.charAt(0) == '\n') {
									screen.print(printBuffer.substring(1));
								} else {
									screen.print(printBuffer);
								}
								// Text ending in a carriage return gets a newline, matching what
								// check_modem does on a full line.
								if (StringUtils.substring(printBuffer, -1).equals("\r")) {
									screen.print('\n');
								}
							}
						}
						// Cleared even when printing was skipped, so a suppressed prompt is not
						// tried again.
						printBuffer = "";
					}
					
					// Resetting here limits the flush check to once per 500 ms of silence.
					lastModemChar = System.currentTimeMillis();
				}
			}
			
			// Check the keyboard
			if (check_keybd()) {
				noData = false;
			}
			
			// Update the system clock display
			dashWin.displayTime();
			
			// Idle if nothing happened
			if (noData) {
				Pause.milli(100);
			}
			noData = true;
			
			// Change online status, once the BBS's last text is shown?
			if (online && !network.isConnected() && !network.bufferCheck() && printBuffer.isEmpty()) {
				online = false;
				dashWin.displayOnline(online);
				screen.sound.play(2_000, 50);
				String msg = "\r\n\r\n*** Disconnected ***\r\n\r\n"; //$NON-NLS-1$
				screen.println(msg);
				if (logging) {
					try {
						// A failed log write turns logging off and updates the indicator.
						log.write(msg.getBytes());
					} catch (IOException e) {
						logging = false;
						indicatorWin.displayLog(logging);
						e.printStackTrace();
					}
				}
			}
			// Going online needs only a live connection. No other buffer state is checked.
			if (!online && network.isConnected()) {
				online = true;
				dashWin.displayOnline(online);
				screen.sound.play(2_000, 50);
			}
		} while (!stop);
		
		// begin also shuts down here, after the loop stops from an exit key.
		shutdown(); // Shutdown!
		JFrame frame = (JFrame) SwingUtilities.getRoot(screen.getComponent());
		if (frame != null) {
			frame.dispose();
		}
	}
	
	private void shutdown() {
		// The scheduler stops first, so the periodic scan cannot send after the network closes
		// below.
		if (!scheduler.isShutdown()) {
			scheduler.shutdownNow();
		}
		if (map != null) {
			map.close();
		}
		System.out.println("Closing MapDB...");
		MapDB.close();
		network.close();
		if (logging) {
			try {
				log.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		screen.close();
	}

	private void bellUp() {
		// Plays every integer pitch from 200 to 4,500 in turn (4,301 calls), then silences.
		// bellDown runs the same range downward. Most actions use these as success and refusal
		// cues.
		for (int pitch = 200; pitch <= 4_500; pitch++) {
			screen.sound.play(pitch);
		}
		screen.sound.stop();
	}

	private void bellDown() {
		for (int pitch = 4_500; pitch >= 200; pitch--) {
			screen.sound.play(pitch);
		}
		screen.sound.stop();
	}

	private void beep() {
		screen.sound.beep();
	}

	/**
	 * Transmit a character to the host.
	 * @param ch // The character to transmit to the host.
	 */
	public void transmit(char ch) {
		// Unforced, so the character is dropped while locked.
		transmit(ch, false);
	}
	
	/**
	 * Transmit a character to the host.
	 * @param ch // The character to transmit to the host.
	 */
	private void transmit(char ch, boolean force) {
		// force lets protocol replies, prompt answers and control keys through while the session
		// is locked.
		if (!locked || force) {
			network.send(ch);
		}
	}

	/**
	 * Transmit a String to the host.
	 * 
	 * @param outstring String to transmit
	 */
	public void transmit(String outstring) {
		// Unforced, with a trailing carriage return and no parsing. Used by matchers and keys for
		// fixed commands, which is why these go silent while locked.
		transmit(outstring, false, true, false);
	}

	/**
	 * Transmit a String to the host.
	 * 
	 * @param outstring String to transmit
	 */
	private void transmit(String outstring, boolean force) {
		transmit(outstring, force, true, false);
	}
	
	/**
	 * Parse a command and transmit it to the host.
	 * 
	 * @param outstring String to transmit
	 */
	private void parseTransmit(String outstring, boolean newline) {
		// Typed commands are forced, so the user can still answer host menus while locked. They go
		// through the command parser instead of straight to the host.
		transmit(outstring, true, newline, true);
	}
	
	// Synchronized: the timed scan sends from its own thread, and a command and its carriage
	// return must not interleave with another.
	private synchronized void transmit(String outstring, boolean force, boolean newline, boolean parse) {
		// Ignore the command if we're locked and not forcing the command
		if (locked && !force) {
			// An unforced send while locked is dropped silently, without a notice.
			return;
		}
		// No command.  Nothing to do.
		if (outstring == null) {
			return;
		}
		// Trim the trailing suffix
		if (StringUtils.endsWith(outstring, "^M")) {
			// A macro ending in the two characters ^M, such as "shi up^M", becomes "shi up".
			// Whether a carriage return follows still depends on newline.
			outstring = StringUtils.substring(outstring, 0, -2);
		}
		// Skip empty strings and just send the carriage return, if approved
		if (outstring.length() < 1) {
			// Empty input, like Enter on a blank line, still sends a lone carriage return when
			// newline is set.
			if (newline) {
				network.send('\r');
			}
			return;
		}
		
		// Send the command
		if (parse) {
			try {
				// The parser's handlers do the sending. A value it rejects is shown as "Sorry, "
				// plus the message, and nothing is sent for that command.
				cmdParser.process(outstring); // Parse command
			} catch (IllegalArgumentException e) {
				// A number out of range, such as a sector beyond any galaxy
				screen.println("Sorry, " + e.getMessage());
			}
		} else {
			network.send(outstring);
		}
		// Sent after the text, so a multi-command string such as "clo off\rjam\rclo on" gets its
		// final carriage return here.
		if (newline) {
			network.send('\r');
		}
	}

	private CommandParser setupCommandParser() {
		// The handlers read fields such as network and ship when called, not now, so they work as
		// long as initialize creates those before input arrives.
		return new CommandParser(allProvider, newlineHandler, telnetHandler, disconnectHandler, routeHandler, exploreHandler, cargoHandler, courseHandler, otherHandler);
	}
	
	/**
	 * Connect to a telnet site
	 * @param host The host name to telnet to
	 * @param port The port to telnet on
	 */
	private void telnet(String host, Integer port) {
		// A new connection may report its BBS again.
		bbsReported = false;
		String msg = port == null ? host : host + " on port " + port;
		msg = "\r\n\r\n*** Connecting to " + msg + "";
		// The default port is filled in after the message is built, so the message names a port
		// only when one was given.
		if (port == null) {
			port = 23;
		}
		if (logging) {
			try {
				log.write(msg.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		screen.println(msg);
		try {
			// Cleared before connecting, so a version header from the previous host is never sent
			// in this host's usage report.
			GEVersion = null; // Clear the last known Galactic Empire version
			network.open(host, port);
			msg = "*** Connected. ***\r\n\r\n";
			// The BBS record is read or created only after a successful open. On failure bbs keeps
			// its previous value.
			bbs = BBSTable.readOrCreateBBS(host, port);
			if (map != null) {
				if (map.isOpen()) {
					// An open map switches to the new BBS; the ship argument is null here.
					map.open(bbs, null, screen, icons);
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			msg = "*** Connection FAILED: " + e.getMessage() + "";
		}
		if (logging) {
			try {
				log.write(msg.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		screen.println(msg);
	}
	
	private void route(Double speed, List<Entry<Location, Byte>> dests) {
		// Builds a Route from the ship's position through each entry of dests. Every entry but the
		// last becomes a waypoint, preceded by the legs PlanetTable.planRoute returns from the
		// current start to its sector, and the next leg starts at that waypoint's departure
		// location. The last entry creates the Route itself, and its planned legs are appended.
		if (bbs == null) {
			return;
		}
		if (ship.getLocation() == null) {
			return;
		}
		// A null speed borrows the desired course's speed. Without a desired course there is
		// nothing to borrow, so the route is refused.
		if (speed == null) {
			if (ship.getDesiredCourse() == null) {
				screen.println("Sorry, I can't plot a course if I don't know our current course.");
				return;
			}
			speed = ship.getDesiredCourse().speed;
		}
		Route route = null;
		List<Waypoint> waypoints = new ArrayList<>();
		Location startLeg = ship.getLocation();
		int minSector = bbs.galaxy.getMinSector();
		int maxSector = bbs.galaxy.getMaxSector();
		int waypointNum = 1;
		Iterator<Entry<Location, Byte>> itr = dests.iterator();
		while (itr.hasNext()) {
			Entry<Location, Byte> dest = itr.next();
			Location sector = dest.getKey();
			Byte planetNum = dest.getValue();
			// Sanity check the coordinates
			int x = sector.getSectorX();
			int y = sector.getSectorY();
			// Both coordinates must lie in the galaxy's sector range. The message names the
			// waypoint number, or "destination" for the last entry.
			if (x < minSector || x > maxSector || y < minSector || y > maxSector) {
				if (itr.hasNext()) {
					screen.println("Sorry, waypoint " + waypointNum + " has an invalid sector number.");
				} else {
					screen.println("Sorry, our destination has an invalid sector number.");
				}
				return;
			}
			// Check for planets
			List<Waypoint> legpoints = null;
			if (itr.hasNext()) {
				Waypoint waypoint = null;
				if (planetNum == null) {
					// Sector waypoint
					waypoint = new SectorWaypoint(sector);
				} else {
					// Check the planet
					Planet planet = PlanetTable.readPlanet(bbs.id, sector, planetNum.byteValue());
					if (planet == null) {
						screen.println("Sorry, I can't find the planet for waypoint " + waypointNum + ".");
						return;
					}
					// A wormhole waypoint needs a known exit, presumably because the next leg
					// starts from it.
					if (planet.isWormhole() && planet.getWormDest() == null) {
						screen.println("Sorry, I don't know the wormhole exit for waypoint " + waypointNum + ".");
						return;
					}
					// Planet waypoint
					try {
						waypoint = new PlanetWaypoint(planet);
					} catch (IllegalArgumentException e) {
						screen.println("Sorry, something went wrong routing to waypoint " + waypointNum + ".");
						return;
					}
				}
				// Legs are planned to the waypoint's sector, not to the planet inside it. The hop
				// limit and hop weight come from ship selection and configuration.
				legpoints = PlanetTable.planRoute(bbs, startLeg, sector, ship.select.getMaxHops(), Config.current.hop_weight);
				for (Waypoint waypt : legpoints) {
					waypoints.add(waypt);
				}
				waypoints.add(waypoint);
				// The next leg is planned from where this waypoint leaves off, not from the ship.
				startLeg = waypoint.getDepartureLocation();
				waypointNum++;
			} else {
				if (planetNum == null) {
					// Sector destination
					route = new Route(ship.getLocation(), sector);
					legpoints = PlanetTable.planRoute(bbs, startLeg, sector, ship.select.getMaxHops(), Config.current.hop_weight);
				} else {
					// Planet destination
					Planet planet = PlanetTable.readPlanet(bbs.id, sector, planetNum.byteValue());
					if (planet == null) {
						screen.println("Sorry, I can't find the planet for our destination.");
						return;
					}
					route = new Route(ship.getLocation(), planet);
					legpoints = PlanetTable.planRoute(bbs, startLeg, sector, ship.select.getMaxHops(), Config.current.hop_weight);
				}
				for (Waypoint waypt : legpoints) {
					waypoints.add(waypt);
				}
				// The last entry ends the loop, since hasNext was false.
				break;
			}
		}
		// Reached with a null route only when dests was empty, because every other path either
		// builds it or returns.
		if (route == null) {
			screen.println("Sorry, something went wrong planning our route.");
			return;
		}
		for (Waypoint waypt : waypoints) {
			route.addWaypoint(waypt);
		}
		screen.println(route.description(bbs.galaxy));
		// The route's speed also becomes the desired speed, and the map shows the new route.
		ship.updateDesiredSpeed(speed);
		ship.setAutopilot(new RouteAutopilot(bbs.galaxy, ship, route, speed));
		if (map != null) {
			map.setPlayerRoute(route);
		}
	}
	
	private void explore(Double speed, Integer radius) {
		// Same guards as survey. The desired speed changes only when createExplore accepted the
		// radius and set a route.
		if (bbs == null) {
			return;
		}
		if (ship.getLocation() == null) {
			return;
		}
		if (speed == null) {
			if (ship.getDesiredCourse() == null) {
				screen.println("Sorry, I can't plot a course if I don't know our current course.");
				return;
			}
			speed = ship.getDesiredCourse().speed;
		}
		if (createExplore(radius, speed, false)) {
			ship.updateDesiredSpeed(speed);
		}
	}
	
	private void survey(Double speed, Integer radius) {
		// Identical to explore except createExplore is asked for a survey route.
		if (bbs == null) {
			return;
		}
		if (ship.getLocation() == null) {
			return;
		}
		if (speed == null) {
			if (ship.getDesiredCourse() == null) {
				screen.println("Sorry, I can't plot a course if I don't know our current course.");
				return;
			}
			speed = ship.getDesiredCourse().speed;
		}
		if (createExplore(radius, speed, true)) {
			ship.updateDesiredSpeed(speed);
		}
	}
	
	private void setBearingLock() {
		// Without a BBS there is no galaxy for the autopilot, so the display is just redrawn.
		if (bbs == null) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		inputWin.setPrompt("Enter Target Bearing Lock: -179..180, X, or Escape");
		String input = dashWin.inputAutoBearing();
		if (StringUtils.isEmpty(input)) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		// Only the first character picks the branch. Escape or empty input redraws, 'X' cancels
		// the autopilot and clears the map route, and anything else is parsed as a number.
		switch (input.charAt(0)) {
		case '\u001b':
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		case 'X':
			ship.cancelAutopilot();
			if (map != null) {
				map.setPlayerRoute(null);
			}
			break;
		default:
			try {
				int bearing = Integer.parseInt(input);
				// Accepts -179 through 180 and keeps the current desired speed; without a desired
				// course nothing starts. Anything else just redraws the current autopilot.
				if (bearing > -180 && bearing <= 180 && ship.getDesiredCourse() != null) {
					ship.setAutopilot(new BearingLockAutopilot(bbs.galaxy, ship, bearing, ship.getDesiredCourse().speed));
					if (map != null) {
						map.setPlayerRoute(null);
					}
				} else {
					dashWin.displayAutopilot(ship.getAutopilot());
				}
			} catch (NumberFormatException e) {
				dashWin.displayAutopilot(ship.getAutopilot());
			}
			break;
		}
	}
	
	private void setExplorationRadius() {
		if (bbs == null) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		inputWin.setPrompt("Enter Exploration Radius: 1..99, X, or Escape");
		String input = dashWin.inputExplorationRadius();
		if (StringUtils.isEmpty(input)) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		// A leading '0' is treated like Escape, so "0" or "05" leaves the autopilot unchanged.
		switch (input.charAt(0)) {
		case '\u001b':
		case '0':
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		case 'X':
			ship.cancelAutopilot();
			if (map != null) {
				map.setPlayerRoute(null);
			}
			break;
		default:
			try {
				int radius = Integer.parseInt(input);
				if (ship.getDesiredCourse() != null) {
					// createExplore rejects radii outside 1..99, and an unparsable entry is
					// ignored. Both paths end by redrawing the autopilot display.
					createExplore(radius, ship.getDesiredCourse().speed, false);
				}
			} catch (NumberFormatException e) {
			}
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		}
	}
	
	private void setSurveyRadius() {
		if (bbs == null) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		inputWin.setPrompt("Enter Survey Radius: 1..99, X, or Escape");
		// Reuses the exploration radius input field, but the route below is built as a survey.
		String input = dashWin.inputExplorationRadius();
		if (StringUtils.isEmpty(input)) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		switch (input.charAt(0)) {
		case '\u001b':
		case '0':
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		case 'X':
			ship.cancelAutopilot();
			if (map != null) {
				map.setPlayerRoute(null);
			}
			break;
		default:
			try {
				int radius = Integer.parseInt(input);
				if (ship.getDesiredCourse() != null) {
					createExplore(radius, ship.getDesiredCourse().speed, true);
				}
			} catch (NumberFormatException e) {
			}
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		}
	}
	
	private boolean createExplore(int radius, double speed, boolean isSurvey) {
		// Accepts a radius of 1 through 99 only.
		if (radius <= 0 || radius >= 100) {
			return false;
		}
		if (ship.getLocation() == null) {
			return false;
		}
		boolean border = false;
		// Set a course for Exploration
		Location current = ship.getLocation();
		// The route starts from the ship's exact position. Its destination is built from the
		// current sector numbers, and the third argument marks a survey.
		Route route = new Route(current, new Location(current.getSectorX(), current.getSectorY()), isSurvey);
		int minSector = bbs.galaxy.getMinSector();
		int maxSector = bbs.galaxy.getMaxSector();
		boolean wrap = bbs.galaxy.getWraps();
		int diameter = bbs.galaxy.getDiameter();
		Location waypoint = current;
		// Each ring r steps inc = 2r + 1 sectors east (+X), north (+Y), west (-X) and south (-Y),
		// adding a sector waypoint after each step. Eastward and northward steps add 0.5 to the
		// new sector number, westward and southward steps subtract 0.5. So ring 0 moves 1 sector
		// each way and ring 1 moves 3.
		for (int r = 0; r < radius; r++) {
			int inc = r * 2 + 1;
			double coord = waypoint.getSectorX() + inc;
			// Past the top edge a wrapping galaxy subtracts the diameter. A non-wrapping one
			// clamps to maxSector, adds that waypoint and ends the spiral. For example, with
			// maxSector 50, sectorX 49 and inc 3 the target is 52, which becomes 52 minus the
			// diameter or 50.
			if (coord > maxSector) {
				if (wrap) {
					coord -= diameter;
				} else {
					coord = maxSector;
					border = true;
				}
			}
			coord += 0.5;
			waypoint = new Location(coord, waypoint.getY());
			route.addWaypoint(new SectorWaypoint(waypoint));
			if (border) {
				break;
			}
			coord = waypoint.getSectorY() + inc;
			if (coord > maxSector) {
				if (wrap) {
					coord -= diameter;
				} else {
					coord = maxSector;
					border = true;
				}
			}
			coord += 0.5;
			waypoint = new Location(waypoint.getX(), coord);
			route.addWaypoint(new SectorWaypoint(waypoint));
			if (border) {
				break;
			}
			coord = waypoint.getSectorX() - inc;
			// The lower edge test uses <=, and a non-wrapping galaxy clamps to minSector + 1
			// before the 0.5 is subtracted.
			if (coord <= minSector) {
				if (wrap) {
					coord += diameter;
				} else {
					coord = minSector + 1;
					border = true;
				}
			}
			coord -= 0.5;
			waypoint = new Location(coord, waypoint.getY());
			route.addWaypoint(new SectorWaypoint(waypoint));
			if (border) {
				break;
			}
			coord = waypoint.getSectorY() - inc;
			if (coord <= minSector) {
				if (wrap) {
					coord += diameter;
				} else {
					coord = minSector + 1;
					border = true;
				}
			}
			coord -= 0.5;
			waypoint = new Location(waypoint.getX(), coord);
			route.addWaypoint(new SectorWaypoint(waypoint));
			if (border) {
				break;
			}
		}
		if (!border) {
			// Unless an edge stopped it, one last eastward leg of 2 × radius sectors is added;
			// radius 3 adds 6 to the sector X.
			double coord = waypoint.getSectorX() + radius * 2;
			if (coord > maxSector) {
				if (wrap) {
					coord -= diameter;
				} else {
					coord = maxSector;
				}
			}
			coord += 0.5;
			waypoint = new Location(coord, waypoint.getY());
			route.addWaypoint(new SectorWaypoint(waypoint));
		}
		// Submit the course
		ship.setAutopilot(new RouteAutopilot(bbs.galaxy, ship, route, speed));
		if (map != null) {
			map.setPlayerRoute(route);
		}
		return true;
	}
	
	private void setDesiredHeading() {
		inputWin.setPrompt("Enter Flight Heading: -179..180, X, or Escape");
		String input = dashWin.inputDesiredHeading();
		if (StringUtils.isEmpty(input)) {
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			return;
		}
		// Escape or empty input only redraws. 'X' cancels the autopilot and clears the map route.
		switch (input.charAt(0)) {
		case '\u001b':
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			break;
		case 'X':
			ship.cancelAutopilot();
			if (map != null) {
				map.setPlayerRoute(null);
			}
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			break;
		default:
			try {
				int heading = Integer.parseInt(input);
				// Any parsable number cancels the autopilot first, even when the heading is
				// outside the accepted range and is then ignored.
				ship.cancelAutopilot();
				if (map != null) {
					map.setPlayerRoute(null);
				}
				// Accepts -179 through 360.
				if (heading > -180 && heading <= 360) {
					ship.updateDesiredHeading(heading);
				}
			} catch (NumberFormatException e) {
			}
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			break;
		}
	}
	
	private void setDesiredSpeed() {
		inputWin.setPrompt("Enter Flight Speed: 0, .01-99999, X, or Escape");
		String input = dashWin.inputDesiredSpeed();
		if (StringUtils.isEmpty(input)) {
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			return;
		}
		switch (input.charAt(0)) {
		case '\u001b':
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			break;
		case 'X':
			ship.cancelAutopilot();
			if (map != null) {
				map.setPlayerRoute(null);
			}
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			break;
		default:
			try {
				double speed = Double.parseDouble(input);
				// Accepts 0 up to, but not including, 100,000. The autopilot is left running.
				if (speed  >= 0 && speed < 100000) {
					ship.updateDesiredSpeed(speed);
				}
			} catch (NumberFormatException e) {
			}
			dashWin.displayDesiredCourse(ship.getDesiredCourse());
			break;
		}
	}

	private void setDestPlanet() {
		Location sector = getDestSector();
		if (sector == null) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		// The stored planet count sets the prompt's range. A sector with no record or no planets
		// ends here.
		Byte count = SectorTable.readSectorPlanetCount(bbs.id, sector);
		if (count == null || count.intValue() < 1) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		inputWin.setPrompt("Select Dest Planet: 1.." + count + ", X, or Escape");
		String input = dashWin.inputAutoPlanet();
		if (StringUtils.isEmpty(input)) {
			dashWin.displayAutopilot(ship.getAutopilot());
			return;
		}
		switch (input.charAt(0)) {
		case '\u001b':
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		case 'X':
			ship.cancelAutopilot();
			if (map != null) {
				map.setPlayerRoute(null);
			}
			break;
		default:
			try {
				// Byte.parseByte rejects values over 127. Failures and out-of-range numbers fall
				// through to the redraw below.
				byte num = Byte.parseByte(input);
				if (num > 0 && num <= count.byteValue()) {
					Planet planet = PlanetTable.readPlanet(bbs.id, sector, num);
					if (planet != null && ship.getLocation() != null && ship.getDesiredCourse() != null) {
						// The route comes from PlanetTable.findRoute with the same hop limit and
						// weight as typed routes, and keeps the current desired speed.
						Route route = PlanetTable.findRoute(bbs, ship.getLocation(), planet, ship.select.getMaxHops(), Config.current.hop_weight);
						screen.println(route.description(bbs.galaxy));
						ship.setAutopilot(new RouteAutopilot(bbs.galaxy, ship, route, ship.getDesiredCourse().speed));
						if (map != null) {
							map.setPlayerRoute(route);
						}
						// Success leaves the switch before the redraw that the failure paths
						// reach.
						break;
					}
				}
			} catch (NumberFormatException e) {
			}
			dashWin.displayAutopilot(ship.getAutopilot());
			break;
		}
	}

	private void setDestSector() {
		Location sector = getDestSector();
		// Needs a chosen sector, a known ship position and a desired course for its speed.
		// Otherwise only the autopilot display is redrawn.
		if (sector != null && ship.getLocation() != null && ship.getDesiredCourse() != null) {
			Route route = PlanetTable.findRoute(bbs, ship.getLocation(), sector, ship.select.getMaxHops(), Config.current.hop_weight);
			screen.println(route.description(bbs.galaxy));
			ship.setAutopilot(new RouteAutopilot(bbs.galaxy, ship, route, ship.getDesiredCourse().speed));
			if (map != null) {
				map.setPlayerRoute(route);
			}
		} else {
			dashWin.displayAutopilot(ship.getAutopilot());
		}
	}
	
	private Location getDestSector() {
		// Asks for X and then Y through the dashboard, prompting again while a number is outside
		// the galaxy's sector range. With a range of -50..50, entering 70 asks again.
		if (bbs == null) {
			return null;
		}
		int minSector = bbs.galaxy.getMinSector();
		int maxSector = bbs.galaxy.getMaxSector();
		Location currentLoc = ship.getLocation();
		Autopilot currentAuto = ship.getAutopilot();
		
		int destx = 0;
		inputWin.setPrompt("Enter Dest Sector X: " + minSector + "..." + maxSector + ", C, Z, X, or Escape");
		do {
			String input = dashWin.inputAutoSectorX();
			// Empty input takes the current autopilot destination's sector, else the ship's
			// current sector, else gives up.
			if (StringUtils.isEmpty(input)) {
				if (currentAuto != null && currentAuto.getDestination() != null) {
					destx = currentAuto.getDestination().getSectorX();
				} else if (currentLoc != null) {
					destx = currentLoc.getSectorX();
				} else {
					return null;
				}
			} else {
				switch (input.charAt(0)) {
				case '\u001b':
					return null;
				// 'C' returns the current sector at once, so the Y prompt is skipped. 'Z' returns
				// the neutral zone and 'X' cancels the autopilot.
				case 'C':
					if (currentLoc != null) {
						return new Location(currentLoc.getSectorX(), currentLoc.getSectorY());
					}
					return null;
				case 'X':
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					return null;
				case 'Z':
					return Location.NEUTRAL_ZONE;
				default:
					try {
						destx = Integer.parseInt(input);
					} catch (NumberFormatException e) {
						return null;
					}
					break;
				}
			}
		} while (destx > maxSector || destx < minSector);

		int desty = 0;
		inputWin.setPrompt("Enter Dest Sector Y: " + minSector + "..." + maxSector + ", C, Z, X, or Escape");
		do {
			String input = dashWin.inputAutoSectorY();
			if (StringUtils.isEmpty(input)) {
				if (currentAuto != null && currentAuto.getDestination() != null) {
					desty = currentAuto.getDestination().getSectorY();
				} else if (currentLoc != null) {
					desty = currentLoc.getSectorY();
				} else {
					return null;
				}
			} else {
				switch (input.charAt(0)) {
				case '\u001b':
					return null;
				case 'C':
					if (currentLoc != null) {
						return new Location(currentLoc.getSectorX(), currentLoc.getSectorY());
					}
					return null;
				case 'X':
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					return null;
				case 'Z':
					return Location.NEUTRAL_ZONE;
				default:
					try {
						desty = Integer.parseInt(input);
					} catch (NumberFormatException e) {
						return null;
					}
					break;
				}
			}
		} while (desty > maxSector || desty < minSector);
		
		// The Location constructor may still reject the pair, and that also counts as no
		// selection.
		try {
			return new Location(destx, desty);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	/**
	 * Configuration and settings
	 * @param choice1 Item being configured
	 * @param choice2 New value
	 */
	private void setup(char choice1, char choice2) {
		// 'H' takes 0..9 and 'S' takes 0..5, passing the key character itself. 'T' takes a letter
		// or space and then sends a lock command with the resulting target.
		switch (choice1) {
		case 'H':
			if (choice2 >= '0' && choice2 <= '9') {
				ship.select.setMaxHops(choice2);
			}
			break;
		case 'S':
			if (choice2 >= '0' && choice2 <= '5') {
				ship.select.setPhaserSpread(choice2);
			}
			break;
		case 'T':
			if ((choice2 >= 'A' && choice2 <= 'Z') || choice2 == ' ') {
				ship.select.targetShip(choice2);
				transmit("lock " + ship.select.getTargetShip());
			}
			break;
		default:
			break;
		}
	}
	
	private void configureKeys() throws InterruptedException {
		// The configuration and download windows cover the screen, so the scan window's content is
		// saved and restored around them.
		scanWin.save(); // Save the screen
		configWin.updateMacroKeys(macros);
		// Edited macros are written to the macro table right after the window closes.
		MacroTable.writeMacros(macros);
		scanWin.restore(); // Restore the screen
	}
	
	private void configure() throws InterruptedException {
		scanWin.save(); // Save the screen
		configWin.updateSettings(Config.current);
		// The edited settings are saved right after the window closes.
		Config.save();
		scanWin.restore(); // Restore the screen
	}
	
	private void download() throws InterruptedException {
		scanWin.save(); // Save the screen
		downloadWin.download();
		scanWin.restore(); // Restore the screen
	}
	
	/**
	 * Setup the scan window
	 * @param title Title of the scan window
	 * @param x Sector X
	 * @param y Sector Y
	 */
	private void setup_scan(String title, String x, String y) {
		// A scan header names its sector, so the ship's location is set from it as strings; ship's
		// setLocationOrNull receives them as they are.
		scanWin.start(title);
		dashWin.reframeWindow(); // Reframe the dashboard window in case the scan window hid it
		indicatorWin.reframeWindow(); // Reframe the indicator window in case the scan window hid it
		ship.setLocationOrNull(x, y);
	}

	private void scanPlanets(Location location) {
		if (location == null) {
			return;
		}
		if (bbs == null) {
			return;
		}
		// Sends "sca pl n" for n = 1 up to the stored planet count, e.g. three commands for a
		// count of 3. Nothing is sent when the count is unknown.
		Byte num = SectorTable.readSectorPlanetCount(bbs.id, location);
		if (num == null) {
			return;
		}
		for (int i = 0; i < num.intValue(); i++) {
			transmit("sca pl " + (i + 1));
		}
	}
	
	private void macro(String macro) {
		if (macro == null) {
			return;
		}
		// A macro ending in ^M goes out at once and is parsed like a typed command. Any other
		// macro is appended to the input line for editing first.
		if (StringUtils.endsWith(macro, "^M")) {
			parseTransmit(macro, true);
		} else {
			inputWin.appendCommand(macro);
		}
	}
	
	private String getUserAgent() {
		// Builds "GECP/" plus the version, then OS name, architecture and version, Java runtime
		// name and version, and the default screen's width x height in parentheses.
		StringBuilder sb = new StringBuilder();
		sb.append("GECP").append("/").append(VERSION).append(" (");
		sb.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.arch")).append(" ").append(System.getProperty("os.version"));
		sb.append("; ");
		sb.append(System.getProperty("java.runtime.name")).append(" ").append(System.getProperty("java.runtime.version"));
		sb.append("; ");
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		DisplayMode mode = device.getDisplayMode();
		sb.append(mode.getWidth()).append('x').append(mode.getHeight());
		sb.append(")");
		return sb.toString();
	}

	private void reportBBS(String commander) {
		// Skipped when usage reporting is off, this connection already reported, no BBS is known,
		// or the BBS needs no report.
		if (!Config.current.usage || bbsReported || bbs == null || !bbs.needsReport()) {
			return;
		}
		
		new Thread(() -> {
			HttpURLConnection conn = null;
			
			try {
				StringBuilder sb = new StringBuilder();
				// Host, version (empty when no version header was seen) and commander are
				// URL-encoded into a GET query. The base address comes from the WEB_BASE system
				// property or a built-in default.
				sb.append("host=").append(URLEncoder.encode(bbs.host, "UTF-8"));
				sb.append("&port=").append(bbs.port);
				sb.append("&version=");
				if (GEVersion != null) {
					sb.append(URLEncoder.encode(GEVersion, "UTF-8"));
				}
				sb.append("&user=").append(URLEncoder.encode(commander, "UTF-8"));
				sb.insert(0, System.getProperty(WEB_BASE, "https://gecp.example/projects/gecp/v2") + "/usage.php?");
				URL url = new URL(sb.toString());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", getUserAgent());
				conn.connect();
				
				try (InputStream is = conn.getInputStream();
					 InputStreamReader isr = new InputStreamReader(is);
					 BufferedReader br = new BufferedReader(isr);) {
					// The body is read fully and discarded.
					@SuppressWarnings("unused")
					String s = br.lines().collect(Collectors.joining("\n"));
				}
				
				// Only an HTTP 200 marks the BBS reported and saves it, so a failed report is
				// retried on a later connection.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					bbs.setReported();
					BBSTable.updateBBS(bbs); // Update the BBS status
				}

			} catch (IOException e) {
				// Ignore.
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}).start();
		
		// Set on the calling thread right away, so further commander lines on this connection
		// start no more threads.
		bbsReported = true;
	}

	private void checkUpdates() {
		new Thread(() -> {
			HttpURLConnection conn = null;
			UpdateResponse updateResponse = null;
			
			try {
				StringBuilder sb = new StringBuilder();
				// Sends the running version and expects JSON describing any newer release.
				sb.append("version=").append(VERSION);
				sb.insert(0, System.getProperty(WEB_BASE, "https://gecp.example/projects/gecp/v2") + "/updates.php?");
				URL url = new URL(sb.toString());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", getUserAgent());
				conn.connect();
				
				int responseCode = conn.getResponseCode();
				@SuppressWarnings("unused")
				String responseMessage = conn.getResponseMessage();
				String responseBody = null;
				
				// HttpURLConnection's getInputStream throws for error statuses, and that
				// IOException ends the check silently, like the code test below.
				try (InputStream is = conn.getInputStream();
					 InputStreamReader isr = new InputStreamReader(is);
					 BufferedReader br = new BufferedReader(isr);) {
					responseBody = br.lines().collect(Collectors.joining("\n"));
				}
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					return;
				}
				
				ObjectMapper mapper = new ObjectMapper();
				// Jackson fills UpdateResponse's public fields by name. By default it also throws
				// on a property it does not know, and that is ignored like any other IOException.
				updateResponse = mapper.readValue(responseBody, UpdateResponse.class);
				if (updateResponse == null || updateResponse.error || !updateResponse.update) {
					return;
				}

			} catch (IOException e) {
				// Ignore.
				return;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			// A plain JLabel supplies the font and background, so the HTML pane looks like
			// ordinary dialog text.
			JLabel label = new JLabel();
			Font font = label.getFont();
			StringBuilder sb = new StringBuilder();
			sb.append("font-family:").append(font.getFamily()).append(";");
			sb.append("font-weight:").append(font.isBold() ? "bold" : "normal").append(";");
			sb.append("font-size:").append(font.getSize()).append("pt");
			sb.insert(0, "<html><body style=\"").append("\">");
			sb.append("A new version of GECP is available!<br/>");
			sb.append("Your current version is ").append(VERSION).append("<br/>");
			sb.append("The new version is ").append(updateResponse.version).append("<br/><br/>");
			sb.append("You can download GECP at<br/>");
			sb.append("<a href=\"").append(updateResponse.link).append("\">");
			sb.append(updateResponse.link).append("</a><br/><br/>");
			sb.append("Changes can be viewed at<br/>");
			sb.append("<a href=\"").append(updateResponse.changes).append("\">");
			sb.append(updateResponse.changes).append("</a>");
			sb.append("</body></html>");

			JEditorPane pane = new JEditorPane("text/html", sb.toString());
			pane.setEditable(false);
			pane.setBackground(label.getBackground());
			// Clicked links open in the system browser when the desktop supports browsing.
			// Otherwise clicks do nothing.
			pane.addHyperlinkListener(event -> {
					if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
						if (Desktop.isDesktopSupported()) {
							Desktop desktop = Desktop.getDesktop();
							if (desktop.isSupported(Desktop.Action.BROWSE)) {
								try {
									desktop.browse(event.getURL().toURI());
								} catch (IOException | URISyntaxException e) {
								}
							}
						}
					}
				});
			// The dialog is shown on the Swing event thread.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(screen.getComponent(), pane, "New Version", JOptionPane.INFORMATION_MESSAGE));
		}).start();
	}
	
	/**
	 * Initialize the matchers.
	 */
	private void initMatchers() {
		
		// -----------------------------------------------------------------------------
		charMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Pending text is printed first so the prompt is visible. The reply is sent
					// forced because the host waits for it even while locked, and Escape sends
					// nothing.
					screen.print(printBuffer);
					printBuffer = ""; //$NON-NLS-1$
					char ch = inputWin.promptInput("(N)onstop, (Q)uit, or (C)ontinue?");
					if (ch != '\u001b') {
						transmit(ch, true);
					}
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
			    	"tinue?", //$NON-NLS-1$
				"\n>?\\Q(N)onstop, (Q)uit, or (C)ontinue?\\E" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		charMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// While the host waits for this y/n answer, unforced sends are held back.
					locked = true;
					inputWin.setLocked(locked);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
			    "?---", //$NON-NLS-1$
				"\n>?\\QDo you wish to settle this planet, Sir! (y/n)?---\\E" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		// Matcher: Warp speed with point: "***\r\nHelm reports speed is now warp 1 point 7, "
		charMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Builds a fractional warp from the two numbers: "warp 1 point 7" gives 1 + 7
					// / 1000 = 1.007. A point value that fails to parse gives -0.1, and a warp
					// that fails gives -1. Negative values skip the fraction and pass as they are.
					float speed;
					int point = 0;
					try {
						speed = Integer.parseInt(matcher.group(1));
						try {
							point = Integer.parseInt(matcher.group(2));
						} catch (NumberFormatException e) {
							speed = -0.1f;
						}
					} catch (NumberFormatException e) {
						speed = -1f;
					}
					if (speed >= 0f) {
						speed = (float) (speed + point / 1000.0);
					}
					ship.updateCurrentSpeed(speed);
					matchBuffer = ""; //$NON-NLS-1$
				},
				/* Patterns: */
				", ", //$NON-NLS-1$
				"\n>?\\Q***\r\nHelm reports speed is now warp \\E(\\d+) point (\\d+), "
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Hides the echoed scan request and its column header line.
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"scan\r", //$NON-NLS-1$
				"\n>?\\Qdata qazwsx scan\\E\r", //$NON-NLS-1$
				"Class\r",
				"\n>?Shp Xsect Ysect Xcoord Ycoord Distance Bearing Heading Speed Class\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?DataScan: Range: +(\\d+)\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
						// The '*' row is this ship. Groups 2-5 are sector and position, 8 the
						// heading, 9 the speed (Hyper becomes 100) and 11 the class. It also
						// clears the map's ships from the previous scan.
						if (StringUtils.equals(matcher.group(1), "*")) {
							ship.setLocationOrNull(matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
							if (StringUtils.equals(matcher.group(9), "Hyper")) {
								ship.setCurrentCourse("100", matcher.group(8));
							} else {
								ship.setCurrentCourse(matcher.group(9), matcher.group(8));
							}
							try {
								if (wormhole != null) {
									wormhole.destShipLoc = ship.getLocation();
								}
								if (map != null) {
									if (map.isOpen()) {
										map.setPlayer(ship);
									}
								}
							} catch (NumberFormatException e) {
								wormhole = null;
							}
							// Update Autopilot
							if (!ship.navigate()) {
								if (map != null) {
									map.setPlayerRoute(null);
								}
							}
							ship.setShipClass(matcher.group(11));
							if (map != null) {
								map.clearShips();
							}
						} else {
							char letter = matcher.group(1).charAt(0);
							// Group 7 is the bearing. A row for the target ship selected in
							// ship.select also feeds targetBearing.
							int bearing = Integer.parseInt(matcher.group(7));
							if (ship.select.isTargetShip(letter)) {
								ship.targetBearing(bearing);
							}
							if (map != null) {
								map.setJammed(false);
								try {
									Location loc = new Location(matcher.group(2), matcher.group(3), matcher.group(4), matcher.group(5));
									int heading = 0;
									if (ship.getCurrentCourse() != null) {
										// The other ship's heading is estimated as own heading +
										// bearing + 180 − group 8, less 360 once if it reaches
										// 360. For example, 90 + 30 + 180 − 120 = 180.
										heading = ship.getCurrentCourse().heading + bearing + 180 - Integer.parseInt(matcher.group(8));
										if (heading >= 360) {
											heading -= 360;
										}
									}
									double speed;
									if (StringUtils.equals("Hyper", matcher.group(9))) {
										speed = 100;
									} else {
										speed = Double.parseDouble(matcher.group(9));
									}
									int classno = Integer.parseInt(matcher.group(10));
									// Group 10 is the class number. A row that fails to parse is
									// left off the map.
									map.addShip(letter, loc, heading, speed, classno);
								} catch (NumberFormatException e) {
								}
							}
						}
						matchBuffer = ""; //$NON-NLS-1$
						printBuffer = "";
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?([A-Z*]) +(-?\\d+) +(-?\\d+) +(\\d+) +(\\d+) +(\\d+) +(-?\\d+) +(-?\\d+) +(Hyper|\\d+\\.?\\d*) +(\\d+) +(.+)\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
						if (map != null) {
							// The map is told the scanner is jammed, and the line is hidden from
							// the screen.
							map.setJammed(true);
						}
						matchBuffer = ""; //$NON-NLS-1$
						printBuffer = "";
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				"\n>?\\Q** Jammed **\\E\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"report\r", //$NON-NLS-1$
				"\n>?\\Qdata qazwsx report\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// A commander line from the datascan report signals command mode, so input
					// unlocks and the BBS usage report may start.
					locked = false;
					inputWin.setLocked(locked);
					String commander = matcher.group(1);
					ship.setCommanderName(commander);
					reportBBS(commander); // Report the BBS
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"*\r", //$NON-NLS-1$
				"\n>?Commander: (.+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"*\r", //$NON-NLS-1$
				"\n>?Score: (-?\\d+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.setShipName(matcher.group(1));
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"*\r", //$NON-NLS-1$
				"\n>?Ship: (.+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Groups: 1 heading, 2 speed, 3-6 sector and position, 7 energy, 8 flux.
					// Flux:4200 is under 5,000, so "flu" is sent.
					ship.setCurrentCourseInt(matcher.group(2), matcher.group(1));
					ship.setLocationOrNull(matcher.group(3), matcher.group(4), matcher.group(5), matcher.group(6));
					// Update Autopilot
					if (!ship.navigate()) {
						if (map != null) {
							map.setPlayerRoute(null);
						}
					}
					try {
						flux = Integer.parseInt(matcher.group(8));
						if (flux < 5_000) {
							transmit("flu");
						}
					} catch (NumberFormatException e){
						// Ignore.
					}
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"*\r", //$NON-NLS-1$
				"\n>?Nav: Heading:(\\d+) Speed:(\\d+) Xsect:(-?\\d+) Ysect:(-?\\d+) Xcoord:(\\d+) Ycoord:(\\d+) Energy:(\\d+) Flux:(\\d+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Cash, Inventory, Damage, Planets and Team lines are hidden without being
					// used.
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"*\r", //$NON-NLS-1$
				"\n>?Cash: (-?\\d+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				",*\r", //$NON-NLS-1$
				"\n>?Inventory: ((?:\\d+,)+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				",*\r", //$NON-NLS-1$
				"\n>?Damage: ((?:\\d+,)+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				",*\r", //$NON-NLS-1$
				"\n>?Planets: ((?:[-\\d ]*,)+)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"*\r", //$NON-NLS-1$
				"\n>?Team: (.*)\\*\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
						matchBuffer = ""; //$NON-NLS-1$
						printBuffer = "";
				    },
				/* Patterns: */
				"sector\r", //$NON-NLS-1$
				"\n>?\\Qdata qazwsx sector\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
						try {
							int x = Integer.parseInt(matcher.group(1));
							// Keeps the low 16 bits as a signed value: 65535 becomes -1, 65526
							// becomes -10, and 12 stays 12.
							x = x << 16 >> 16;
							int y = Integer.parseInt(matcher.group(2));
							y = y << 16 >> 16;
							ship.setLocationOrNull(x, y);
						} catch (NumberFormatException e) {
							// An unparsable sector makes the location unknown.
							ship.setLocation(null, true);
						}
						matchBuffer = ""; //$NON-NLS-1$
						printBuffer = "";
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?Datascan: Sector X:(-?\\d+) Y:(-?\\d+)\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
						try {
							// A pending wormhole learns how many planets its exit sector has. A
							// count under 1 drops it.
							byte numPlanets = Byte.parseByte(matcher.group(1));
							
							// Update the wormhole destination
							if (wormhole != null) {
								if (numPlanets < 1) {
									wormhole = null;
								} else {
									wormhole.destPlanetCount = numPlanets;
								}
							}
							
							// Write sector planet count data
							Location location = ship.getLocation();
							if (location != null) {
								if (bbs != null) {
									Byte currentPlanets = SectorTable.readSectorPlanetCount(bbs.id, location);
									// The sector table is rewritten whenever the count differs,
									// and a lower count is also printed to the console.
									if (currentPlanets == null || numPlanets != currentPlanets.byteValue()) {
										if (currentPlanets != null && numPlanets < currentPlanets.byteValue()) {
											System.out.printf("***Data mismatch: Scanned %d planets in %s.  Sector DB has %d planets!  Updating sector DB.\n", numPlanets, location, currentPlanets.byteValue());
										}
										SectorTable.writeSector(bbs.id, location, numPlanets);
									}
									// Check planet count
									Integer count = PlanetTable.countSectorPlanets(bbs.id, location);
									// Planets numbered above the scanned count are deleted. With 2
									// scanned and 4 stored, planets 3 and 4 are read and deleted
									// where found.
									if (count != null && numPlanets < count.intValue()) {
										System.out.printf("***Data mismatch: Scanned %d planets in %s.  Planet DB has %s planets!\n", numPlanets, location, count);
										// Delete any high-numbered planets
										byte num = (byte) (numPlanets + 1);
										while (num <= count.intValue()) {
											Planet planet = PlanetTable.readPlanet(bbs.id, location, num);
											if (planet != null) {
												System.out.printf("***Deleting planet: %s.\n", planet);
												PlanetTable.deleteWormhole(bbs.id, planet);
											}
											num++;
										}
									}
								}
							}
						} catch (NumberFormatException e) {
							wormhole = null;
						}
						
						matchBuffer = ""; //$NON-NLS-1$
						printBuffer = "";
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?Datascan: Planets:(\\d+)\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					Location location = ship.getLocation();
					if (location != null) {
						if (bbs != null) {
							boolean wroteWorm = false;
							try {
								byte num = Byte.parseByte(matcher.group(1));
								Planet planet = PlanetTable.readPlanet(bbs.id, location, num);
								Planet.Type planetType = Planet.Type.getType(Byte.parseByte(matcher.group(4)));
								Location planetLoc = new Location(location.getSectorX(), location.getSectorY(), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
								// A missing planet is created. One whose type or position differs
								// from the scan is deleted and created again.
								if (planet == null) {
									planet = new Planet(planetType, num);
								} else if (planet.type != planetType || !planetLoc.sameAs(planet.getLocation())) {
									// Unexpected type mismatch or location mismatch.  Recreate the planet.
									System.out.printf("***Data mismatch: Scanned planet %s, #%d, type %s.  DB planet %s, #%d, type %s!\n", planetLoc, num, planetType, planet.getLocation(), planet.num, planet.type);
									System.out.printf("***Deleting planet to replace it: %s.\n", planet);
									PlanetTable.deleteWormhole(bbs.id, planet);
									planet = new Planet(planetType, num);
								}
								planet.setLocation(planetLoc);
								if (wormhole != null) {
									// The wormhole is matched only while the ship is in the exit
									// sector it recorded, otherwise it is dropped. When this
									// planet number equals the exit sector's planet count, the
									// wormhole is written and cleared.
									if (wormhole.destShipLoc != null && wormhole.destShipLoc.inSameSector(location)) {
										wormhole.checkPlanet(planet);
										if (num == wormhole.destPlanetCount) {
											PlanetTable.writeWormhole(bbs.id, wormhole);
											wroteWorm = wormhole.destPlanet == planet;
											wormhole = null;
										}
									} else {
										wormhole = null;
									}
								}
								// When the wormhole write just stored this same planet object as
								// the exit, the separate planet write is skipped.
								if (!wroteWorm) {
						    		PlanetTable.writePlanet(bbs.id, planet);
								}
								// Each planet listed is then scanned by number, and the planet
								// scan matchers fill in its details.
								transmit("sca pl " + planet.num);
							} catch (NumberFormatException e) {
								wormhole = null;
							}
						}
					}
					
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?Pl#(\\d+): Xcoord:(\\d+), Ycoord:(\\d+), Type:(\\d+)\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// A new session on the waiting ship: input unlocks and the position and
					// courses become unknown until the next scan or report.
					locked = false;
					inputWin.setLocked(locked);
					String commander = matcher.group(2);
					ship.setCommanderName(commander);
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					ship.setLocation(null, true);
					ship.setCurrentCourse(null);
					ship.setDesiredCourse(null);
					reportBBS(commander); // Report the BBS
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				
				"\n>?\r\nYou are being transported to your waiting ship, (Commander|Captain) (.+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Same reset as the waiting-ship message; here group 1 holds the commander.
					locked = false;
					inputWin.setLocked(locked);
					String commander = matcher.group(1);
					ship.setCommanderName(commander);
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					ship.setLocation(null, true);
					ship.setCurrentCourse(null);
					ship.setDesiredCourse(null);
					reportBBS(commander); // Report the BBS
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?\r\nYou are being transported to your new ship, (.+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Same reset, then a systems report and all three data requests are sent in
					// one string. transmit adds the last carriage return.
					locked = false;
					inputWin.setLocked(locked);
					String commander = matcher.group(3);
					ship.setCommanderName(commander);
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					ship.setLocation(null, true);
					ship.setCurrentCourse(null);
					ship.setDesiredCourse(null);
					reportBBS(commander); // Report the BBS
					matchBuffer = ""; //$NON-NLS-1$
					
					ship.scan(Ship.Scan.Range9);
					transmit("rep sys");
					transmit("data qazwsx scan\rdata qazwsx report\rdata qazwsx sector");
				    },
				/* Patterns: */
				"tance.\r", //$NON-NLS-1$
				"\n>?\r\nWelcome (aboard|back) (Commander|Captain) (.+), the con is yours\\.+\\s*Type\\s+\\?\\s+if\\s+you\\s+need\\s+assistance\\.\r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Reaching the main menu or shuttle locks input and clears the ship's class,
					// name and commander. Auto-orbit and auto-flux are turned back on and
					// navigation is reset.
					locked = true;
					inputWin.setLocked(locked);
					ship.setShipClassNameCommander(null, null, null);
					ship.setAutoOrbit(true);
					ship.status.enableAutoFlux(true);
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					ship.setLocation(null, true);
					ship.setCurrentCourse(null);
					ship.setDesiredCourse(null);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"Menu\r", //$NON-NLS-1$
				
				"\n>?   Galactic Empire Menu\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\QYour private shuttle is waiting Sir!\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// The version in the host's banner is kept for the usage report, and input
					// locks.
					GEVersion = matcher.group(1);
					locked = true;
					inputWin.setLocked(locked);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?    Galactic Empire \\((.+)\\) \r"
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					locked = true;
					inputWin.setLocked(locked);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"Menu\r", //$NON-NLS-1$
				"\n>?\\Q  Planet Administration Menu\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Command mode again, so input unlocks.
					locked = false;
					inputWin.setLocked(locked);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"mode...\r", //$NON-NLS-1$
				
				"\n>?\\QReturning to command mode...\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
						// Group 1 is the title, and groups 6 and 7 are the sector numbers in the
						// header.
						setup_scan(matcher.group(1), matcher.group(6), matcher.group(7));
						matchBuffer = ""; //$NON-NLS-1$
						printBuffer = ""; // clear the print buffer
				    },
				/* Patterns: */
				")\r", //$NON-NLS-1$
				"\n>?   ((Range|Sector|Hyperspace) Scan( (Dist|mag):([0-9x]+))?) +\\(s:(-?\\d+) (-?\\d+)\\)\r"
				));
		// -----------------------------------------------------------------------------
		// Do nothing - until we can do something useful
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					matchBuffer = ""; //$NON-NLS-1$
					printBuffer = "";
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?Datascan: Mines:(\\d+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Neither buffer is cleared, so this message still appears on screen.
					if (map != null) {
						map.setJammed(true);
					}
				    },
				/* Patterns: */
				"jammed Sir!\r", //$NON-NLS-1$
				
				"\n>?\\Q***\r\nOur scanners are being jammed Sir!\\E\r", //$NON-NLS-1$
				"jammed!\r", //$NON-NLS-1$
				"\n>?\\Q***\r\nSorry Sir, All scanners systems are being jammed!\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (map != null) {
						map.setJammed(false);
					}
				    },
				/* Patterns: */
				"stopped Sir!\r",
				"\n>?\\Q***\r\nThe jamming has stopped Sir!\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// While a missile is armed, sends three "mis" commands at the configured flux and
				// raises shields: flux 50 gives "mis 50\rmis 50\rmis 50\rshi up". A cloaked ship
				// is uncloaked around the salvo, and the missile is then disarmed.
				if (ship.status.isMissileArmed()) {
					String output = "";
					for (int i = 0 ; i < 3 ; i++) {
						output += "mis " + Config.current.missile_flux + "\r";
					}
					output += "shi up";
		    		if (ship.status.isCloaked()) {
			 			output = "clo off\r" + output + "\rclo on";
			    	}
					transmit(output);
					ship.status.armMissile(false);
					matchBuffer = ""; //$NON-NLS-1$
				}
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?Scanning The (.+)\r"
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					Location location = ship.getLocation();
					if (location != null) {
						if (bbs != null) {
							try {
								// Starts collecting a planet scan. The stored planet, or a new one
								// placed at the sector, takes the scanned name, and all collected
								// fields are reset.
								state = MatchState.PlanetScan;
								byte planetNum = Byte.parseByte(matcher.group(1));
								scanPlanet = PlanetTable.readPlanet(bbs.id, location, planetNum);
								if (scanPlanet == null) {
									scanPlanet = new Planet(Planet.Type.Planet, planetNum);
									scanPlanet.setLocation(new Location(location.getSectorX(), location.getSectorY()));
								}
								scanPlanet.setName(matcher.group(2));
								scanPlanetOwned = false;
								scanPlanetFig = null;
								scanPlanetPop = null;
								scanPlanetMen = 0;
								scanPlanetTroops = 0;
							} catch (NumberFormatException e) {
								// A bad planet number ends collection, so the detail lines that
								// follow are ignored.
								state = MatchState.None;
								scanPlanet = null;
							}
						}
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				
				"\n>?Scanning Planet (\\d+) (.+)?\r\n--------------------------------------\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (state == MatchState.PlanetScan && scanPlanet != null) {
						switch (matcher.group(1)) {
						case "Commanded by":
							scanPlanet.setCommander(matcher.group(2));
							// Remembered so that End of Scan keeps this commander rather than
							// clearing it.
							scanPlanetOwned = true;
							break;
						case "Environment":
							scanPlanet.setEnvironment(matcher.group(2));
							break;
						case "Resources":
							scanPlanet.setResources(matcher.group(2));
							break;
						}
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				
				"\n>?(Commanded by|Environment|Resources): ?(.+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (state == MatchState.PlanetScan && scanPlanet != null) {
						scanPlanet.setPopulated(matcher.group(1));
						scanPlanetPop = scanPlanet.getPopulated();
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"lated\r", //$NON-NLS-1$
				
				"\n>?(.+) Populated\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (state == MatchState.PlanetScan && scanPlanet != null) {
						try {
							scanPlanetMen = Integer.parseInt(matcher.group(1));
						} catch (NumberFormatException e) {
						}
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				
				"\n>?Men: (\\d+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (state == MatchState.PlanetScan && scanPlanet != null) {
						try {
							scanPlanetTroops = Integer.parseInt(matcher.group(1));
						} catch (NumberFormatException e) {
						}
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				
				"\n>?Troops: (\\d+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (state == MatchState.PlanetScan && scanPlanet != null) {
						scanPlanet.setFighters(false);
						scanPlanetFig = false;
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"where.\r", //$NON-NLS-1$
				
				"\n>?\\QNo sign of fighters anywhere.\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					if (state == MatchState.PlanetScan && scanPlanet != null) {
						scanPlanet.setFighters(true);
						scanPlanetFig = true;
					}
					
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"fighters.\r", //$NON-NLS-1$
				
				"\n>?\\QThere are indications of fighters.\\E\r", //$NON-NLS-1$
				"\r", //$NON-NLS-1$
				"\n>?\\QFighters are guarding the planet.\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					
					// Ends a planet scan. A scan without a "Commanded by" line clears the
					// commander.
					if (state == MatchState.PlanetScan) {
						Location location = ship.getLocation();
						if (location != null) {
							if (bbs != null) {
								if (scanPlanet != null) {
									// Do not write commander if it doesn't exist in the scans.
									if (!scanPlanetOwned) {
										scanPlanet.setCommander(null);
									}
									// If nearly stopped and we command this planet, fill in the
									// population and fighters that the scan didn't report.
									if (ship.getCurrentCourse() != null && ship.getCurrentCourse().speed < 1) {
										if (StringUtils.equals(ship.getCommanderName(), scanPlanet.getCommander())) {
											if (scanPlanetPop == null) {
												// When nearly stopped at our own planet, men and
												// troops are used for any population the scan did
												// not show, and missing fighter information counts
												// as none.
												scanPlanet.setPopulated(scanPlanetMen, scanPlanetTroops);
												scanPlanetPop = scanPlanet.getPopulated();
											}
											if (scanPlanetFig == null) {
												scanPlanet.setFighters(false);
											}
										}
									}
									// Write
						    		PlanetTable.writePlanet(bbs.id, scanPlanet);
								}
							}
						}
						// Cleared even when nothing could be written, so later detail lines are
						// ignored.
						scanPlanet = null;
						state = MatchState.None;
					}
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"----\r", //$NON-NLS-1$
				"\n>?\\Q------------ End of Scan ------------\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Raised shields or cloak rule out warp, so a Warp bell drops to Impulse.
					ship.status.setShield(true);
					if (ship.getBell() == Ship.Bell.Warp) {
						ship.setBell(Ship.Bell.Impulse);
					}
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				"\n>?Shields are now up, Sir!\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?Shields are already up, Sir!\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nShields raised, Sir.\\E\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nShields are back up, Sir!\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.status.setShield(false);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				"\n>?Shields are now down, Sir!\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nShields shut down, Sir.\\E\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nThe shields are no longer functioning, Sir!!\\E\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?Damage Control is repairing the shields, Sir!\r", //$NON-NLS-1$
				"fied.\r", //$NON-NLS-1$
				"\n>?The last hit damaged the shields Sir!! Damage Control notified\\.\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?We don't have any shields on this tub, Sir!\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Repaired shields are marked down and raised again at once.
					ship.status.setShield(false);
					transmit("shi up");
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				"\n>?Damage Control reports the shields have been repaired, Sir\\.\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.status.setShield(false);
					// A power failure sends "flu" only while auto-flux is on.
					if (ship.status.isAutoFluxEnabled()) {
						transmit("flu");
					}
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				
				"\n>?\\Q***\r\nShields have come done due to lack of power, Sir!!!\\E\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nShields have come down due to lack of power, Sir!!!\\E\r",
				"", //$NON-NLS-1$
				"\n>?We don't have enough power to raise the shields, Sir!\r", //$NON-NLS-1$
				"shields\r", //$NON-NLS-1$
				"\n>?\\QWARNING! Insufficient power to raise the shields\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Group 1 is the ship class and group 2 its name, from a report header or a
					// transport message.
					ship.setShipClassName(matcher.group(1), matcher.group(2));
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"eport\r", //$NON-NLS-1$
				"\n>?(.+): The (.+)\r\n--------------------------------------\r\n(Navigational R|Inventory R|Accounting Division r|Systems R)eport\r", //$NON-NLS-1$
				"...\r", //$NON-NLS-1$
				"\n>?You are being transported to your (.+) The (.+)\\.\\.\\.\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.setShipName(matcher.group(1));
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				".\r", //$NON-NLS-1$
				
				"\n>?Your ship is now named The (.+)\\.\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// A ship entering or leaving the sector triggers a fresh scan request.
					transmit("data qazwsx scan");
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nA ship has entered the sector, Sir!\\E\r", //$NON-NLS-1$
				"", //$NON-NLS-1$
				"\n>?\\Q***\r\nA ship has left the sector, Sir!\\E\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					transmit("flu");
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				"\n>?There is insufficient power in the Neutron Flux to fire, Sir!\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					try {
						// The Neutron Flux report line applies the same 5,000 rule as the Nav
						// line.
						flux = Integer.parseInt(matcher.group(1));
						if (flux < 5_000) {
							transmit("flu");
						}
					} catch (NumberFormatException e){
						// Ignore.
					}
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				
				"\n>?Neutron Flux\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\. (\\d+)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.status.setShield(false);
				matchBuffer = "";
			},
			/* Patterns: */
			"out\r", //$NON-NLS-1$
			"\n>?   Shields out\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					String status = matcher.group(1);
					if (status.equals("UP")) {
						ship.status.setShield(true);
						if (ship.getBell() == Ship.Bell.Warp) {
							ship.setBell(Ship.Bell.Impulse);
						}
						matchBuffer = ""; //$NON-NLS-1$
					} else if (status.equals("DOWN")) {
						ship.status.setShield(false);
						matchBuffer = ""; //$NON-NLS-1$
					}
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?Shields \\(Mark-\\d+\\)\\.\\.\\.\\.\\.\\. (UP|DOWN)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.status.setCloak(false);
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"out\r", //$NON-NLS-1$
				"\n>?   Cloaking system out\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// "charging" changes nothing and leaves matchBuffer in place.
					String status = matcher.group(1);
					if (status.equals("ON")) {
						ship.status.setCloak(true);
						if (ship.getBell() == Ship.Bell.Warp) {
							ship.setBell(Ship.Bell.Impulse);
						}
						matchBuffer = ""; //$NON-NLS-1$
					} else if (status.equals("OFF")) {
						ship.status.setCloak(false);
						matchBuffer = ""; //$NON-NLS-1$
					}
				    },
				/* Patterns: */
				"\r", //$NON-NLS-1$
				"\n>?Cloak\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.+ ?(ON|OFF|charging)\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.setLocationOrNull(matcher.group(1), matcher.group(2));
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?Navigating SS# (-?\\d+) (-?\\d+)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Group 2, the SS# part, is optional. Without it only the speed and bell change.
				if (matcher.group(2) != null) {
					ship.setLocationOrNull(matcher.group(3), matcher.group(4));
				}
				ship.updateDesiredSpeed(0.0);
				ship.setBell(Ship.Bell.Orbit);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?Orbiting Planet\\.\\.\\.\\.\\.\\.\\.\\.  (\\d)( SS# (-?\\d+)  (-?\\d+))?\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Navigating in hyperspace sets the Warp bell.
				ship.setLocationOrNull(matcher.group(1), matcher.group(2));
				ship.setBell(Ship.Bell.Warp);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			")\r", //$NON-NLS-1$
			"\n>?Nav Hyperspace \\(SS# (-?\\d+) (-?\\d+)\\)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// "Hyper" is recorded as speed 100.
				if (StringUtils.equals(matcher.group(1), "Hyper")) {
					ship.updateCurrentSpeed("100");
				} else {
					ship.updateCurrentSpeed(matcher.group(1));
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?Speed\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.Warp (Hyper|\\d+\\.?\\d*)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Group 2 holds the value after either label. A changed heading lets the autopilot
				// re-steer.
				ship.updateCurrentHeading(matcher.group(2));
				// Update Autopilot
				if (!ship.navigate()) {
					if (map != null) {
						map.setPlayerRoute(null);
					}
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?(Heading\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\.\\. |Galactic Heading\\.\\.\\.\\.\\.\\.\\.  )(\\d+)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.setLocationOrNull(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4));
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?Galactic Pos. Xsect:(-?\\d+) Ysect:(-?\\d+)\r\nSector Pos. X:(\\d+) Y:(\\d+)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				if (StringUtils.equals(matcher.group(1), "Hyper")) {
					ship.updateCurrentSpeed("100");
				} else {
					ship.updateCurrentSpeed(matcher.group(1));
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nHelm reports speed is now Warp\\E (Hyper|\\d+\\.?\\d*), Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.updateCurrentSpeed(matcher.group(1));
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nHelm reports WARP\\E (\\d+)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Each of these refusals only happens in hyperspace, so the bell becomes Warp.
				ship.setBell(Ship.Bell.Warp);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?Shields are not functional in Hyper space, Sir!\r", //$NON-NLS-1$
			"rspace Sir!\r", //$NON-NLS-1$
			"\n>?We cannot operate the Cloaking device in hyperspace Sir!\r", //$NON-NLS-1$
			"rspace Sir!\r", //$NON-NLS-1$
			"\n>?That would simply waste a torpedo in hyperspace Sir!\r", //$NON-NLS-1$
			"rspace Sir!\r", //$NON-NLS-1$
			"\n>?We cannot obtain an orbit from hyperspace Sir!\r", //$NON-NLS-1$
			"space!\r", //$NON-NLS-1$
			"\n>?Sorry Sir! Impulse drives would be useless in Hyperspace!\r", //$NON-NLS-1$
			"rspace Sir!\r", //$NON-NLS-1$
			"\n>?We would simply waste the decoy while in hyperspace Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.updateCurrentSpeed(1.0);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nHELM reports we are entering HYPERSPACE now, Sir!\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Engine firing means impulse unless the ship is already in warp.
				if (ship.getBell() != Ship.Bell.Warp) {
					ship.setBell(Ship.Bell.Impulse);
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"grees\r", //$NON-NLS-1$
			"\n>?Helm Reports Engines Firing - Ship coming to (\\d+) degrees\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Knocked from orbit: speed 0, auto-orbit back on, a fresh scan, and the autopilot
				// is given a chance to resume.
				ship.updateCurrentSpeed(0.0);
				ship.setAutoOrbit(true);
				transmit("data qazwsx scan");
				if (!ship.navigate()) {
					if (map != null) {
						map.setPlayerRoute(null);
					}
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nWe have been knocked out of orbit, Sir!\\E\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nThe planet we were orbiting has been destroyed, Sir!\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.setBell(Ship.Bell.Impulse);
				matchBuffer = "";
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?Leaving orbit Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// An ongoing maintenance bell is kept, anything else becomes Orbit. The desired
				// speed drops to 0 either way.
				if (ship.getBell() == Ship.Bell.Maintenance) {
					ship.setBell(Ship.Bell.Maintenance);
				} else {
					ship.setBell(Ship.Bell.Orbit);
				}
				ship.updateDesiredSpeed(0.0);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?We are already in orbit, Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// After repairs a datascan report is requested.
				transmit("data qazwsx report");
				ship.setBell(Ship.Bell.Orbit);
				ship.updateDesiredSpeed(0.0);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nRepairs and general maintenance have been completed Sir!\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.setBell(Ship.Bell.Orbit);
				ship.updateDesiredSpeed(0.0);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?We are now in stationary orbit around planet (\\d) (.*) SIR!\\.\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.setBell(Ship.Bell.Maintenance);
				ship.updateDesiredSpeed(0.0);
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?They are commencing the maintenance and repairs and should be\r\ncompleted in (\\d+) centocks Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// A dead stop lets the autopilot issue its next command.
				ship.setBell(Ship.Bell.Stop);
				// Update Autopilot
				if (!ship.navigate()) {
					if (map != null) {
						map.setPlayerRoute(null);
					}
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nHelm reports we are at a dead stop, Sir\\E(\\.|!)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.updateCurrentHeading(matcher.group(1));
				// Update Autopilot
				if (!ship.navigate()) {
					if (map != null) {
						map.setPlayerRoute(null);
					}
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"rees.\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nHelm reports we are now heading\\E (\\d+) degrees\\.\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				transmit("data qazwsx scan");
				// Groups 3 and 4 are the sector being entered. A scan is also requested.
				ship.setLocationOrNull(matcher.group(3), matcher.group(4));
				// Update Autopilot
				if (!ship.navigate()) {
					if (map != null) {
						map.setPlayerRoute(null);
					}
				}
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nHelm reports leaving Sector\\E (-?\\d+) (-?\\d+) and entering Sector (-?\\d+) (-?\\d+)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Flush the scanner to refresh locations
				ship.scan(Ship.Scan.Range9);
				// Inside the cloud, a range-9 scan and a datascan request refresh positions.
				transmit("data qazwsx scan");
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"cally.\r", //$NON-NLS-1$
			"Our ship has entered a strange energy cloud Sir!\r\n\r\nNavigation systems are acting erratically\\.\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// At the perimeter the autopilot is cancelled, the desired speed drops to 0, and
				// the sector is re-scanned.
				bellDown();
				bellUp();
				
				// Flush the scanner to refresh locations
				ship.scan(Ship.Scan.Range9);
				transmit("data qazwsx scan\rdata qazwsx sector"); // Request a sector datascan
				ship.cancelAutopilot();
				if (map != null) {
					map.setPlayerRoute(null);
				}
				ship.updateDesiredSpeed(0d);
				ship.setBell(Ship.Bell.Stop);
				
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"gines\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nWARNING! Navagation beyond the Galactic Perimeter is not permitted. Engines\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				bellDown();
				bellUp();
				
				// Set the Wormhole Report
				Location location = ship.getLocation();
				if (location != null) {
					if (bbs != null) {
						try {
							// The wormhole entered is taken from the stored planet, or a new
							// wormhole planet at the ship's location. Later datascan lines
							// complete it.
							byte planetnum = Byte.parseByte(matcher.group(1));
							Planet planet = PlanetTable.readPlanet(bbs.id, location, planetnum);
							if (planet == null) {
								planet = new Planet(Planet.Type.Wormhole, planetnum);
								planet.setLocation(location);
							}
							wormhole = new Wormhole(planet);
						} catch (NumberFormatException e) {
							wormhole = null;
						}
					}
				}
				
				// Flush the scanner to refresh locations
				ship.scan(Ship.Scan.Range9);
				transmit("data qazwsx scan\rdata qazwsx sector"); // Request a sector datascan
				// Reset our location to unknown
				ship.setLocation(null, true);
				// Check our Autopilot
				if (ship.onAutopilot()) {
					// The autopilot is asked to navigate via navigate(true). Without an autopilot,
					// a ship with no known course gets "imp 30", and one below 0.3 is raised to
					// 0.3.
					if (!ship.navigate(true)) {
						if (map != null) {
							map.setPlayerRoute(null);
						}
					}
				} else {
					ship.resetDesiredCourse();
					if (ship.getCurrentCourse() == null) {
						transmit("imp 30");
					} else if (ship.getCurrentCourse().speed < 0.3) {
						ship.updateDesiredSpeed(0.3);
					}
				}
				
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"...\r", //$NON-NLS-1$
			"\n>?\\Q***\r\n\r\n\r\nWARNING! WARNING! WARNING!\r\nWe are being pulled into Wormhole\\E (\\d)\\.\\.\\.\r"
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Three falling tones confirm the shot.
				bellDown();
				bellDown();
				bellDown();
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?Hyper-Phaser fired at bearing (-?\\d+), Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				bellDown();
				bellDown();
				bellDown();
				// Shields go back up after phaser fire.
				transmit("shi up");
				matchBuffer = ""; //$NON-NLS-1$
			},
			/* Patterns: */
			"\r", //$NON-NLS-1$
			"\n>?Phasers fired at (\\d+) percent power - focus (\\d+)\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Every variant marks the cloak on and drops a Warp bell to Impulse.
					ship.status.setCloak(true);
					if (ship.getBell() == Ship.Bell.Warp) {
						ship.setBell(Ship.Bell.Impulse);
					}
					matchBuffer = ""; //$NON-NLS-1$
				},
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?Cloaking device is now on, Sir!\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?\\QCloak.................. ON\\E\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?The Cloaking Device is already up, Sir!\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nCloaking device engaged, Sir.\\E\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nThe cloak has finished charging, Sir!\\E\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?Cloak engaged, we are invisible Sir!\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?\\Q***\r\nDamage Control reports the cloak is back on line, Sir!\\E\r", //$NON-NLS-1$
			"", //$NON-NLS-1$
			"\n>?We are already cloaked, Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.status.setCloak(false);
					matchBuffer = ""; //$NON-NLS-1$
				},
			/* Patterns: */
			"", //$NON-NLS-1$
			
			"\n>?Cloaking device is now off, Sir!\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?\\Q***\r\nCloaking device shut down, Sir.\\E\r", //$NON-NLS-1$
			
			"OFF\r", //$NON-NLS-1$
			
			"\n>?\\QCloak.................. OFF\\E\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?The Cloaking device is damaged and not functional Sir!\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?\\Q***\r\nDamage Control reports that the Cloaking Device is now functional, Sir!\\E\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?\\Q***\r\nThe cloaking system appears to be damaged, Sir!!\\E\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?HAHA! A cloaking system on this tub\\? Sorry Sir!\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?Haha!  A cloaking system on this tub\\?  Sorry, sir\\.\r", //$NON-NLS-1$
			
			"", //$NON-NLS-1$
			
			"\n>?The Cloaking Device is already down, Sir!\r", //$NON-NLS-1$
			
			"out\r", //$NON-NLS-1$
			
			"\n>?   Cloaking system out\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					ship.status.setCloak(false);
					// Like the shields case, "flu" is sent only while auto-flux is on.
					if (ship.status.isAutoFluxEnabled()) {
						transmit("flu");
					}
					matchBuffer = ""; //$NON-NLS-1$
				},
			/* Patterns: */
			"", //$NON-NLS-1$
			
			"\n>?\\Q***\r\nCloaking device has shut down due to lack of power, Sir!!!\\E\r", //$NON-NLS-1$
			
			"oaking, Sir!\r", //$NON-NLS-1$
			
			"\n>?We don't have enough power for cloaking, Sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// Group 2 is the planet's digit character. Orbit is entered only while
					// auto-orbit is enabled.
					char planet = matcher.group(2).charAt(0);
					ship.setBell(Ship.Bell.Impulse);
					// Enter orbit if auto-orbit is enabled
					if (ship.isAutoOrbitEnabled()) {
						ship.updateDesiredSpeed(0.0);
						ship.orbit(planet);
					}
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"sating, Sir!\r", //$NON-NLS-1$
				
				"\n>?\\Q***\r\n\r\n\\E(Entering|In) gravity pull of planet (\\d), Helm compensating, Sir!\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
				/* Action: */ matcher -> {
					// The escape horizon warning forces auto-orbit on and orbits regardless.
					ship.setAutoOrbit(true);
					ship.setBell(Ship.Bell.Impulse);
					ship.updateDesiredSpeed(0.0);
					ship.orbit(matcher.group(1).charAt(0));
					matchBuffer = ""; //$NON-NLS-1$
				    },
				/* Patterns: */
				"", //$NON-NLS-1$
				
				"\n>?\\Q***\r\n\r\n\r\nWARNING! Gravity pull increasing, we are dangerously close to the\r\nescape horizon of planet\\E (\\d), Sir!!\r" //$NON-NLS-1$
				));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// With no lock, the target is cleared and the phaser and missile are disarmed.
				ship.select.targetShip(' ');
				ship.status.armPhaser(Status.Phaser.Disabled);
				ship.status.armMissile(false);
				matchBuffer = ""; //$NON-NLS-1$
			    },
			/* Patterns: */
			"set.\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nFire Control has no lock set.\\E\r", //$NON-NLS-1$
			"moved!\r", //$NON-NLS-1$
			"\n>?\\Q***\r\nFire control Lock removed!\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// Shields are raised again after each torpedo or missile launch.
				transmit("shi up");
				matchBuffer = "";
			    },
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?Torpedoes fired sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				transmit("shi up");
				matchBuffer = "";
			    },
			/* Patterns: */
			"", //$NON-NLS-1$
			"\n>?Missile fired sir!\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// While auto-flux is on, "flu" is sent and the speed recorded as 0.
				if (ship.status.isAutoFluxEnabled()) {
					transmit("flu");
					ship.updateCurrentSpeed(0.0);
					ship.adjustDesiredHeading(0);
				}
				matchBuffer = "";
			    },
			/* Patterns: */
			"down!\r", //$NON-NLS-1$
			
			"\n>?\\Q***\r\nNeutron Flux levels are too low. Engines shut down!\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				ship.status.enableAutoFlux(true);
				matchBuffer = "";
			    },
			/* Patterns: */
			"normal.\r", //$NON-NLS-1$
			
			"\n>?\\Q***\r\nFlux Pod loaded sir, Neutron Flux levels back to normal.\\E\r" //$NON-NLS-1$
			));
		// -----------------------------------------------------------------------------
		lineMatchers.add(new StringMatcher(
			/* Action: */ matcher -> {
				// With no pods left, auto-flux is switched off, so flux warnings no longer send
				// "flu".
				ship.status.enableAutoFlux(false);
				matchBuffer = "";
			    },
			/* Patterns: */
			"only!\r", //$NON-NLS-1$
			
			"\n>?We are out of Flux Pods Sir!, we will have to \"limp\" to a base on\r\nminimal power only!\r", //$NON-NLS-1$
			"soon.\r", //$NON-NLS-1$
			"\n>?That was our last Flux Pod Sir!\\. I suggest we find a base soon.\r" //$NON-NLS-1$
			));
	}

	private String stripQAZWSX(String buffer) {
		if (StringUtils.contains(buffer, "")) {
			// Deletes each echoed data request, so "\n>data qazwsx scan\r" disappears entirely.
			QAZWSX.reset(buffer);
			buffer = QAZWSX.replaceAll("");
		}
		return buffer;
	}
	
	/**
	 * Receive from the modem and push data into output
	 */
	private boolean check_modem() {
		// Returns false when nothing is waiting. Otherwise it consumes one character and returns
		// true.
		if (!network.bufferCheck()) {
			return false;
		}

		// Read the byte
		ch = network.read();
		
		if (logging) {
			logBuffer += ch;
			// The log receives whole lines with the data request echoes removed. A write failure
			// plays a falling tone, turns logging off and closes the file.
			if (ch == '\r') {
				logBuffer = stripQAZWSX(logBuffer);
				try {
					log.write(logBuffer.getBytes());
				} catch (IOException e) {
					bellDown();
					logging = false;
					indicatorWin.displayLog(logging);
					try {
						log.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				logBuffer = "";
			}
		}
		
		// BEL only beeps. It is logged, but never buffered, printed or matched.
		if (ch == '\07') {
			beep();
			return true;
		}

		matchBuffer += ch;
		// Escape codes are removed after each character, so a sequence vanishes once its final
		// letter arrives.
		ANSI_MATCH.reset(matchBuffer);
		matchBuffer = ANSI_MATCH.replaceAll("");
		// At 1,025 characters the first 256 are dropped, leaving 769 for matching.
		if (matchBuffer.length() > 1_024) {
			matchBuffer = matchBuffer.substring(256);
		}

		hailBuffer += ch;
		if (hailBuffer.length() > 1_024) {
			hailBuffer = hailBuffer.substring(256);
		}
		
		printBuffer += ch;
		if (ch == '\r') {
			printBuffer = stripQAZWSX(printBuffer);
		}
		// At 1,025 characters the first 256 (minus a leading newline) are printed and 769 are
		// kept.
		if (printBuffer.length() > 1_024) {
			if (printBuffer.charAt(0) == '\n') {
				screen.print(printBuffer.substring(1, 256));
			} else {
				screen.print(printBuffer.substring(0, 256));
			}
			printBuffer = printBuffer.substring(256);
		}

		// Prompt matchers run on every character, before the line ending.
		for (StringMatcher matcher : charMatchers) {
			matcher.process(matchBuffer);
		}

		// The host ends lines with "\r\n", so the carriage return closes the line and the '\n'
		// begins the next buffer. That is why every line pattern starts with "\n>?".
		if (ch == '\r') {
			SCAN_START_END.process(matchBuffer);
			
			// SCAN_LINE checks printBuffer, not matchBuffer. A scanner window row skips the line
			// matchers.
			if (SCAN_LINE.process(printBuffer)) {
				inScan = true;
			} else {
				inScan = false;
			}
			
			if (!inScan) {
				for (StringMatcher matcher : lineMatchers) {
					matcher.process(matchBuffer);
				}
			}
			
			// Hails are checked on every line, whatever the scan state.
			COLOR_HAIL_MATCHER.process(hailBuffer);
			
			if (printBuffer.length() > 0) {
				if (printBuffer.charAt(0) == '\n') {
					// The leading '\n' left from the previous line's "\r\n" is dropped, and a
					// newline is added after the line.
					screen.print(printBuffer.substring(1), '\n');
				} else {
					screen.print(printBuffer, '\n');
				}
				printBuffer = "";
			}
		}

		return true;
	}
	
	/**
	 * Handle a normal key typed as a doublet
	 * @param event The KeyEvent
	 */
	private void keybd_typed_doublet(KeyEvent event) throws InterruptedException {
		// The meaning of the second key depends on doublet. Each branch clears doublet and the
		// prompt unless a 'K' option waits for a third key.
		ch = event.getKeyChar();
		switch (doublet) {
			case 'A': // Autopilot
				switch (Character.toUpperCase(ch)) {
				case 'B':
					setBearingLock(); // Set Target Bearing Lock
					break;
				case 'E':
					setExplorationRadius(); // Set Exploration Radius
					break;
				case 'H':
					setDesiredHeading(); // Set Desired Heading
					break;
				case 'K':
					// Skips the current autopilot waypoint.
					ship.skipWaypoint(); // Skip Waypoint
					if (map != null) {
					}
					break;
				case 'P':
					setDestPlanet(); // Set Destination Planet
					break;
				case 'S':
					setDestSector(); // Set Destination Sector
					break;
				case 'W':
					setDesiredSpeed(); // Set Desired Speed
					break;
				case 'X':
					ship.cancelAutopilot();
					if (map != null) {
						map.setPlayerRoute(null);
					}
					break;
				case 'Z':
					// Toggles the autopilot's pause.
					ship.toggleAutopilotPause();
				}
				doublet = 0;
				inputWin.setPrompt(null);
				break;
			case 'G': // Get
				switch (Character.toUpperCase(ch)) {
				case 'S':
					download();
					break;
				}
				doublet = 0;
				inputWin.setPrompt(null);
				break;
			case 'K': // Configure
				// A pending triplet treats this key as the new value for H, S or T, then resets
				// both stages.
				if (triplet != 0) {
					// Update our triplet setup parameters
					switch (triplet) {
					case 'H':
					case 'S':
					case 'T':
						setup(triplet, Character.toUpperCase(ch));
						break;
					}
					// Reset
					doublet = 0;
					triplet = 0;
					inputWin.setPrompt(null);
					break;
				}
				switch (Character.toUpperCase(ch)) {
				case 'B':
					doublet = 0;
					inputWin.setPrompt(null);
					break;
				case 'D':
					inputWin.setPrompt("Enter Mine Delay: 1..50 or Escape");
					// Mine delay comes from the dashboard's delay input.
					ship.select.setMineDelay(dashWin.inputDelay());
					// Reset
					doublet = 0;
					inputWin.setPrompt(null);
					break;
				case 'G':
					doublet = 0;
					inputWin.setPrompt(null);
					break;
				case 'H':
					triplet = Character.toUpperCase(ch);
					inputWin.setPrompt("Change MaxHops to:  0..9");
					break;
				case 'L':
					// Opening appends a start banner and plays a rising tone; if the file can't be
					// opened, logging is turned back off. Closing writes a stop banner and closes
					// the file.
					logging = !logging;
					logBuffer = "";
					if (logging) {
						try {
							Files.createDirectories(logfile.getParent());
							log = new FileOutputStream(logfile.toFile(), true);
							String message = String.format("\r\n\r\n*** Logging started at %s ***\r\n\r\n", Instant.now().toString());
							log.write(message.getBytes());
						} catch (IOException e) {
							logging = false;
							bellDown();
						}
						bellUp();
					} else {
						bellDown();
						try {
							String message = String.format("\r\n\r\n*** Logging stopped at %s ***\r\n\r\n", Instant.now().toString());
							log.write(message.getBytes());
							log.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					indicatorWin.displayLog(logging);
					doublet = 0;
					inputWin.setPrompt(null);
					break;
				case 'M':
					doublet = 0;
					inputWin.setPrompt(null);
					configureKeys();
					break;
				case 'P':
					doublet = 0;
					inputWin.setPrompt(null);
					configure();
					break;
				case 'S':
					triplet = Character.toUpperCase(ch);
					inputWin.setPrompt("Change Spread to:  0..5");
					break;
				case 'T':
					triplet = Character.toUpperCase(ch);
					inputWin.setPrompt("Change Target to:  A..Z or SPACE");
					break;
				default:
					doublet = 0;
					inputWin.setPrompt(null);
					break;
				}
				break;
			case 'R': // Report
				switch (Character.toUpperCase(ch)) {
				case 'A':
					transmit("rep acc");
					break;
				case 'I':
					transmit("rep inv");
					break;
				case 'N':
					transmit("rep nav");
					break;
				case 'S':
					transmit("rep sys");
					break;
				}
				doublet = 0;
				inputWin.setPrompt(null);
				break;
			case 'X': // Exit
				switch (Character.toUpperCase(ch)) {
				// Only 'Y' confirms exit. Any other key cancels.
				case 'Y':
					stop = true;
					break;
				}
				doublet = 0;
				inputWin.setPrompt(null);
				break;
			case 'Y':
				switch (Character.toUpperCase(ch)) {
				// A channel letter prefills "send A " to "send C " without ^M, so the message is
				// typed before sending. Any other key prefills "send A " plus that key.
				case 'A':
				case 'B':
				case 'C':
					inputWin.clearCommand();
					macro("send " + Character.toUpperCase(ch) + " ");
					break;
				default:
					inputWin.clearCommand();
					macro("send A " + ch);
					break;
				}
				doublet = 0;
				inputWin.setPrompt(null);
				break;
			default:
				doublet = 0;
				inputWin.setPrompt(null);
				break;
		}
	}
	
	/**
	 * Handle a normal key typed
	 * @param event The KeyEvent
	 */
	private void keybd_typed(KeyEvent event) throws InterruptedException {
		ch = event.getKeyChar();
		// Printable ASCII (0x20 to 0x7E) answers a pending doublet or goes to the input line.
		if (ch >= 0x20 && ch < 0x7F) {
			if (doublet != 0) {
				keybd_typed_doublet(event);
			} else {
				inputWin.appendCommand(ch);
			}
			return;
		}
		switch (ch) {
		case '\b': // Backspace
			inputWin.backspace();
			break;
		case '\t': // Tab
			// Four spaces are appended to the input, since they lack a trailing ^M.
			macro("    ");
			break;
		case '\u001b': // Escape
			// Escape cancels a pending menu if there is one, otherwise it clears the input line.
			if (doublet != 0) {
				doublet = 0;
				triplet = 0;
				inputWin.setPrompt(null);
			} else {
				inputWin.clearCommand();
			}
			break;
		case 0x7F: // Delete
			// Delete lowers the desired speed one step.
			ship.adjustDesiredSpeed(false, true);
			break;
		// Enter arrives as 0x0A. The line is parsed, sent forced with a carriage return, and kept
		// for Alt-B.
		case 0x0A: // Enter
			String command = inputWin.getCommand();
			parseTransmit(command, true);
			last_command = command;
			inputWin.clearCommand();
			break;
		}
	}
	
	/**
	 * Handle an alt key typed
	 * @param event The KeyEvent
	 */
	private void keybd_typed_alt(KeyEvent event) throws InterruptedException {
		// Alt keys are the direct controls: digits and '-' choose scan ranges. Weapon keys are
		// refused with a falling tone inside the neutral zone.
		ch = Character.toUpperCase(event.getKeyChar());
		switch (ch) {
		// 0-9 and Minus --> Scan
		case '-': // Long Scan
			ship.scan(Ship.Scan.Long);
			break;
		case '0':
			ship.scan(Ship.Scan.Sector);
			break;
		case '1':
			ship.scan(Ship.Scan.Range1);
			break;
		case '2':
			ship.scan(Ship.Scan.Range2);
			break;
		case '3':
			ship.scan(Ship.Scan.Range3);
			break;
		case '4':
			ship.scan(Ship.Scan.Range4);
			break;
		case '5':
			ship.scan(Ship.Scan.Range5);
			break;
		case '6':
			ship.scan(Ship.Scan.Range6);
			break;
		case '7':
			ship.scan(Ship.Scan.Range7);
			break;
		case '8':
			ship.scan(Ship.Scan.Range8);
			break;
		case '9':
			ship.scan(Ship.Scan.Range9);
			break;
		case '=': // Toggle Map
			if (bbs != null) {
				// The first Alt-= creates the map, later presses close or reopen it. Nothing
				// happens before a BBS is known.
				if (map == null) {
					map = new GEMap(bbs, ship, screen, icons);
				} else {
					if (map.isOpen()) {
						map.close();
					} else {
						map.open(bbs, ship, screen, icons);
					}
				}
			}
			break;
		case 'A': // Autopilot
			doublet = 'A';
			String prompt = "Autopilot: Bearing/Explore/Heading/Planet/Sector/Warp";
			// Skip and pause choices are offered only while on the autopilot.
			if (ship.onAutopilot()) {
				prompt += "/sKip";
				if (ship.getAutopilot().isPaused()) {
					prompt += "/unpauZe"; //$NON-NLS-1$
				} else {
					prompt += "/pauZe"; //$NON-NLS-1$
				}
			}
			prompt += "/eXit";
			inputWin.setPrompt(prompt); //$NON-NLS-1$
			break;
		case '\n': // Carriage return
			String command = inputWin.getCommand();
			// Alt-Enter sends the line without a carriage return.
			parseTransmit(command, false);
			last_command = command;
			inputWin.clearCommand();
			break;
		case 'B': // Repeat Last Command
			// Going through macro means the last command is resent only if it ends in ^M.
			// Otherwise it is put back in the input line.
			macro(last_command); //$NON-NLS-1$
			break;
		case 'C': // Cloak 
			if (ship.status.isCloaked()) {
				transmit("clo off");
			} else {
				transmit("clo on");
			}
			break;
		case 'D': // Deccelerate
			String outstring = ""; //$NON-NLS-1$
			// Three "dec" commands, each ended by a carriage return. Under cloak the string is
			// wrapped in "clo off" and "clo on".
			for (int i = 0 ; i < 3 ; i++) {
				outstring += "dec\r"; //$NON-NLS-1$
			}
    		if (ship.status.isCloaked()) {
				outstring = "clo off\r" + outstring + "clo on"; //$NON-NLS-1$ //$NON-NLS-2$
    		}
			transmit(outstring);
			break;
        case 'F':
			transmit("flu"); //$NON-NLS-1$
        	break;
		case 'G':
			doublet = 'G';
			inputWin.setPrompt("Get file: Start download/eXit");
			break;
		case 'H':
			// Alt-H toggles the hyper-phaser. Arming it requests a scan and plays a rising tone.
			if (ship.status.isHyperPhaser()) { // Cancel Hyperphaser
				ship.status.armPhaser(Status.Phaser.Disabled);
				bellDown();
			} else {
				if (Location.inNeutralZone(ship.getLocation())) {
					ship.status.armPhaser(Status.Phaser.Disabled);
					bellDown();
				} else {
					ship.status.armPhaser(Status.Phaser.HyperPhaser);
					transmit("data qazwsx scan"); //$NON-NLS-1$
					bellUp();
				}
			}
			break;
		case 'I':
			if (ship.getDesiredCourse() != null) {
				double speed = ship.getDesiredCourse().speed;
				// A desired speed of 1 or more, or exactly 0, becomes 0.99. One between 0 and 1
				// becomes 0. So 5 gives 0.99 and 0.5 gives 0.
				if (speed >= 1 || speed == 0) {
					speed = 0.99;
				} else {
					if (speed > 0) {
						speed = 0;
					}
				}
				ship.updateDesiredSpeed(speed);
			}
			break;
		case 'J':
			if (Location.inNeutralZone(ship.getLocation())) {
				bellDown();
			} else {
				outstring = "jam";
	    		if (ship.status.isCloaked()) {
					outstring = "clo off\r" + outstring + "\rclo on"; //$NON-NLS-1$
	    		}
				transmit(outstring);
			}
			break;
        case 'K': // Configuration
			doublet = 'K';
			triplet = 0;
			inputWin.setPrompt("Configure: Target/Spread/Delay/Hops/Log/Macros/Prefs"); //$NON-NLS-1$
        	break;
        case 'L':
			transmit("sca lock");
			break;
		case 'M': // Missile Warhead 
			// Arming sends "sca lock"; the "Scanning The" matcher fires the missiles while armed.
			// Disarming plays a falling tone.
			ship.status.toggleMissileArmed();
			if (ship.status.isMissileArmed()) {
				if (Location.inNeutralZone(ship.getLocation())) {
					ship.status.armMissile(false);
					bellDown();
				} else {
					transmit("sca lock");
					bellUp();
				}
			} else {
				ship.status.armMissile(false);
				bellDown();
			}
			break;
		case 'N': // Mine
			if (Location.inNeutralZone(ship.getLocation())) {
				bellDown();
			} else {
				outstring = "min " + ship.select.getMineDelay(); //$NON-NLS-1$
	    		if (ship.status.isCloaked()) {
					outstring = "clo off\r" + outstring + "\rclo on"; //$NON-NLS-1$
	    		}
				transmit(outstring);
			}
			break;
		case 'O': // Orbit
			Location shipLoc = ship.getLocation();
			// Orbits the nearest non-wormhole planet within 0.03 of the ship. Auto-orbit is
			// toggled in every case.
			if (bbs != null && shipLoc != null) {
				List<Planet> planets = MapDB.readSectorPlanets(bbs.id, shipLoc);
				Planet target = null;
				if (planets != null) {
					double mindist = 0.03;
					for (Planet planet : planets) {
						if (planet.isWormhole()) {
							continue;
						}
						double dist = shipLoc.distance(planet.getLocation());
						if (dist < mindist) {
							target = planet;
							mindist = dist;
						}
					}
				}
				if (target != null) {
					ship.orbit(target.num);
				}
			}
			ship.toggleAutoOrbit();
			break;
		case 'P': // Phaser
			// An armed normal phaser is disarmed. Otherwise, outside the neutral zone, the phaser
			// is armed and a scan requested.
			if (ship.status.isPhaserArmed() && !ship.status.isHyperPhaser()) { // Cancel Phaser
				ship.status.armPhaser(Status.Phaser.Disabled);
				bellDown();
			} else {
				if (Location.inNeutralZone(ship.getLocation())) {
					ship.status.armPhaser(Status.Phaser.Disabled);
					bellDown();
				} else {
					ship.status.armPhaser(Status.Phaser.Phaser);
					transmit("data qazwsx scan"); //$NON-NLS-1$
					bellUp();
				}
			}
			break;
		case 'R': // Report
			doublet = 'R';
			inputWin.setPrompt("Report:  Accounting/Inventory/Navigational/Systems"); //$NON-NLS-1$
			break;
        case 'S': // Shields 
        	if (ship.status.isShielded()) {
				transmit("shi down"); //$NON-NLS-1$
    		} else {
				transmit("shi up"); //$NON-NLS-1$
    		}
			break;
		case 'T':
			if (Location.inNeutralZone(ship.getLocation())) {
				bellDown();
			} else {
				outstring = ""; //$NON-NLS-1$
				for (int i = 0 ; i < 3 ; i++) {
					outstring += "tor\r"; //$NON-NLS-1$
				}
				// Three torpedoes, then shields up, with the cloak dropped around them when
				// cloaked.
				outstring += "shi up"; //$NON-NLS-1$
	    		if (ship.status.isCloaked()) {
					outstring = "clo off\r" + outstring + "\rclo on"; //$NON-NLS-1$
	    		}
				transmit(outstring);
			}
			break;
		case 'U': // Scan the closest ships
			// Scans ships from 'A' up to the configured scan_num character, so 'E' sends five
			// scans, A to E.
			for (char ch = 'A' ; ch <= Config.current.scan_num ; ch++) {
				transmit("sca sh " + ch); //$NON-NLS-1$
			}
			break;
        case 'V': // Display Help Menu
        	helpWin.display();
        	break;
		case 'W':
			if (ship.getDesiredCourse() != null) {
				double speed = ship.getDesiredCourse().speed;
				// Toggles between 0 and 1: 1 or more becomes 0, anything less becomes 1.
				if (speed >= 1) {
					speed = 0;
				} else {
					speed = 1;
				}
				ship.updateDesiredSpeed(speed);
			}
			break;
		case 'X': // Exit
			doublet = 'X';
			inputWin.setPrompt("Do you really want to exit?");
			break;
		case 'Y': // Yell transmit
			doublet = 'Y';
			inputWin.setPrompt("Yell on radio channel:  A..C"); //$NON-NLS-1$
			break;
		case 'Z':
			outstring = "zip"; //$NON-NLS-1$
    		if (ship.status.isCloaked()) {
				outstring = "clo off\r" + outstring + "\rclo on"; //$NON-NLS-1$
    		}
			transmit(outstring);
			break;
		}
	}
	
	/**
	 * Handle a ctrl key typed
	 * @param event The KeyEvent
	 */
	private void keybd_typed_ctrl(KeyEvent event) throws InterruptedException {
		ch = Character.toUpperCase(event.getKeyChar());
		// Ctrl+letter arrives as a control code 0x01 to 0x1A. While locked it is sent to the host
		// as is, otherwise it scans that ship: Ctrl-C (0x03) sends "sca sh C".
		if (ch >= 0x01 && ch <= 0x1A) {
			// 01-1A (A-Z) transmit (forced if necessary)
			if (locked) {
				transmit(ch, true); // Forced -- allow control keys while locked
			} else {
				transmit("sca sh " + (char) (ch + 'A' - 1));
			}
			return;
		}
		if (ch >= '1' && ch <= '9') {
			// Ctrl+digit scans that planet number.
			transmit("sca pl " + ch);
			return;
		}
		switch (ch) {
		case '+':
		case '=':
			if (map != null) {
				// '+' or '=' zooms the map by -1 and '-' by 1.
				map.zoom(-1);
			}
			break;
		case '-':
			if (map != null) {
				map.zoom(1);
			}
			break;
		case '0':
			scanPlanets(ship.getLocation());
			break;
		case 0x7F: // Ctrl-Delete
			// Ctrl-Delete passes false, false to adjustDesiredSpeed, where plain Delete passes
			// false, true.
			ship.adjustDesiredSpeed(false, false);
			break;
		}
	}
	
	/**
	 * Handle a shift key typed
	 * @param event The KeyEvent
	 */
	private void keybd_typed_shift(KeyEvent event) throws InterruptedException {
		ch = Character.toUpperCase(event.getKeyChar());
		switch (ch) {
		case '\t': // Shift-Tab
			inputWin.shiftTab();
			break;
		case 0x0A: // Shift-Enter
			// Appends the literal ^M marker, which transmit later strips from the end of a line.
			inputWin.appendCommand("^M");
			break;
		default:
			// Other shifted keys are handled as plain typing.
			keybd_typed(event);
			break;
		}
	}
	
	/**
	 * Handle a shift + ctrl key typed
	 * @param event The KeyEvent
	 */
	private void keybd_typed_ctrl_shift(KeyEvent event) {
		ch = Character.toUpperCase(event.getKeyChar());
		switch (ch) {
		// Ctrl+Shift+C and Ctrl+Shift+V arrive as codes 0x03 and 0x16, and they copy the screen
		// selection or paste.
		case 0x03: // ^C Copy
			screen.copySelectionToClipboard();
			break;
		case 0x16: // ^V
			screen.keyboard.pasteClipboard();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handle a special key pressed
	 * @param event The KeyEvent
	 */
	private void keybd_pressed(KeyEvent event) {
		ch = (char) event.getKeyCode();
		switch (ch) {
		// Arrows
		case KeyEvent.VK_LEFT: // Left arrow
		case KeyEvent.VK_KP_LEFT: // Keypad left
			// While locked, arrows send the ANSI cursor sequences ESC [ A to D, forced, for host
			// menus. Otherwise they turn by -90, 0, 90 or 180.
			if (locked) {
				transmit((char) 0x1B, true);
				transmit('[', true);
				transmit('D', true);
			} else {
				ship.adjustDesiredHeading(-90);
			}
			break;
		case KeyEvent.VK_UP: // Up arrow
		case KeyEvent.VK_KP_UP: // Keypad up
			if (locked) {
				transmit((char) 0x1B, true);
				transmit('[', true);
				transmit('A', true);
			} else {
				ship.adjustDesiredHeading(0);
			}
			break;
		case KeyEvent.VK_RIGHT: // Right arrow
		case KeyEvent.VK_KP_RIGHT: // Keypad right
			if (locked) {
				transmit((char) 0x1B, true);
				transmit('[', true);
				transmit('C', true);
			} else {
				ship.adjustDesiredHeading(90);
			}
			break;
		case KeyEvent.VK_DOWN: // Down arrow
		case KeyEvent.VK_KP_DOWN: // Keypad down
			if (locked) {
				transmit((char) 0x1B, true);
				transmit('[', true);
				transmit('B', true);
			} else {
				ship.adjustDesiredHeading(180);
			}
			break;
		case KeyEvent.VK_PAGE_UP: // Page Up
			// Page Up 45, Page Down 135, End -135, Home -45.
			ship.adjustDesiredHeading(45);
			break;
		case KeyEvent.VK_PAGE_DOWN: // Page Down
			ship.adjustDesiredHeading(135);
			break;
		case KeyEvent.VK_END: // End
			ship.adjustDesiredHeading(-135);
			break;
		case KeyEvent.VK_HOME: // Home
			ship.adjustDesiredHeading(-45);
			break;
		case KeyEvent.VK_INSERT: // Insert
			// Insert passes true, true to adjustDesiredSpeed.
			ship.adjustDesiredSpeed(true, true);
			break;
		}
	}
	
	/**
	 * Handle a special key + shift pressed
	 * @param event The KeyEvent
	 */
	private void keybd_pressed_shift(KeyEvent event) {
		// Shift and Alt special keys only record the code.
		ch = (char) event.getKeyCode();
	}
	
	/**
	 * Handle a special key + control pressed
	 * @param event The KeyEvent
	 */
	private void keybd_pressed_control(KeyEvent event) {
		ch = (char) event.getKeyCode();
		switch (ch) {
		// Ctrl-Arrows
		case KeyEvent.VK_LEFT: // Left arrow
		case KeyEvent.VK_KP_LEFT: // Keypad left
			// Ctrl steps are finer: arrows by 15, Home and Page Up by 1, End and Page Down by 30.
			ship.adjustDesiredHeading(-15);
			break;
		case KeyEvent.VK_UP: // Up arrow
		case KeyEvent.VK_KP_UP: // Keypad up
			ship.adjustDesiredHeading(0);
			break;
		case KeyEvent.VK_RIGHT: // Right arrow
		case KeyEvent.VK_KP_RIGHT: // Keypad right
			ship.adjustDesiredHeading(15);
			break;
		case KeyEvent.VK_DOWN: // Down arrow
		case KeyEvent.VK_KP_DOWN: // Keypad down
			ship.adjustDesiredHeading(180);
			break;
		case KeyEvent.VK_PAGE_UP: // Ctrl-Page Up
			ship.adjustDesiredHeading(1);
			break;
		case KeyEvent.VK_PAGE_DOWN: // Ctrl-Page Down
			ship.adjustDesiredHeading(30);
			break;
		case KeyEvent.VK_END: // Ctrl-End
			ship.adjustDesiredHeading(-30);
			break;
		case KeyEvent.VK_HOME: // Ctrl-Home
			ship.adjustDesiredHeading(-1);
			break;
		case KeyEvent.VK_INSERT: // Ctrl-Insert
			ship.adjustDesiredSpeed(true, false);
			break;
		}
	}
	
	/**
	 * Handle a special key + alt pressed
	 * @param event The KeyEvent
	 */
	private void keybd_pressed_alt(KeyEvent event) {
		ch = (char) event.getKeyCode();
	}
	
	/**
	 * Receive from the Keyboard and push data out
	 * @throws InterruptedException 
	 */
	private boolean check_keybd() throws InterruptedException {
		// Polled, so awaitKeyEvent only runs when an event is already waiting.
		if (!screen.keyboard.isKeyEvent()) {
			return false;
		}
		
		KeyEvent event = screen.keyboard.awaitKeyEvent();
		
		if (event.getID() == KeyEvent.KEY_TYPED) {
			// Only Shift, Ctrl and Alt count, and each combination must match exactly, so
			// Alt+Shift or Ctrl+Alt keys do nothing.
			int modifiers = (event.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK));
			
			switch (modifiers) {
			case 0:
				keybd_typed(event);
				break;
			case KeyEvent.SHIFT_DOWN_MASK:
				keybd_typed_shift(event);
				break;
			case KeyEvent.CTRL_DOWN_MASK:
				keybd_typed_ctrl(event);
				break;
			case KeyEvent.SHIFT_DOWN_MASK |
			     KeyEvent.CTRL_DOWN_MASK:
				keybd_typed_ctrl_shift(event);
				break;
			case KeyEvent.ALT_DOWN_MASK:
				keybd_typed_alt(event);
				break;
			}
			
			return true;
		}

		// Macros
		int code = event.getKeyCode();
		// F1 to F12 run macros before modifiers are checked, so their modifier handling lies in
		// macros.getMacro.
		if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12) {
			macro(macros.getMacro(event)); //$NON-NLS-1$
			return true;
		}
		
		int modifiers = (event.getModifiersEx() & (KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK));
		
		switch (modifiers) {
		case 0:
			keybd_pressed(event);
			break;
		case KeyEvent.SHIFT_DOWN_MASK:
			keybd_pressed_shift(event);
			break;
		case KeyEvent.CTRL_DOWN_MASK:
			keybd_pressed_control(event);
			break;
		case KeyEvent.ALT_DOWN_MASK:
			keybd_pressed_alt(event);
			break;
		}
		
		// True means an event was consumed, even if no handler acted on it.
		return true;
	}
	
	/**
	 * Initializes all internal vars, settings, and displays the splash screen
	 * @throws InvalidTelnetOptionException 
	 * @throws IOException 
	 * @throws SQLException 
	 * @throws ClassNotFoundException 
	 */
	private void initialize() throws InvalidTelnetOptionException, IOException, SQLException, ClassNotFoundException {
		// Initialize
		online           = false;
		// locked starts true, so nothing unforced goes out before the host reaches command mode.
		ch               = 0;
		debug_mode       = false;
		doublet          = 0;
		flux             = 0;
		hailBuffer       = ""; //$NON-NLS-1$
		last_command     = ""; //$NON-NLS-1$
		lastModemChar    = System.currentTimeMillis();
		locked           = true;
		logBuffer        = "";
		logging          = false;
		matchBuffer      = ""; //$NON-NLS-1$
		printBuffer      = "";
		stop             = false;
		triplet          = 0;
		wormhole         = null;
		
		network = new Network();
		// The network must exist before the parser, since its handlers send through it.
		cmdParser = setupCommandParser();
		
		// Both databases open before configuration and macros load.
		ConfigDB.init();
		MapDB.init();

		// Load configuration properties
		Config.load();
		macros = MacroTable.readMacros();
		
		// Display the Windows
		screen.clearScreen();
		helpWin = new HelpWindow(screen);
		scanWin = new ScanWindow(screen);
		configWin = new ConfigWindow(screen);
		downloadWin = new DownloadWindow(screen, network);
		dashWin = new DashboardWindow(screen);
		indicatorWin = new IndicatorWindow(screen);
		inputWin = new InputWindow(screen);
		hailingWin = new HailingWindow(screen);
		
		// Display the Current Settings
		dashWin.displayOnline(online);
		indicatorWin.displayLog(logging);
		inputWin.setLocked(locked);
		
		// Create the Ship
		ship = new Ship(this, inputWin, dashWin, indicatorWin);
		ship.select.setMineDelay(Config.current.delay);
		ship.select.setMaxHops(Config.current.max_hops);
		
		// Show the Splash Screen
		screen.setWindow(0, 32, 80, 25);
		screen.setTextColors(2, 0);
		screen.clearWindow();
		screen.println("Galactic Empire Control Panel");
		screen.println("Version ", VERSION, ", ", COMPILED);
		screen.println("Copyright (c)1991-1995,2017-2019 by Sam Sample");
		screen.println("All Rights Reserved");
		screen.println();
		// scan_num is a character. Subtracting 64 gives the count, so 'E' shows 5.
		screen.println("Alt-U scans the ", (Config.current.scan_num - 64), " closest ships.");
		screen.println("Default mine delay is ", Config.current.delay, " centocks.");
		screen.println("Missile flux loading is ", Config.current.missile_flux, ".");
		screen.println("Default max wormhole hops for routing is ", Config.current.max_hops, ".");
		screen.println("Wormhole hop weight for routing is ", Config.current.hop_weight, ".");
		if (!Config.current.usage) {
			screen.println();
			screen.println("Would you be willing to turn on usage reporting in preferences (Alt-K,P)");
			screen.println("to share with us your favorite Galactic Empire BBS's?");
		}
		screen.println();
		screen.println();
		screen.sound.play(2_000, 50);
	}
	
	private void pasteClipboard(ActionEvent e) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		try {
			String text = null;
			Transferable contents = clipboard.getContents(null);
			// Clipboard text, or null when there is no string content, goes into the network's
			// receive queue.
			if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				text = (String) contents.getTransferData(DataFlavor.stringFlavor);
			}
			network.debugAddTextToReceiveQueue(text);
		} catch (IllegalStateException | UnsupportedFlavorException | IOException e1) {
		}
	}

	/**
	 * PlanetScan marks the lines between a planet scan header and "End of Scan".
	 */
	private enum MatchState {
		None, PlanetScan
	}
	
	/**
	 * Filled by Jackson from the update check's JSON by field name. A dialog appears only when
	 * error is false and update is true.
	 */
	private static class UpdateResponse {
		public boolean error;
		public boolean update;
		public String version;
		public String link;
		public String changes;
	}
}
