/*
 * Holds the ship's cloak, shield, phaser, missile and autoflux flags. Every setter except
 * enableAutoFlux pushes the new value to the indicator window, and the constructor shows the
 * initial state.
 */
package net.zalmelix.gecp.obj;

import net.zalmelix.gecp.ui.IndicatorWindow;

public class Status {

	public enum Phaser {
		Disabled,
		Phaser,
		HyperPhaser
	}

	private boolean cloak = false;
	private boolean missile = false;
	private Phaser phaser = Phaser.Disabled;
	private boolean shield = false;
	/**
	 * Starts enabled, unlike the other flags.
	 */
	private boolean autoflux = true;

	private final IndicatorWindow indicatorWin;

	public Status(IndicatorWindow indWin) {
		indicatorWin = indWin;

		indicatorWin.displayCloak(cloak);
		indicatorWin.displayShield(shield);
		indicatorWin.displayPhaser(phaser);
		indicatorWin.displayMissile(missile);
	}

	public boolean isCloaked() {
		return cloak;
	}

	public void setCloak(boolean cloaked) {
		this.cloak = cloaked;
		indicatorWin.displayCloak(cloak);
	}

	public boolean isShielded() {
		return shield;
	}

	public void setShield(boolean up) {
		shield = up;
		indicatorWin.displayShield(shield);
	}

	public boolean isPhaserArmed() {
		// Both Phaser and HyperPhaser count as armed.
		return phaser != Phaser.Disabled;
	}

	public boolean isHyperPhaser() {
		return phaser == Phaser.HyperPhaser;
	}

	public void armPhaser(Phaser phaser) {
		// A null argument disarms the phaser.
		this.phaser = (phaser == null) ? Phaser.Disabled : phaser;
		indicatorWin.displayPhaser(this.phaser);
	}

	public boolean isMissileArmed() {
		return missile;
	}

	public void toggleMissileArmed() {
		armMissile(!missile);
	}

	public void armMissile(boolean arm) {
		missile = arm;
		indicatorWin.displayMissile(missile);
	}

	public boolean isAutoFluxEnabled() {
		return autoflux;
	}

	public void enableAutoFlux(boolean on) {
		autoflux = on;
	}
}
