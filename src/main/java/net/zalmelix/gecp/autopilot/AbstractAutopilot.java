/*
 * Holds the state every concrete autopilot shares: a display name, the galaxy used for wrap-around
 * distance and heading, the controlled ship, a speed cap and a pause flag. Subclasses read these
 * through the protected getters. Pausing only sets the flag, while resuming also restores the
 * ship's desired speed to the cap.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Ship;

public abstract class AbstractAutopilot implements Autopilot {
	private final String name;
	private final Galaxy galaxy;
	private final Ship ship;
	private final double maxSpeed;
	private boolean isPaused = false;
	
	protected AbstractAutopilot(final String name, final Galaxy galaxy, final Ship ship, final double maxSpeed) {
		this.name = name;
		this.galaxy = galaxy;
		this.ship = ship;
		this.maxSpeed = maxSpeed;
	}
	
	protected Galaxy getGalaxy() {
		return galaxy;
	}
	
	protected Ship getShip() {
		return ship;
	}
	
	protected double getMaxSpeed() {
		return maxSpeed;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public boolean isPaused() {
		return isPaused;
	}
	
	@Override
	public void pause() {
		isPaused = true;
	}
	
	@Override
	public void resume() {
		isPaused = false;
		ship.updateDesiredSpeed(maxSpeed);
	}
}
