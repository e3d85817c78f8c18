/*
 * Stores galaxy map data, meaning sectors and their planets per BBS id, in an H2 database file
 * under the user's home directory. `init` must run first. It opens the helper, applies user and
 * role settings in a transaction, sets up the sector and planet tables, and then opens one
 * long-lived connection. `SectorTable` and the planet reads share that connection through
 * `getConn`. `readSectorPlanets` groups planet rows by sector. `matchWormhole` uses that grouping
 * to merge the two halves of a wormhole. `close` releases the shared connection.
 */
package net.zalmelix.gecp.db.map;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalmelix.db.H2Helper;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.obj.Planet;

import org.h2.tools.Shell;

public class MapDB {



	//**************************************************************
	//******* DATABASE SETUP
	//**************************************************************
	
	private static final Path mapfile = Paths.get(System.getProperty("user.home"), "gecp", "map");
	private static H2Helper h2db;
	/**
	 * Shared connection opened at the end of `init`; it stays null until then and again after
	 * `close`.
	 */
	private static Connection conn = null;

	/**
	 * Creates or upgrades the database and then closes it.
	 */
	public static void main(String[] args) throws ClassNotFoundException, SQLException, IOException {
		init();
		close();
	}

	/**
	 * The setup statements run inside one transaction before the tables are set up. The shared
	 * connection is opened last, so `getConn` returns null if any earlier step throws.
	 */
	public static void init() throws SQLException, IOException, ClassNotFoundException {
		Map<String, String> options = new HashMap<>();
		options.put("AUTO_SERVER", "TRUE");
		h2db = new H2Helper(mapfile, options, "gecp", "CHANGE_ME_PASSWORD");
		String[] sqls = {
				"SET TRACE_LEVEL_FILE 0",
				"SET TRACE_MAX_FILE_SIZE 1",
				"CREATE USER IF NOT EXISTS guest PASSWORD ''",
				"CREATE ROLE IF NOT EXISTS readonly",
				"GRANT SELECT ON SCHEMA public TO readonly",
				"GRANT readonly TO guest"
			};
		h2db.doTransaction(conn -> {
				for (String sql : sqls) {
					h2db.doUpdate(conn, sql, null);
				}
				return null;
			});
		SectorTable.init(h2db);
		PlanetTable.init(h2db);
		conn = h2db.connect();
	}
	
	static Connection getConn() {
		return conn;
	}

	/**
	 * Close errors are ignored. `conn` is cleared either way, so a later `close` does nothing
	 * until `init` runs again.
	 */
	public static void close() {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {}
			conn = null;
		}
	}

	/**
	 * Opens an interactive H2 shell on the same database, logged in as the read-only guest user.
	 */
	public static void startShell() throws SQLException, ClassNotFoundException, IOException {
		String[] args = { "-url", h2db.getConnUrl(), "-user", "guest" };
		Shell.main(args);
	}

	/**
	 * Returns null when no sector row is stored, which `matchWormhole` relies on. A full location
	 * is reduced to its sector so it can serve as the key of the radius-0 map.
	 */
	public static List<Planet> readSectorPlanets(long bbsId, Location location) {
		if (SectorTable.readSectorPlanetCount(bbsId, location) == null) return null;
		if (!location.sectorOnly) location = new Location(location.getSectorX(), location.getSectorY());
		Map<Location, List<Planet>> planets = readSectorPlanets(bbsId, location, 0);
		return planets == null ? null : planets.get(location);
	}

	/**
	 * Covers the square of sectors within `radius` of `location`. For example, sector (5,7) with
	 * radius 2 queries x 3..7 and y 5..9. The result maps each sector to its planet list, and is
	 * null after an SQL error.
	 */
	public static Map<Location, List<Planet>> readSectorPlanets(long bbsId, Location location, int radius) {
		Map<Location, List<Planet>> planets = new HashMap<>();
		try {
			StringBuilder sql = new StringBuilder();
			// With radius below 1 only the requested sector gets an empty list, so a sector
			// without planets still returns an empty list rather than a missing key.
			if (radius < 1) {
				planets.put(location, new ArrayList<>());
			} else {
				sql.append("SELECT x, y FROM sector");
				sql.append(" WHERE bbsid = ?");
				sql.append(" AND x >= ? AND x <= ?");
				sql.append(" AND y >= ? AND y <= ?");
				h2db.doQuery(conn, sql.toString(), ps -> {
							ps.setLong(1, bbsId);
							ps.setInt(2, location.getSectorX() - radius);
							ps.setInt(3, location.getSectorX() + radius);
							ps.setInt(4, location.getSectorY() - radius);
							ps.setInt(5, location.getSectorY() + radius);
						}, rs -> {
							while (rs.next()) {
								try {
									Location loc = new Location(rs.getInt(1), rs.getInt(2));
									planets.put(loc, new ArrayList<>());
								} catch (IllegalArgumentException e1) {
									// skip invalid
								}
							}
							return null;
						});
				// Clears the builder so the planet query can reuse it.
				sql.setLength(0);
			}
			sql.append("SELECT ")
				.append(PlanetTable.PLANET_SELECT);
			sql.append(" FROM planet");
			sql.append(" WHERE bbsid = ?");
			sql.append(" AND xsect >= ? AND xsect <= ?");
			sql.append(" AND ysect >= ? AND ysect <= ?");
			h2db.doQuery(conn, sql.toString(), ps -> {
						ps.setLong(1, bbsId);
						ps.setInt(2, location.getSectorX() - radius);
						ps.setInt(3, location.getSectorX() + radius);
						ps.setInt(4, location.getSectorY() - radius);
						ps.setInt(5, location.getSectorY() + radius);
					}, rs -> {
						while (rs.next()) {
							try {
								Planet planet = PlanetTable.createPlanet(rs);
								Location loc = planet.getLocation();
								// Reduces each planet's location to its sector so it lands under
								// the same key as the seeded entries.
								loc = new Location(loc.getSectorX(), loc.getSectorY());
								List<Planet> list = planets.get(loc);
								// Planets in sectors with no stored sector row still get a list of
								// their own.
								if (list == null) {
									list = new ArrayList<>();
									planets.put(loc, list);
								}
								list.add(planet);
							} catch (IllegalArgumentException e1) {
								// ignore invalid planet
							}
						}
						return null;
					});
			return planets;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns planet unchanged if it is not a wormhole, a row with its num is already stored, or
	 * its sector can't be read.
	 * Otherwise it pairs planet with a stored wormhole in the same place whose num has the
	 * opposite sign. The result takes the larger num, and the stored one is deleted when its num
	 * is negative.
	 */
	static Planet matchWormhole(long bbsId, Planet planet) {
		if (!planet.isWormhole()) {
			return planet;
		} else if (PlanetTable.readPlanet(bbsId, planet.getLocation(), planet.num) != null) {
			return planet;
		}
		// A wormhole in a sector with no stored row is returned unmerged.
		List<Planet> planets = readSectorPlanets(bbsId, planet.getLocation());
		if (planets == null) {
			return planet;
		}
		for (Planet p : planets) {
			if (     p.isWormhole()
			      && p.getLocation().sameAs(planet.getLocation())
			      && Math.signum(p.num) != Math.signum(planet.num)) {
				// The merged wormhole takes the positive num from the pair, narrowed to a byte.
				Planet newp = new Planet(Planet.Type.Wormhole, (byte)Math.max(p.num, planet.num));
				newp.setLocation(p.getLocation());
				newp.setWormDest(p.getWormDest());
				if (p.num > planet.num) {
					newp.setClean();
				}
				newp.setLocation(planet.getLocation());
				newp.setWormDest(planet.getWormDest());
				if (p.num < 0) {
					PlanetTable.deletePlanet(bbsId, p);
				}
				return newp;
			}
		}
		return planet;
	}

	/**
	 * Removes every sector and planet row for one BBS in a single transaction on the shared
	 * connection. A failure is ignored silently, and the transaction helper is left to decide what
	 * happens to the partial deletes.
	 */
	public static void deleteMap(long bbsId) {
		try {
			h2db.doTransaction(conn, conn -> {
					String sql = "DELETE FROM sector WHERE bbsid = ?";
					h2db.doUpdate(conn, sql, ps -> ps.setLong(1, bbsId));
					sql = "DELETE FROM planet WHERE bbsid = ?";
					h2db.doUpdate(conn, sql, ps -> ps.setLong(1, bbsId));
					return null;
				});
		} catch (SQLException e) {}
	}
}
