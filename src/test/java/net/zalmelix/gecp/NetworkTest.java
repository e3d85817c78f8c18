package net.zalmelix.gecp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The receive queue, filled by one thread while another drains it, as the socket reader and the
 * client's loop do.
 */
class NetworkTest {

	@Test
	void everyReceivedCharacterIsReadOnceAndInOrderWhileTheReaderKeepsAdding() throws Exception {
		String text = "0123456789abcdefghijklmnopqrstuvwxyz\r\n";
		int rounds = 2_000;
		for (int connection = 0; connection < 100; connection++) {
			Network network = new Network();
			Thread reader = new Thread(() -> {
				for (int i = 0; i < rounds; i++) {
					network.debugAddTextToReceiveQueue(text);
				}
			});
			reader.start();
			int count = 0;
			while (count < rounds * text.length() && (reader.isAlive() || network.bufferCheck())) {
				if (network.bufferCheck()) {
					assertEquals(text.charAt(count % text.length()), network.read(), "character " + count);
					count++;
				}
			}
			reader.join();
			assertEquals(rounds * text.length(), count);
		}
	}
}
