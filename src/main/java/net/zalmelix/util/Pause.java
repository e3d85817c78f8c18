package net.zalmelix.util;

/**
 * Sleeps the calling thread. An interrupt ends the pause early and is kept on the thread.
 */
public class Pause {

	public static void second(int seconds) {
		milli(seconds * 1_000);
	}

	public static void milli(int millis) {
		micro(millis * 1_000);
	}

	public static void micro(int micros) {
		try {
			Thread.sleep(micros / 1_000, (micros % 1_000) * 1_000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
