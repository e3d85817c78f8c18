package net.zalmelix.ui.screen.color;

/**
 * Cell attributes: BOLD shows the foreground in its bright colour, BLINKING blinks the character.
 */
public enum Attr {
	BOLD, BLINKING
}
