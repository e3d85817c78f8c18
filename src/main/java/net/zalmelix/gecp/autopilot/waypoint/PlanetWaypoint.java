/*
 * Wraps a planet as a waypoint whose type is fixed when it is built: WORMHOLE for a wormhole
 * planet and PLANET for any other. Arrival is the planet's own location. Departure is the wormhole
 * destination for WORMHOLE waypoints, so such a route arrives at one place and leaves from
 * another.
 */
package net.zalmelix.gecp.autopilot.waypoint;

import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;

public class PlanetWaypoint extends Waypoint {

    private final Planet planet;

    public PlanetWaypoint(Planet planet) throws IllegalArgumentException {
        super(getWaypointType(planet));
        this.planet = planet;
    }

    /**
     * @return the planet
     */
    public Planet getPlanet() {
        return planet;
    }

    @Override
    public Location getArrivalLocation() {
        return planet.getLocation();
    }

    @Override
    public Location getDepartureLocation() {
        if(type == Waypoint.Type.WORMHOLE) {
            return planet.getWormDest();
        } else {
            return planet.getLocation();
        }
    }

    /**
     * Runs before super, so a null planet or a wormhole with no destination is refused before any
     * field is set; getDepartureLocation can then return getWormDest without a null check.
     */
    private static Waypoint.Type getWaypointType(Planet planet)
            throws IllegalArgumentException {
        if(planet == null) {
            throw new IllegalArgumentException("Planet cannot be null.");
        } else if(planet.isWormhole()) {
            if(planet.getWormDest() == null) {
                throw new IllegalArgumentException(
                        "Waypoint wormhole must have a destination.");
            }
            return Waypoint.Type.WORMHOLE;
        } else {
            return Waypoint.Type.PLANET;
        }
    }

}
