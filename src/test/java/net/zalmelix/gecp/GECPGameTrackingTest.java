package net.zalmelix.gecp;

import static net.zalmelix.gecp.LoopbackBbs.field;
import static net.zalmelix.gecp.LoopbackBbs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;
import net.zalmelix.gecp.obj.Ship;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The client follows the game from the texts a loopback BBS sends: controls, location and course,
 * other ships, the map database, indicators, flux and hails.
 */
class GECPGameTrackingTest {

	static final String WELCOME = "\r\n\r\nWelcome aboard Commander Sam Sample, the con is yours.  Type ? if you need assistance.\r\n";
	static final String DATASCAN = "DataScan: Range: 9\r\n"
			+ "Shp Xsect Ysect Xcoord Ycoord Distance Bearing Heading Speed Class\r\n"
			+ "*     2    -3   2500   7500      0      0     90   0.50   3 Frigate\r\n"
			+ "A     2    -3   4000   7500   1500     45     45   0.30   7 Destroyer\r\n";
	static final String SECTOR = "Datascan: Sector X:2 Y:-3\r\n"
			+ "Datascan: Planets:2\r\n"
			+ "Pl#1: Xcoord:2000, Ycoord:3000, Type:2\r\n"
			+ "Pl#2: Xcoord:6000, Ycoord:5000, Type:3\r\n"
			+ "Datascan: Mines:0\r\n";
	static final Location HOME = new Location(2, -3);

	private static LoopbackBbs bbs;

	@BeforeAll
	static void start() throws Exception {
		bbs = new LoopbackBbs();
	}

	@AfterAll
	static void stop() throws Exception {
		bbs.close();
	}

	/** Every case starts aboard, in sector 2,-3 at 2500,7500 on course 0.5 at 90. */
	@BeforeEach
	void aboard() throws Exception {
		bbs.clear();
		bbs.board();
		bbs.send(DATASCAN);
		waitFor(() -> bbs.ship().getLocation() != null && bbs.ship().getCurrentCourse() != null, "own ship located");
	}

	@Test
	void welcomeUnlocksTheControlsAndAMenuLocksThem() throws Exception {
		bbs.ctrl('\u0001');
		bbs.expect("sca sh A");
		bbs.send("   Galactic Empire Menu\r\n");
		waitFor(() -> bbs.ship().getLocation() == null, "menu handled");
		bbs.ctrl('\u0002');
		bbs.expect("\u0002");
	}

	@Test
	void dataScanSetsOwnLocationAndCourseAndShowsOtherShips() throws Exception {
		bbs.alt('='); // open the galaxy map
		waitFor(() -> field(bbs.gecp, "map") != null, "map opened");
		bbs.send(DATASCAN);
		List<?> ships = (List<?>) field(field(bbs.gecp, "map"), "ships");
		waitFor(() -> ships.size() == 1, "ship A on the map");
		assertEquals('A', field(ships.get(0), "letter"));
		assertEquals(7, field(ships.get(0), "classno"));
		Ship ship = bbs.ship();
		assertEquals(new Location(2, -3, 2500, 7500), ship.getLocation());
		assertEquals(0.5, ship.getCurrentCourse().speed);
		assertEquals(90, ship.getCurrentCourse().heading);
		assertEquals("Frigate", ship.getShipClass());

		bbs.send("   Range Scan Dist:9000  (s:2 -3)\r\n"
				+ "   +------------------------------+  Shp Distance Bearing Heading Speed\r\n"
				+ "   |      .     A      *          | A   1234    45     90  0.50\r\n"
				+ "   +------------------------------+ \r\n");
		waitFor(() -> bbs.screenText(0, 17).contains("*          | A   1234    45     90  0.50"), "scan window row");
	}

	@Test
	void aScanOnEnteringTheOuterSectorOfTheGalaxyPlacesTheShipOnItsEdge() throws Exception {
		bbs.send(DATASCAN.replace("*     2    -3   2500", "* 31998    -3   9000"));
		waitFor(() -> new Location(31998, -3, 9000, 7500).equals(bbs.ship().getLocation()), "ship by the outer sector");
		bbs.send("   Range Scan Dist:9000  (s:31999 -3)\r\n");
		waitFor(() -> new Location(31999, -3, 0, 7500).equals(bbs.ship().getLocation()), "ship on the outer sector's edge");
	}

	@Test
	void aTypedTurnPastNorthIsSteeredUntilTheReportedCourseMatches() throws Exception {
		bbs.type("rot -100\n");
		bbs.expect("imp 50 -100");
		bbs.send(DATASCAN.replace("    90   0.50", "   350   0.50"));
		waitFor(() -> bbs.ship().getCurrentCourse().heading == 350, "turn reported");
		assertEquals(bbs.ship().getDesiredCourse(), bbs.ship().getCurrentCourse());
	}

	@Test
	void sectorDataScanRecordsPlanetsAndScansEachAndPlanetScanRecordsDetails() throws Exception {
		bbs.send(SECTOR);
		bbs.expect("sca pl 1", "sca pl 2");
		long id = GECP.bbs.id;
		assertEquals((byte) 2, SectorTable.readSectorPlanetCount(id, HOME));
		Planet first = PlanetTable.readPlanet(id, HOME, (byte) 1);
		assertEquals(new Location(2, -3, 2000, 3000), first.getLocation());
		assertTrue(first.isPlanet());
		assertTrue(PlanetTable.readPlanet(id, HOME, (byte) 2).isWormhole());

		bbs.send("Scanning Planet 1 Alpha\r\n--------------------------------------\r\n"
				+ "Commanded by: Bob\r\nEnvironment: Good\r\nResources: Very Good\r\nLightly Populated\r\n"
				+ "Men: 1500\r\nTroops: 200\r\nFighters are guarding the planet.\r\n"
				+ "------------ End of Scan ------------\r\n");
		waitFor(() -> "Alpha".equals(PlanetTable.readPlanet(id, HOME, (byte) 1).getName()), "planet scan written");
		Planet alpha = PlanetTable.readPlanet(id, HOME, (byte) 1);
		assertEquals("Bob", alpha.getCommander());
		assertEquals(Planet.Quality.Good, alpha.getEnvironment());
		assertEquals(Planet.Quality.VeryGood, alpha.getResources());
		assertEquals(Planet.Populated.Lightly, alpha.getPopulated());
		assertEquals(Boolean.TRUE, alpha.hasFighters());
	}

	@Test
	void wormholePullThenArrivalDataScanRecordsTheExit() throws Exception {
		bbs.send(SECTOR);
		bbs.expect("sca pl 1", "sca pl 2");
		bbs.send("***\r\n\r\n\r\nWARNING! WARNING! WARNING!\r\nWe are being pulled into Wormhole 2...\r\n");
		bbs.expect("sca ra 9", "data qazwsx scan", "data qazwsx sector");
		bbs.send("Shp Xsect Ysect Xcoord Ycoord Distance Bearing Heading Speed Class\r\n"
				+ "*     5     7   1000   1000      0      0     90   0.30   3 Frigate\r\n"
				+ "Datascan: Sector X:5 Y:7\r\nDatascan: Planets:2\r\nPl#1: Xcoord:1100, Ycoord:1000, Type:3\r\n"
				+ "Pl#2: Xcoord:5000, Ycoord:5000, Type:2\r\n");
		long id = GECP.bbs.id;
		bbs.expect("sca pl 1", "sca pl 2");
		assertEquals(new Location(5, 7, 1100, 1000), PlanetTable.readPlanet(id, HOME, (byte) 2).getWormDest());
		assertEquals(new Location(2, -3, 6000, 5000), PlanetTable.readPlanet(id, new Location(5, 7), (byte) 1).getWormDest());
		assertTrue(PlanetTable.readPlanet(id, new Location(5, 7), (byte) 2).isPlanet()); // the sector's last planet
	}

	@Test
	void shieldAndCloakMessagesSetTheirIndicators() throws Exception {
		Ship ship = bbs.ship();
		bbs.send("Shields are now up, Sir!\r\n");
		waitFor(() -> ship.status.isShielded(), "shields up");
		bbs.send("Shields are now down, Sir!\r\n");
		waitFor(() -> !ship.status.isShielded(), "shields down");
		bbs.send("Cloaking device is now on, Sir!\r\n");
		waitFor(() -> ship.status.isCloaked(), "cloak on");
		bbs.send("***\r\nCloaking device shut down, Sir.\r\n");
		waitFor(() -> !ship.status.isCloaked(), "cloak off");
		// The systems report shows the same states.
		bbs.send("Shields (Mark-2)...... UP\r\nCloak.................. ON\r\n");
		waitFor(() -> ship.status.isShielded() && ship.status.isCloaked(), "report UP and ON");
	}

	@Test
	void hiddenDataReportTracksTheShipAndLowFluxLoadsAPod() throws Exception {
		bbs.send("Commander: Dana Dee*\r\nScore: 1234*\r\nShip: Endeavour*\r\n"
				+ "Nav: Heading:180 Speed:250 Xsect:4 Ysect:5 Xcoord:100 Ycoord:200 Energy:100 Flux:4000*\r\n"
				+ "Cash: 50000*\r\nInventory: 100,20,20,0,5,10,0,10,50,2,2,10,0,0,*\r\nDamage: 0,0,0,0,0,*\r\n"
				+ "Planets: ,*\r\nTeam: *\r\nThis line is for the screen.\r\n");
		bbs.expect("flu");
		Ship ship = bbs.ship();
		assertEquals("Dana Dee", ship.getCommanderName());
		assertEquals("Endeavour", ship.getShipName());
		assertEquals(new Location(4, 5, 100, 200), ship.getLocation());
		assertEquals(0.25, ship.getCurrentCourse().speed);
		assertEquals(180, ship.getCurrentCourse().heading);
		waitFor(() -> bbs.screenText(32, 60).contains("This line is for the screen."), "plain text on screen");
		String text = bbs.screenText(32, 60);
		assertFalse(text.contains("Inventory:") || text.contains("Nav:"), text);

		bbs.send("Neutron Flux............ 4000\r\n");
		bbs.expect("flu");
	}

	@Test
	void beaconMessagesAndHailsReachTheHailingWindow() throws Exception {
		bbs.send("***\r\nBeacon Message from Planet # 3\r\nKeep out!\r\n");
		waitFor(() -> bbs.screenText(24, 32).contains("Beacon Message from Planet # 3"), "beacon in hailing window");
		bbs.send("***\r\nHail from The Enterprise: Hello there\r\n");
		waitFor(() -> bbs.screenText(24, 32).contains("*** Hail from The Enterprise: Hello there"), "hail in hailing window");
		assertNotNull(bbs.ship().getLocation());
	}
}
