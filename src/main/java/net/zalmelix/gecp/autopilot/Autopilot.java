package net.zalmelix.gecp.autopilot;

import net.zalmelix.gecp.obj.Location;

public interface Autopilot {
	boolean isPaused();
	void pause();
	void resume();
	default void skipWaypoint() { }
	
	default Location getDestination() {
		return null;
	}
	
	String getName();
	default String getParam() {
		return null;
	}
	
	default boolean navigate() {
		return navigate(false);
	}
	
	/*
	 * Navigate towards the destination.
	 * Returns true if the destination is reached.
	 */
	default boolean navigate(boolean inWarp) {
		// With no destination, this reports arrival at once unless paused.
		return !isPaused();
	}
}
