/*
 * Keeps one row per BBS and sector coordinate, holding that sector's planet count and the time it
 * was last written. The table is created through the shared `H2Helper`, which `MapDB.init` passes
 * in before any other method here is called. Reads and writes go through `MapDB`'s shared
 * connection, except `countBBSSectors`, which calls an overload without a connection.
 */
package net.zalmelix.gecp.db.map;

import java.sql.SQLException;
import java.time.Instant;

import net.zalmelix.db.H2Helper;
import net.zalmelix.gecp.obj.Location;

public class SectorTable {

	/**
	 * Schema version handed to `initTable`.
	 */
	private static final int VERSION = 20180903;

	private static H2Helper h2db;

	static void init(H2Helper h2db) throws SQLException {
		SectorTable.h2db = h2db;
		h2db.initTable("sector", VERSION, (conn, current) -> {
				// Creates the table only when the callback receives a null current version; no
				// other version triggers a change.
				if (current == null) {
					System.out.println("Creating table 'sector'.");
					StringBuilder sql = new StringBuilder();
					sql.append("CREATE TABLE sector (");
					sql.append(" id IDENTITY,");
					sql.append(" bbsid BIGINT NOT NULL,");
					sql.append(" x INTEGER NOT NULL,");
					sql.append(" y INTEGER NOT NULL,");
					sql.append(" planets TINYINT NOT NULL,");
					sql.append(" updated BIGINT NOT NULL,");
					// This unique key matches the MERGE key in `writeSector`, so each sector has
					// at most one row per BBS.
					sql.append(" UNIQUE(bbsid, x, y)");
					sql.append(" )");
					h2db.doUpdate(conn, sql.toString(), null);
				}
			});
	}

	public static int countBBSSectors(long bbsId) throws SQLException {
		String sql = "SELECT COUNT(*) FROM sector WHERE bbsid = ?";
		return h2db.doQuery(sql,
				ps -> { ps.setLong(1, bbsId); },
				rs -> {
					// Returns 0 when the count query yields no row.
					if (rs.next()) return rs.getInt(1);
					return 0; });
	}

	/**
	 * Returns null for a null location, a missing row, or an SQL error, and `MapDB` treats each of
	 * these as an unknown sector.
	 */
	public static Byte readSectorPlanetCount(long bbsId, Location location) {
		if (location == null) return null;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT planets FROM sector");
			sql.append(" WHERE bbsid = ? AND x = ? AND y = ?");
			return h2db.doQuery(MapDB.getConn(), sql.toString(),
					ps -> {
						ps.setLong(1, bbsId);
						ps.setInt(2, location.getSectorX());
						ps.setInt(3, location.getSectorY());
					},
					rs -> {
						if (rs.next()) return rs.getByte(1);
						return null;
					});
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inserts the sector or overwrites its existing row, and stamps `updated` with the current
	 * epoch milliseconds. A null location does nothing, and SQL errors are only printed.
	 */
	public static void writeSector(long bbsId, Location location, byte planets) {
		if (location == null) return;
		try {
			StringBuilder sql = new StringBuilder();
			sql.append("MERGE INTO sector");
			sql.append(" (bbsid, x, y, planets, updated)");
			sql.append(" KEY (bbsid, x, y)");
			sql.append(" VALUES (?, ?, ?, ?, ?)");
			h2db.doUpdate(MapDB.getConn(), sql.toString(), ps -> {
						ps.setLong(1, bbsId);
						ps.setInt(2, location.getSectorX());
						ps.setInt(3, location.getSectorY());
						ps.setByte(4, planets);
						ps.setLong(5, Instant.now().toEpochMilli());
					});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
