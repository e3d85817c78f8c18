/*
 * Drives the client's helm and autopilot through a shared loopback BBS and checks the game
 * commands it sends and the course, route and waypoints it keeps. start boards once, fixes the hop
 * weight and seeds the map with a planet and a wormhole in sector 2,-3. aboard then cancels any
 * autopilot, reports the home position and clears the command queue before every case. nav feeds
 * the hidden navigation reports that tell the client where the ship is, route and legs read the
 * autopilot a command produced, and assertNoHelmOrder watches the queue for stray steering.
 */
package net.zalmelix.gecp;

import static net.zalmelix.gecp.LoopbackBbs.field;
import static net.zalmelix.gecp.LoopbackBbs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import net.zalmelix.gecp.autopilot.Autopilot;
import net.zalmelix.gecp.autopilot.Route;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint;
import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.obj.Config;
import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;
import net.zalmelix.gecp.obj.Ship;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The helm and the autopilot against a loopback BBS: typed commands and keys set the desired
 * course, which is steered with the game's commands until the reported course matches; routes
 * through the map database and the Alt-A options fly the ship.
 */
class GECPPilotTest {

	private static LoopbackBbs bbs;
	/**
	 * Config.current is shared, so the hop weight found at start is put back by stop.
	 */
	private static short savedWeight;

	/**
	 * Aboard in sector 2,-3, with the default hop weight 5 whatever the config database holds. The
	 * map knows planet 1 of that sector at 2500,2500 and its wormhole 2 at 3000,7500, which leads to
	 * sector 9,-3.
	 */
	@BeforeAll
	static void start() throws Exception {
		bbs = new LoopbackBbs();
		savedWeight = Config.current.hop_weight;
		Config.current.hop_weight = 5;
		bbs.board();
		nav(90, 500, 2, -3, 2500, 7500);
		bbs.send("Datascan: Sector X:2 Y:-3\r\nDatascan: Planets:2\r\nPl#1: Xcoord:2500, Ycoord:2500, Type:2\r\n"
				+ "Pl#2: Xcoord:3000, Ycoord:7500, Type:3\r\nDatascan: Mines:0\r\n");
		// Waiting for both planet scans makes sure the sector scan has been handled before planet
		// 2 is read back below.
		bbs.expect("sca pl 1", "sca pl 2");
		Planet worm = PlanetTable.readPlanet(GECP.bbs.id, new Location(2, -3), (byte) 2);
		// The datascan marks planet 2 only as type 3, a wormhole; its exit to 9,-3 is written
		// straight into the table so routes have a known wormhole to use.
		worm.setWormDest(new Location(9, -3, 5000, 5000));
		PlanetTable.writePlanet(GECP.bbs.id, worm);
	}

	@AfterAll
	static void stop() throws Exception {
		Config.current.hop_weight = savedWeight;
		bbs.close();
	}

	/** Every case starts with no autopilot at 2,-3 2500,7500 on course 0.5 at 90, as desired. */
	@BeforeEach
	void aboard() throws Exception {
		// Alt-A,X cancels whatever autopilot the previous case left running before the home
		// position is reported.
		bbs.alt('a');
		bbs.type("x");
		nav(90, 500, 2, -3, 2500, 7500);
		Ship ship = bbs.ship();
		waitFor(() -> !ship.onAutopilot() && new Course(0.5, 90).equals(ship.getCurrentCourse())
				&& new Location(2, -3, 2500, 7500).equals(ship.getLocation()), "ship at home");
		ship.resetDesiredCourse();
		// Clearing last drops the commands caused by the set-up, so each case's expect sees only
		// its own.
		bbs.clear();
	}

	@Test
	void typedCommandsAndKeysSetTheDesiredCourseAndTheHelmSteersUntilTheCourseMatches() throws Exception {
		bbs.press(0, KeyEvent.VK_PAGE_UP);
		// Page Up from 0.5 at 90 is expected as impulse 50 turning 45, which the status window
		// shows as a desired 0.50 at 135.
		bbs.expect("imp 50 45");
		waitFor(() -> bbs.screenText(17, 24).matches("(?s).*Desired: +0\\.50 +135.*"), "desired course shown");
		nav(135, 500, 2, -3, 2500, 7500);
		waitFor(() -> bbs.ship().getCurrentCourse().heading == 135, "turn reported");
		bbs.type("warp 2 -45\n");
		// Typing warp 2 -45 while heading 135 gives the desired 2 at 90 that the next report
		// matches.
		bbs.expect("war 2 -45", "");
		nav(90, 2000, 2, -3, 2500, 7500);
		waitFor(() -> new Course(2, 90).equals(bbs.ship().getCurrentCourse()), "course reported");
		assertEquals(bbs.ship().getCurrentCourse(), bbs.ship().getDesiredCourse());
		// Only the position changes, so the helm, already on course, must send no imp, war or rot.
		nav(90, 2000, 2, -3, 2700, 7500);
		assertNoHelmOrder();
	}

	@Test
	void theHelmLeavesWarpBeforeImpulseStopsByTheBellAndTurnsTheShortWay() throws Exception {
		bbs.type("warp 1\n");
		bbs.expect("war 1 0", "");
		nav(90, 1000, 2, -3, 2500, 7500);
		bbs.alt('i'); // warp to impulse 99: out of warp first
		bbs.expect("war 0 0");
		nav(90, 0, 2, -3, 2500, 7500);
		bbs.expect("imp 99 0");
		nav(350, 990, 2, -3, 2500, 7500);
		waitFor(() -> bbs.ship().getCurrentCourse().heading == 350, "turn reported");
		bbs.type("rot @10\n"); // 350 to 10 is 20 to the right
		bbs.expect("imp 99 20", "");
		bbs.alt('i'); // impulse to stop
		bbs.expect("imp 0 20");
		bbs.send("We are now in stationary orbit around planet 1 Alpha SIR!.\r\n");
		bbs.expect("rot 20"); // in orbit only a rotation
		bbs.press(InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_INSERT);
		bbs.expect("imp 11 20");
	}

	@Test
	void aRouteToAPlanetFliesThereAndOrbits() throws Exception {
		bbs.type("route 1 2,-3,1\n");
		bbs.expect("war 1 -88", ""); // north, passing the planet at orbit range
		Ship ship = bbs.ship();
		assertEquals("Planet", ship.getAutopilot().getName());
		// The report puts the ship 200 from the planet at 2500,2500, where the client is expected
		// to order orbit.
		nav(2, 300, 2, -3, 2500, 2700);
		bbs.expect("orb 1");
		bbs.send("We are now in stationary orbit around planet 1 Alpha SIR!.\r\n");
		// The orbit message plus a stopped report completes the route and leaves a desired speed
		// of 0.
		nav(2, 0, 2, -3, 2500, 2700);
		bbs.expect("orb 1");
		waitFor(() -> !ship.onAutopilot(), "route complete");
		assertEquals(0.0, ship.getDesiredCourse().speed);
	}

	@Test
	void aRouteAcrossTheWrapSeamOfTheLargestGalaxyFliesTheShortWay() throws Exception {
		Galaxy galaxy = GECP.bbs.galaxy;
		int radius = galaxy.getRadius();
		boolean wraps = galaxy.getWraps();
		// GECP.bbs is shared, so the galaxy's radius and wrap are restored in finally.
		galaxy.setRadius(32000);
		galaxy.setWraps(true);
		try {
			nav(90, 500, 31999, -3, 5000, 7500);
			waitFor(() -> new Location(31999, -3, 5000, 7500).equals(bbs.ship().getLocation()), "ship by the seam");
			// Sector -32000 is one step east of 31999 across the seam, so the expected heading 75
			// leads east rather than back across the whole galaxy.
			bbs.type("route 1 -32000,-3\n");
			waitFor(() -> new Course(1, 75).equals(bbs.ship().getDesiredCourse()), "east across the seam");
		} finally {
			galaxy.setRadius(radius);
			galaxy.setWraps(wraps);
		}
	}

	@Test
	void routesTakeAKnownWormholeOnlyWhenShorterAndWithinTheMaxHops() throws Exception {
		Ship ship = bbs.ship();
		assertEquals("Wormhole", route("route 1 10,-3"));
		assertEquals(new Location(2, -3, 3000, 7500), ship.getAutopilot().getDestination());
		Config.current.hop_weight = 8; // 0.05 + 8 + 1 is longer than 8.25 straight
		try {
			assertEquals("Sector", route("route 1 10,-3"));
		} finally {
			Config.current.hop_weight = 5;
		}
		// Alt-K,H0 sets max hops to 0, which keeps the straight sector route even though the
		// wormhole is shorter.
		bbs.alt('k');
		bbs.type("h0"); // max hops 0
		waitFor(() -> ship.select.getMaxHops() == 0, "max hops 0");
		assertEquals("Sector", route("route 1 10,-3"));
		bbs.alt('k');
		bbs.type("h3");
		// A planet waypoint first, then the wormhole from there.
		assertEquals("Planet", route("route 1 2,-3,1 10,-3"));
		// The planet's position is the first leg and the wormhole at 3000,7500 the second.
		assertEquals(List.of(new Location(2, -3, 2500, 2500), new Location(2, -3, 3000, 7500)), legs(ship.getAutopilot()));

		// The map knows no planet 3 in sector 4,4, so route returns null after the Sorry message.
		assertNull(route("route 1 4,4,3"));
		assertTrue(bbs.screenText(32, 60).contains("Sorry, I can't find the planet for our destination."));
		bbs.type("route 1 40000,-3\n"); // beyond any galaxy
		waitFor(() -> bbs.screenText(32, 60).contains("Sorry, Sector numbers must be from -32000 to 31999"), "route refused");
	}

	@Test
	void theGalacticPerimeterWarningEndsTheAutopilotAndStopsTheShip() throws Exception {
		// A plain sector route first, so there is an autopilot for the warning to end.
		assertEquals("Sector", route("route 1 2,-6"));
		bbs.send("***\r\nWARNING! Navagation beyond the Galactic Perimeter is not permitted. Engines\r\nhave been stopped, Sir!\r\n");
		Ship ship = bbs.ship();
		waitFor(() -> !ship.onAutopilot() && ship.getDesiredCourse().speed == 0, "autopilot off and stopped");
	}

	@Test
	void exploreFliesASpiralRoundItsSectorAndBack() throws Exception {
		bbs.type("explore 1 1\n");
		bbs.expect("war 1 0", "");
		Autopilot explore = bbs.ship().getAutopilot();
		List<Location> sectors = new ArrayList<>();
		for (Location leg : legs(explore)) {
			sectors.add(new Location(leg.getSectorX(), leg.getSectorY()));
		}
		// Radius 1 gives the first corner east of home and then the corners round it, ending at
		// 3,-4, while the route itself ends back at 2,-3.
		assertEquals(List.of(new Location(3, -3), new Location(3, -2), new Location(1, -2), new Location(1, -4),
				new Location(3, -4)), sectors);
		assertEquals(new Location(2, -3), ((Route) field(explore, "route")).getDestSector());
		assertEquals(new Location(3, -3), new Location(explore.getDestination().getSectorX(), explore.getDestination().getSectorY()));
		nav(90, 1000, 3, -3, 100, 7500); // the first corner reached, on to the next
		waitFor(() -> explore.getDestination().getSectorY() == -2, "next corner");
	}

	@Test
	void altAOptionsSetHeadingAndSpeedAndRouteSkipPauseAndCancel() throws Exception {
		Ship ship = bbs.ship();
		bbs.alt('a');
		bbs.type("w2\n");
		bbs.expect("war 2 0");
		bbs.alt('a');
		// S asks for sector X then Y, each ended by Enter; 10,-3 again chooses the wormhole route.
		bbs.type("s10\n-3\n");
		waitFor(() -> ship.onAutopilot() && "Wormhole".equals(ship.getAutopilot().getName()), "route to sector 10,-3");
		bbs.alt('a');
		// K skips the wormhole leg, leaving the plain sector route.
		bbs.type("k");
		waitFor(() -> "Sector".equals(ship.getAutopilot().getName()), "wormhole skipped");
		bbs.alt('a');
		bbs.type("z");
		waitFor(() -> ship.getAutopilot().isPaused(), "paused");
		bbs.alt('a');
		bbs.type("z");
		waitFor(() -> !ship.getAutopilot().isPaused(), "unpaused");
		bbs.alt('a');
		// A set heading ends the autopilot; the -90 below is expected as 270.
		bbs.type("h45\n");
		waitFor(() -> !ship.onAutopilot() && ship.getDesiredCourse().heading == 45, "heading set, autopilot off");
		bbs.alt('a');
		bbs.type("h-90\n");
		waitFor(() -> ship.getDesiredCourse().heading == 270, "heading -90 set");
		bbs.alt('a');
		// P asks for sector X, sector Y and the planet number.
		bbs.type("p2\n-3\n1\n");
		waitFor(() -> ship.onAutopilot() && "Planet".equals(ship.getAutopilot().getName()), "route to planet 1");
		bbs.alt('a');
		bbs.type("x");
		waitFor(() -> !ship.onAutopilot(), "autopilot cancelled");
		bbs.alt('a');
		// Exploring radius 2 is expected to plan 9 legs, against 5 for radius 1.
		bbs.type("e2\n");
		waitFor(() -> ship.onAutopilot() && legs(ship.getAutopilot()).size() == 9, "exploring radius 2");
		bbs.alt('a');
		// B sets a bearing lock whose parameter is the typed 45.
		bbs.type("b45\n");
		waitFor(() -> ship.onAutopilot() && "45".equals(ship.getAutopilot().getParam()), "bearing lock");
	}

	/**
	 * Cancels the autopilot with Alt-A,X, types a route command and returns the name of its first
	 * leg, or null after the client's "Sorry" for a route it cannot plan.
	 */
	private static String route(String command) throws InterruptedException {
		Ship ship = bbs.ship();
		bbs.alt('a');
		bbs.type("x");
		waitFor(() -> !ship.onAutopilot(), "autopilot cancelled");
		bbs.type(command + "\n");
		// The wait ends on either outcome: an autopilot or a Sorry in the message area.
		waitFor(() -> ship.onAutopilot() || bbs.screenText(32, 60).contains("Sorry"), command);
		return ship.onAutopilot() ? ship.getAutopilot().getName() : null;
	}

	/** Where the waypoints of a route autopilot are reached. */
	private static List<Location> legs(Autopilot autopilot) {
		List<Location> legs = new ArrayList<>();
		// The waypoint list is read from the autopilot's private route field through reflection.
		for (Waypoint waypoint : ((Route) field(autopilot, "route")).waypoints) {
			legs.add(waypoint.getArrivalLocation());
		}
		return legs;
	}

	/** The game's hidden navigation report: heading, speed in thousandths and location. */
	private static void nav(int heading, int speed, int xsect, int ysect, int xcoord, int ycoord) throws Exception {
		// Speed is in thousandths, so 500 is 0.5; flux is 40000, well above the 4000 that the
		// tracking test expects to answer with flu.
		bbs.send(String.format("Nav: Heading:%d Speed:%d Xsect:%d Ysect:%d Xcoord:%d Ycoord:%d Energy:100 Flux:40000*\r\n",
				heading, speed, xsect, ysect, xcoord, ycoord));
	}

	private static void assertNoHelmOrder() throws InterruptedException {
		BlockingQueue<String> commands = bbs.commands;
		// Watches for 500 ms: each poll waits out what is left, at least 1 ms, and the loop ends
		// when a poll times out with nothing queued; any imp, war or rot command fails.
		long end = System.currentTimeMillis() + 500;
		String got;
		while ((got = commands.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
			assertTrue(!got.matches("(imp|war|rot) .*"), got);
		}
	}
}
