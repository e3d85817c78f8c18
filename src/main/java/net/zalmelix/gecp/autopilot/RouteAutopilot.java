/*
 * Drives a ship along a Route by running one inner autopilot per leg and moving on when that leg
 * reports arrival. The head waypoint stays in the deque while its leg runs and is removed only
 * when that leg ends. The current leg is built from that head, or from the final destination when
 * the deque is empty. On survey routes, entering a new sector that has planets pushes a sector
 * waypoint to the front and switches to a survey leg.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.GECP;
import net.zalmelix.gecp.autopilot.waypoint.PlanetWaypoint;
import net.zalmelix.gecp.autopilot.waypoint.SectorWaypoint;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint.Type;
import net.zalmelix.gecp.db.map.SectorTable;
import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Ship;

public class RouteAutopilot extends AbstractAutopilot {
	private final Route route;
	private Autopilot leg = null;
	/**
	 * Set when the route paused because a leg paused; the next navigate after resume restores
	 * speed.
	 */
	private boolean legPause = false;
	
	// Planet surveying options
	private Location currentSector;
	
	
	public RouteAutopilot(final Galaxy galaxy, final Ship ship, final Route route, final double maxSpeed) {
		// No name is stored, because getName reports the current leg's name.
		super(null, galaxy, ship, maxSpeed);

		this.route = route;
		leg = firstLeg();
	}
	
	private void enterSector(final Location sector) {
		if (!route.isSurvey()) return;
		
		if (Location.inSameSector(sector, currentSector)) {
			System.out.println("*** Same sector");
			return;
		}

		System.out.println("*** Enter sector: " + sector.getSectorX() + ", " + sector.getSectorY());
		final Byte planets = SectorTable.readSectorPlanetCount(GECP.bbs.id, sector);
		System.out.println("*** Planets: " + planets);
		
		// A missing count leaves currentSector unchanged, so the sector is looked up again on the
		// next call; a count of zero is recorded so that it is not.
		if (planets == null) {
			System.out.println("*** Planets is null");
			return;
		}
		
		System.out.println("*** Update current sector");
		currentSector = sector;
		if (planets < 1) {
			System.out.println("*** No planets in sector");
			return;
		}
		
		System.out.println("Surveying " + planets + " planets.");
		final Autopilot autopilot = new SurveySectorAutopilot(getGalaxy(), getShip(), sector, planets, getMaxSpeed());
		final Waypoint waypoint = new SectorWaypoint(new Location(sector.getSectorX(), sector.getSectorY()));
		
		// The survey waypoint becomes the head, so when the survey leg ends nextLeg removes it and
		// rebuilds the leg it interrupted.
		if (!route.waypoints.offerFirst(waypoint)) return;
		leg = autopilot;
	}
	
	private Autopilot firstLeg() {
		Waypoint waypoint = route.waypoints.peek();
		if (waypoint == null) {
			if (route.isPlanet()) {
				return new PlanetAutopilot(getGalaxy(), getShip(), route.getDestPlanet(), getMaxSpeed());
			} else {
				return new SectorAutopilot(getGalaxy(), getShip(), route.getDestSector(), getMaxSpeed());
			}
		}
		
		if (waypoint.is(Type.SECTOR)) {
			return new WaypointAutopilot(getGalaxy(), getShip(), waypoint.getArrivalLocation(), getMaxSpeed());
		}
		return new PlanetAutopilot(getGalaxy(), getShip(), ((PlanetWaypoint) waypoint).getPlanet(), getMaxSpeed());
	}
	
	private Autopilot nextLeg() {
		// Removes the finished leg's waypoint; null means the final-destination leg was running.
		Waypoint waypoint = route.waypoints.pollFirst();
		if (waypoint == null) return null;
		
		return firstLeg();
	}

	@Override
	public String getName() {
		return (leg != null ? leg.getName() : "Route");
	}
	
	@Override
	public Location getDestination() {
		return (leg == null ? null : leg.getDestination());
	}
	
	@Override
	public String getParam() {
		return (leg == null ? null : leg.getParam());
	}
	
	@Override
	public boolean navigate(boolean inWarp) {
		if (isPaused()) return false;
		if (leg == null) return true;
		
		final Ship ship = getShip();
		
		if (legPause) {
			ship.updateDesiredSpeed(getMaxSpeed());
			legPause = false;
		}
		enterSector(ship.getLocation());
		
		final boolean arrived = leg.navigate(inWarp);
		if (arrived) {
			Autopilot lastLeg = leg;
			
			// Advance to the next leg
			leg = nextLeg();
			if (leg != null) {
				// More legs to go; keep traveling.
				if (lastLeg.isPaused()) {
					// Previous leg was paused; pause until user resumes.
					pause();
					legPause = true;
					return false;
				}
				
				ship.updateDesiredSpeed(Math.max(0.30, getMaxSpeed()));
			} else {
				// Done with all legs; route complete.
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void skipWaypoint() {
		if (route.waypoints.size() > 0) {
			// Advance to the next leg
			leg = nextLeg();
			if (!isPaused()) {
				getShip().updateDesiredSpeed(getMaxSpeed());
			}
		}
	}
}
