/*
 * Links a source wormhole planet to the closest wormhole planet near where the ship came out;
 * checkPlanet considers candidates only once destShipLoc is set.
 */
package net.zalmelix.gecp.obj;

public class Wormhole {
	
	public Planet srcPlanet = null;
	public Planet destPlanet = null;
	public Location destShipLoc = null;
	public byte destPlanetCount = 0;
	/**
	 * A search radius that shrinks to the best distance found, so only candidates closer than
	 * 0.025 are taken.
	 */
	private double distance = 0.025;

	public Wormhole(Planet src) {
		srcPlanet = src;
	}

	public void checkPlanet(Planet p) {
		// Candidates need full coordinates in destShipLoc's sector.
		if(p == null || !p.isWormhole() || destShipLoc == null || p.getLocation() == null || p.getLocation().sectorOnly || !Location.inSameSector(destShipLoc, p.getLocation()))
			return;
		double dist = destShipLoc.distance(p.getLocation());
		if(dist < distance) {
			distance = dist;
			destPlanet = p;
		}
	}
	
	public boolean isValid() {
		return srcPlanet != null && srcPlanet.getLocation() != null && !srcPlanet.getLocation().sectorOnly && destShipLoc != null;
	}
}
