/*
 * Opens the H2 configuration database under the user's home directory and prepares its tables.
 * init must run before any table class is used: it builds the shared helper, applies trace and
 * guest-user settings in one transaction, and then hands the helper to ConfigTable, MacroTable and
 * BBSTable. startShell opens H2's interactive shell as guest on the same connection URL, so init
 * must have run first.
 */
package net.zalmelix.gecp.db.config;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.zalmelix.db.H2Helper;

import org.h2.tools.Shell;

public class ConfigDB {

    private static final Path configfile = Paths.get(System.getProperty("user.home"), "gecp", "config");

    private static H2Helper h2db;

    public static void main(String[] args)
            throws ClassNotFoundException, SQLException, IOException {
        init();
    }

    public static void init()
            throws IOException, ClassNotFoundException, SQLException {
        Map<String, String> options = new HashMap<>();
        // AUTO_SERVER lets a second process, such as the shell, open the same database file while
        // this process holds it.
        options.put("AUTO_SERVER", "TRUE");
        h2db = new H2Helper(configfile, options, "gecp", "<db-password>");

        // configure logging and a read-only guest user
        String[] sqls = {
                "SET TRACE_LEVEL_FILE 0",
                "SET TRACE_MAX_FILE_SIZE 1",
                "CREATE USER IF NOT EXISTS guest PASSWORD ''",
                "CREATE ROLE IF NOT EXISTS readonly",
                "GRANT SELECT ON SCHEMA public TO readonly",
                "GRANT readonly TO guest"
        };
        // Every statement uses IF NOT EXISTS or is a plain setting, so the batch reruns on each
        // start without error.
        h2db.doTransaction(conn -> {
            for(String sql : sqls) {
                h2db.doUpdate(conn, sql, null);
            }
            return null;
        });

        // Each init stores the helper in its class and creates its table if missing; a table class
        // used before this line has no helper.
        ConfigTable.init(h2db);
        MacroTable.init(h2db);
        BBSTable.init(h2db);
    }

    public static void startShell()
            throws SQLException, ClassNotFoundException, IOException {
        String[] args = {"-url", h2db.getConnUrl(), "-user", "guest"};
        Shell.main(args);
    }

}
