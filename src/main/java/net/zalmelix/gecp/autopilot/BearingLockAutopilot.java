/*
 * Steers the ship so that the bearing it reports for its target stays at a fixed value, and leaves
 * speed alone except in warp.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Ship;

public class BearingLockAutopilot extends AbstractAutopilot {
	private final int bearing;
	
	public BearingLockAutopilot(final Galaxy galaxy, final Ship ship, int bearing, final double maxSpeed) {
		super("Bearing", galaxy, ship, maxSpeed);
		
		// Normalizes the bearing into the range (-180, 180]: 270 becomes -90, and -180 becomes
		// 180.
		while (bearing > 180) {
			bearing -= 360;
		}
		while (bearing <= -180) {
			bearing += 360;
		}
		this.bearing = bearing;
	}
	
	@Override
	public String getParam() {
		return String.valueOf(bearing);
	}
	
	@Override
	public boolean navigate(boolean inWarp) {
		if (isPaused()) return false;
		
		Ship ship = getShip();
		if (inWarp) {
			ship.updateDesiredSpeed(0.3);
			return true;
		}
		
		Integer target = ship.getTargetBearing();
		Course current = ship.getCurrentCourse();
		if (target != null && current != null) {
			// Turns by the gap between the reported and the locked bearing: heading 90, target 30
			// and lock 10 give 110.
			ship.updateDesiredHeading(current.heading + target - bearing);
		}
		
		// Outside warp a bearing lock never reports arrival.
		return false;
	}
}
