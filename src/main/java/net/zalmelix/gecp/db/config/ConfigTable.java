/*
 * Keeps settings in a single-row H2 table. readConfig fills a Config from that row; when the table
 * is empty it writes the defaults of a fresh Config first. writeConfig updates every row and
 * inserts only when the update changed none, so repeated writes never add a second row. Both need
 * init, called through ConfigDB, to have set the shared helper.
 */
package net.zalmelix.gecp.db.config;

import java.sql.SQLException;

import net.zalmelix.db.H2Helper;
import net.zalmelix.gecp.obj.Config;

public class ConfigTable {

    /**
     * Passed to initTable; the callback only acts when no version is recorded.
     */
    private static final int VERSION = 20180903;

    private static H2Helper h2db;

    static void init(H2Helper h2db) throws SQLException {
        ConfigTable.h2db = h2db;

        h2db.initTable("config", VERSION, (conn, current) -> {
            if(current == null) {
                System.out.println("Creating table 'config'.");
    
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE config (");
                sql.append(" noise BOOLEAN,");
                // TINYINT holds a signed byte from -128 to 127, so scan_num, delay and the stored
                // max_hops must fit that range after their casts.
                sql.append(" scan_num TINYINT,");
                sql.append(" delay TINYINT,");
                sql.append(" missile_flux INTEGER,");
                sql.append(" max_hops TINYINT,");
                sql.append(" hop_weight SMALLINT,");
                sql.append(" usage BOOLEAN");
                sql.append(" )");
    
                h2db.doUpdate(conn, sql.toString(), null);
            }
        });
    }

    public static Config readConfig() {
        try {
            String sql = "SELECT noise, scan_num, delay, missile_flux, max_hops, hop_weight, usage FROM config";
            return h2db.doQuery(sql, null,
                rs -> {
                    Config config = new Config();
        
                    // if no row exists, write default values
                    if(!rs.next()) {
                        writeConfig(config);
                        return config;
                    }

                    config.noise = rs.getBoolean(1);
                    // scan_num is cast without any offset: a stored 3 becomes char value 3.
                    config.scan_num = (char) rs.getByte(2);
                    config.delay = rs.getByte(3);
                    config.missile_flux = rs.getInt(4);
                    // The 48 added here is taken off again in writeConfig, so the value
                    // round-trips: a stored 5 reads as char value 53 and writes back as 5.
                    config.max_hops = (char) (rs.getByte(5) + 48);
                    config.hop_weight = rs.getShort(6);
                    config.usage = rs.getBoolean(7);

                    return config;
                });
        } catch(SQLException e) {
            e.printStackTrace();
        }

        // Reached only after a caught SQL error; these defaults are returned without being saved.
        return new Config();
    }

    public static void writeConfig(Config config) {
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE config");
            sql.append(" SET noise = ?,");
            sql.append(" scan_num = ?,");
            sql.append(" delay = ?,");
            sql.append(" missile_flux = ?,");
            sql.append(" max_hops = ?,");
            sql.append(" hop_weight = ?,");
            sql.append(" usage = ?");
            // With no WHERE clause the update hits every row, and result is the number of rows
            // changed, 0 only when the table is empty.
            int result = h2db.doUpdate(sql.toString(), ps -> {
                ps.setBoolean(1, config.noise);
                ps.setByte(2, (byte)config.scan_num);
                ps.setByte(3, config.delay);
                ps.setInt(4, config.missile_flux);
                ps.setByte(5, (byte)(config.max_hops - 48));
                ps.setShort(6, config.hop_weight);
                ps.setBoolean(7, config.usage);
            });

            // if no records updated, insert a new record
            if(result <= 0) {
                sql.setLength(0);
                sql.append("INSERT INTO config");
                sql.append(" (noise, scan_num, delay, missile_flux,");
                sql.append(" max_hops, hop_weight, usage)");
                // INSERT with a SELECT of bound parameters adds exactly one row; it uses the same
                // bindings and offsets as the update above.
                sql.append(" SELECT ?, ?, ?, ?, ?, ?, ?");
                h2db.doUpdate(sql.toString(), ps -> {
                    ps.setBoolean(1, config.noise);
                    ps.setByte(2, (byte)config.scan_num);
                    ps.setByte(3, config.delay);
                    ps.setInt(4, config.missile_flux);
                    ps.setByte(5, (byte)(config.max_hops - 48));
                    ps.setShort(6, config.hop_weight);
                    ps.setBoolean(7, config.usage);
                });
            }
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

}
