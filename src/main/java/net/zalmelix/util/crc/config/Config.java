package net.zalmelix.util.crc.config;

import net.zalmelix.util.crc.computer.Computer;

public abstract class Config<U extends Computer<T, U>, T extends Config<U, T>> {
	
	public final Class<U> computer;
	public final String name;
	public final int bits;
	public final int bytes;
	public final long mask;
	public final long initialValue;
	
	protected Config(Class<U> computer, String name, int bits, long initialValue) {
		this.computer = computer;
		this.name = name;
		this.bits = bits;
		// Counts whole bytes only, so 12 bits gives 1.
		this.bytes = bits / 8;
		// Sets the low bits, so 16 bits gives 0xFFFF and 64 bits all of them.
		this.mask = bits < 64 ? (1L << bits) - 1 : -1L;
		this.initialValue = initialValue;
	}

}
