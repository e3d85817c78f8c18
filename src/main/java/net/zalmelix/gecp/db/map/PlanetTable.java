/*
 * Stores the planets and wormholes of each BBS's map in an H2 table, and plans autopilot routes
 * that may shorten a trip through known wormholes. `init` must run first: it sets the shared
 * `H2Helper`, creates the table on first use, and checks whether the SQL `wrapDistance` function
 * is usable. Lookups of nearby wormholes run one of three queries depending on whether the galaxy
 * wraps and whether that function works. Every read turns rows into `Planet` objects through
 * `createPlanet`, which relies on the column order of `PLANET_SELECT`. Writes merge only the
 * attributes a `Planet` reports as dirty, keyed on BBS, sector and planet number.
 */
package net.zalmelix.gecp.db.map;

import java.awt.geom.Point2D;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.zalmelix.db.H2Helper;
import net.zalmelix.gecp.autopilot.Route;
import net.zalmelix.gecp.autopilot.waypoint.PlanetWaypoint;
import net.zalmelix.gecp.autopilot.waypoint.Waypoint;
import net.zalmelix.gecp.obj.BBS;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;
import net.zalmelix.gecp.obj.Wormhole;

import org.h2.api.ErrorCode;

public class PlanetTable {

	/**
	 * Schema version handed to `initTable`; the creation callback below only handles a missing
	 * table.
	 */
	private static final int VERSION = 20180903;
	
	/**
	 * `createPlanet` reads columns by position 1 to 16 in exactly this order, so any change here
	 * must be matched there; the wormhole queries add their extra columns after these.
	 */
	static final String PLANET_SELECT = "id, xsect, ysect, xcoord, ycoord, num, type, name, commander, environment, resources, populated, fighters, wormdestx, wormdesty, updated";
	
	/**
	 * Set by `init`; every other method uses it, so they all require `init` to have run.
	 */
	private static H2Helper h2db;
	/**
	 * Only true after the probe query in `init` succeeds; it selects the faster wormhole search.
	 */
	private static boolean useWrapDistance = false;
	
	static void init(H2Helper h2db) throws SQLException {
		PlanetTable.h2db = h2db;
		// A null `current` means the table does not exist yet, so the alias and the table are
		// created together on first use only.
		h2db.initTable("planet", VERSION, (conn, current) -> {
			if (current == null) {
				createAliasWrapDistance(conn);
				System.out.println("Creating table 'planet'.");
				StringBuilder sql = new StringBuilder();
				sql.append("CREATE TABLE planet (");
				sql.append(" id IDENTITY,");
				sql.append(" bbsid BIGINT NOT NULL,");
				sql.append(" updated TIMESTAMP NOT NULL,");
				sql.append(" xsect INTEGER NOT NULL,");
				sql.append(" ysect INTEGER NOT NULL,");
				sql.append(" num TINYINT NOT NULL,");
				sql.append(" xcoord DOUBLE NOT NULL,");
				sql.append(" ycoord DOUBLE NOT NULL,");
				sql.append(" type TINYINT NOT NULL,");
				sql.append(" environment TINYINT,");
				sql.append(" resources TINYINT,");
				sql.append(" populated TINYINT,");
				sql.append(" fighters TINYINT,");
				sql.append(" wormdestx DOUBLE,");
				sql.append(" wormdesty DOUBLE,");
				sql.append(" name VARCHAR(255),");
				sql.append(" commander VARCHAR(255),");
				sql.append(" UNIQUE(bbsid, xsect, ysect, num)");
				sql.append(" )");
				h2db.doUpdate(conn, sql.toString(), null);
			}
		});
		// Probed on every start, because the alias can exist yet still fail when the Java class is
		// not loadable by the database process.
		useWrapDistance = testWrapDistance();
		if (useWrapDistance) {
			System.out.println("Using wrapDistance().");
		} else {
			System.out.println("Unable to use wrapDistance().");
			System.out.println("For better route calculation performance, close any other connections to the map database and restart GECP so it can connect in embedded mode.");
		}
	}
	
	private static void createAliasWrapDistance(Connection conn) throws SQLException {
		try {
			System.out.println("Creating alias 'wrapDistance'.");
			// H2 binds the alias to the public static `wrapDistance` below by class name, so the
			// database must be able to load this class.
			h2db.doUpdate(conn, "CREATE ALIAS wrapDistance FOR \"net.zalmelix.gecp.db.map.PlanetTable.wrapDistance\"", null);
		} catch (SQLException e) {
			if (e.getErrorCode() == ErrorCode.CLASS_NOT_FOUND_1) {
				if (e.getMessage().startsWith("Class \"net.zalmelix.gecp.db.map.PlanetTable\" not found;")) {
					System.out.println("GECP must connect to the database in embedded mode to create this alias.");
					System.out.println("Please close any other database connections and try again.");
				}
			}
			// The error is always rethrown, so a failure here also aborts table creation; the
			// printed hint only explains the class-not-found case.
			throw e;
		}
	}
	
	public static double wrapDistance(
			int radius,
			double startX, double startY,
			double destX, double destY) {
		// In a universe that wraps around, a coordinate difference larger than
		// the radius is shorter going the other way across the edge, so the
		// destination is projected to that side before measuring.
		int diameter = radius * 2;
		// Example with radius 100, `startX` 90, `destX` -90: `deltaX` is 180, which exceeds 100,
		// so it becomes -20. Only one diameter is ever added or removed, so coordinates are
		// expected to lie within the galaxy.
		double deltaX = startX - destX;
		double deltaY = startY - destY;
		if (deltaX < -radius) {
			deltaX += diameter;
		} else if (deltaX > radius) {
			deltaX -= diameter;
		}
		if (deltaY < -radius) {
			deltaY += diameter;
		} else if (deltaY > radius) {
			deltaY -= diameter;
		}
		// The projected destination is (start - delta); with the example it is x 110, giving
		// distance 20 rather than 180.
		return Point2D.distance(startX, startY, startX - deltaX, startY - deltaY);
	}
	
	private static boolean testWrapDistance() throws SQLException {
		try {
			String sql = "SELECT wrapdistance(100, 0, 0, 1, 1)";
			// Returns true whenever the probe query runs at all, without looking at the result
			// rows.
			return h2db.doQuery(sql, null, rs -> true);
		} catch (SQLException e) {
			if (e.getErrorCode() == ErrorCode.FUNCTION_NOT_FOUND_1) {
				if (e.getMessage().startsWith("Function \"WRAPDISTANCE\" not found;")) {
					return false;
				}
			} else if (e.getErrorCode() == ErrorCode.CLASS_NOT_FOUND_1) {
				if (e.getMessage().startsWith("Class \"net.zalmelix.gecp.db.map.PlanetTable\" not found;")) {
					return false;
				}
			}
			// Errors other than the two recognised "not found" cases propagate out of `init`.
			throw e;
		}
	}
	
	public static int countBBSPlanets(long bbsId) throws SQLException {
		// Counts rows with type code 2. The wormhole count below uses code 3.
		String sql = "SELECT COUNT(*) FROM planet WHERE bbsid = ? AND type = 2";
		return h2db.doQuery(sql, ps -> ps.setLong(1, bbsId), rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		});
	}
	
	public static int countBBSPlanetOwners(long bbsId) throws SQLException {
		// `COUNT(DISTINCT)` ignores NULL, so rows without a commander are not counted as an owner.
		String sql = "SELECT COUNT(DISTINCT commander) FROM planet WHERE bbsid = ?";
		return h2db.doQuery(sql, ps -> ps.setLong(1, bbsId), rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		});
	}
	
	public static int countBBSWormholes(long bbsId) throws SQLException {
		String sql = "SELECT COUNT(*) FROM planet WHERE bbsid = ? AND type = 3";
		return h2db.doQuery(sql, ps -> ps.setLong(1, bbsId), rs -> {
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		});
	}
	
	/**
	 * Builds the `Route` and fills it with waypoints planned toward the route's destination
	 * location.
	 */
	public static Route findRoute(BBS bbs, Location start, Location end, byte hops, short weight) {
		Route route = new Route(start, end);
		return findRoute(bbs, start, route, hops, weight);
	}
	
	/**
	 * Same as above, but the destination is a planet; `Route` supplies its location through
	 * `getDestLocation`.
	 */
	public static Route findRoute(BBS bbs, Location start, Planet end, byte hops, short weight) {
		Route route = new Route(start, end);
		return findRoute(bbs, start, route, hops, weight);
	}
	
	/**
	 * Waypoints are appended in planning order; an empty plan leaves a route with no waypoints.
	 */
	private static Route findRoute(BBS bbs, Location start, Route route, byte hops, short weight) {
		for (Waypoint waypoint : planRoute(bbs, start, route.getDestLocation(), hops, weight)) {
			route.addWaypoint(waypoint);
		}
		return route;
	}
	
	public static List<Waypoint> planRoute(BBS bbs, Location start, Location end, byte hops, short weight) {
		// The direct wrapped distance is the first upper bound; any wormhole plan must beat it.
		double distance = start.wrapDistance(end, bbs.galaxy);
		long time = System.currentTimeMillis();
		List<Waypoint> waypoints = planRoute(bbs, start, end, distance, hops, weight);
		System.out.println("Elapsed routing time: " + ((System.currentTimeMillis() - time) / 1000.0) + " seconds.");
		System.out.println(Route.description(bbs.galaxy, start, end, waypoints));
		return waypoints;
	}
	
	/**
	 * Recursive branch-and-bound search. `maxRoute` is the best length found so far, and `maxHops`
	 * limits wormhole jumps. An empty result means flying straight to `end` is best.
	 */
	private static List<Waypoint> planRoute(BBS bbs, Location start, Location end, double maxRoute, byte maxHops, short wormholeWeight) {
		List<Waypoint> waypoints = new ArrayList<>();
		if (Location.inSameSector(start, end) || maxHops < 1) {
			return waypoints; // already at destination or allowed wormhole hops have run out
		}
		maxRoute = Math.min(maxRoute, start.wrapDistance(end, bbs.galaxy)); // no wormholes can be farther than direct route
		List<Waypoint> minRoute = null;
		// Candidates come sorted nearest first, so `maxRoute` tends to tighten early and prune
		// later ones.
		for (Planet worm : findNearbyWormholes(bbs, start, maxRoute)) {
			if (!worm.hasWormDest()) {
				continue; // wormhole destination not known
			}
			double wormDist = start.wrapDistance(worm.getLocation(), bbs.galaxy);
			if (wormDist < .001 || wormDist >= maxRoute) {
				continue; // already at the wormhole, or no shorter than the best route so far
			}
			Location destLoc = worm.getWormDest();
			List<Waypoint> route = new ArrayList<>();
			route.add(new PlanetWaypoint(worm));
			// The rest of the route is planned from the wormhole's exit, with the remaining budget
			// and one hop fewer. For example, with a bound of 500 and a wormhole 100 away, the
			// sub-search gets a budget of 400.
			route.addAll(planRoute(bbs, destLoc, end, maxRoute - wormDist, (byte)(maxHops - 1), wormholeWeight));
			// `wormholeWeight` is passed to `Route.length` when scoring the whole candidate. If it
			// scores 250, later wormholes must then be closer than 250 to be tried.
			double routeLength = Route.length(bbs.galaxy, start, end, route, wormholeWeight);
			if (routeLength < maxRoute) {
				maxRoute = routeLength;
				minRoute = route;
			}
		}
		// Returns the cheapest wormhole plan, or the empty list when none beat the direct
		// distance.
		return minRoute == null ? waypoints : minRoute;
	}
	
	/**
	 * Returns an empty list when the query fails.
	 */
	private static List<Planet> findNearbyWormholes(BBS bbs, Location location, double distance) {
		try {
			// Non-wrapping galaxies use plain Euclidean distance; wrapping ones prefer the Java
			// alias when the probe succeeded.
			if (bbs.galaxy.getWraps()) {
				if (useWrapDistance) {
					return findNearbyWormholesWrapUserFunction(bbs.id, location, distance, bbs.galaxy.getRadius());
				}
				return findNearbyWormholesWrap(bbs.id, location, distance, bbs.galaxy.getRadius());
			} else {
				return findNearbyWormholesNoWrap(bbs.id, location, distance);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}
	
	// use alias method for faster response, but works only in embedded mode
	private static List<Planet> findNearbyWormholesWrapUserFunction(long bbsId, Location location, double distance, int radius) throws SQLException {
		List<Planet> wormholes = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT *");
		sql.append(" FROM (");
		sql.append("  SELECT ").append(PLANET_SELECT).append(',');
		// The first three placeholders feed the alias, matching `wrapDistance(radius, startX,
		// startY, destX, destY)`.
		sql.append("    wrapDistance(?, ?, ?, xcoord, ycoord) AS distance");
		sql.append("  FROM planet");
		sql.append("  WHERE bbsid = ?");
		sql.append("    AND type = ?");
		sql.append(")");
		// The distance alias can only be filtered in an outer query, hence the nested `SELECT`.
		sql.append(" WHERE distance < ?");
		sql.append(" ORDER BY distance ASC");
		// Parameter positions follow the placeholder order: radius, start x, start y, bbs id,
		// type, distance limit.
		h2db.doQuery(MapDB.getConn(), sql.toString(), ps -> {
			ps.setInt(1, radius);
			ps.setDouble(2, location.getX());
			ps.setDouble(3, location.getY());
			ps.setLong(4, bbsId);
			ps.setByte(5, Planet.Type.Wormhole.value());
			ps.setDouble(6, distance);
		}, (rs) -> {
			// The list is filled through the closure; the mapper's null return value is ignored.
			while (rs.next()) {
				try {
					wormholes.add(createPlanet(rs));
				} catch (IllegalArgumentException e) {
					// skip rows that can't be turned into a planet
				}
			}
			return null;
		});
		return wormholes;
	}
	
	// use when the wrapDistance alias is not available
	private static List<Planet> findNearbyWormholesWrap(long bbsId, Location location, double distance, int radius) throws SQLException {
		List<Planet> wormholes = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT *");
		sql.append(" FROM (");
		sql.append("  SELECT ").append(PLANET_SELECT).append(", maxDistance,");
		// This computes, in plain SQL, the same projected-destination distance as `wrapDistance`.
		sql.append("    SQRT(POWER(destX - startX, 2) + POWER(destY - startY, 2)) AS distance");
		sql.append("  FROM (");
		sql.append("    SELECT *,");
		// `deltaX / absDeltaX` is the sign of the difference. Example with radius 100, start 90,
		// coordinate -90: `absDeltaX` is 180, so (180 - 200) * 1 = -20 and `destX` = 110.
		sql.append("      startX - CASE WHEN deltaX = 0 THEN 0 ELSE");
		sql.append("        (absDeltaX - CASE WHEN absDeltaX > radius THEN diameter ELSE 0 END) ");
		sql.append("        * (deltaX / absDeltaX)");
		sql.append("        END AS destX,");
		sql.append("      startY - CASE WHEN deltaY = 0 THEN 0 ELSE");
		sql.append("        (absDeltaY - CASE WHEN absDeltaY > radius THEN diameter ELSE 0 END) ");
		sql.append("        * (deltaY / absDeltaY)");
		sql.append("        END AS destY");
		sql.append("    FROM (");
		sql.append("      SELECT *,");
		sql.append("        startX - Xcoord AS deltaX,");
		sql.append("        startY - Ycoord AS deltaY,");
		sql.append("        ABS(startX - Xcoord) AS absDeltaX,");
		sql.append("        ABS(startY - Ycoord) AS absDeltaY,");
		sql.append("        2 * radius AS diameter");
		sql.append("      FROM (");
		sql.append("        SELECT *,");
		// Start, radius and limit are written into the SQL text as literals; only bbs id and type
		// are bound as parameters below.
		sql.append("          ").append(location.getX()).append(" AS startX,");
		sql.append("          ").append(location.getY()).append(" AS startY,");
		sql.append("          ").append(radius).append(" AS radius,");
		sql.append("          ").append(distance).append(" AS maxDistance");
		sql.append("        FROM planet");
		sql.append("        WHERE bbsid = ?");
		sql.append("          AND type = ?");
		sql.append("      )");
		sql.append("    )");
		sql.append("  )");
		// A cheap per-axis box test removes far rows before the square root filter in the outer
		// query.
		sql.append("  WHERE ABS(destX - startX) < maxDistance");
		sql.append("    AND ABS(destY - startY) < maxDistance");
		sql.append(")");
		sql.append(" WHERE distance < maxDistance");
		sql.append(" ORDER BY distance ASC");
		// Only two placeholders exist in this query, both in the innermost `WHERE`.
		h2db.doQuery(MapDB.getConn(), sql.toString(), ps -> {
			ps.setLong(1, bbsId);
			ps.setByte(2, Planet.Type.Wormhole.value());
		}, (rs) -> {
			while (rs.next()) {
				try {
					wormholes.add(createPlanet(rs));
				} catch (IllegalArgumentException e) {
					// skip rows that can't be turned into a planet
				}
			}
			return null;
		});
		return wormholes;
	}
	
	// use for non-wrapping universes
	private static List<Planet> findNearbyWormholesNoWrap(long bbsId, Location location, double distance) throws SQLException {
		List<Planet> wormholes = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT *");
		sql.append(" FROM (");
		sql.append("  SELECT ").append(PLANET_SELECT).append(',');
		sql.append("    SQRT(POWER(xcoord - ?, 2) + POWER(ycoord - ?, 2)) AS distance");
		sql.append("  FROM planet");
		sql.append("  WHERE bbsid = ?");
		sql.append("    AND type = ?");
		sql.append(")");
		sql.append(" WHERE distance < ?");
		sql.append(" ORDER BY distance ASC");
		h2db.doQuery(MapDB.getConn(), sql.toString(), ps -> {
			ps.setDouble(1, location.getX());
			ps.setDouble(2, location.getY());
			ps.setLong(3, bbsId);
			ps.setByte(4, Planet.Type.Wormhole.value());
			ps.setDouble(5, distance);
		}, (rs) -> {
			while (rs.next()) {
				try {
					wormholes.add(createPlanet(rs));
				} catch (IllegalArgumentException e) {
					// skip rows that can't be turned into a planet
				}
			}
			return null;
		});
		return wormholes;
	}
	
	/**
	 * Expects a row whose first 16 columns follow `PLANET_SELECT`. The returned planet is marked
	 * clean, so writing it back unchanged does nothing.
	 */
	static Planet createPlanet(ResultSet rs) throws SQLException {
		Planet planet;
		// `wasNull` refers to the most recent getter, so each check must come right after its
		// read.
		Timestamp updated = rs.getTimestamp(16);
		if (rs.wasNull()) {
			planet = new Planet(
					rs.getLong(1),
					Planet.Type.getType(rs.getByte(7)),
					rs.getByte(6),
					null
					);
		} else {
			planet = new Planet(
					rs.getLong(1),
					Planet.Type.getType(rs.getByte(7)),
					rs.getByte(6),
					updated.toInstant()
					);
		}
		// Falls back to sector-level coordinates when either exact coordinate is NULL.
		double xcoord = rs.getDouble(4);
		if (rs.wasNull()) {
			planet.setLocation(rs.getInt(2), rs.getInt(3));
		} else {
			double ycoord = rs.getDouble(5);
			if (rs.wasNull()) {
				planet.setLocation(rs.getInt(2), rs.getInt(3));
			} else {
				planet.setLocation(xcoord, ycoord);
			}
		}
		planet.setName(rs.getString(8));
		planet.setCommander(rs.getString(9));
		// Optional attributes are left unset when the column is NULL, rather than being given a
		// zero value.
		byte val = rs.getByte(10);
		if (!rs.wasNull()) {
			planet.setEnvironment(val);
		}
		val = rs.getByte(11);
		if (!rs.wasNull()) {
			planet.setResources(val);
		}
		val = rs.getByte(12);
		if (!rs.wasNull()) {
			planet.setPopulated(Planet.Populated.getPopulated(val));
		}
		// The `fighters` column is a `TINYINT` read as a boolean through JDBC.
		boolean fighters = rs.getBoolean(13);
		if (!rs.wasNull()) {
			planet.setFighters(fighters);
		}
		// A wormhole destination is set only when both coordinates are present.
		xcoord = rs.getDouble(14);
		if (!rs.wasNull()) {
			double ycoord = rs.getDouble(15);
			if (!rs.wasNull()) {
				planet.setWormDest(xcoord, ycoord);
			}
		}
		// Without this, the setters above would leave the planet dirty and cause needless writes.
		planet.setClean();
		return planet;
	}
	
	/**
	 * Returns null both when the query fails and when it yields no row.
	 */
	public static Integer countSectorPlanets(long bbsId, Location location) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT COUNT(*)");
			sql.append(" FROM planet");
			sql.append(" WHERE bbsid = ?");
			sql.append(" AND xsect = ? AND ysect = ?");
			return h2db.doQuery(MapDB.getConn(), sql.toString(), ps -> {
				ps.setLong(1, bbsId);
				ps.setInt(2, location.getSectorX());
				ps.setInt(3, location.getSectorY());
			}, (rs) -> {
				if (rs.next()) {
					return rs.getInt(1);
				}
				return null;
			});
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns null when the sector itself is not recorded, when no planet has that number, or when
	 * the query fails.
	 */
	public static Planet readPlanet(long bbsId, Location location, byte num) {
		Planet planet = null;
		// A null count from `SectorTable` is taken to mean the sector has no stored data, so the
		// planet table is not queried.
		if (SectorTable.readSectorPlanetCount(bbsId, location) == null) {
			return planet;
		}
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ").append(PLANET_SELECT);
			sql.append(" FROM planet");
			sql.append(" WHERE bbsid = ?");
			sql.append(" AND xsect = ? AND ysect = ?");
			sql.append(" AND num = ?");
			planet = h2db.doQuery(MapDB.getConn(), sql.toString(), ps -> {
				ps.setLong(1, bbsId);
				ps.setInt(2, location.getSectorX());
				ps.setInt(3, location.getSectorY());
				ps.setByte(4, num);
			}, (rs) -> {
				if (rs.next()) {
					return PlanetTable.createPlanet(rs);
				}
				return null;
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return planet;
	}
	
	/**
	 * Null means the sector is unknown or the query failed; an empty list means a known sector
	 * with no planets. `deleteWormhole` relies on the null case.
	 */
	public static List<Planet> readSectorPlanets(long bbsId, Location location) {
		List<Planet> planets = null;
		if (SectorTable.readSectorPlanetCount(bbsId, location) == null) {
			return planets;
		}
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ").append(PLANET_SELECT);
			sql.append(" FROM planet");
			sql.append(" WHERE bbsid = ?");
			sql.append(" AND xsect = ? AND ysect = ?");
			planets = h2db.doQuery(MapDB.getConn(), sql.toString(), ps -> {
				ps.setLong(1, bbsId);
				ps.setInt(2, location.getSectorX());
				ps.setInt(3, location.getSectorY());
			}, (rs) -> {
				// Unlike the wormhole searches, a row that `createPlanet` rejects makes the whole
				// read fail.
				List<Planet> results = new ArrayList<>();
				while (rs.next()) {
					results.add(PlanetTable.createPlanet(rs));
				}
				return results;
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return planets;
	}
	
	public static void writePlanet(long bbsId, Planet planet) {
		if (planet == null) {
			return;
		}
		// Planets whose location is flagged `sectorOnly` are never stored.
		if (planet.getLocation().sectorOnly) {
			return;
		}
		// Wormholes are first passed through `MapDB.matchWormhole`, and the returned object is
		// what gets written.
		Planet finalPlanet = planet.isWormhole() ? MapDB.matchWormhole(bbsId, planet) : planet;
		// Nothing is written unless some attribute is dirty, which is why `createPlanet` clears
		// the dirty flags.
		if (!finalPlanet.isDirty()) {
			return;
		}
		try {
			StringBuilder sql = new StringBuilder();
			// The column list, the placeholder list and the parameter binding are built by three
			// blocks with identical conditions in identical order. Change all three together or
			// the parameters shift. For example, a planet with a dirty location and name gets
			// columns up to `name` plus `updated`, and binds parameters 1 to 8.
			sql.append("MERGE INTO planet (");
			sql.append(" bbsid, xsect, ysect, num, type,");
			if (finalPlanet.isDirty(Planet.Attr.LOCATION)) {
				sql.append(" xcoord, ycoord,");
			}
			if (finalPlanet.isPlanet()) {
				if (finalPlanet.isDirty(Planet.Attr.NAME)) {
					sql.append(" name,");
				}
				if (finalPlanet.isDirty(Planet.Attr.COMMANDER)) {
					sql.append(" commander,");
				}
				if (finalPlanet.getEnvironment() != null && finalPlanet.isDirty(Planet.Attr.ENVIRONMENT)) {
					sql.append(" environment,");
				}
				if (finalPlanet.getResources() != null && finalPlanet.isDirty(Planet.Attr.RESOURCES)) {
					sql.append(" resources,");
				}
				if (finalPlanet.getPopulated() != null && finalPlanet.isDirty(Planet.Attr.POPULATED)) {
					sql.append(" populated,");
				}
				if (finalPlanet.hasFighters() != null && finalPlanet.isDirty(Planet.Attr.FIGHTERS)) {
					sql.append(" fighters,");
				}
			}
			if (finalPlanet.isWormhole()) {
				if (finalPlanet.isDirty(Planet.Attr.WORMDEST)) {
					sql.append(" wormdestx, wormdesty,");
				}
			}
			sql.append(" updated)");
			// MERGE with KEY updates the row matching the unique key, or inserts one; columns left
			// out of the list are not touched on an existing row.
			sql.append(" KEY (bbsid, xsect, ysect, num)");
			sql.append(" VALUES (?, ?, ?, ?, ?,");
			if (finalPlanet.isDirty(Planet.Attr.LOCATION)) {
				sql.append(" ?, ?,");
			}
			if (finalPlanet.isPlanet()) {
				if (finalPlanet.isDirty(Planet.Attr.NAME)) {
					sql.append(" ?,");
				}
				if (finalPlanet.isDirty(Planet.Attr.COMMANDER)) {
					sql.append(" ?,");
				}
				if (finalPlanet.getEnvironment() != null && finalPlanet.isDirty(Planet.Attr.ENVIRONMENT)) {
					sql.append(" ?,");
				}
				if (finalPlanet.getResources() != null && finalPlanet.isDirty(Planet.Attr.RESOURCES)) {
					sql.append(" ?,");
				}
				if (finalPlanet.getPopulated() != null && finalPlanet.isDirty(Planet.Attr.POPULATED)) {
					sql.append(" ?,");
				}
				if (finalPlanet.hasFighters() != null && finalPlanet.isDirty(Planet.Attr.FIGHTERS)) {
					sql.append(" ?,");
				}
			}
			if (finalPlanet.isWormhole()) {
				if (finalPlanet.isDirty(Planet.Attr.WORMDEST)) {
					sql.append(" ?, ?,");
				}
			}
			// `updated` is always stamped by the database, so it never uses a parameter slot.
			sql.append(" CURRENT_TIMESTAMP()");
			sql.append(")");
			// `param` advances after each bind, so its value always matches the placeholder order
			// built above.
			h2db.doUpdate(MapDB.getConn(), sql.toString(), ps -> {
				int param;
				param = 1;
				ps.setLong(param, bbsId);
				param++;
				ps.setInt(param, finalPlanet.getLocation().getSectorX());
				param++;
				ps.setInt(param, finalPlanet.getLocation().getSectorY());
				param++;
				ps.setByte(param, finalPlanet.num);
				param++;
				ps.setByte(param, finalPlanet.type.value());
				param++;
				if (finalPlanet.isDirty(Planet.Attr.LOCATION)) {
					ps.setDouble(param, finalPlanet.getLocation().getX());
					param++;
					ps.setDouble(param, finalPlanet.getLocation().getY());
					param++;
				}
				if (finalPlanet.isPlanet()) {
					if (finalPlanet.isDirty(Planet.Attr.NAME)) {
						ps.setString(param, finalPlanet.getName());
						param++;
					}
					if (finalPlanet.isDirty(Planet.Attr.COMMANDER)) {
						ps.setString(param, finalPlanet.getCommander());
						param++;
					}
					if (finalPlanet.getEnvironment() != null && finalPlanet.isDirty(Planet.Attr.ENVIRONMENT)) {
						ps.setByte(param, finalPlanet.getEnvironment().value());
						param++;
					}
					if (finalPlanet.getResources() != null && finalPlanet.isDirty(Planet.Attr.RESOURCES)) {
						ps.setByte(param, finalPlanet.getResources().value());
						param++;
					}
					if (finalPlanet.getPopulated() != null && finalPlanet.isDirty(Planet.Attr.POPULATED)) {
						ps.setByte(param, finalPlanet.getPopulated().value());
						param++;
					}
					if (finalPlanet.hasFighters() != null && finalPlanet.isDirty(Planet.Attr.FIGHTERS)) {
						ps.setBoolean(param, finalPlanet.hasFighters());
						param++;
					}
				}
				if (finalPlanet.isWormhole()) {
					if (finalPlanet.isDirty(Planet.Attr.WORMDEST)) {
						Location wormDest = finalPlanet.getWormDest();
						// A dirty but absent destination writes NULLs, which clears any stored
						// destination.
						if (wormDest == null) {
							ps.setNull(param, Types.DOUBLE);
							param++;
							ps.setNull(param, Types.DOUBLE);
							param++;
						} else {
							ps.setDouble(param, wormDest.getX());
							param++;
							ps.setDouble(param, wormDest.getY());
							param++;
						}
					}
				}
			}, (count, rs) -> 0L);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For a valid wormhole, the source's destination is the destination planet's location when
	 * known, otherwise the ship's arrival location. The destination planet, if present, gets the
	 * reverse link and is written even when the wormhole is not valid.
	 */
	public static void writeWormhole(long bbsId, Wormhole wormhole) {
		if (wormhole == null) {
			return;
		}
		if (wormhole.isValid()) {
			// Without a known destination planet, only the source side can be linked.
			if (wormhole.destPlanet == null) {
				wormhole.srcPlanet.setWormDest(wormhole.destShipLoc);
			} else {
				wormhole.srcPlanet.setWormDest(wormhole.destPlanet.getLocation());
			}
			writePlanet(bbsId, wormhole.srcPlanet);
		}
		if (wormhole.destPlanet == null) {
			return;
		}
		if (wormhole.isValid()) {
			wormhole.destPlanet.setWormDest(wormhole.srcPlanet.getLocation());
		}
		// `writePlanet` skips this call when the planet has no dirty attributes.
		writePlanet(bbsId, wormhole.destPlanet);
	}
	
	/**
	 * Deletes by the same unique key that `writePlanet` merges on.
	 */
	public static void deletePlanet(long bbsId, Planet planet) {
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM planet");
			sql.append(" WHERE bbsid = ?");
			sql.append(" AND xsect = ?");
			sql.append(" AND ysect = ?");
			sql.append(" AND num = ?");
			h2db.doUpdate(MapDB.getConn(), sql.toString(), ps -> {
				ps.setLong(1, bbsId);
				ps.setInt(2, planet.getLocation().getSectorX());
				ps.setInt(3, planet.getLocation().getSectorY());
				ps.setByte(4, planet.num);
			});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the wormhole, then removes the reverse link from its partner. The partner is the
	 * planet in the destination sector whose location matches the stored destination and whose own
	 * destination points back here.
	 */
	public static void deleteWormhole(long bbsId, Planet planet) {
		deletePlanet(bbsId, planet);
		if (planet.hasWormDest()) {
			Location wormDest = planet.getWormDest();
			// Only the destination sector's planets are read; if that sector is unknown, the
			// partner is left unchanged.
			List<Planet> planets = readSectorPlanets(bbsId, wormDest);
			if (planets == null) {
				return; // destination sector not known
			}
			// Every planet in the sector that passes both tests has its link removed and is
			// written back, so its stored destination columns become NULL.
			for (Planet dest : planets) {
				if (dest.hasWormDest()) {
					if (wormDest.sameAs(dest.getLocation())
							&& dest.getWormDest().sameAs(planet.getLocation())) {
						dest.removeWormDest();
						writePlanet(bbsId, dest);
					}
				}
			}
		}
	}
}
