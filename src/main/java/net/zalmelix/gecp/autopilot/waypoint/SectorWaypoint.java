/*
 * Turns a bare sector location into a SECTOR waypoint whose arrival and departure are the same
 * value, stored as given, including null.
 */
package net.zalmelix.gecp.autopilot.waypoint;

import net.zalmelix.gecp.obj.Location;

public class SectorWaypoint extends Waypoint {

    private final Location sector;

    public SectorWaypoint(Location sector) {
        super(Waypoint.Type.SECTOR);
        this.sector = sector;
    }

    @Override
    public Location getArrivalLocation() {
        return sector;
    }

    @Override
    public Location getDepartureLocation() {
        return sector;
    }

}
