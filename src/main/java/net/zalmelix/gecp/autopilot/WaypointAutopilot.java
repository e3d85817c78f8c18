/*
 * Steers toward an intermediate waypoint and reports arrival as soon as the ship is in the
 * waypoint's sector, without slowing down.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Ship;

public class WaypointAutopilot extends AbstractAutopilot {
	private final Location waypoint;
	
	public WaypointAutopilot(final Galaxy galaxy, final Ship ship, final Location waypoint, final double maxSpeed) {
		super("Waypoint", galaxy, ship, maxSpeed);
		this.waypoint = waypoint;
	}
	
	@Override
	public Location getDestination() {
		return waypoint;
	}
	
	@Override
	public boolean navigate(boolean inWarp) {
		if (isPaused()) return false;
		
		Ship ship = getShip();
		if (inWarp) {
			ship.updateDesiredSpeed(0.3);
			// In warp it drops the desired speed to 0.3 and counts the leg as done.
			return true;
		}
		
		Location shipLoc = ship.getLocation();
		if (waypoint == null || shipLoc == null) return false;
		
		if (Location.inSameSector(shipLoc, waypoint)) {
			return true;
		}
		
		final Galaxy galaxy = getGalaxy();
		final int heading = (int) shipLoc.wrapHeading(waypoint, galaxy);

		// Only the heading is changed, so the ship keeps whatever speed was set and passes through
		// the waypoint.
		ship.updateDesiredHeading(heading);
		return false;
	}
}
