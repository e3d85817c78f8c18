package net.zalmelix.util.crc.computer;

import net.zalmelix.util.crc.config.ChecksumConfig;

/**
 * An additive checksum: the sum of the bytes, masked to the config's bits. It needs no table, so
 * the fast methods give the same sums as the slow ones.
 */
public class ChecksumComputer implements Computer<ChecksumConfig, ChecksumComputer> {

	@Override
	public long slow(ChecksumConfig config, byte[] data) {
		long sum = config.initialValue;
		for (byte b : data) {
			sum = slowUpdate(config, sum, b);
		}
		return sum;
	}

	@Override
	public long slowUpdate(ChecksumConfig config, Long crc, byte b) {
		long sum = crc == null ? config.initialValue : crc;
		return (sum + (b & 0xFF)) & config.mask;
	}

	@Override
	public void fastInit(ChecksumConfig config) {
	}

	@Override
	public long fast(ChecksumConfig config, byte[] data) {
		return slow(config, data);
	}

	@Override
	public long fastUpdate(ChecksumConfig config, Long crc, byte b) {
		return slowUpdate(config, crc, b);
	}

}
