package net.zalmelix.gecp;

import static net.zalmelix.gecp.LoopbackBbs.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;

import net.zalmelix.gecp.obj.Config;
import net.zalmelix.gecp.obj.Ship;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The hot keys of the Combat, Reports and Scanners help pages send their game commands to a
 * loopback BBS, with the follow-ups the Combat page describes.
 */
class GECPHotKeyTest {

	private static final String OWN_SHIP = "*     2    -3   2500   7500      0      0     90   0.50   3 Frigate\r\n";
	/** Ship A at bearing 45, the target once Alt-K,T,A has locked it. */
	private static final String TARGET = "A     2    -3   4000   7500   1500     45     45   0.30   7 Destroyer\r\n";

	private static LoopbackBbs bbs;

	@BeforeAll
	static void start() throws Exception {
		bbs = new LoopbackBbs();
		bbs.board();
	}

	@AfterAll
	static void stop() throws Exception {
		bbs.close();
	}

	/** Every case starts in sector 2,-3, outside the Neutral Zone, shields down, not cloaked. */
	@BeforeEach
	void inSector() throws Exception {
		bbs.clear();
		bbs.send(OWN_SHIP + "Shields are now down, Sir!\r\nCloaking device is now off, Sir!\r\n");
		Ship ship = bbs.ship();
		waitFor(() -> ship.getLocation() != null && ship.getLocation().getSectorX() == 2
				&& !ship.status.isShielded() && !ship.status.isCloaked(), "ship in sector 2,-3");
	}

	@Test
	void weaponKeysFireAtTheTargetAndRaiseTheShields() throws Exception {
		bbs.alt('k');
		bbs.type("ta");
		bbs.expect("lock A");

		bbs.alt('h'); // hyperphaser: fires when the target's bearing comes in
		bbs.expect("data qazwsx scan");
		bbs.send(OWN_SHIP + TARGET);
		bbs.expect("pha 45");
		bbs.alt('p');
		bbs.expect("data qazwsx scan");
		bbs.send(OWN_SHIP + TARGET);
		bbs.expect("pha 45 1", "shi up");
		bbs.send("Phasers fired at 100 percent power - focus 1\r\n");
		bbs.expect("shi up");

		String missile = "mis " + Config.current.missile_flux;
		bbs.alt('m'); // scans the target first, then fires
		bbs.expect("sca lock");
		bbs.send("Scanning The Enterprise\r\n");
		bbs.expect(missile, missile, missile, "shi up");
		bbs.send("Missile fired sir!\r\n");
		bbs.expect("shi up");

		bbs.alt('t');
		bbs.expect("tor", "tor", "tor", "shi up");
		bbs.send("Torpedoes fired sir!\r\n");
		bbs.expect("shi up");
		bbs.alt('n');
		bbs.expect("min " + Config.current.delay);
	}

	@Test
	void defenseKeysSendTheirCommands() throws Exception {
		Ship ship = bbs.ship();
		bbs.alt('s');
		bbs.expect("shi up");
		bbs.send("Shields are now up, Sir!\r\n");
		waitFor(() -> ship.status.isShielded(), "shields up");
		bbs.alt('s');
		bbs.expect("shi down");
		bbs.alt('c');
		bbs.expect("clo on");
		bbs.send("Cloaking device is now on, Sir!\r\n");
		waitFor(() -> ship.status.isCloaked(), "cloaked");
		bbs.alt('c');
		bbs.expect("clo off");
		bbs.send("Cloaking device is now off, Sir!\r\n");
		waitFor(() -> !ship.status.isCloaked(), "uncloaked");

		bbs.alt('d');
		bbs.expect("dec", "dec", "dec", "");
		bbs.alt('j');
		bbs.expect("jam");
		bbs.alt('z');
		bbs.expect("zip");
		bbs.alt('f');
		bbs.expect("flu");
	}

	@Test
	void commandsReengageTheCloakWhenCloaked() throws Exception {
		bbs.send("Cloaking device is now on, Sir!\r\n");
		waitFor(() -> bbs.ship().status.isCloaked(), "cloaked");
		bbs.alt('d');
		bbs.expect("clo off", "dec", "dec", "dec", "clo on");
		bbs.alt('j');
		bbs.expect("clo off", "jam", "clo on");
		bbs.alt('n');
		bbs.expect("clo off", "min " + Config.current.delay, "clo on");
		bbs.alt('t');
		bbs.expect("clo off", "tor", "tor", "tor", "shi up", "clo on");
		bbs.alt('z');
		bbs.expect("clo off", "zip", "clo on");
		String missile = "mis " + Config.current.missile_flux;
		bbs.alt('m');
		bbs.expect("sca lock");
		bbs.send("Scanning The Enterprise\r\n");
		bbs.expect("clo off", missile, missile, missile, "shi up", "clo on");
	}

	@Test
	void weaponsAreDisabledInTheNeutralZone() throws Exception {
		Ship ship = bbs.ship();
		bbs.send("*     0     0   5000   5000      0      0     90   0.50   3 Frigate\r\n");
		waitFor(() -> ship.getLocation().inNeutralZone(), "in the Neutral Zone");
		bbs.alt('t');
		bbs.alt('j');
		bbs.alt('n');
		bbs.alt('m');
		bbs.alt('h');
		bbs.alt('p');
		bbs.alt('f');
		bbs.expect("flu");
		assertFalse(ship.status.isMissileArmed() || ship.status.isPhaserArmed());
	}

	@Test
	void reportKeysAskForTheirReports() throws Exception {
		for (String report : new String[] { "acc", "inv", "nav", "sys" }) {
			bbs.alt('r');
			bbs.type(report.substring(0, 1));
			bbs.expect("rep " + report);
		}
	}

	@Test
	void scannerKeysScanPlanetsShipsAndAreas() throws Exception {
		bbs.ctrl('1');
		bbs.expect("sca pl 1");
		bbs.ctrl('9');
		bbs.expect("sca pl 9");
		bbs.send(GECPGameTrackingTest.SECTOR);
		bbs.expect("sca pl 1", "sca pl 2");
		bbs.ctrl('0'); // every known planet of the sector
		bbs.expect("sca pl 1", "sca pl 2");

		bbs.ctrl('\u0001');
		bbs.expect("sca sh A");
		bbs.ctrl('\u001a');
		bbs.expect("sca sh Z");
		bbs.alt('l');
		bbs.expect("sca lock");
		bbs.alt('u');
		for (char letter = 'A'; letter <= Config.current.scan_num; letter++) {
			bbs.expect("sca sh " + letter);
		}

		bbs.alt('1');
		bbs.expect("sca ra 1");
		bbs.alt('0');
		bbs.expect("sca se");
		bbs.alt('-');
		bbs.expect("sca lo");
		bbs.alt('9');
		bbs.expect("sca ra 9");
	}
}
