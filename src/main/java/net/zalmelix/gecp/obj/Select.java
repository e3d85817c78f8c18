/*
 * Keeps the current mine delay, hop limit, target ship and phaser spread, and shows each one on
 * the dashboard. The constructor pushes the defaults and every setter redisplays after storing.
 */
package net.zalmelix.gecp.obj;

import net.zalmelix.gecp.ui.DashboardWindow;

public class Select {

	private byte delay = 50;
	private char maxHops = '3';
	private char spread = '1';
	private char target = ' ';
	private final DashboardWindow dashWin;



	public Select(DashboardWindow dashWin) {
		this.dashWin = dashWin;
		dashWin.displayMineDelay(delay);
		dashWin.displayMaxHops(maxHops);
		dashWin.displayTargetShip(target);
		dashWin.displaySpread(spread);
	}



	public byte getMineDelay() {
		return delay;
	}



	/**
	 * A null delay keeps the old value but still redisplays it.
	 */
	public void setMineDelay(Byte delay) {
		if (delay != null) { this.delay = delay; }
		dashWin.displayMineDelay(this.delay);
	}



	/**
	 * maxHops is kept as a digit character; subtracting 48 ('0') turns '3' into 3.
	 */
	public byte getMaxHops() {
		return (byte) (maxHops - 48);
	}



	public void setMaxHops(char hops) {
		maxHops = hops;
		dashWin.displayMaxHops(maxHops);
	}



	public char getTargetShip() {
		return target;
	}



	public boolean isTargetShip(char ship) {
		return target == ship;
	}



	public void targetShip(char ship) {
		target = ship;
		dashWin.displayTargetShip(target);
	}



	public char getPhaserSpread() {
		return spread;
	}



	public void setPhaserSpread(char spread) {
		this.spread = spread;
		dashWin.displaySpread(spread);
	}
}
