/*
 * Shows a paged help viewer that fills the whole window of a JScreen. display takes a snapshot of
 * the screen, then loops: it draws the current Page and waits for a key, moving between pages on
 * the left and right arrows and closing on any other key event. drawPage paints the shared parts
 * (outer frame, page title, top and bottom rules, the MORE hint and the junctions where rules meet
 * the border). It then narrows the window to the content band between the rules and calls the
 * print method for the page. Each print method starts by clearing that band. drawPage then undoes
 * its window changes, so every redraw starts from the same rectangle. The page field is not reset
 * on entry, so reopening help returns to the last page viewed.
 */
package net.zalmelix.gecp.ui;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;

import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.JScreenRegion;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;

import org.apache.commons.lang3.StringUtils;

/**
 * Display and paging control for the help screens.
 */
public class HelpWindow extends TextUI {

	/**
	 * Screen snapshot taken at the start of display and written back at its end, so the help pages
	 * leave no trace on what was shown before. It is only meaningful between those two points.
	 */
	private JScreenRegion wholeScreen;

	/**
	 * Help pages in paging order. Declaration order decides which page each arrow key reaches, and
	 * next and prev wrap around at both ends.
	 */
	private enum Page {
		QuickRef("Quick Reference"),
		Commands("Commands"),
		Maneuver("Maneuvering"),
		Autopilot("Autopilot"),
		Scanners("Scanners"),
		Map("Map"),
		Combat("Combat"),
		Cargo("Cargo Handling"),
		Other("Other Controls"),
		Config("Configuration"),
		RecommendedSettings("Recommended Settings"),
		CommandLine("Command Line Options");
		/**
		 * Heading drawn bold and centered at the top of the page by drawPage.
		 */
		public final String title;
		Page(String title) {
			this.title = title;
		}
		/**
		 * Adds one to the ordinal and wraps past the last constant to the first. With the twelve
		 * constants here, CommandLine (ordinal 11) gives 12, which fails the less-than-12 test, so
		 * QuickRef is returned.
		 */
		public Page next() {
			var next = this.ordinal() + 1;
			if(next >= Page.values().length) {
				next = 0;
			}
			return Page.values()[next];
		}
		/**
		 * Subtracts one from the ordinal and wraps below zero to the last constant. QuickRef
		 * (ordinal 0) gives -1, so index 11, CommandLine, is returned.
		 */
		public Page prev() {
			var prev = this.ordinal() - 1;
			if(prev < 0) {
				prev = Page.values().length - 1;
			}
			return Page.values()[prev];
		}
	}

	/**
	 * Current page. It starts at QuickRef and display never resets it, so the page carries over
	 * between openings of the help window.
	 */
	private Page page = Page.QuickRef;

	/**
	 * Create a new {@link HelpWindow}.
	 */
	public HelpWindow(JScreen screen) {
		// Passes a fixed 80-column by 56-row rectangle at the origin. printQuickRef's hard-coded
		// coordinates, such as its 78-character rules and its rows up to 49, are laid out for this
		// size.
		super(screen, 2, 1, new Rectangle(0, 0, 80, 56));
	}

	/**
	 * Show the help page(s).
	 */
	public void display() {
		// The whole session runs inside preserveState. Within it the screen contents are read
		// first and written back last, and the cursor stays hidden while help is shown.
		preserveState(() -> {
			wholeScreen = screen.readScreen();
			screen.hideCursor();
			// Each pass redraws the current page, then waits for one keyboard event. Only a left
			// or right key press continues the loop; any other event, or an interrupt, falls
			// through to the break and closes help.
			while(true) {
				drawPage(page);
				try {
					KeyEvent event;
					// Waits for the next keyboard event. The wait can end with
					// InterruptedException, which is handled below.
					event = screen.keyboard.awaitKeyEvent();
					// Only KEY_PRESSED events are examined. An event of any other type skips the
					// switch and reaches the break, so it closes the viewer just as an unlisted
					// key does.
					if(event.getID() == KeyEvent.KEY_PRESSED) {
						switch(event.getKeyCode()) {
							// The main and keypad left arrows both page backward. continue skips
							// the break, so the loop redraws with the new page; for example, Left
							// on QuickRef shows CommandLine.
							case KeyEvent.VK_LEFT:
							case KeyEvent.VK_KP_LEFT:
								page = page.prev();
								continue;
							// The main and keypad right arrows both page forward. From
							// CommandLine, next wraps around to QuickRef.
							case KeyEvent.VK_RIGHT:
							case KeyEvent.VK_KP_RIGHT:
								page = page.next();
								continue;
						}
					}
				}
				catch(InterruptedException e) {
					// Sets the interrupt flag again, since catching the exception clears it, so
					// code further up can still see the interrupt. The loop then breaks and the
					// screen is restored as on a normal exit.
					Thread.currentThread().interrupt();
				}
				break;
			}
			// Undoes the hideCursor call from the start, then writes the snapshot back. Both steps
			// run after the break, whichever key or interrupt caused it.
			screen.showCursor();
			screen.writeScreen(wholeScreen);
		});
	}

	/**
	 * Draw a page.
	 */
	private void drawPage(Page page) {
		// Read before any framing, so win describes the outer window. Its width and height size
		// the rules and place the junctions below.
		Rectangle win = screen.getWindow();
		// Clears the outer window, so nothing from the previous page remains behind the new frame.
		screen.clearWindow();
		// Draws the border with the fixed title. Later drawing until unframeWindow uses framed
		// coordinates, offset one cell in from the outer window, as the junction coordinates below
		// rely on.
		screen.frameWindow(
			" Galactic Empire Control Panel V2.1.0 Help Screen ",
			IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
		// Title at the top.
		screen.putStrCentered(page.title, 2, 1, Attr.BOLD);
		// Moves to the row after the title, framed row 1, where the top rule of win.width - 2
		// characters spans the interior from border to border.
		screen.println();
		screen.print(StringUtils.repeat('\u2500', win.width - 2));
		// Next/Previous at the bottom.
		screen.setCursor(0, win.height - 4);
		screen.print(StringUtils.repeat('\u2500', win.width - 2));
		// The arrows in the hint point to the Left and Right keys that display uses for paging.
		screen.putStrCentered("\u2190 MORE \u2192");
		// Junction points for the horizontal lines.
		screen.unframeWindow();
		screen.putChar(0, 2,            '\u255F');
		screen.putChar(win.width - 1, 2, '\u2562');
		screen.putChar(0, win.height - 3,            '\u255F');
		screen.putChar(win.width - 1, win.height - 3, '\u2562');
		// Content for the middle.
		screen.frameWindow(null, null);
		// Narrows the window to the band between the rules: 2 rows down past the title and top
		// rule, and 4 rows shorter, so the bottom rule and MORE line stay outside it. The print
		// methods' clearWindow calls and row numbers refer to this band, which is 50 rows tall for
		// a 56-row window.
		screen.adjustWindow(0, 2, 0, -4);
		// Every Page constant has a case. A constant added without one would show only the cleared
		// band between the header and the footer.
		switch(page) {
			case Autopilot:
				printAutopilot();
				break;
			case Cargo:
				printCargo();
				break;
			case Combat:
				printCombat();
				break;
			case Commands:
				printCommands();
				break;
			case CommandLine:
				printCommandLine();
				break;
			case Config:
				printConfig();
				break;
			case Maneuver:
				printManeuver();
				break;
			case Map:
				printMap();
				break;
			case Other:
				printOther();
				break;
			case QuickRef:
				printQuickRef();
				break;
			case RecommendedSettings:
				printRecommendedSettings();
				break;
			case Scanners:
				printScanners();
				break;
		}
		// Reverses the adjustment exactly, then unframes, so the window matches the rectangle read
		// into win. drawPage measures whatever window it finds, so leaving these changes in place
		// would shift and shrink the next page's layout and the restore that follows.
		screen.adjustWindow(0, -2, 0, 4);
		screen.unframeWindow();
	}

	/**
	 * Print autopilot help.
	 */
	private void printAutopilot() {
		// clearWindow affects only the content band set by drawPage, removing the previous page's
		// text.
		screen.clearWindow();
		screen.println(" Autopilot:");
		// These Alt-A entries repeat, in short form, the Autopilot column of the quick reference
		// page, so a key change must be made in both places.
		screen.println("   Alt-A,B - Keep current target ship at set relative bearing (give bearing).");
		screen.println("   Alt-A,E - Set up exploration pattern with set radius (give radius).");
		screen.println("   Alt-A,H - Set desired heading (give heading).  Cancels current autopilot.");
		screen.println("   Alt-A,K - Skip next autopilot waypoint, if any.");
		screen.println("   Alt-A,P - Calculate route to planet (give sector x, sector y, planet #).");
		screen.println("   Alt-A,S - Calculate route to sector (give sector x, sector y).");
		screen.println("   Alt-A,W - Set desired speed (give speed).  Retains current autopilot.");
		screen.println("   Alt-A,X - Cancel current autopilot.");
		screen.println("   Alt-A,Z - Pause/unpause current autopilot.");
		screen.println();
		screen.println();
		// The route and explore syntax documented here is repeated only as usage lines on the
		// Commands page, which refers readers back to this page.
		screen.println(" route [<speed>] <x>,<y>[,<p>]...");
		screen.println("   Creates a route for the autopilot and begins navigation.  This can be used");
		screen.println("     to fly arbitrary routes, and to control the autopilot from macros.");
		screen.println("   <speed> is the maximum speed to fly during the route.  Optional.");
		screen.println("     If omitted, uses ship's Desired speed at time the command is executed.");
		screen.println("   <x> is the sector x-coordinate.");
		screen.println("   <y> is the sector y-coordinate.");
		screen.println("   <p> is a planet/wormhole number.  Optional.");
		screen.println("   Accepts one or more sets of <x>,<y>[,<p>] values.  The last set is the");
		screen.println("     final destination of the route. Previous sets are waypoints along route.");
		screen.println("   Waypoints can be sectors, wormholes, or planets:");
		screen.println("     Sector: Ship enters sector, then proceeds to next waypoint.");
		screen.println("     Wormhole: Ship flies through wormhole, then proceeds to next waypoint.");
		screen.println("     Planet: Ship orbits planet, then autopilot pauses.  When autopilot is");
		screen.println("     unpaused, ship proceeds to next waypoint.");
		screen.println("   Destinations can be sectors, wormholes, or planets:");
		screen.println("     Sector: Ship enters sector, then stops.");
		screen.println("     Wormhole: Ship flies through wormhole, then stops.");
		screen.println("     Planet: Ship orbits planet, then stops.");
		screen.println();
		screen.println(" explore [<speed>] <radius>");
		screen.println("   Creates an exploration route for the autopilot and begins navigation.");
		screen.println("   <speed> is the maximum speed to fly during exploration.  Optional.");
		screen.println("     If omitted, uses ship's Desired speed at time the command is executed.");
		screen.print("   <radius> is the number of sectors out from your current location.");
	}

	/**
	 * Print command entry help.
	 */
	private void printCommands() {
		// Command-entry keys listed here also appear in shortened form in the quick reference's
		// left column.
		screen.clearWindow();
		screen.println(" Command Entry:");
		screen.println("   Escape       - Clear command, or cancel data entry or multi-key action.");
		screen.println("   Enter        - Send command, with a carriage return.");
		screen.println("   Alt-Enter    - Send command, without a carriage return.");
		screen.println("   Shift-Enter  - Append ^M to command for multi-line command.");
		screen.println("                  The ^M will be replaced with carriage return when sent.");
		screen.println("   Alt-B        - Retype last sent command (will auto-send if ends with ^M).");
		screen.println("   Backspace    - Remove character from end of command.");
		screen.println("   Tab          - Append 4 spaces to command.");
		screen.println("   Shift-Tab    - Remove up to 4 spaces from end of command.");
		screen.println("   Ctrl-Shift-C - Copy selected text to clipboard.");
		screen.println("                  Text can be selected onscreen using the mouse.");
		screen.println("   Ctrl-Shift-V - Paste clipboard text to keyboard buffer (as if typed).");
		screen.println();
		screen.println(" Macros:");
		screen.println("   F1\u2192F12 (plus modifiers - Shift, Ctrl, Alt, etc)");
		screen.println("   Macros ending with ^M immediately send, others append to command entry.");
		screen.println("   Usable modifier combinations vary by operating system. For example, trying");
		screen.println("   to use Alt-F4 is not recommended on most computers, but may work on some.");
		screen.println();
		screen.println(" Commands:");
		// Lists the typed commands the program handles itself; route and explore only point back
		// to the Autopilot page so their details live in one place.
		screen.println("   These are commands you can type which are acted on by GECP");
		screen.println("   instead of being transmitted.");
		screen.println();
		screen.println("      telnet <host> [<port>]");
		screen.println("        Connects to a telnet BBS.");
		screen.println("        <host> is the hostname or IP address of the BBS.");
		screen.println("        <port> is the port number.  Optional.  Defaults to 23.");
		screen.println();
		screen.println("      disconnect");
		screen.println("        Disconnects from the BBS, if connected.");
		screen.println();
		screen.println("      route [<speed>] <x>,<y>[,<p>]...");
		screen.println("        See description in Autopilot section.");
		screen.println();
		screen.println("      explore [<speed>] <radius>");
		screen.println("        See description in Autopilot section.");
	}

	/**
	 * Print combat help.
	 */
	private void printCombat() {
		// The Z, C and S header columns line up with the asterisks on each weapon and defense
		// line. The three legend rows at the end put their marker at columns 5, 3 and 1, under S,
		// C and Z in turn, so changing the leading spacing of any line breaks the alignment.
		screen.clearWindow();
		screen.println(" Z C S  Weapons:");
		screen.println(" *        Alt-H - Arm/disarm hyperphaser.");
		screen.println("            When armed, automatically fires at target ship next time its");
		screen.println("            bearing is determined, then disarms.");
		screen.println(" * * *    Alt-P - Arm/disarm phaser.");
		screen.println("            When armed, automatically fires at target ship using current");
		screen.println("            spread setting (Alt-K,S) next time its bearing is determined,");
		screen.println("            then disarms.");
		screen.println(" * * *    Alt-M - Arm/disarm missile.");
		screen.println("            When armed, scans target ship (to avoid waste of flux), fires 3");
		screen.println("            missiles with the flux load specified in preferences (Alt-K,P),");
		screen.println("            then disarms.");
		screen.println(" * *      Alt-N - Deploy mine with current delay setting (Alt-K,D).");
		screen.println(" * * *    Alt-T - Fire 3 torpedos at current target ship.");
		screen.println();
		screen.println("        Defense:");
		screen.println("          Alt-C - Engage/disengage cloaking device.");
		screen.println("   *      Alt-D - Deploy 3 decoys.");
		screen.println(" * *      Alt-J - Fire jammer.");
		screen.println("          Alt-S - Raise/lower shields.");
		screen.println("   *      Alt-Z - Fire zipper.");
		screen.println();
		screen.println();
		// Legend markers are positioned purely by leading spaces: this one is under S, the next
		// under C, the last under Z.
		screen.println("     \u2191  Indicates shields will automatically be raised afterward.");
		screen.println("   \u2191    Indicates cloak will automatically re-engage afterward if cloaked.");
		screen.println(" \u2191      Indicates command is disabled while in Neutral Zone to avoid");
		screen.println("           retaliation from the Enforcer Planet.");
	}

	/**
	 * Print configuration help.
	 */
	private void printConfig() {
		screen.clearWindow();
		screen.println(" Setup/Configuration:");
		screen.println("   Alt-K,T - Set target ship to be used by weapons and Alt-L.");
		screen.println("   Alt-K,S - Set phaser spread.");
		screen.println("   Alt-K,D - Set mine detonation delay.");
		screen.println("   Alt-K,H - Set maximum wormhole hops when calculating a route.");
		screen.println("   Alt-K,L - Turn session logging on/off.");
		// println joins its arguments, so File.separatorChar puts the platform's separator into
		// the shown path, for example gecp/gecp.log on Unix-like systems and gecp\gecp.log on
		// Windows.
		screen.println("             Writes to 'gecp", File.separatorChar, "gecp.log' in your home directory.");
		screen.println("   Alt-K,M - Edit macros.  F1-F12, and many modifier combinations.");
		screen.println("   Alt-K,P - Edit preferences (see below).");
		screen.println();
		screen.println();
		screen.println(" Preference types:");
		screen.println("   BBS  - Available when connected to a BBS, and specific to that BBS.");
		screen.println("   GECP - Always available, and control GECP behavior everywhere.");
		screen.println();
		screen.println();
		// The table is aligned with spaces, and its defaults are literal text that must be edited
		// by hand if the real defaults change. The Closest ships value of 5 is also stated on the
		// Scanners page.
		screen.println("  TYPE NAME            DEFAULT DESCRIPTION");
		screen.println("  ---- ----            ------- -----------");
		screen.println("  BBS  Galaxy radius   32000   How large is the galaxy on this BBS?");
		screen.println("  BBS  Galaxy wraps    No      Does the galaxy on this BBS wrap?");
		screen.println("  BBS  Erase map       No      Throw away all the map data for this BBS?");
		screen.println("  GECP Closest ships   5       How many nearby ships to scan with Alt-U?");
		screen.println("  GECP Mine delay      10      Initial setting for Alt-K,D when GECP starts.");
		screen.println("  GECP Missile energy  50000   How much energy to load into missiles.");
		screen.println("  GECP Wormhole hops   3       Initial setting for Alt-K,H when GECP starts.");
		screen.println("  GECP Wormhole weight 5       Minimum length of wormhole hop.");
		screen.println("  GECP Reporting       No      Share your use of GECP with us.");
		screen.println();
		// Describes the Reporting preference from the table above; the text is static and reflects
		// no current setting.
		screen.println(" When Reporting is turned on, GECP will occasionally send us some general");
		screen.println(" info about where it is used.  That info includes the BBS GE is being played");
		screen.println(" on, the version of GE being played, and your player name.  This sharing is");
		screen.println(" entirely voluntary, is only once in a while (not every time GECP is used),");
		screen.println(" and is disabled by default.  If you don't mind helping out, enabling");
		screen.println(" Reporting will give us a better view of where GE is available and how much");
		screen.println(" it is played.  Thanks!");
	}

	/**
	 * Print command line help.
	 */
	private void printCommandLine() {
		// The launch subcommands shown are literal strings; nothing here checks them against the
		// program's argument handling.
		screen.clearWindow();
		screen.println(" Ways to run GECP:");
		screen.println();
		screen.println("   To play Galactic Empire:");
		screen.println();
		screen.println("      > java -jar GECP.jar");
		screen.println();
		screen.println("   To display help message:");
		screen.println();
		screen.println("      > java -jar GECP.jar Help");
		screen.println();
		screen.println("   To display visited BBS details:");
		screen.println();
		screen.println("      > java -jar GECP.jar BBSList");
		screen.println();
		screen.println("   To display map database statistics for each visited BBS:");
		screen.println();
		screen.println("      > java -jar GECP.jar MapStats");
		screen.println();
		screen.println("   To view galaxy map for a BBS:");
		screen.println();
		screen.println("      > java -jar GECP.jar ViewMap <bbs id>");
		screen.println();
		screen.println("   To import galaxy map for a BBS from a GE Starmap file:");
		screen.println();
		screen.println("      > java -jar GECP.jar ImportMap <bbs id> <path to file>");
	}

	/**
	 * Print maneuvering help.
	 */
	private void printManeuver() {
		// The heading and speed steps in this page are repeated in compact form in the quick
		// reference's middle column, so both must change together.
		screen.clearWindow();
		screen.println(" NOTE: With GECP, your ship's helm is fly-by-wire.  Rather than directly");
		screen.println("    changing heading and speed, you set your desired course in GECP and it");
		screen.println("    takes care of maintaining that course for you.");
		screen.println();
		screen.println(" Direction:");
		screen.println("    The cursor keys adjust your desired heading.");
		screen.println("    With Control key, gives finer adjustment.");
		screen.println("    When controls are locked, arrow keys send cursor movement codes.");
		screen.println();
		screen.println("             Normal               Control");
		// Each box-drawn line holds the Normal and Control tables side by side in fixed-width
		// cells. Every row must keep the same character count or the two tables lose their
		// alignment.
		screen.println("       \u2554\u2550\u2550\u2550\u2550\u2550\u2566\u2550\u2550\u2550\u2550\u2550\u2566\u2550\u2550\u2550\u2550\u2550\u2557  \u2554\u2550\u2550\u2550\u2550\u2550\u2566\u2550\u2550\u2550\u2550\u2550\u2566\u2550\u2550\u2550\u2550\u2550\u2557");
		screen.println("       \u2551Home \u2551 Up  \u2551PgUp \u2551  \u2551Home \u2551 Up  \u2551PgUp \u2551");
		screen.println("       \u2551 -45 \u2551  0  \u2551 +45 \u2551  \u2551  -1 \u2551  0  \u2551  +1 \u2551");
		screen.println("       \u2560\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u2563  \u2560\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u2563");
		screen.println("       \u2551Left \u2551     \u2551Right\u2551  \u2551Left \u2551     \u2551Right\u2551");
		screen.println("       \u2551 -90 \u2551     \u2551 +90 \u2551  \u2551 -15 \u2551     \u2551 +15 \u2551");
		screen.println("       \u2560\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u2563  \u2560\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u256C\u2550\u2550\u2550\u2550\u2550\u2563");
		screen.println("       \u2551 End \u2551Down \u2551PgDn \u2551  \u2551 End \u2551Down \u2551PgDn \u2551");
		screen.println("       \u2551-135 \u2551 180 \u2551+135 \u2551  \u2551 -30 \u2551 180 \u2551 +30 \u2551");
		screen.println("       \u255A\u2550\u2550\u2550\u2550\u2550\u2569\u2550\u2550\u2550\u2550\u2550\u2569\u2550\u2550\u2550\u2550\u2550\u255D  \u255A\u2550\u2550\u2550\u2550\u2550\u2569\u2550\u2550\u2550\u2550\u2550\u2569\u2550\u2550\u2550\u2550\u2550\u255D");
		screen.println();
		screen.println(" Speed:");
		screen.println("    Insert and delete adjust your desired speed.");
		screen.println("    With Control key, gives finer adjustment.");
		screen.println();
		screen.println("                Normal                   Control");
		// Insert and Delete steps listed here match the Insert, Ctrl-Ins, Delete and Ctrl-Del
		// lines of the quick reference.
		screen.println("    Insert - Impulse +33 or Warp +5   Impulse +11 or Warp +1");
		screen.println("    Delete - Impulse -33 or Warp -5   Impulse -11 or Warp -1");
		screen.println();
		screen.println("    Alt-I  - Toggle between impulse 99 and stop.");
		screen.println("    Alt-W  - Toggle between warp 1 and stop.");
		screen.println();
		screen.println(" Other:");
		// The orbit range 250 is literal help text, not a value read from flight code.
		screen.println("    Alt-O  - Orbit nearest planet within orbit range (250).");
		screen.println("             Also toggles auto-orbit. If auto-orbit is enabled, entering");
		screen.println("             the gravitational field of a planet automatically triggers");
		screen.println("             orbiting that planet, as anti-collision defense.");
		screen.println();
		screen.println(" Enhanced Galactic Empire Maneuvering Commands:");
		screen.println("    The \"rotate\", \"impulse\", and \"warp\" GE commands are intercepted by GECP");
		screen.println("    when typed or used in macros.  Rather than being sent to the BBS, they");
		screen.println("    are used to update GECP's desired speed and heading, The same as using");
		screen.println("    the commands above. This eliminates the feeling of fighting against GECP,");
		screen.println("    by having all maneuvering handled by GECP's flight control systems. Also,");
		screen.println("    GECP is much more flexible about the use of these commands than GE is:");
		screen.println("    - All 3 commands can take any number as heading, not just -180 to 180.");
		screen.println("    - Rotate can be used in flight to turn your ship, not just when stopped.");
		screen.println("    - Impulse can be used at warp, without needing to drop out of warp first.");
	}

	/**
	 * Print cargo handling help.
	 */
	private void printCargo() {
		// Each enhancement paragraph is followed by an indented example line showing the command
		// syntax it describes.
		screen.clearWindow();
		screen.println(" Enhanced Galactic Empire Cargo Handling Commands:");
		screen.println();
		screen.println("    The \"transfer\", \"buy\", \"sell\", and \"jettison\" GE commands are");
		screen.println("    intercepted by GECP when typed or used in macros, to provide advanced");
		screen.println("    functionality.  The enhanced commands will be passed on to GE as one");
		screen.println("    or more normal GE commands.");
		screen.println();
		screen.println("    In the \"transfer\" command, besides GE's usual abbreviations for commands");
		screen.println("    and items, \"up\" and \"down\" can be shortened to \"u\" and \"d\".");
		screen.println("       Example:");
		screen.println("          tra u 1234 mis");
		screen.println();
		screen.println("    The following enhancements apply to all the cargo handling commands:");
		screen.println();
		screen.println("    The quantity can be given with commas as thousands separators, as will");
		screen.println("    sometimes happen when doing copy/paste from a calculator or spreadsheet.");
		screen.println("       Example:");
		screen.println("          buy 1,234,567 men");
		screen.println();
		screen.println("    The quantity can be a math expression, using +, -, *, /, and ().  This is");
		screen.println("    especially useful for moving some portion of the inventory of your ship");
		screen.println("    or planet, by copy/pasting the total number then dividing it.");
		screen.println("       Example:");
		screen.println("          jet 1234567/2 foo");
		screen.println();
		screen.println("    You can work with multiple items in a single command, rather than needing");
		screen.println("    a separate command for each item.");
		screen.println("       Example:");
		screen.println("          sell 12345 gol, 200 min, 200 jam");
		screen.println();
		screen.println("    Each quantity in the command can be used for multiple items without the");
		screen.println("    need to repeat the number for each item.");
		screen.println("       Example:");
		screen.println("          tra d 100 mis, tor, flu, 50 dec, min");
		screen.println();
	}

	/**
	 * Print other help and reports help.
	 */
	private void printOther() {
		// Shortcut letters here duplicate the Misc and Reports entries of the quick reference.
		screen.clearWindow();
		screen.println(" Miscellaneous:");
		screen.println("   Alt-F   - Load new flux pod to recharge ship's energy.");
		screen.println("   Alt-V   - View GECP help.");
		screen.println("   Alt-G,S - Start XModem or YModem download.");
		screen.println("             Checks if downloaded files are GE Starmap files");
		screen.println("             and offers to import them into the map database.");
		screen.println("   Alt-X   - Exit GECP.");
		// Explains that Alt-Y chooses a channel from its first typed letter and otherwise sends
		// that letter as part of the message.
		screen.println("   Alt-Y   - Yell on radio channel A\u2192C (default A).");
		screen.println("             If the first letter typed after Alt-Y is A\u2192C, then that channel");
		screen.println("             is selected.  Otherwise, channel A is selected and the letter is");
		screen.println("             used as the start of the radio message.");
		screen.println();
		screen.println(" Reports:");
		screen.println("   Alt-R,A - Accounting Report");
		screen.println("   Alt-R,I - Inventory Report");
		screen.println("   Alt-R,N - Navigational Report");
		screen.println("   Alt-R,S - Systems Report");
		screen.println();
		screen.println(" Mouse:");
		screen.println("   You can use the mouse to select text onscreen.  That text can be copied");
		screen.println("   using CTRL-SHIFT-C or from the context menu (right-click).");
		screen.println("   You can paste to the command entry window from the context menu, or");
		screen.println("   using CTRL-SHIFT-V.");
		screen.println("   The context menu also has text size settings.");
		screen.println();
	}

	/**
	 * Print quick reference help.
	 */
	private void printQuickRef() {
		// Switches to unframed coordinates, one cell up and left of the content band, to place
		// this page's own junctions. The dividers at framed columns 25 and 52 meet the top rule at
		// columns 26 and 53 of row 0. The rules drawn later at framed rows 39, 44 and 47 meet the
		// border at rows 40, 45 and 48.
		screen.unframeWindow();
		Rectangle win = screen.getWindow();
		screen.putChar(26, 0, '\u252C');
		screen.putChar(53, 0, '\u252C');
		screen.putChar(0,               40, '\u255F');
		screen.putChar(win.width - 1, 40, '\u2562');
		screen.putChar(0,               45, '\u255F');
		screen.putChar(win.width - 1, 45, '\u2562');
		screen.putChar(0,               48, '\u255F');
		screen.putChar(win.width - 1, 48, '\u2562');
		// Returns to framed coordinates before clearing, so clearWindow empties only the interior
		// and keeps the junctions just placed.
		screen.frameWindow(null, null);
		screen.clearWindow();
		// Draws 42 rows of 25 blanks, a divider, 26 blanks and a second divider, which puts
		// dividers at framed columns 25 and 52. That gives three columns starting at 0, 26 and 53,
		// the x positions used by putStr below. Rows 39 onward are partly redrawn later.
		for(int i = 0; i < 42; i++) {
			screen.println(StringUtils.repeat(' ', 25), '\u2502', StringUtils.repeat(' ', 26), '\u2502');
		}
		// putStr writes at fixed positions over the blanks from the loop. Left-column strings must
		// stay within 25 characters, middle ones within 26 and right ones within 25, or they cover
		// a divider or the border.
		screen.putStr(0, 0,  " Defense:");
		screen.putStr(0, 1,  "   Alt-C   - Cloak");
		screen.putStr(0, 2,  "   Alt-D   - Decoy");
		screen.putStr(0, 3,  "   Alt-J   - Jammer");
		screen.putStr(0, 4,  "   Alt-S   - Shield");
		screen.putStr(0, 5,  "   Alt-Z   - Zipper");
		screen.putStr(0, 7,  " Weapons:");
		screen.putStr(0, 8,  "   Alt-H   - HyperPhaser");
		screen.putStr(0, 9,  "   Alt-P   - Phaser");
		screen.putStr(0, 10, "   Alt-M   - Missile");
		screen.putStr(0, 11, "   Alt-N   - Mine");
		screen.putStr(0, 12, "   Alt-T   - Torpedo");
		screen.putStr(0, 14, " Reports:");
		screen.putStr(0, 15, "   Alt-R,A - Accounting");
		screen.putStr(0, 16, "   Alt-R,I - Inventory");
		screen.putStr(0, 17, "   Alt-R,N - Navigation");
		screen.putStr(0, 18, "   Alt-R,S - Systems");
		screen.putStr(0, 20, " Command Entry:");
		screen.putStr(0, 21, "   Escape   - Clear Cmd");
		screen.putStr(0, 22, "   Enter    - Send Cmd+CR");
		screen.putStr(0, 23, "   Alt-Enter- Send w/o CR");
		screen.putStr(0, 24, "   Shift-Enter- Add ^M");
		screen.putStr(0, 25, "   Alt-B    - Repeat Last");
		screen.putStr(0, 26, "   F1\u2192F12   - Macros");
		screen.putStr(0, 27, "    (with Ctrl/Alt/Shift)");
		screen.putStr(0, 28, "   Mouse drag  - Select");
		screen.putStr(0, 29, "   Ctrl-Shft-C - Copy");
		screen.putStr(0, 30, "   Ctrl-Shft-V - Paste");
		screen.putStr(26, 0,  " Maneuvering:");
		screen.putStr(26, 1,  "   Alt-O   - Orbit");
		screen.putStr(26, 2,  "   Alt-I   - Impulse");
		screen.putStr(26, 3,  "   Alt-W   - Warp");
		screen.putStr(26, 4,  "   Insert  - Imp+33/Warp+5");
		screen.putStr(26, 5,  "   Ctrl-Ins- Imp+11/Warp+1");
		screen.putStr(26, 6,  "   Delete  - Imp-33/Warp-5");
		screen.putStr(26, 7,  "   Ctrl-Del- Imp-11/Warp-1");
		screen.putStr(26, 9,  "   Keypad     Ctrl-Keypad");
		// These rows show the keypad heading steps as a small grid, matching the tables on the
		// Maneuvering page.
		screen.putStr(26, 10, " -45\u2551 0 \u2551 45   -1\u2551 0 \u2551 1");
		screen.putStr(26, 11, " \u2550\u2550\u2550\u256C\u2550\u2550\u2550\u256C\u2550\u2550\u2550  \u2550\u2550\u2550\u256C\u2550\u2550\u2550\u256C\u2550\u2550\u2550");
		screen.putStr(26, 12, " -90\u2551 * \u2551 90  -15\u2551 * \u255115");
		screen.putStr(26, 13, " \u2550\u2550\u2550\u256C\u2550\u2550\u2550\u256C\u2550\u2550\u2550  \u2550\u2550\u2550\u256C\u2550\u2550\u2550\u256C\u2550\u2550\u2550");
		screen.putStr(26, 14, "-135\u2551180\u2551135  -30\u2551180\u255130");
		screen.putStr(26, 16, " Autopilot:");
		screen.putStr(26, 17, "   Alt-A,B - Bearing");
		screen.putStr(26, 18, "   Alt-A,E - Explore");
		screen.putStr(26, 19, "   Alt-A,H - Heading");
		screen.putStr(26, 20, "   Alt-A,K - Skip");
		screen.putStr(26, 21, "   Alt-A,P - Planet");
		screen.putStr(26, 22, "   Alt-A,S - Sector");
		screen.putStr(26, 23, "   Alt-A,W - Warp");
		screen.putStr(26, 24, "   Alt-A,X - Cancel");
		screen.putStr(26, 25, "   Alt-A,Z - Pause/Unpause");
		screen.putStr(53, 0,  " Scanners:");
		screen.putStr(53, 1,  "   Ctrl-1\u21929 - Planet 1\u21929");
		screen.putStr(53, 2,  "   Ctrl-0   - All Planets");
		screen.putStr(53, 3,  "   Ctrl-A\u2192Z - Ship A\u2192Z");
		screen.putStr(53, 4,  "   Alt-L    - Target Ship");
		screen.putStr(53, 5,  "   Alt-U    - NearbyShips");
		screen.putStr(53, 6,  "   Alt-1\u21929  - Range 1\u21929");
		screen.putStr(53, 7,  "   Alt-0    - Sector");
		screen.putStr(53, 8,  "   Alt--    - Long Range");
		screen.putStr(53, 9,  "   Alt-=    - Galaxy Map");
		screen.putStr(53, 10, "   Ctrl-+/-/= - Map Zoom");
		screen.putStr(53, 11, "   Mouse wheel- Map Zoom");
		screen.putStr(53, 13, " Configure:");
		screen.putStr(53, 14, "   Alt-K,D  - Mine Delay");
		screen.putStr(53, 15, "   Alt-K,H  - Max Hops");
		screen.putStr(53, 16, "   Alt-K,L  - Log on/off");
		screen.putStr(53, 17, "   Alt-K,M  - Macros");
		screen.putStr(53, 18, "   Alt-K,P  - Preferences");
		screen.putStr(53, 19, "   Alt-K,S  - Spread");
		screen.putStr(53, 20, "   Alt-K,T  - Target");
		screen.putStr(53, 22, " Misc:");
		screen.putStr(53, 23, "   Alt-F  - Load Flux Pod");
		screen.putStr(53, 24, "   Alt-Y  - Radio Message");
		screen.putStr(53, 25, "   Alt-G,S- Download File");
		screen.putStr(53, 26, "   Alt-V  - GECP Help");
		screen.putStr(53, 27, "   Alt-X  - Exit GECP");
		// Row 39 rule: 25 + 1 + 12 + 1 + 13 + 1 + 25 = 78 characters. The junction characters at
		// columns 25, 38 and 52 end the two upper dividers and start the single divider of the
		// settings box at column 38.
		screen.setCursor(0, 39);
		screen.print(StringUtils.repeat('\u2500', 25),
				'\u2534', StringUtils.repeat('\u2500', 12),
				'\u252C', StringUtils.repeat('\u2500', 13),
				'\u2534', StringUtils.repeat('\u2500', 25));
		// Rows 40 to 43 get 38 blanks and a divider at column 38. This erases the column-25
		// divider that the 42-row loop left on rows 40 and 41. The text written from column 39 on
		// those rows covers the leftover column-52 divider.
		for(int i = 0; i < 4; i++) {
			screen.setCursor(0, 40 + i);
			screen.print(StringUtils.repeat(' ', 38), '\u2502');
		}
		// A condensed copy of the Recommended Settings page; changes there should be reflected
		// here.
		screen.putStr(0, 40,  "     MajorBBS settings:");
		screen.putStr(0, 41,  "        Default editor: LINE");
		screen.putStr(0, 42,  "        Pause output?  CONTINUOUS");
		screen.putStr(39, 40, "     Galactic Empire settings:");
		screen.putStr(39, 41, "        set filter off");
		screen.putStr(39, 42, "        set scanfull on");
		screen.putStr(39, 43, "        set scannames off");
		// Closes the settings box with 38 + 1 + 39 = 78 characters, with its junction at column 38
		// under the box divider.
		screen.setCursor(0, 44);
		screen.print(StringUtils.repeat('\u2500', 38), '\u2534', StringUtils.repeat('\u2500', 39));
		// These two lines land on rows 45 and 46 only because the full-width rule above moves the
		// cursor to the start of the next row. The explicit setCursor to row 47 then places the
		// last rule, whose junctions were put at row 48.
		screen.println("     To connect to a BBS, type \"telnet <host> [<port>]\".");
		screen.print("     To disconnect, either log out normally or type \"disconnect\".");
		screen.setCursor(0, 47);
		screen.print(StringUtils.repeat('\u2500', 78));
		// The final two lines take rows 48 and 49, the last rows of the 50-row band. The last one
		// uses print so no line break follows it.
		screen.println("\"Controls Locked\" indicates GECP is in a mode where it will not automatically");
		screen.print("send commands to the BBS, such as when in GE planet admin menu, or not in GE.");
	}

	/**
	 * Print settings recommendations.
	 */
	private void printRecommendedSettings() {
		// Each setting is followed by an indented reason line, and the same settings appear
		// without reasons at the bottom of the quick reference page.
		screen.clearWindow();
		screen.println(" MajorBBS settings:");
		screen.println();
		screen.println("   Default editor: LINE");
		screen.println("      The FSE is somewhat usable, but has some issues.");
		screen.println();
		screen.println("   Pause output?  CONTINUOUS");
		screen.println("      This is to minimize interruption by");
		screen.println("      \"(N)onstop, (Q)uit, or (C)ontinue?\" prompts.");
		screen.println();
		screen.println();
		screen.println(" Galactic Empire settings:");
		screen.println();
		screen.println("   set filter off");
		screen.println("      Don't filter out battle messages, because GECP uses them.");
		screen.println();
		screen.println("   set scanfull on");
		screen.println("      This enables displaying details of nearby ships in scan window.");
		screen.println();
		screen.println("   set scannames off");
		screen.println("      This increases the number of ships which are displayed with scanfull.");
		screen.println("      With scannames on you will also see ship names, but fewer ships.");
	}

	/**
	 * Print scanner help.
	 */
	private void printScanners() {
		// Scanner keys here expand on the quick reference's Scanners column.
		screen.clearWindow();
		screen.println(" Planet Scans:");
		screen.println("   Ctrl-1\u21929 - Scan planet 1\u21929 in current sector.");
		screen.println("   Ctrl-0   - Scan all known planets in current sector.");
		screen.println();
		screen.println();
		screen.println(" Ship Scans:");
		screen.println("   Ctrl-A\u2192Z - Scan ship A\u2192Z.");
		screen.println("      When controls are locked, these send control chars to the BBS.");
		screen.println("   Alt-L   - Scan the currently targeted ship.");
		screen.println("      Target a ship with Alt-K,T.");
		screen.println("   Alt-U   - Scan the set number of nearest ships.");
		// The default of 5 repeats the Closest ships row of the Configuration page's preferences
		// table.
		screen.println("      The number to scan (default 5) is set in prefs (Alt-K,P).");
		screen.println();
		screen.println();
		screen.println(" Area Scans:");
		screen.println("   These commands set the mode of the scanner display in the upper part of");
		screen.println("   the screen.  The scans will automatically refresh at regular intervals,");
		screen.println("   unless the controls are locked.");
		screen.println();
		screen.println("   Alt-1\u21929 - Set scanner to Range 1\u21929 Scan.");
		screen.println("   Alt-0   - Set scanner to Sector Scan.");
		screen.println("   Alt--   - Set scanner to Long Range Scan.");
		screen.println();
	}

	/**
	 * Print map help.
	 */
	private void printMap() {
		// Zoom keys listed here match the Map Zoom lines of the quick reference.
		screen.clearWindow();
		screen.println(" Galaxy Map:");
		screen.println("   Alt-=   - Open or close the galaxy map for the current BBS.");
		screen.println("      Zoom map in and out with mouse wheel, Ctrl--, Ctrl-+, Ctrl-=.");
		screen.println();
		screen.println("   Ship colors:  (Only a guideline, as Sysop can redefine ship classes.)");
		// Each swatch sets a color index, with or without Attr.BOLD, prints its marker, then goes
		// back to FGColor and BGColor so only the marker is colored. Bold versus plain separates
		// entries that share an index, such as 4 for the CYBORG and DROID ranges and 7 for the two
		// label kinds.
		screen.setTextColors(2, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" You, the player.");
		screen.setTextColors(6, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Class numbers in the default USER range (humans).");
		screen.setTextColors(4, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Class numbers in the default CYBORG range (Cybertron fighters).");
		screen.setTextColors(4, BGColor);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Class numbers in the default DROID range (Cybertron freighters).");
		screen.setTextColors(5, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Other class numbers (including Sysopian Death Star).");
		screen.println();
		screen.println("   Planet colors:");
		screen.setTextColors(1, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Unclaimed planets.");
		screen.setTextColors(3, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Claimed planets.");
		screen.setTextColors(2, BGColor);
		// Uses a different marker character and no bold, matching the note that your own planets
		// are drawn larger.
		screen.print("      \u2588");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Your planets. Displayed larger than others.");
		screen.setTextColors(5, BGColor, Attr.BOLD);
		screen.print("      \u25A0");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Wormholes.");
		screen.println();
		screen.println("   Wormhole labels:");
		// Label samples use index 7 plain for partly known entries and index 7 bold for fully
		// known ones, mirroring how the map marks them.
		screen.setTextColors(7, BGColor);
		screen.print("      1");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Wormhole with known planet number and unknown destination.");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("      1");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Wormhole with known planet number and destination.");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("      ?");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Wormhole with unknown number (from Starmap import, never scanned).");
		screen.println();
		screen.println("   Planet labels:");
		screen.setTextColors(7, BGColor);
		screen.print("      1");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Planet which has never been scanned at impulse speed.");
		screen.println("        If was scanned at warp, will display name and owner at some zooms.");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("      1");
		screen.setTextColors(FGColor, BGColor);
		screen.println(" Planet which has been scanned at impulse speed.");
		screen.println("        Along with name and owner, can display environment & resource codes:");
		// Builds the environment codes on one row: each capital letter in bold index 7, the rest
		// of each word in the default colors, with a single println at the end.
		screen.print("          ");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("P");
		screen.setTextColors(FGColor, BGColor);
		screen.print("oor, ");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("M");
		screen.setTextColors(FGColor, BGColor);
		screen.print("arginal, ");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("G");
		screen.setTextColors(FGColor, BGColor);
		screen.print("ood, ");
		screen.setTextColors(7, BGColor, Attr.BOLD);
		screen.print("V");
		screen.setTextColors(FGColor, BGColor);
		screen.print("ery good");
		screen.println();
	}

}
