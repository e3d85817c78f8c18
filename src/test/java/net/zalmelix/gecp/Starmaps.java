package net.zalmelix.gecp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * GE Starmap extracts as ImportMap reads them: three header lines, the registration record coded
 * with the master key, then the marker and the data records coded with the registration.
 */
public final class Starmaps {

	private Starmaps() {
	}

	public static byte[] file(String title, String regno, String... records) {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.writeBytes(("Galactic Empire Planet Extract File\r\n" + title + "\r\nVersion: 1.0\r\n").getBytes(StandardCharsets.US_ASCII));
		writeRecord(file, encode(regno, "10293847"));
		writeRecord(file, encode("MaRkEr", regno));
		for (String record : records) {
			writeRecord(file, encode(record, regno));
		}
		return file.toByteArray();
	}

	private static void writeRecord(ByteArrayOutputStream file, byte[] payload) {
		file.writeBytes("$$$".getBytes(StandardCharsets.US_ASCII));
		file.write(payload.length & 0xff);
		file.write(payload.length >> 8);
		file.writeBytes(payload);
	}

	/** The file's XOR coding, the same both ways. */
	public static byte[] encode(String text, String key) {
		byte[] buf = text.getBytes(StandardCharsets.US_ASCII);
		byte keymask = 121;
		for (char ch : key.toCharArray()) {
			keymask += (ch * ch) + ch;
		}
		for (int i = 0; i < buf.length; i++) {
			buf[i] ^= (keymask * (i + 7)) & 255;
		}
		return buf;
	}
}
