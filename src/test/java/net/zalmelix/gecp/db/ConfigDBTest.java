/*
 * Saves preferences and macros through the config database and reads them back, checking that each
 * value survives the round trip. The database is initialised once before all tests, and the
 * preferences case initialises it again on the same database before loading.
 */
package net.zalmelix.gecp.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.zalmelix.gecp.db.config.ConfigDB;
import net.zalmelix.gecp.db.config.MacroTable;
import net.zalmelix.gecp.obj.Config;
import net.zalmelix.gecp.obj.Macro;
import net.zalmelix.gecp.obj.Macros;

/** Preferences (Alt-K,P) and macros (Alt-K,M) saved in the config DB and read back. */
public class ConfigDBTest {

	@BeforeAll
	static void init() throws Exception {
		ConfigDB.init();
	}

	@Test
	void preferencesSurviveASaveAndLoad() throws Exception {
		Config.current = new Config();
		Config.current.noise = false;
		Config.current.scan_num = '7';
		Config.current.delay = 12;
		Config.current.missile_flux = 42_000;
		Config.current.max_hops = '9';
		Config.current.hop_weight = 300;
		Config.current.usage = true;
		Config.save();
		// A fresh Config here means the asserts below can pass only if load reads the saved values
		// back from the database.
		Config.current = new Config();

		// a second start of the program runs init again on the existing database
		ConfigDB.init();
		Config.load();

		assertEquals(false, Config.current.noise);
		assertEquals('7', Config.current.scan_num);
		assertEquals(12, Config.current.delay);
		assertEquals(42_000, Config.current.missile_flux);
		assertEquals('9', Config.current.max_hops);
		assertEquals(300, Config.current.hop_weight);
		assertEquals(true, Config.current.usage);
	}

	@Test
	void macrosAreWrittenAndReadBack() {
		Macros macros = new Macros();
		// One key above the byte range and one low control code, so both kinds of key go through
		// the table.
		macros.setMacro(new Macro((char) 0x9001, "sca se^M"));
		macros.setMacro(new Macro((char) 3, "rot 90"));
		MacroTable.writeMacros(macros);
		// writing again replaces a key's macro instead of adding a row
		macros.setMacro(new Macro((char) 3, "rot 180"));
		MacroTable.writeMacros(macros);

		Map<Character, String> read = new HashMap<>();
		// Collected by key, so the checks do not depend on the order in which readMacros returns
		// its rows.
		for (Macro macro : MacroTable.readMacros().getMacros()) {
			read.put(macro.key, macro.macro);
		}
		assertEquals("sca se^M", read.get((char) 0x9001));
		assertEquals("rot 180", read.get((char) 3));
	}

}
