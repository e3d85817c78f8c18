/*
 * Holds what is known about one planet or wormhole, with each attribute null until known. Every
 * setter that changes a value adds its Attr to the dirty set. isDirty reports that set until
 * setClean empties it, so callers can tell which attributes changed. The location setters keep a
 * precise location from being overwritten by a sector-only one. The nested enums turn numeric
 * codes and labels into values.
 */
package net.zalmelix.gecp.obj;

import java.time.Instant;
import java.util.EnumSet;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class Planet {

	public static enum Populated {
		Not      (0, 1),
		Sparsly  (1, 2500),
		Lightly  (2, 10000),
		Moderatly(3, 100000),
		Widely   (4, 1000000),
		Heavily  (5, null);

		private byte num;
		private Integer max;

		Populated(int num, Integer max) {
			this.num = (byte) num;
			this.max = max;
		}

		public byte value() {
			return this.num;
		}

		/**
		 * Returns null for a code no level has.
		 */
		public static Populated getPopulated(byte num) {
			for (Populated populated : Populated.values()) {
				if (populated.value() == num) { return populated; }
			}
			return null;
		}

		/**
		 * Matches on the first character only, case-sensitively, so "Moderately" or just "M" gives
		 * Moderatly; blank or unmatched input gives null.
		 */
		public static Populated getPopulated(String label) {
			if (StringUtils.isBlank(label)) { return null; }
			char initial = label.charAt(0);
			for (Populated populated : Populated.values()) {
				if (populated.name().charAt(0) == initial) { return populated; }
			}
			return null;
		}

		/**
		 * Picks the first level in declaration order whose max exceeds men + troops: 3000 passes
		 * Sparsly (2500) and lands in Lightly (10000), 0 gives Not, and Heavily, having no max,
		 * takes 1,000,000 and up.
		 */
		public static Populated getPopulated(int men, int troops) {
			int total = men + troops;
			for (Populated populated : Populated.values()) {
				if (populated.max == null || total < populated.max) {
					return populated;
				}
			}
			return null;
		}
	}

	public static enum Quality {
		Poor    (0),
		Marginal(1),
		Good    (2),
		VeryGood(3);

		private byte num;

		Quality(int num) {
			this.num = (byte) num;
		}

		public byte value() {
			return this.num;
		}

		public static Quality getQuality(byte num) {
			for (Quality quality : Quality.values()) {
				if (quality.value() == num) { return quality; }
			}
			return null;
		}
	}

	public static enum Type {
		Planet   (2),
		Wormhole (3);

		private byte num;

		Type(int num) {
			this.num = (byte) num;
		}

		public byte value() {
			return this.num;
		}

		public static Type getType(byte num) {
			for (Type type : Type.values()) {
				if (type.value() == num) { return type; }
			}
			return null;
		}
	}

	public static enum Attr {
		LOCATION,
		ENVIRONMENT,
		RESOURCES,
		NAME,
		COMMANDER,
		POPULATED,
		FIGHTERS,
		WORMDEST;

		public static final EnumSet<Attr> ALL  = EnumSet.allOf(Attr.class);
		public static final EnumSet<Attr> NONE = EnumSet.noneOf(Attr.class);
	}

	public final long id;
	public final Type type;
	public final byte num;
	private final Instant updated;
	/**
	 * Attributes changed since the last setClean.
	 */
	private EnumSet<Attr> dirty = EnumSet.noneOf(Attr.class);
	private Location location = null;
	private String name = null;
	private String commander = null;
	private Quality environment = null;
	private Quality resources = null;
	private Populated populated = null;
	private Boolean fighters = null;
	private Location wormDest = null;



	/**
	 * id defaults to 0 and updated to null, which getUpdated then returns.
	 */
	public Planet(Type type, byte num) {
		this(0, type, num, null);
	}



	public Planet(Type type, byte num, Instant updated) {
		this(0, type, num, updated);
	}



	public Planet(long id, Type type, byte num, Instant updated) {
		this.id = id;
		this.type = type;
		this.num = num;
		this.updated = updated;
	}



	public void setClean() {
		dirty = EnumSet.noneOf(Attr.class);
	}



	public boolean isDirty() {
		return !dirty.isEmpty();
	}



	public boolean isDirty(Attr attr) {
		return dirty.contains(attr);
	}



	public boolean isPlanet() {
		return Type.Planet.equals(type);
	}



	public boolean isWormhole() {
		return Type.Wormhole.equals(type);
	}



	/**
	 * Accepts a different location only when it is precise or the current one is missing or
	 * sector-only, so a sector report never replaces a known position. A null argument therefore
	 * clears only a sector-only location.
	 */
	public void setLocation(Location location) {
		if (!Objects.equals(location, this.location) && (
			(location != null && !location.sectorOnly) ||
			(this.location == null) ||
			(this.location.sectorOnly)
		)) {
			this.location = location;
			dirty.add(Attr.LOCATION);
		}
	}



	public void setLocation(int xsect, int ysect, int xcoord, int ycoord) {
		setLocation(new Location(xsect, ysect, xcoord, ycoord));
	}



	public void setLocation(int xsect, int ysect) {
		setLocation(new Location(xsect, ysect));
	}



	/**
	 * Uses the checked double constructor, so out-of-range values throw and accepted ones are
	 * snapped to the grid.
	 */
	public void setLocation(double xcoord, double ycoord) {
		setLocation(new Location(xcoord, ycoord));
	}



	public Location getLocation() {
		return location;
	}



	public void setName(String name) {
		if (!Objects.equals(name, this.name)) {
			this.name = name;
			dirty.add(Attr.NAME);
		}
	}



	public String getName() {
		return name;
	}



	public void setCommander(String commander) {
		if (!Objects.equals(commander, this.commander)) {
			this.commander = commander;
			dirty.add(Attr.COMMANDER);
		}
	}



	public String getCommander() {
		return commander;
	}



	public void setEnvironment(Quality environment) {
		if (!Objects.equals(environment, this.environment)) {
			this.environment = environment;
			dirty.add(Attr.ENVIRONMENT);
		}
	}



	/**
	 * A code Quality.getQuality does not know gives null, which clears the value.
	 */
	public void setEnvironment(byte env) {
		setEnvironment(Quality.getQuality(env));
	}



	/**
	 * Spaces are removed so "Very Good" maps to VeryGood; an unknown or null label resolves to
	 * null, which clears the value.
	 */
	public void setEnvironment(String env) {
		env = StringUtils.replace(env, " ", "");
		setEnvironment(EnumUtils.getEnum(Quality.class, env));
	}



	public Quality getEnvironment() {
		return environment;
	}



	public void setResources(Quality resources) {
		if (!Objects.equals(resources, this.resources)) {
			this.resources = resources;
			dirty.add(Attr.RESOURCES);
		}
	}



	public void setResources(byte res) {
		setResources(Quality.getQuality(res));
	}



	public void setResources(String res) {
		res = StringUtils.replace(res, " ", "");
		setResources(EnumUtils.getEnum(Quality.class, res));
	}



	public Quality getResources() {
		return resources;
	}



	public void setPopulated(Populated populated) {
		if (this.populated != populated) {
			this.populated = populated;
			dirty.add(Attr.POPULATED);
		}
	}



	public void setPopulated(int men, int troops) {
		setPopulated(Populated.getPopulated(men, troops));
	}



	public void setPopulated(String label) {
		setPopulated(Populated.getPopulated(label));
	}



	public Populated getPopulated() {
		return populated;
	}



	public void setFighters(Boolean fighters) {
		if (this.fighters != fighters) {
			this.fighters = fighters;
			dirty.add(Attr.FIGHTERS);
		}
	}



	public Boolean hasFighters() {
		return fighters;
	}



	/**
	 * Follows the same precision rule as setLocation, but null is ignored; removeWormDest is what
	 * clears the destination.
	 */
	public void setWormDest(Location dest) {
		if (dest != null && !Objects.equals(dest, wormDest) && (
			(!dest.sectorOnly) ||
			(wormDest == null) ||
			(wormDest.sectorOnly)
		)) {
			wormDest = dest;
			dirty.add(Attr.WORMDEST);
		}
	}



	public void setWormDest(int xsect, int ysect, int xcoord, int ycoord) {
		setWormDest(new Location(xsect, ysect, xcoord, ycoord));
	}



	public void setWormDest(int xsect, int ysect) {
		setWormDest(new Location(xsect, ysect));
	}



	public void setWormDest(double xcoord, double ycoord) {
		setWormDest(new Location(xcoord, ycoord));
	}



	/**
	 * Marks WORMDEST dirty even when no destination was set.
	 */
	public void removeWormDest() {
		wormDest = null;
		dirty.add(Attr.WORMDEST);
	}



	public Location getWormDest() {
		return wormDest;
	}



	/**
	 * False for a planet even if a destination was set on it.
	 */
	public boolean hasWormDest() {
		return isWormhole() && wormDest != null;
	}



	public Instant getUpdated() {
		return updated;
	}



	@Override
	public String toString() {
		return
			"Planet [id=" + id + ", type=" + type + ", num=" + num +
			", location=" + location + ", name=" + name +
			", commander=" + commander + ", environment=" + environment +
			", resources=" + resources + ", populated=" + populated +
			", fighters=" + fighters + ", wormDest=" + wormDest + "]";
	}
}
