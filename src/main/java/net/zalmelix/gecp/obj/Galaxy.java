/*
 * Describes galaxy bounds in sectors and in coordinates scaled by `Location.SECTOR_SIZE`, plus a
 * wrap flag.
 */
package net.zalmelix.gecp.obj;

public class Galaxy {

	private int radius;
	private boolean wraps;

	public Galaxy() {
		radius = 32000;
		wraps = false;
	}

	public int getDiameter() { return 2 * radius; }
	public int getRadius() { return radius; }
	/**
	 * Sectors run from -radius to radius-1. For example, radius 10 gives -10..9, a diameter of 20.
	 */
	public int getMinSector() { return 0 - radius; }
	public int getMaxSector() { return (radius - 1); }
	public int getMinCoord() { return (int)(0.0 - (radius * Location.SECTOR_SIZE)); }
	public int getMaxCoord() { return (int)((radius * Location.SECTOR_SIZE) - 1.0); }
	public double getGalaxyMin() { return getMinCoord() / Location.SECTOR_SIZE; }
	public double getGalaxyMax() { return getMaxCoord() / Location.SECTOR_SIZE; }

	/**
	 * Clamps the radius to 10..32000, so 5 becomes 10 and 40000 becomes 32000.
	 */
	public void setRadius(int radius) { this.radius = Math.max(10, Math.min(32000, radius)); }
	public boolean getWraps() { return wraps; }
	public void setWraps(boolean wraps) { this.wraps = wraps; }
}
