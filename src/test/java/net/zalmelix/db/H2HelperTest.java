/*
 * Runs initTable three times on one table and checks what its TableInit callback is given: null on
 * the first call, then the version stored by the call before.
 */
package net.zalmelix.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class H2HelperTest {

	/**
	 * The nanoTime suffix gives each test instance its own database directory under the user's
	 * home.
	 */
	private final H2Helper h2db = new H2Helper(Paths.get(System.getProperty("user.home"), "h2helper-" + System.nanoTime()),
			Map.of(), "test", "test");

	@Test
	void initTableCallsBackWithNullOnceThenTheStoredVersion() throws SQLException {
		List<Integer> seen = new ArrayList<>();
		H2Helper.TableInit init = (conn, current) -> {
			seen.add(current);
			if (current == null) h2db.doUpdate(conn, "CREATE TABLE t (v INTEGER)", null);
		};
		h2db.initTable("t", 20180903, init);
		h2db.initTable("t", 20190101, init);
		h2db.initTable("t", 20190101, init);

		assertNull(seen.get(0));
		assertEquals(20180903, seen.get(1));
		assertEquals(20190101, seen.get(2));
	}

}
