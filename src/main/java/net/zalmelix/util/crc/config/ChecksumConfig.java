/*
 * Binds a name and bit width to ChecksumComputer, always with an initial value of 0.
 */
package net.zalmelix.util.crc.config;

import net.zalmelix.util.crc.computer.ChecksumComputer;

public class ChecksumConfig extends Config<ChecksumComputer, ChecksumConfig> {
	
	public ChecksumConfig(String name, int bits) {
		super(ChecksumComputer.class, name, bits, 0);
	}

}
