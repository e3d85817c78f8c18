/*
 * Describes a trip from an origin to either a sector location or a planet, through a deque of
 * waypoints that RouteAutopilot consumes from the front. Length adds up wrapped distances leg by
 * leg, jumping from each waypoint's arrival point to its departure point, and can add a weight per
 * wormhole. Hops counts the wormholes, and description and toString summarize the route.
 */
package net.zalmelix.gecp.autopilot;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import net.zalmelix.gecp.autopilot.waypoint.Waypoint;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint.Type;
import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;

public class Route {
	public final Deque<Waypoint> waypoints = new ArrayDeque<Waypoint>();
	private final Location origin;
	private final Location destSector;
	private final Planet destPlanet;
	private final boolean isSurvey;
	
	
	public Route(final Location origin, final Location dest) {
		this(origin, dest, false);
	}
	
	public Route(final Location origin, final Planet dest) {
		this(origin, dest, false);
	}
	
	public Route(final Location origin, final Location dest, final boolean isSurvey) {
		this.origin = origin;
		this.destSector = dest;
		this.destPlanet = null;
		this.isSurvey = isSurvey;
	}
	
	public Route(final Location origin, final Planet dest, final boolean isSurvey) {
		this.origin = origin;
		this.destSector = null;
		this.destPlanet = dest;
		this.isSurvey = isSurvey;
	}
	
	public void addWaypoint(final Waypoint waypoint) {
		waypoints.addLast(waypoint);
	}
	
	public boolean isPlanet() {
		return (destPlanet != null);
	}
	
	public boolean isSector() {
		return (destSector != null);
	}
	
	public boolean isSurvey() {
		return isSurvey;
	}
	
	public Location getDestSector() {
		return destSector;
	}
	
	public Planet getDestPlanet() {
		return destPlanet;
	}
	
	/**
	 * The constructors set only one of the two destinations; a planet destination resolves to the
	 * planet's current location.
	 */
	public Location getDestLocation() {
		if (isPlanet()) {
			return destPlanet.getLocation();
		}
		return destSector;
	}
	
	public double length(final Galaxy galaxy) {
		return length(galaxy, 0);
	}
	
	public double length(final Galaxy galaxy, final int weight) {
		return length(galaxy, origin, getDestLocation(), waypoints, weight);
	}
	
	public static double length(final Galaxy galaxy, Location origin, Location dest, Collection<Waypoint> waypoints, int weight) {
		double total = 0;
		
		for (Waypoint wp : waypoints) {
			// Each leg is measured to where a waypoint is entered, and the next leg starts where
			// it is left, so a wormhole jump adds no distance of its own.
			total += origin.wrapDistance(wp.getArrivalLocation(), galaxy);
			origin = wp.getDepartureLocation();
			if (wp.is(Type.WORMHOLE)) {
				// For example, origin to wormhole 5, exit to destination 3 and weight 10 give 18.
				total += weight;
			}
		}
		
		total += origin.wrapDistance(dest, galaxy);
		
		return total;
	}
	
	public int hops() {
		return hops(waypoints);
	}
	
	public static int hops(final Collection<Waypoint> waypoints) {
		int hops = 0;
		
		for (Waypoint wp : waypoints) {
			if (wp.is(Type.WORMHOLE)) {
				++hops;
			}
		}
		
		return hops;
	}
	
	public String description(final Galaxy galaxy) {
		return Route.description(galaxy, origin, getDestLocation(), waypoints);
	}
	
	public static String description(final Galaxy galaxy, final Location origin, final Location dest, final Collection<Waypoint> waypoints) {
		// Compares the straight wrapped distance with the unweighted route length, both rounded to
		// whole sectors.
		double direct = origin.wrapDistance(dest, galaxy);
		double length = length(galaxy, origin, dest, waypoints, 0);
		int hops = hops(waypoints);
		
		return String.format("Traveling %d sectors in %d sectors and %d hops.", (int) Math.round(direct), (int) Math.round(length), hops);
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		
		// Produces text such as origin, arrival -> departure, destination, with the arrow only for
		// wormholes.
		sb.append(origin);
		for (Waypoint wp : waypoints) {
			sb.append(", ").append(wp.getArrivalLocation());
			if (wp.is(Type.WORMHOLE)) {
				sb.append(" -> ").append(wp.getDepartureLocation());
			}
		}
		sb.append(", ").append(getDestLocation());
		
		return sb.toString();
	}
}
