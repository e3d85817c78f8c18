/*
 * Saves macros keyed by a character, stored as SMALLINT. readMacros builds a Macros from all rows
 * and skips blank text. writeMacros upserts each macro by key in one batch and deletes nothing, so
 * rows for keys missing from the given Macros remain. init must run through ConfigDB first.
 */
package net.zalmelix.gecp.db.config;

import java.sql.SQLException;

import net.zalmelix.db.H2Helper;
import net.zalmelix.gecp.obj.Macro;
import net.zalmelix.gecp.obj.Macros;

import org.apache.commons.lang3.StringUtils;

public class MacroTable {

    private static final int VERSION = 20180903;

    private static H2Helper h2db;

    static void init(H2Helper h2db) throws SQLException {
        MacroTable.h2db = h2db;

        h2db.initTable("macro", VERSION, (conn, current) -> {
            if(current == null) {
                System.out.println("Creating table 'macro'.");
    
                StringBuilder sql = new StringBuilder();
    
                sql.append("CREATE TABLE macro (");
                // A 16-bit char fits a signed SMALLINT through the casts on both sides: char
                // 0xFFFF is stored as -1 and read back as 0xFFFF.
                sql.append(" key SMALLINT NOT NULL PRIMARY KEY,");
                sql.append(" macro VARCHAR(255)");
                sql.append(")");
    
                h2db.doUpdate(conn, sql.toString(), null);
            }
        });
    }

    public static Macros readMacros() {
        Macros macros = new Macros();

        try {
            String sql = "SELECT key, macro FROM macro";
            h2db.doQuery(sql, null,
                rs -> {
                    while(rs.next()) {
                        char key = (char)rs.getShort(1);
                        String macro = rs.getString(2);

                        // Null or blank text is not loaded, so saving an empty string for a key
                        // hides that macro on the next read.
                        if(StringUtils.isNotBlank(macro)) {
                            macros.setMacro(new Macro(key, macro));
                        }
                    }

                    return null;
                });
        } catch(SQLException e) {
            e.printStackTrace();
        }

        return macros;
    }

    public static void writeMacros(Macros macros) {
        try {
            StringBuilder sql = new StringBuilder();

            sql.append("MERGE INTO macro");
            sql.append(" (key, macro)");
            // KEY (key) makes MERGE update the row with this key if one exists and insert it
            // otherwise.
            sql.append(" KEY (key)");
            sql.append(" VALUES (?, ?)");
            h2db.doBatchUpdate(sql.toString(), ps -> {
                for(Macro macro : macros.getMacros()) {
                    // Clears the previous macro's bindings so each batch entry carries only its
                    // own key and text.
                    ps.clearParameters();
                    ps.setShort(1, (short)macro.key);
                    ps.setString(2, macro.macro);
                    ps.addBatch();
                }
            });
        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

}
