package net.zalmelix.ui.screen.mode;

/**
 * Text screen sizes in character cells.
 */
public enum IBMScreenMode {

	VGA_80x60(80, 60);

	public final int columns;
	public final int rows;

	private IBMScreenMode(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
	}
}
