/*
 * Stores known BBS connections in an H2 table with an identity id and one row per host and port,
 * and rebuilds BBS objects with their galaxy radius and wrap flag. ConfigDB.init must call init
 * first, because every method uses the static helper it sets. When a SQL error is caught and
 * printed, the single-row reads return null and the list read returns what it gathered so far.
 * readOrCreateBBS inserts a row holding only host and port when no row matches.
 */
package net.zalmelix.gecp.db.config;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.zalmelix.db.H2Helper;
import net.zalmelix.gecp.obj.BBS;

public class BBSTable {

    /**
     * Passed to initTable; the callback below only creates the table when no version is recorded
     * and does nothing for any other value of current.
     */
    private static final int VERSION = 20180903;

    private static H2Helper h2db;

    static void init(H2Helper h2db) throws SQLException {
        BBSTable.h2db = h2db;

        h2db.initTable("bbs", VERSION, (conn, current) -> {
            if(current == null) {
                System.out.println("Creating table 'bbs'.");
    
                StringBuilder sql = new StringBuilder();
    
                sql.append("CREATE TABLE bbs (");
                sql.append(" id IDENTITY,");
                // VARCHAR_IGNORECASE makes host comparisons case-insensitive, so the UNIQUE
                // constraint and the lookup in readOrCreateBBS treat hosts differing only in
                // letter case as the same BBS.
                sql.append(" host VARCHAR_IGNORECASE(255) NOT NULL,");
                sql.append(" port INTEGER NOT NULL,");
                sql.append(" radius INTEGER,");
                sql.append(" wraps BOOLEAN,");
                sql.append(" key VARCHAR_IGNORECASE(32),");
                // Stored as epoch milliseconds; a row never reported keeps 0, which reads back as
                // Instant.EPOCH rather than null.
                sql.append(" reported BIGINT NOT NULL DEFAULT 0,");
                sql.append(" UNIQUE (host, port)");
                sql.append(")");
    
                h2db.doUpdate(conn, sql.toString(), null);
            }
        });
    }

    public static BBS readBBS(long bbsId) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT id, host, port, radius, wraps, key, reported FROM bbs");
            sql.append(" WHERE id = ?");
            return h2db.doQuery(sql.toString(),
                ps -> ps.setLong(1, bbsId),
                rs -> {
                    if(rs.next()) {
                        // Columns are read by position in the SELECT list, so the SELECT and these
                        // indexes must change together.
                        Instant reported = Instant.ofEpochMilli(rs.getLong(7));
                        BBS bbs = new BBS(rs.getLong(1), rs.getString(2), rs.getInt(3),
                                rs.getString(6), reported);

                        // load galaxy info
                        int radius = rs.getInt(4);
                        // getInt returns 0 for SQL NULL, so wasNull is the only way to tell an
                        // unset radius from 0; an unset radius leaves the galaxy's own value
                        // alone.
                        if(!rs.wasNull()) {
                            bbs.galaxy.setRadius(radius);
                        }
                        // getBoolean returns false for NULL, so a freshly inserted row reads as
                        // non-wrapping.
                        bbs.galaxy.setWraps(rs.getBoolean(5));

                        return bbs;
                    } else {
                        // No matching id gives null, just as a caught SQL error does below.
                        return null;
                    }
                });
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<BBS> readBBSList() {
        List<BBS> list = new ArrayList<>();

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT id, host, port, radius, wraps, key, reported FROM bbs");
            // Ordering by the identity column lists BBS entries in the order they were created.
            sql.append(" ORDER BY id ASC");
            h2db.doQuery(sql.toString(), null,
                rs -> {
                    while(rs.next()) {
                        Instant reported = Instant.ofEpochMilli(rs.getLong(7));
                        BBS bbs = new BBS(rs.getLong(1), rs.getString(2), rs.getInt(3),
                                rs.getString(6), reported);

                        // load galaxy info
                        int radius = rs.getInt(4);
                        if(!rs.wasNull()) {
                            bbs.galaxy.setRadius(radius);
                        }
                        bbs.galaxy.setWraps(rs.getBoolean(5));

                        list.add(bbs);
                    }

                    // The list is filled as a side effect, so the query result itself is unused.
                    return null;
                });
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return list;
    }

    public static BBS readOrCreateBBS(String host, int port) {
        try {
            StringBuilder sql = new StringBuilder();

            sql.append("SELECT id, host, port, radius, wraps, key, reported FROM bbs");
            sql.append(" WHERE host = ? AND port = ?");

            BBS result = h2db.doQuery(sql.toString(),
                ps -> {
                    ps.setString(1, host);
                    ps.setInt(2, port);
                },
                rs -> {
                    BBS bbs = null;

                    if(rs.next()) {
                        Instant reported = Instant.ofEpochMilli(rs.getLong(7));
                        bbs = new BBS(rs.getLong(1), rs.getString(2), rs.getInt(3),
                                rs.getString(6), reported);

                        // load galaxy info
                        int radius = rs.getInt(4);
                        if(!rs.wasNull()) {
                            bbs.galaxy.setRadius(radius);
                        }
                        bbs.galaxy.setWraps(rs.getBoolean(5));
                    }

                    return bbs;
                });

            // if no matching bbs found, make a new one
            if(result == null) {
                // Reuses the builder by clearing it; the SELECT text is no longer needed.
                sql.setLength(0);

                sql.append("INSERT INTO bbs");
                sql.append(" (host, port)");
                sql.append(" VALUES (?, ?)");

                result = h2db.doUpdate(sql.toString(),
                    ps -> {
                        ps.setString(1, host);
                        ps.setInt(2, port);
                    },
                    (count, rs) -> {
                        // The second callback gets the update count and a result set read for the
                        // new row's id column. The returned BBS carries only id, host and port,
                        // with no key or reported time.
                        rs.next();

                        return new BBS(rs.getLong("id"), host, port);
                    });
            }

            return result;
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void updateBBS(BBS bbs) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE bbs");
            sql.append(" SET radius = ?");
            sql.append(", wraps = ?");
            // Key and reported are added only when set, so a null never clears a stored value. The
            // parameter counter follows the same tests: with key null and reported set, radius is
            // 1, wraps 2, reported 3 and id 4.
            if(bbs.getKey() != null) {
                sql.append(", key = ?");
            }
            if(bbs.getReported() != null) {
                sql.append(", reported = ?");
            }
            sql.append(" WHERE id = ?");
            h2db.doUpdate(sql.toString(),
                ps -> {
                    int param = 1;
                    ps.setInt(param++, bbs.galaxy.getRadius());
                    ps.setBoolean(param++, bbs.galaxy.getWraps());
                    if(bbs.getKey() != null) {
                        ps.setString(param++, bbs.getKey());
                    }
                    if(bbs.getReported() != null) {
                        ps.setLong(param++, bbs.getReported().toEpochMilli());
                    }
                    ps.setLong(param++, bbs.id);
                });
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

}
