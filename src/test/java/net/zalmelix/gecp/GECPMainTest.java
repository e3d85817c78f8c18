/*
 * Runs GECP.main with the arguments a user would give, captures what it prints, and checks that
 * text and the databases it reads or writes. The report tests fill BBSTable, SectorTable and
 * PlanetTable directly before asking for BBSList and MapStats. The import tests write GE Starmap
 * files into a per-test temporary directory and then count what was stored. run swaps System.out
 * for a buffer around each call, and assertLine matches whole output lines whatever their column
 * padding.
 */
package net.zalmelix.gecp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.config.ConfigDB;
import net.zalmelix.gecp.db.map.MapDB;
import net.zalmelix.gecp.db.map.PlanetTable;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line modes of GECP.main, run as a user runs them, against the databases under
 * target/home.
 */
class GECPMainTest {

	@TempDir
	Path dir;

	@Test
	void helpListsEveryMode() throws Exception {
		String out = run("Help");
		for (String mode : new String[] { "GECP.jar\n", "Help", "BBSList", "MapStats", "ViewMap <bbs id>", "ImportMap <bbs id> <path to file>" }) {
			// Carriage returns are dropped so the check holds with either line ending.
			assertTrue(out.replace("\r", "").contains(mode), mode + " in\n" + out);
		}
	}

	@Test
	void bbsListAndMapStatsPrintWhatTheDatabasesHold() throws Exception {
		ConfigDB.init();
		MapDB.init();
		BBS bbs = BBSTable.readOrCreateBBS("stats.example", 2323);
		bbs.galaxy.setRadius(50);
		bbs.galaxy.setWraps(true);
		BBSTable.updateBBS(bbs);
		BBS reported = BBSTable.readOrCreateBBS("reported.example", 23);
		reported.setReported();
		BBSTable.updateBBS(reported);

		SectorTable.writeSector(bbs.id, new Location(1, 2), (byte) 3);
		SectorTable.writeSector(bbs.id, new Location(-4, 5), (byte) 0);
		// Two planets share a commander and one has none, which the MapStats line below expects as
		// 3 planets but only 1 owner.
		String[] commanders = { "Dread", "Dread", null };
		for (int i = 0; i < commanders.length; i++) {
			Planet planet = new Planet(Planet.Type.Planet, (byte) (i + 1));
			planet.setLocation(new Location(1.1 + i / 10.0, 2.5));
			planet.setCommander(commanders[i]);
			PlanetTable.writePlanet(bbs.id, planet);
		}
		// The wormhole is expected in the Wormholes column, not among the 3 planets.
		Planet worm = new Planet(Planet.Type.Wormhole, (byte) -1);
		worm.setLocation(new Location(1.9, 2.9));
		worm.setWormDest(new Location(-3.5, 5.5));
		PlanetTable.writePlanet(bbs.id, worm);

		String out = run("BBSList");
		assertLine(out, bbs.id + " stats.example 2323 50 Yes never");
		// The radius is matched as any number because this BBS keeps the radius it was created
		// with; the report time is matched on its first 16 characters plus any further non-space
		// text.
		assertLine(out, reported.id + " reported.example 23 \\d+ No " + Pattern.quote(reported.getReported().toString().substring(0, 16)) + "\\S*");

		out = run("MapStats");
		assertLine(out, "ID Host Port Sectors Planets Owners Wormholes");
		assertLine(out, bbs.id + " stats.example 2323 2 3 1 1");
	}

	@Test
	void importMapStoresTheFileAndRefusesAnotherRegistration() throws Exception {
		ConfigDB.init();
		BBS bbs = BBSTable.readOrCreateBBS("import.example", 2300);
		// The last WORM record lies in sector 6,6, which has no SECTOR record, yet the import is
		// expected to count 2 sectors and 2 wormholes.
		Path first = starmap("REG12345", "SECTOR|3|4|2|*", "SECTOR|5|-6|0|*", "PLANET|3|4|3.25|4.5|1|*",
				"PLANET|3|4|3.75|4.5|2|*", "WORM|3|4|3.5|4.9|||5.5|-5.5|*", "WORM|6|6|6.5|6.5|||3.5|4.9|*"); // no SECTOR 6|6

		String out = run("ImportMap", Long.toString(bbs.id), first.toString());
		assertTrue(out.contains("Sectors: 2, Planets: 2, Wormholes: 2"), out);
		assertTrue(out.contains("GE Starmap import completed for BBS " + bbs.id), out);
		assertEquals(2, SectorTable.countBBSSectors(bbs.id));
		assertEquals(2, PlanetTable.countBBSPlanets(bbs.id));
		assertEquals(2, PlanetTable.countBBSWormholes(bbs.id));
		assertEquals(hex(Starmaps.encode("REG12345", "10293847")), BBSTable.readBBS(bbs.id).getKey().toLowerCase());

		// A file with a different registration must be refused and leave the counts from the first
		// import unchanged.
		Path second = starmap("REG99999", "SECTOR|7|7|1|*", "PLANET|7|7|7.5|7.5|1|*");
		out = run("ImportMap", Long.toString(bbs.id), second.toString());
		assertTrue(out.contains("BBS key for GE Starmap doesn't match previous import for this BBS."), out);
		assertEquals(2, SectorTable.countBBSSectors(bbs.id));
		assertEquals(2, PlanetTable.countBBSPlanets(bbs.id));
	}

	@Test
	void unknownBbsOrMissingArgumentsPrintAMessage() throws Exception {
		String missing = "BBS ID 987654 does not exist in database.";
		assertTrue(run("ViewMap", "987654").contains(missing));
		assertTrue(run("ImportMap", "987654", starmap("REG1", "SECTOR|1|1|0|*").toString()).contains(missing));
		ConfigDB.init();
		// Neither mode may create the unknown BBS as a side effect.
		assertNull(BBSTable.readBBS(987654));

		assertTrue(run("ViewMap").contains("Usage: java -jar GECP.jar ViewMap <bbs id>"));
		assertTrue(run("ImportMap", "1").contains("Usage: java -jar GECP.jar ImportMap <bbs id> <path to file>"));
		// A non-numeric id also gets the usage text.
		assertTrue(run("ImportMap", "one", "x").contains("Usage:"));
		assertTrue(run("Play").contains("Unknown option Play."));
	}

	/** Runs GECP.main and returns what it printed. */
	private static String run(String... args) throws Exception {
		// The old stream is restored in finally, so a main that throws does not leave later output
		// going to the buffer; the buffer is written and decoded as UTF-8.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			GECP.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/** Asserts a line whose whitespace-separated fields match the given ones. */
	private static void assertLine(String out, String fields) {
		// Each space in fields becomes one or more whitespace characters and the line must hold
		// nothing else, so right-aligned columns still match; fields may carry regex pieces such
		// as a digit class.
		String regex = "(?m)^\\s*" + fields.replace(" ", "\\s+") + "\\s*$";
		assertTrue(Pattern.compile(regex).matcher(out).find(), fields + " in\n" + out);
	}

	/** Writes a GE Starmap extract: header, registration and marker records, then the data records. */
	private Path starmap(String regno, String... records) throws Exception {
		Path path = Files.createTempFile(dir, "starmap", ".gem");
		Files.write(path, Starmaps.file("Test galaxy", regno, records));
		return path;
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking gives the unsigned value, so each byte prints as exactly two digits, -1 as
			// ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
