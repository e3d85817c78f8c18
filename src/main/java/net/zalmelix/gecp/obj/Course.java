package net.zalmelix.gecp.obj;

import java.util.Objects;

/**
 * A ship's course: speed (warp) and heading (degrees, kept in 0..359 as the game reports it, so
 * that a turn past north still matches the reported course).
 */
public final class Course {

	public final double speed;
	public final int heading;

	public Course(double speed, int heading) {
		this.speed = speed;
		this.heading = Math.floorMod(heading, 360);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Course)) return false;
		Course other = (Course) obj;
		return Double.compare(speed, other.speed) == 0 && heading == other.heading;
	}

	@Override
	public int hashCode() {
		return Objects.hash(speed, heading);
	}

	@Override
	public String toString() {
		return speed + " " + heading;
	}

}
