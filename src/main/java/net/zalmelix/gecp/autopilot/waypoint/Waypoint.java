/*
 * Base for route points: each subclass fixes its Type once and reports an arrival and a departure
 * location, which may differ, as for wormholes.
 */
package net.zalmelix.gecp.autopilot.waypoint;

import net.zalmelix.gecp.obj.Location;

public abstract class Waypoint {

    public static enum Type {
        PLANET,
        SECTOR,
        WORMHOLE
    }

    public final Type type;

    public Waypoint(Type type) {
        this.type = type;
    }

    public boolean is(Type type) {
        return this.type == type;
    }

    public abstract Location getArrivalLocation();

    public abstract Location getDepartureLocation();

}
