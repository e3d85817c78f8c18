/*
 * Holds program settings in a shared static `current` instance, starting from the constructor
 * defaults. `load` replaces that instance with what `ConfigTable` reads, and `save` writes it
 * back.
 */
package net.zalmelix.gecp.obj;

import net.zalmelix.gecp.db.config.ConfigTable;

public class Config {
	public boolean noise;
	public char scan_num;
	public byte delay;
	public int missile_flux;
	public char max_hops;
	public short hop_weight;
	public boolean usage;

	public static Config current = new Config();

	public Config() {
		this.noise = true;
		this.scan_num = 'E';
		this.delay = 50;
		this.missile_flux = 50000;
		this.max_hops = '3';
		this.hop_weight = 5;
		this.usage = false;
	}

	public static void load() {
		current = ConfigTable.readConfig();
	}

	public static void save() {
		ConfigTable.writeConfig(current);
	}
}
