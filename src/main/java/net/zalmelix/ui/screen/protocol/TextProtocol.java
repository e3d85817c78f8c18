package net.zalmelix.ui.screen.protocol;

/**
 * Interprets text given to JScreen.print, for example escape sequences, and draws it.
 */
public interface TextProtocol {

	void print(String text);
}
