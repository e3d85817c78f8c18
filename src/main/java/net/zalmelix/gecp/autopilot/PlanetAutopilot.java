/*
 * Flies the ship to a planet or a wormhole and, for a planet, brings it to a stop in orbit. Each
 * call recomputes heading and distance with galaxy wrap-around and aims at the target, offset
 * sideways for planets. Speed is scaled down with distance. Once in orbit the autopilot pauses
 * itself and returns true, and RouteAutopilot checks that pause between legs.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Course;
import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;
import net.zalmelix.gecp.obj.Ship;

public class PlanetAutopilot extends AbstractAutopilot {
	/**
	 * Orbit entry starts inside MAX_ORBIT, and TARGET_ORBIT is the tangent radius aimed for on
	 * approach.
	 */
	private static final double MAX_ORBIT = 0.025;
	private static final double TARGET_ORBIT = 0.020;
	private final Planet planet;
	
	public PlanetAutopilot(final Galaxy galaxy, final Ship ship, final Planet planet, final double maxSpeed) {
		super(planet.isPlanet() ? "Planet" : "Wormhole", galaxy, ship, maxSpeed);
		this.planet = planet;
	}
	
	@Override
	public Location getDestination() {
		return planet.getLocation();
	}
	
	@Override
	public String getParam() {
		if (planet.num < 0) return "?";
		return String.valueOf(planet.num);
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
		Location planetLoc  = planet.getLocation();
		if (planetLoc == null || shipLoc == null) return false;
		
		Course current = ship.getCurrentCourse();
		Course desired = ship.getDesiredCourse();
		if (current == null || desired == null) return false;
		
		final Galaxy galaxy = getGalaxy();
		double heading = shipLoc.wrapHeading(planetLoc, galaxy);
		double distance = shipLoc.wrapDistance(planetLoc, galaxy);
		
		if (planet.isPlanet()) {
			if (distance < MAX_ORBIT) {
				if (current.speed < 1.0) {
					if ((current.speed > 0) || (desired.speed > 0)) {
						// orbiting, but still going too fast; slow down
						ship.updateDesiredSpeed(0.0);
						ship.orbit(planet.num);
						return false;
					}
					
					// go into orbit
					ship.setDesiredCourse(0.0, ((int)heading) + 180);
					ship.orbit(planet.num);
					pause();
					return true;
					
				} else if (distance < TARGET_ORBIT) {
					// EMERGENCY BRAKES; wait till we slow down
					return false;
				}
			}
			
			// Aims along a tangent to a circle of radius TARGET_ORBIT. Distance is at least
			// TARGET_ORBIT here, so the asin argument stays at most 1; at distance 0.04 the offset
			// is asin(0.5), which is 30 degrees.
			heading += Math.toDegrees(Math.asin(TARGET_ORBIT / distance));
		}
		
		double maxSpeed;
		int multiplier = 10;
		double minSpeed = (planet.isWormhole() ? 0.33 : 0.50);
		// Distance 0.04 gives 0.4, which is raised to the 0.50 floor for a planet and stays 0.4
		// for a wormhole (floor 0.33), always capped by the max speed.
		maxSpeed = Math.min(getMaxSpeed(), Math.max(minSpeed, distance * multiplier));
		// Above 1 the speed rounds to a whole number (2.37 becomes 2), and below it to two
		// decimals (0.873 becomes 0.87).
		maxSpeed = (maxSpeed > 1 ? Math.round(maxSpeed) : Math.round(maxSpeed * 100) / 100.0);
		
		if (desired.speed > maxSpeed) {
			// adjust course based on new speed
			ship.setDesiredCourse(maxSpeed, (int) heading);
		} else {
			// don't kill speed; instantly update heading
			ship.updateDesiredHeading((int) heading);
		}
		
		return false;
	}
}
