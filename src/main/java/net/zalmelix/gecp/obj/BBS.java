/*
 * Identifies one BBS by id, host and port, with its own `Galaxy`, an optional key, and the time of
 * its last report. `needsReport` asks for a new report when none has been made or the last one is
 * more than 30 days old.
 */
package net.zalmelix.gecp.obj;

import java.time.Duration;
import java.time.Instant;

public class BBS {

	public final long id;
	public final String host;
	public final int port;
	public final Galaxy galaxy;

	private String key;
	private Instant reported;

	public BBS(long id, String host, int port) {
		this(id, host, port, null, null);
	}

	public BBS(long id, String host, int port, String key, Instant reported) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.key = key;
		this.reported = reported;
		// Each BBS starts with a new galaxy at default settings.
		this.galaxy = new Galaxy();
	}

	public String getKey() {
		return this.key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Instant getReported() {
		return this.reported;
	}

	public void setReported() {
		this.reported = Instant.now();
	}

	/**
	 * For example, a report made 31 days ago returns true, and one made 29 days ago returns false.
	 */
	public boolean needsReport() {
		if (this.reported == null) return true;
		if (this.reported.isBefore(Instant.now().minus(Duration.ofDays(30L)))) return true;
		return false;
	}
}
