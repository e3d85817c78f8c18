/*
 * Drives one shared loopback BBS client through the configure, map, scanner, log and help keys,
 * then checks what it sends, shows and stores. A single LoopbackBbs is opened before all cases and
 * closed after them, so the database tables, the macros, the log file and the client's own state
 * carry from one case to the next. Before each case the recorded commands are cleared and the
 * welcome text is replayed, which puts the client aboard. Each case types keys with alt, ctrl,
 * press and type, then waits on sent commands through expect, on screen text, on the client's
 * private fields read through the field helper, or on rows of the config, BBS, sector and macro
 * tables.
 */
package net.zalmelix.gecp;

import static net.zalmelix.gecp.GECPGameTrackingTest.HOME;
import static net.zalmelix.gecp.LoopbackBbs.field;
import static net.zalmelix.gecp.LoopbackBbs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.config.ConfigTable;
import net.zalmelix.gecp.db.config.MacroTable;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Config;
import net.zalmelix.gecp.obj.Select;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The keys of the Scanners, Map, Configuration and Other help pages, typed into a client that
 * plays a loopback BBS: scanner display, galaxy map, settings, preferences, macros, log and help.
 */
class GECPSettingsTest {

	/**
	 * Created once in start and closed in stop; every case talks to this same client and server.
	 */
	private static LoopbackBbs bbs;

	@BeforeAll
	static void start() throws Exception {
		bbs = new LoopbackBbs();
	}

	@AfterAll
	static void stop() throws Exception {
		bbs.close();
	}

	/** Every case starts aboard, with the controls unlocked. */
	@BeforeEach
	void aboard() throws Exception {
		// Clearing first drops commands left by the previous case, so expect sees only what this
		// welcome causes.
		bbs.clear();
		bbs.send(GECPGameTrackingTest.WELCOME);
		// The client answers the welcome with these two commands in this order, so waiting for
		// both shows the welcome was read.
		bbs.expect("sca ra 9", "rep sys");
	}

	@Test
	void theChosenScanIsShownAndRepeatedEvery5sOnlyWhileUnlocked() throws Exception {
		bbs.alt('0');
		bbs.expect("sca se", "sca se"); // the key, then the refresh
		bbs.send("   Sector Scan  (s:2 -3)\r\n"
				+ "   +------------------------------+  Shp Distance Bearing Heading Speed\r\n"
				+ "   |    1          *              |\r\n"
				+ "   +------------------------------+ \r\n");
		waitFor(() -> bbs.screenText(0, 1).contains("\u2555Sector Scan\u2552"), "sector scan in the scan window");

		bbs.send("   Galactic Empire Menu\r\n");
		// The menu text sets the private locked flag, and the case waits on that flag rather than
		// on anything shown.
		waitFor(() -> (Boolean) field(bbs.gecp, "locked"), "controls locked");
		bbs.clear();
		// 5.5 s is just past one 5 s refresh period, so a refresh still running while locked would
		// put sca se into the cleared list.
		Thread.sleep(5_500);
		assertEquals("[]", bbs.commands.toString(), "sent while locked");
	}

	@Test
	void mapKeyOpensAndClosesTheMapThatCtrlKeysAndTheWheelZoom() throws Exception {
		bbs.alt('=');
		waitFor(() -> field(bbs.gecp, "map") != null, "map opened");
		GEMap map = (GEMap) field(bbs.gecp, "map");
		assertTrue(map.isOpen());
		// The map opens at 5,000, and each zoom step below doubles or halves it: 5,000 to 10,000
		// and back again.
		assertEquals(5_000, map.scaledWindow);
		bbs.ctrl('-');
		waitFor(() -> map.scaledWindow == 10_000, "zoomed out by Ctrl--");
		bbs.ctrl('+');
		waitFor(() -> map.scaledWindow == 5_000, "zoomed in by Ctrl-+");
		Component canvas = (Component) field(map, "map");
		for (MouseWheelListener listener : canvas.getMouseWheelListeners()) {
			// The listener is called directly with a scroll amount of 3 and a wheel rotation of 1
			// at 400,400; that positive rotation zooms out from 5,000 to 10,000.
			listener.mouseWheelMoved(new MouseWheelEvent(canvas, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(),
					0, 400, 400, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		}
		waitFor(() -> map.scaledWindow == 10_000, "zoomed out by the wheel");
		bbs.ctrl('=');
		waitFor(() -> map.scaledWindow == 5_000, "zoomed in by Ctrl-=");

		bbs.alt('=');
		waitFor(() -> !map.isOpen(), "map closed");
		bbs.ctrl('-'); // no map to zoom: ignored
		// A command sent afterwards shows that the ignored key left the command line working.
		bbs.type("rep nav\n");
		bbs.expect("rep nav");
	}

	@Test
	void configureKeysSetTargetSpreadDelayAndHops() throws Exception {
		Select select = bbs.ship().select;
		// Each Alt-K starts a fresh configure prompt; the first letter picks the setting and the
		// rest is its value.
		bbs.alt('k');
		bbs.type("tb");
		bbs.expect("lock B");
		bbs.alt('k');
		bbs.type("s4");
		bbs.alt('k');
		bbs.type("s9"); // out of range: kept at 4
		bbs.alt('k');
		bbs.type("d17");
		bbs.alt('k');
		bbs.type("h6");
		// Only the last setting is waited on; the ones typed before it are checked directly
		// afterwards.
		waitFor(() -> select.getMaxHops() == 6, "max hops set");
		assertEquals('B', select.getTargetShip());
		assertEquals('4', select.getPhaserSpread());
		assertEquals(17, select.getMineDelay());

		bbs.alt('k');
		bbs.type("h\u001brep sys\n"); // Escape cancels, the letters go to the command line again
		bbs.expect("rep sys");
		assertEquals(6, select.getMaxHops());
	}

	@Test
	void preferencesAreSavedAndTwoYesesEraseTheMap() throws Exception {
		// The config is read first and written back in finally, so the preferences changed here do
		// not reach later cases or runs.
		Config before = ConfigTable.readConfig();
		long id = GECP.bbs.id;
		// The datascan and sector report store a planet count for the home sector, which the erase
		// step must remove.
		bbs.send(GECPGameTrackingTest.DATASCAN + GECPGameTrackingTest.SECTOR);
		bbs.expect("sca pl 1", "sca pl 2");
		assertNotNull(SectorTable.readSectorPlanetCount(id, HOME));
		try {
			bbs.alt('k');
			// radius, wraps, erase, are you sure, then Alt-U ships, mine delay, missile energy,
			// hops, hop weight and usage
			bbs.type("p100\nyyy7\n20\n40000\n4\n8\ny");
			// usage may already be on from an earlier run; hop weight 8 is this case's own
			waitFor(() -> ConfigTable.readConfig().usage && ConfigTable.readConfig().hop_weight == 8, "preferences saved");
			Config saved = ConfigTable.readConfig();
			assertEquals('G', saved.scan_num);
			assertEquals(20, saved.delay);
			assertEquals(40_000, saved.missile_flux);
			assertEquals('4', saved.max_hops);
			assertEquals(8, saved.hop_weight);
			BBS read = BBSTable.readBBS(id);
			// Radius 100 and wraps come from the first two answers and are stored with the BBS
			// record, not in the config.
			assertEquals(100, read.galaxy.getRadius());
			assertTrue(read.galaxy.getWraps());
			// Null means the home sector's row is gone, so the two yeses erased this BBS's map.
			assertNull(SectorTable.readSectorPlanetCount(id, HOME));
		} finally {
			Config.current = before;
			Config.save();
		}
	}

	@Test
	void macrosAreSavedAndFunctionKeysSendThemOrAppendThem() throws Exception {
		// Alt-K then m starts macro entry: a function key picks the slot, y confirms, the line up
		// to Enter is stored, and Escape ends entry.
		bbs.alt('k');
		bbs.type("m");
		bbs.press(0, KeyEvent.VK_F5);
		bbs.type("yrep nav^M\n");
		bbs.press(InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F6);
		bbs.type("yrep \n\u001b");
		// The Shift-F6 macro is entered last, so once it reads back, the F5 macro is checked
		// directly; both are looked up with the same key value through pressed.
		waitFor(() -> "rep ".equals(MacroTable.readMacros().getMacro(bbs.pressed(InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F6))),
				"macros saved");
		assertEquals("rep nav^M", MacroTable.readMacros().getMacro(bbs.pressed(0, KeyEvent.VK_F5)));

		bbs.press(0, KeyEvent.VK_F5); // ends in ^M: sent at once
		bbs.expect("rep nav");
		bbs.press(InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F6); // appended to the command line
		bbs.type("acc\n");
		// The macro text rep and the typed acc make up one command line.
		bbs.expect("rep acc");
	}

	@Test
	void logKeyWritesTheSessionWithoutTheDataCommandsToTheLog() throws Exception {
		// The log is kept under the user's home directory, so it is shared with any other run of
		// the client.
		Path log = Paths.get(System.getProperty("user.home"), "gecp", "gecp.log");
		Files.deleteIfExists(log); // a log kept from an earlier run already holds the line
		bbs.alt('k');
		bbs.type("l");
		waitFor(() -> (Boolean) field(bbs.gecp, "logging"), "logging on");
		// The first line has the form of a data command and must stay out of the log; the second
		// line must appear in it.
		bbs.send(">data qazwsx report\r\nHello from the log\r\n");
		waitFor(() -> read(log).contains("Hello from the log\r"), "line logged");
		bbs.alt('k');
		bbs.type("l");
		// the flag turns off before the bell and the closing line
		waitFor(() -> !(Boolean) field(bbs.gecp, "logging") && read(log).contains("*** Logging stopped"), "logging off");
		String text = read(log);
		// Cutting at the last start marker keeps only this session's text.
		text = text.substring(text.lastIndexOf("*** Logging started"));
		assertTrue(text.contains("*** Logging stopped"), text);
		assertFalse(text.contains("qazwsx"), text);
	}

	@Test
	void helpKeyShowsPagesThatArrowsTurnUntilAnotherKeyClosesIt() throws Exception {
		bbs.alt('v');
		waitFor(() -> bbs.screenText(1, 2).contains("Quick Reference"), "first help page");
		bbs.press(0, KeyEvent.VK_RIGHT);
		waitFor(() -> bbs.screenText(1, 2).contains("Commands"), "next page");
		bbs.press(0, KeyEvent.VK_LEFT);
		// Going left twice from the second page, once with the main arrow and once with the keypad
		// arrow, wraps round to the last page.
		bbs.press(0, KeyEvent.VK_KP_LEFT);
		waitFor(() -> bbs.screenText(1, 2).contains("Command Line Options"), "last page, before the first");
		bbs.type("q");
		waitFor(() -> !bbs.screenText(0, 1).contains("Help Screen"), "help closed");
		bbs.type("rep nav\n"); // the q closed the help and went no further
		bbs.expect("rep nav");
	}

	/**
	 * Any read failure, such as a file not yet written, gives an empty string, so waitFor keeps
	 * polling.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			return "";
		}
	}
}
