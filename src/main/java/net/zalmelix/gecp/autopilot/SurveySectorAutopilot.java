/*
 * Surveys a sector by first running a sector autopilot until the ship has stopped there, then
 * sending one scan command per planet, numbered from 1. Arrival is remembered, so later calls skip
 * navigation, go straight to the scans and return true.
 */
package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Galaxy;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Ship;

public class SurveySectorAutopilot extends AbstractAutopilot {
	private final Autopilot sectorAutopilot;
	private final int planets;
	private boolean arrived = false;
	
	public SurveySectorAutopilot(final Galaxy galaxy, final Ship ship, final Location sector, final int planets, final double maxSpeed) {
		super("Survey", galaxy, ship, maxSpeed);
		sectorAutopilot = new SectorAutopilot(galaxy, ship, sector, maxSpeed);
		this.planets = planets;
	}
	
	@Override
	public String getName() {
		return "Survey";
	}
	
	@Override
	public Location getDestination() {
		return sectorAutopilot.getDestination();
	}
	
	@Override
	public String getParam() {
		return String.valueOf(planets);
	}
	
	@Override
	public boolean navigate(final boolean inWarp) {
		if (!arrived) {
			arrived = sectorAutopilot.navigate(inWarp);
		}
		if (!arrived) return false;
		
		// A planet count of 3 sends sca pl 1, sca pl 2 and sca pl 3.
		for (int i = 0; i < planets; ++i) {
			getShip().transmit("sca pl " + (i + 1));
		}
		
		return true;
	}
}
