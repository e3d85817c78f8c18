/*
 * Takes the computer class named by the "XModem" config, which sums bytes into 8 bits, and checks
 * that its one-shot slow and fast methods and their byte-at-a-time update forms all give the sum
 * of 300 bytes masked to 0xFF. fastInit is called before the fast paths are used. Configs of 16
 * and 64 bits keep the carry: 0xFF + 0xFF = 0x1FE and 0xFF + 2 = 0x101.
 */
package net.zalmelix.util.crc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.zalmelix.util.crc.computer.ChecksumComputer;
import net.zalmelix.util.crc.config.ChecksumConfig;

public class ChecksumComputerTest {

	@Test
	void slowAndFastPathsAgreeAndKeepToTheMask() throws Exception {
		ChecksumConfig config = new ChecksumConfig("XModem", 8);
		ChecksumComputer computer = config.computer.getDeclaredConstructor().newInstance();
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
		long expected = 0;
		for (byte b : data) expected += b & 0xFF;
		expected &= 0xFF;

		computer.fastInit(config);
		long slowUpdated = config.initialValue;
		long fastUpdated = config.initialValue;
		for (byte b : data) {
			slowUpdated = computer.slowUpdate(config, slowUpdated, b);
			fastUpdated = computer.fastUpdate(config, fastUpdated, b);
		}
		assertEquals(expected, computer.slow(config, data));
		assertEquals(expected, computer.fast(config, data));
		assertEquals(expected, slowUpdated);
		assertEquals(expected, fastUpdated);
		assertEquals(0x1FE, computer.slow(new ChecksumConfig("sum16", 16), new byte[] { (byte) 0xFF, (byte) 0xFF }));
		assertEquals(0x101, computer.slow(new ChecksumConfig("sum64", 64), new byte[] { (byte) 0xFF, 2 }));
	}

}
