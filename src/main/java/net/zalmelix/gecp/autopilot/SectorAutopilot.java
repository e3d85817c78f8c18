/*
 * Flies the ship to a sector and counts arrival only once the ship has stopped inside it. Outside
 * the sector it heads there with speed scaled down by distance. Inside it keeps commanding a stop
 * until the ship's current speed reads zero.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Ship;

public class SectorAutopilot extends AbstractAutopilot {
	private final Location sector;
	private boolean arriving = false;
	
	public SectorAutopilot(final Galaxy galaxy, final Ship ship, final Location sector, final double maxSpeed) {
		super("Sector", galaxy, ship, maxSpeed);
		// Keeps only the sector coordinates of the given location.
		this.sector = new Location(sector.getSectorX(), sector.getSectorY());
	}
	
	@Override
	public Location getDestination() {
		return sector;
	}
	
	@Override
	public boolean navigate(boolean inWarp) {
		if (isPaused()) return false;
		
		Ship ship = getShip();
		if (inWarp) {
			ship.updateDesiredSpeed(0.3);
			return true;
		}
		
		Location shipLoc = ship.getLocation();
		if (sector == null || shipLoc == null) return false;
		
		if (Location.inSameSector(shipLoc, sector)) {
			Course current = ship.getCurrentCourse();
			if (current != null && current.speed == 0) {
				// we have arrived!
				return true;
			}
			
			// Send one last STOP while in the same sector
			arriving = true;
			ship.updateDesiredSpeed(0);
			return false;
		}
		
		final Galaxy galaxy = getGalaxy();
		
		final int heading = (int) shipLoc.wrapHeading(sector, galaxy);
		
		final double distance = shipLoc.wrapDistance(sector, galaxy);
		
		final double maxSpeed;
		int multiplier = 10;
		double minSpeed = 0.50;
		// Distance 0.03 gives 0.3, which is raised to the 0.50 floor; distance 0.2 gives 2 if the
		// cap allows it.
		maxSpeed = Math.min(getMaxSpeed(), Math.max(minSpeed, distance * multiplier));
		
		Course course = ship.getDesiredCourse();
		if (course == null) return false;
		double speed = (maxSpeed > 1.0 ? Math.round(maxSpeed) : Math.round(maxSpeed * 100) / 100.0);
		if (course.speed > speed) {
			ship.setDesiredCourse(speed, heading);
		} else if (arriving && course.speed == 0 && !Location.inSameSector(shipLoc, sector)) {
			arriving = false;
			// stopped after leaving the sector; set speed and heading again
			ship.setDesiredCourse(speed, heading);
		} else {
			// only update the heading
			ship.updateDesiredHeading(heading);
		}
		return false;
	}
}
