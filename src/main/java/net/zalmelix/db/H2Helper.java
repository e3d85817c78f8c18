package net.zalmelix.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Runs SQL on an embedded H2 database file. Each call without a connection opens its own and
 * closes it again.
 */
public class H2Helper {

	/** Sets the parameters of a statement. */
	@FunctionalInterface
	public interface Setter {
		void set(PreparedStatement ps) throws SQLException;
	}

	/** Reads a result set into a value. */
	@FunctionalInterface
	public interface Reader<R> {
		R read(ResultSet rs) throws SQLException;
	}

	/** Reads the update count and the generated keys into a value. */
	@FunctionalInterface
	public interface KeysReader<R> {
		R read(int count, ResultSet keys) throws SQLException;
	}

	/** Work done on one connection. */
	@FunctionalInterface
	public interface Work<R> {
		R run(Connection conn) throws SQLException;
	}

	/** Creates or upgrades a table; current is null for a table not yet made. */
	@FunctionalInterface
	public interface TableInit {
		void init(Connection conn, Integer current) throws SQLException;
	}

	private final String connUrl;
	private final String user;
	private final String password;

	public H2Helper(Path file, Map<String, String> options, String user, String password) {
		StringBuilder url = new StringBuilder("jdbc:h2:").append(file.toAbsolutePath());
		for (Map.Entry<String, String> option : options.entrySet()) {
			url.append(';').append(option.getKey()).append('=').append(option.getValue());
		}
		this.connUrl = url.toString();
		this.user = user;
		this.password = password;
	}

	public String getConnUrl() {
		return connUrl;
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(connUrl, user, password);
	}

	public int doUpdate(String sql, Setter setter) throws SQLException {
		try (Connection conn = connect()) {
			return doUpdate(conn, sql, setter);
		}
	}

	public int doUpdate(Connection conn, String sql, Setter setter) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			if (setter != null) setter.set(ps);
			return ps.executeUpdate();
		}
	}

	public <R> R doUpdate(String sql, Setter setter, KeysReader<R> reader) throws SQLException {
		try (Connection conn = connect()) {
			return doUpdate(conn, sql, setter, reader);
		}
	}

	public <R> R doUpdate(Connection conn, String sql, Setter setter, KeysReader<R> reader) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			if (setter != null) setter.set(ps);
			int count = ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return reader.read(count, keys);
			}
		}
	}

	/** The setter adds each batch entry with addBatch. */
	public int[] doBatchUpdate(String sql, Setter setter) throws SQLException {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			if (setter != null) setter.set(ps);
			return ps.executeBatch();
		}
	}

	public <R> R doQuery(String sql, Setter setter, Reader<R> reader) throws SQLException {
		try (Connection conn = connect()) {
			return doQuery(conn, sql, setter, reader);
		}
	}

	public <R> R doQuery(Connection conn, String sql, Setter setter, Reader<R> reader) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			if (setter != null) setter.set(ps);
			try (ResultSet rs = ps.executeQuery()) {
				return reader.read(rs);
			}
		}
	}

	public <R> R doTransaction(Work<R> work) throws SQLException {
		try (Connection conn = connect()) {
			return doTransaction(conn, work);
		}
	}

	/** Commits the work, or rolls it back and rethrows. */
	public <R> R doTransaction(Connection conn, Work<R> work) throws SQLException {
		boolean autoCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		try {
			R result = work.run(conn);
			conn.commit();
			return result;
		} catch (SQLException | RuntimeException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.setAutoCommit(autoCommit);
		}
	}

	/**
	 * Keeps each table's version in the table_version table. The callback gets the stored version,
	 * or null for a table not yet made; afterwards the given version is recorded.
	 */
	public void initTable(String name, int version, TableInit init) throws SQLException {
		doTransaction(conn -> {
			doUpdate(conn, "CREATE TABLE IF NOT EXISTS table_version (name VARCHAR(255) PRIMARY KEY, version INTEGER NOT NULL)", null);
			Integer current = doQuery(conn, "SELECT version FROM table_version WHERE name = ?",
					ps -> ps.setString(1, name),
					rs -> rs.next() ? rs.getInt(1) : null);
			init.init(conn, current);
			doUpdate(conn, "MERGE INTO table_version (name, version) KEY (name) VALUES (?, ?)", ps -> {
				ps.setString(1, name);
				ps.setInt(2, version);
			});
			return null;
		});
	}

}
