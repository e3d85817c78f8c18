/*
 * Represents a galaxy point as two doubles in sector units: the integer part is the sector and the
 * fraction is the position inside it, in steps of 1/SECTOR_SIZE. The public constructors validate
 * the sector range and snap values onto that 0.0001 grid. A sectorOnly point is known only to
 * sector precision and sits at the sector's centre. createLocation uses intersection to turn a
 * sector report, a previous point and a heading into the point where the old course enters that
 * sector. getClosestLocation supplies the wrapped image of a destination that wrapDistance and
 * wrapHeading measure against.
 */
package net.zalmelix.gecp.obj;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class Location {

	private static final int MAX_GALAXY_RADIUS = 32000;
	public static final double SECTOR_SIZE = 10000.0;

	/**
	 * Built by the (int, int) constructor, so it is sector-only at (0.5, 0.5) and, by equals,
	 * differs from NEUTRAL_ZONE_CENTER at the same point.
	 */
	public static final Location NEUTRAL_ZONE = new Location(0, 0);
	public static final Location NEUTRAL_ZONE_CENTER = new Location(0, 0, 5000, 5000);

	private final double x, y;
	public final boolean sectorOnly;



	/**
	 * Goes through the double constructor, so the copy is re-validated, snapped to the grid and
	 * always has sectorOnly false, even when loc was sector-only.
	 */
	public Location(Location loc) throws IllegalArgumentException {
		this(loc.x, loc.y);
	}



	/**
	 * Splits each value into sector (floor) and in-sector coordinate, then rebuilds it, which
	 * snaps it to the grid: x = 3.99996 gives sector 3 and coordinate 9999 after the cap, so x
	 * becomes 3.9999 and stays in sector 3.
	 */
	@SuppressWarnings("cast")
	public Location(double x, double y) throws IllegalArgumentException {
		if (x < -MAX_GALAXY_RADIUS || x >= MAX_GALAXY_RADIUS || y < -MAX_GALAXY_RADIUS || y >= MAX_GALAXY_RADIUS) {
			throw new IllegalArgumentException("Coordinates must be between -" + MAX_GALAXY_RADIUS + " and " + MAX_GALAXY_RADIUS);
		}
		int xsect = getSector(x);
		int xcoord = getCoord(x);
		int ysect = getSector(y);
		int ycoord = getCoord(y);
		this.x = xsect + xcoord / SECTOR_SIZE;
		this.y = ysect + ycoord / SECTOR_SIZE;
		sectorOnly = false;
	}



	/**
	 * Rounding the sum before dividing removes floating error: sector 3 with coordinate 2500 gives
	 * 32500/10000 = 3.25, and sector -2 with 2500 gives -1.75, so coordinates count upward in
	 * negative sectors too.
	 */
	public Location(int xsect, int ysect, int xcoord, int ycoord) throws IllegalArgumentException {
		if (xsect < -MAX_GALAXY_RADIUS || xsect >= MAX_GALAXY_RADIUS || ysect < -MAX_GALAXY_RADIUS || ysect > MAX_GALAXY_RADIUS-1) {
			throw new IllegalArgumentException("Sector numbers must be from -" + MAX_GALAXY_RADIUS + " to " + (MAX_GALAXY_RADIUS-1));
		}
		if (xcoord < 0 || xcoord >= SECTOR_SIZE || ycoord < 0 || ycoord >= SECTOR_SIZE) {
			throw new IllegalArgumentException("Sector coordinates must be from 0 to " + (SECTOR_SIZE-1));
		}
		/* rounding error adjustment */
		x = Math.round((xsect * SECTOR_SIZE) + xcoord) / SECTOR_SIZE;
		y = Math.round((ysect * SECTOR_SIZE) + ycoord) / SECTOR_SIZE;
		sectorOnly = false;
	}



	public Location(String xsect, String ysect, String xcoord, String ycoord) throws NumberFormatException, IllegalArgumentException {
		this(Integer.parseInt(xsect), Integer.parseInt(ysect), Integer.parseInt(xcoord), Integer.parseInt(ycoord));
	}



	/**
	 * Unchecked, for points that may lie outside the galaxy: a copy across the wrap seam, or the
	 * far end of a ray.
	 */
	private Location(double x, double y, boolean sectorOnly) {
		this.x = x;
		this.y = y;
		this.sectorOnly = sectorOnly;
	}



	/**
	 * Places a sector-only point at the sector's centre: sector 3 gives (30000 + 5000)/10000 =
	 * 3.5.
	 */
	public Location(int xsect, int ysect) throws IllegalArgumentException {
		if (xsect < -MAX_GALAXY_RADIUS || xsect >= MAX_GALAXY_RADIUS || ysect < -MAX_GALAXY_RADIUS || ysect > MAX_GALAXY_RADIUS-1) {
			throw new IllegalArgumentException("Sector numbers must be from -" + MAX_GALAXY_RADIUS + " to " + (MAX_GALAXY_RADIUS-1));
		}
		/* rounding error adjustment */
		x = Math.round(xsect * SECTOR_SIZE + SECTOR_SIZE / 2) / SECTOR_SIZE;
		y = Math.round(ysect * SECTOR_SIZE + SECTOR_SIZE / 2) / SECTOR_SIZE;
		sectorOnly = true;
	}



	/**
	 * Returns oldLocation when the sector is unchanged and a sector-centre point when there is no
	 * previous location. Otherwise it returns where a ray from the old point along heading first
	 * meets the target sector's edges. The heading is in degrees, with 0 toward decreasing y and
	 * 90 toward increasing x, as heading() reports.
	 */
	public static Location createLocation(int xsect, int ysect, Location oldLocation, int heading, Galaxy galaxy) throws IllegalArgumentException {
		if (oldLocation == null) {
			return new Location(xsect, ysect);
		}
		double oldx = oldLocation.x;
		double oldy = oldLocation.y;
		int oldXsect = oldLocation.getSectorX();
		int oldYsect = oldLocation.getSectorY();
		if (xsect == oldXsect && ysect == oldYsect) {
			return oldLocation;
		}
		if (xsect < -MAX_GALAXY_RADIUS || xsect >= MAX_GALAXY_RADIUS || ysect < -MAX_GALAXY_RADIUS || ysect > MAX_GALAXY_RADIUS-1) {
			throw new IllegalArgumentException("Sector numbers must be from -" + MAX_GALAXY_RADIUS + " to " + (MAX_GALAXY_RADIUS-1));
		}
		/* move actual point to maintain heading */
		if (galaxy.getWraps()) {
			if (oldXsect == galaxy.getMaxSector() && xsect == galaxy.getMinSector()) {
				oldx -= galaxy.getDiameter();
				oldXsect -= galaxy.getDiameter();
			}
			if (oldXsect == galaxy.getMinSector() && xsect == galaxy.getMaxSector()) {
				oldx += galaxy.getDiameter();
				oldXsect += galaxy.getDiameter();
			}
			if (oldYsect == galaxy.getMaxSector() && ysect == galaxy.getMinSector()) {
				oldy -= galaxy.getDiameter();
				oldYsect -= galaxy.getDiameter();
			}
			if (oldYsect == galaxy.getMinSector() && ysect == galaxy.getMaxSector()) {
				oldy += galaxy.getDiameter();
				oldYsect += galaxy.getDiameter();
			}
		}
		// Every point in a unit sector is within sqrt(2) of its origin corner, so adding 2 makes
		// the ray reach past the far side; from (2.5, 2.5) to sector (3, 2) the length is about
		// 0.707 + 2 = 2.707.
		double distance = Point2D.distance(oldx, oldy, xsect, ysect) + 2;
		double newx = oldx + (distance * Math.cos(Math.toRadians(heading - 90)));
		double newy = oldy + (distance * Math.sin(Math.toRadians(heading - 90)));
		Line2D path = new Line2D.Double(oldx, oldy, newx, newy);
		/* check intersections with sector vectors */
		double ssize = 0.9999;
		Point2D[] corners = new Point2D[4];
		corners[0] = new Point2D.Double(xsect, ysect);
		corners[1] = new Point2D.Double(xsect + ssize, ysect);
		corners[2] = new Point2D.Double(xsect + ssize, ysect + ssize);
		corners[3] = new Point2D.Double(xsect, ysect + ssize);
		Point2D closest = null;
		double closestdist = Double.MAX_VALUE;
		// The last edge closes back to corner 0; the hit nearest the old point is where the course
		// enters the sector.
		for (int i=0; i<4; i++) {
			Point2D corner1 = corners[i];
			Point2D corner2 = (i == 3) ? corners[0] : corners[i+1];
			Point2D intersect = intersection(
				path,
				new Line2D.Double(corner1.getX(), corner1.getY(), corner2.getX(), corner2.getY())
			);
			if (intersect != null) {
				distance = intersect.distance(oldx, oldy);
				if (distance < closestdist) {
					closest = intersect;
					closestdist = distance;
				}
			}
		}
		/* fall back to looking for vertical horizontal nearest hits */
		if (closest == null) {
			if (oldx >= xsect && oldx < xsect+1) {
				if (oldy < ysect) {
					closest = new Point2D.Double(oldx, ysect);
				} else {
					closest = new Point2D.Double(oldx, ysect + ssize);
				}
			} else if (oldy >= ysect && oldy < ysect+1) {
				if (oldx < xsect) {
					closest = new Point2D.Double(xsect, oldy);
				} else {
					closest = new Point2D.Double(xsect + ssize, oldy);
				}
			} else {
			/* fall back to looking for nearest corner */
				for (Point2D corner : corners) {
					distance = corner.distance(oldx, oldy);
					if (distance < closestdist) {
						closest = corner;
						closestdist = distance;
					}
				}
			}
		}
		// closest always lies on the target sector's box, so the checked constructor accepts it
		// and snaps it to the grid.
		return new Location(closest.getX(), closest.getY());
	}



	/**
	 * Treats line1 as a ray from P1 through P2 and line2 as a segment with inclusive ends. A hit
	 * counts anywhere strictly ahead of P1, not only up to P2, and null means no hit. Vertical
	 * lines get their own branches so no infinite slope is computed.
	 */
	private static Point2D intersection(Line2D line1, Line2D line2) {
		if (line1.getX1() == line1.getX2()) {
			double x = line1.getX1();
			if (line2.getX1() == line2.getX2()) {
				// Collinear vertical case: a ray starting inside the segment hits at its own
				// start, and one starting beyond an end hits that end only if it points toward the
				// segment.
				if (line2.getX1() == x) {
					double min = Math.min(line2.getY1(), line2.getY2());
					double max = Math.max(line2.getY1(), line2.getY2());
					if (line1.getY1() > min && line1.getY1() < max) {
						return line1.getP1();
					} else if (line1.getY1() <= min) {
						if (line1.getY2() > line1.getY1()) {
							return new Point2D.Double(x, min);
						}
					} else if (line1.getY1() >= max) {
						if (line1.getY2() < line1.getY1()) {
							return new Point2D.Double(x, max);
						}
					}
				}
			} else {
				if (!(x < Math.min(line2.getX1(), line2.getX2()) || x > Math.max(line2.getX1(), line2.getX2()))) {
					double slope = (line2.getY2() - line2.getY1()) / (line2.getX2() - line2.getX1());
					double y = slope * ( x - line2.getX1() ) + line2.getY1();
					if (
						(line1.getY2() > line1.getY1() && y > line1.getY1()) ||
						(line1.getY2() < line1.getY1() && y < line1.getY1())
					) {
						return new Point2D.Double(x, y);
					}
				}
			}
		} else {
			if (line2.getX1() == line2.getX2()) {
				double x = line2.getX1();
				double slope = (line1.getY2() - line1.getY1()) / (line1.getX2() - line1.getX1());
				double y = slope * ( x - line1.getX1() ) + line1.getY1();
				if (!(y < Math.min(line2.getY1(), line2.getY2()) || y > Math.max(line2.getY1(), line2.getY2()))) {
					if (
						(line1.getX2() > line1.getX1() && x > line1.getX1()) ||
						(line1.getX2() < line1.getX1() && x < line1.getX1())
					) {
						return new Point2D.Double(x, y);
					}
				}
			} else {
				double slope1 = (line1.getY2() - line1.getY1()) / (line1.getX2() - line1.getX1());
				double slope2 = (line2.getY2() - line2.getY1()) / (line2.getX2() - line2.getX1());
				double b1 = line1.getY1() - (slope1 * line1.getX1());
				double b2 = line2.getY1() - (slope2 * line2.getX1());
				// Parallel lines make the divisor zero, so x is infinite or NaN; either fails the
				// range or direction test and null is returned.
				double x = (b2 - b1) / (slope1 - slope2);
				double y = slope1 * x + b1;
				if (!(x < Math.min(line2.getX1(), line2.getX2()) || x > Math.max(line2.getX1(), line2.getX2()))) {
					if (
						(line1.getX2() > line1.getX1() && x > line1.getX1()) ||
						(line1.getX2() < line1.getX1() && x < line1.getX1())
					) {
						return new Point2D.Double(x, y);
					}
				}
			}
		}
		return null;
	}



	/**
	 * When the galaxy wraps, each axis whose difference exceeds the radius is moved by one
	 * diameter, so the result is the image of destination nearest origin and may lie outside the
	 * galaxy. With radius 10, origin x 9.5 and destination x -9.5, delta 19 becomes -1 and the
	 * result x is 10.5.
	 */
	public static Location getClosestLocation(Location origin, Location destination, Galaxy galaxy) {
		if (!galaxy.getWraps()) { return destination; }
		int radius = galaxy.getRadius();
		int diameter = radius * 2;
		double deltaX = origin.x - destination.x;
		double deltaY = origin.y - destination.y;
		boolean wrapX = false;
		boolean wrapY = false;
		if (deltaX < -radius) {
			deltaX += diameter;
			wrapX = true;
		} else if (deltaX > radius) {
			deltaX -= diameter;
			wrapX = true;
		}
		if (deltaY < -radius) {
			deltaY += diameter;
			wrapY = true;
		} else if (deltaY > radius) {
			deltaY -= diameter;
			wrapY = true;
		}
		return new Location(
			wrapX ? origin.x - deltaX : destination.x,
			wrapY ? origin.y - deltaY : destination.y,
			false
		);
	}



	/**
	 * True for the outermost ring of sectors: with radius 10 that is x < -9 or x >= 9, i.e.
	 * sectors -10 and 9 on each axis.
	 */
	public boolean inBorderSector(int radius) {
		return x < 1-radius || x >= radius-1 || y < 1-radius || y >= radius-1;
	}



	public static boolean inBorderSector(Location loc, int radius) {
		return loc == null ? false : loc.inBorderSector(radius);
	}



	public boolean inNeutralZone() {
		return getSectorX() == 0 && getSectorY() == 0;
	}



	public static boolean inNeutralZone(Location loc) {
		return loc == null ? false : loc.inNeutralZone();
	}



	public boolean inSameSector(Location loc) {
		return loc != null && getSectorX() == loc.getSectorX() && getSectorY() == loc.getSectorY();
	}



	/**
	 * False when either location is null.
	 */
	public static boolean inSameSector(Location loc1, Location loc2) {
		return loc1 == null ? false : loc1.inSameSector(loc2);
	}



	public double distance(Location dest) {
		return Point2D.distance(x, y, dest.x, dest.y);
	}



	public double wrapDistance(Location dest, Galaxy galaxy) {
		return distance(getClosestLocation(this, dest, galaxy));
	}



	/**
	 * Result runs from 0 to 360 degrees: 90 toward increasing x, 180 toward increasing y, 360
	 * toward decreasing y. A destination at +x gives atan2(negative, 0) = -90, plus 180 = 90.
	 */
	public double heading(Location dest) {
		return (180 + Math.toDegrees(Math.atan2(x - dest.x, dest.y - y)));
	}



	public double wrapHeading(Location dest, Galaxy galaxy) {
		return heading(getClosestLocation(this, dest, galaxy));
	}



	@SuppressWarnings("cast")
	private int getSector(double loc) {
		return (int) Math.floor(loc);
	}



	public int getSectorX() {
		return getSector(x);
	}



	public int getSectorY() {
		return getSector(y);
	}



	/**
	 * The cap keeps a fraction that rounds up to a whole sector, such as 0.99996 rounding to
	 * 10000, at 9999.
	 */
	@SuppressWarnings("cast")
	private int getCoord(double loc) {
		return Math.min((int) SECTOR_SIZE-1, (int) Math.round((loc - Math.floor(loc)) * SECTOR_SIZE));
	}



	public int getCoordX() {
		return getCoord(x);
	}



	public int getCoordY() {
		return getCoord(y);
	}



	public double getX() {
		return x;
	}



	public double getY() {
		return y;
	}



	/**
	 * Ignores sectorOnly and allows 0.00011, a little over one grid step, so neighbouring grid
	 * points match.
	 */
	public boolean sameAs(Location other) {
		if (other == null) { return false; }
		double tolerance = 0.00011;
		return Math.abs(x - other.x) <= tolerance && Math.abs(y - other.y) <= tolerance;
	}



	@Override
	public String toString() {
		return String.format("(%.4f, %.4f)", x, y);
	}



	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (sectorOnly ? 1231 : 1237);
		// Hashed on the coordinate grid, so one point built by different constructors hashes alike.
		long temp;
		temp = Math.round(x * SECTOR_SIZE);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Math.round(y * SECTOR_SIZE);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}



	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (!(obj instanceof Location)) { return false; }
		Location other = (Location) obj;
		// Unlike sameAs, a sector-only point never equals a precise one at the same place.
		if (sectorOnly != other.sectorOnly) { return false; }
		if (Math.abs(x - other.x) > 0.0001D) { return false; }
		if (Math.abs(y - other.y) > 0.0001D) { return false; }
		return true;
	}
}
