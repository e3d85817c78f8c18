/*
 * Models the player's ship: its identity, sector location, bell, current and desired course, and
 * autopilot. Each change is mirrored onto the input, dashboard and indicator windows, and commands
 * go out as text through gecp.transmit. A reported course goes through setCurrentCourse, which
 * derives the bell from the speed and then calls navigate. navigate steps the autopilot when one
 * is set, and otherwise calls engage, which compares the current and desired courses and transmits
 * one speed command with the relative turn. A null desired course falls back to the current one,
 * and weapon and shield flags live in the shared Status object.
 */
package net.zalmelix.gecp.obj;

import java.util.Objects;

import net.zalmelix.gecp.GECP;
import net.zalmelix.gecp.autopilot.Autopilot;
import net.zalmelix.gecp.ui.DashboardWindow;
import net.zalmelix.gecp.ui.IndicatorWindow;
import net.zalmelix.gecp.ui.InputWindow;

import org.apache.commons.lang3.StringUtils;

public class Ship {

	public enum Bell {
		Stop,		// both 0
		Maintenance,	// both 0
		Orbit,		// both 0
		Impulse,	// at least one >0
		Warp		// at least one >=1
	}

	public enum Scan {
		None,
		Sector,
		Range1,
		Range2,
		Range3,
		Range4,
		Range5,
		Range6,
		Range7,
		Range8,
		Range9,
		Long;
	}

	private Autopilot autopilot = null;

	public final Select select;
	public final Status status;

	/**
	 * Kept so that scan() and a sector change can repeat the last chosen scan.
	 */
	public Scan currentScan = Scan.None;

	private String name = null;
	private String classname = null;
	private String commander = null;
	private Bell bell = Bell.Stop;
	private Location location = null;
	private Course current = null;
	private Course desired = null;
	/**
	 * Non-null only while targetBearing runs navigate, so the autopilot can read it through
	 * getTargetBearing.
	 */
	private Integer targetBearing = null;
	private boolean autoOrbit = true;

	private final GECP gecp;
	private final InputWindow inputWin;
	private final DashboardWindow dashWin;
	private final IndicatorWindow indicatorWin;

	public Ship(GECP g, InputWindow inWin, DashboardWindow dashWin, IndicatorWindow indWin) {
		gecp = g;
		inputWin = inWin;
		this.dashWin = dashWin;
		indicatorWin = indWin;
		select = new Select(dashWin);
		status = new Status(indWin);

		// Pushes the initial, mostly null state so the windows show it before any data arrives.
		dashWin.displaySector(location);
		dashWin.displayCurrentCourse(bell, current);
		dashWin.displayDesiredCourse(desired);
		dashWin.displayAutopilot(autopilot);
		indicatorWin.displayOrbit(autoOrbit);

		refreshInputWindow();
	}

	public String getShipName() {
		return name;
	}

	public void setShipName(String name) {
		this.name = name;
		refreshInputWindow();
	}

	public String getShipClass() {
		return classname;
	}

	public void setShipClass(String classname) {
		this.classname = classname;
		refreshInputWindow();
	}

	public String getCommanderName() {
		return commander;
	}

	public void setCommanderName(String commander) {
		this.commander = commander;
		refreshInputWindow();
	}

	public void setShipClassName(String classname, String name) {
		this.classname = classname;
		this.name = name;
		refreshInputWindow();
	}

	public void setShipClassNameCommander(String classname, String name, String commander) {
		this.classname = classname;
		this.name = name;
		this.commander = commander;
		refreshInputWindow();
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		setLocation(location, false);
	}

	public void setLocation(Location location, boolean allowNull) {
		// A null location skips every check below. It is stored only when allowNull is true, but
		// the sector display is refreshed either way.
		if(location != null) {
			if(GECP.bbs != null && (this.location == null || !this.location.inBorderSector(GECP.bbs.galaxy.getRadius())) && location.inBorderSector(GECP.bbs.galaxy.getRadius())) {
				// entering a border sector: nothing is done here
			}
			// Entering the neutral zone disarms both the phaser and the missile.
			if(location.inNeutralZone() && (status.isPhaserArmed() || status.isMissileArmed())) {
				status.armPhaser(Status.Phaser.Disabled);
				status.armMissile(false);
			}
			// On a sector change, the sector scan is repeated if it is the active scan, and a
			// sector data request is sent.
			if(!location.inSameSector(this.location)) {
				if(currentScan == Scan.Sector) scan();
				gecp.transmit("data qazwsx sector");
			}
		}
		if(location != null || allowNull) this.location = location;
		dashWin.displaySector(this.location);
	}

	public void setLocation(int xsect, int ysect, int xcoord, int ycoord) {
		setLocation(new Location(xsect, ysect, xcoord, ycoord), false);
	}

	public void setLocationOrNull(int xsect, int ysect) {
		try {
			// Derives the full location from the new sector numbers, the previous location and the
			// current heading. Without a current course, or if createLocation throws, the location
			// is cleared.
			if(current != null) {
				setLocation(Location.createLocation(xsect, ysect, location, current.heading, GECP.bbs.galaxy));
				return;
			}
		} catch(IllegalArgumentException iae) { }
		setLocation(null, true);
	}

	public void setLocationOrNull(String xsect, String ysect) {
		try {
			if(current != null) {
				// A NumberFormatException from either parse is an IllegalArgumentException, so bad
				// numbers also clear the location.
				setLocation(Location.createLocation(Integer.parseInt(xsect), Integer.parseInt(ysect), location, current.heading, GECP.bbs.galaxy));
				return;
			}
		} catch(IllegalArgumentException iae) { }
		setLocation(null, true);
	}

	public void setLocationOrNull(String xsect, String ysect, String xcoord, String ycoord) {
		try {
			// Any value the Location constructor rejects with IllegalArgumentException clears the
			// location instead.
			setLocation(new Location(xsect, ysect, xcoord, ycoord));
		} catch(IllegalArgumentException iae) {
			setLocation(null, true);
		}
	}

	public Bell getBell() {
		return bell;
	}

	public void setBell(Bell bell) {
		// The bell is stored first, so the speed-0 course set below keeps Orbit or Maintenance;
		// setCurrentCourse only turns Warp or Impulse into Stop.
		this.bell = bell;
		switch(bell) {
		case Warp:
			// For example, a current speed of 0.5 is raised to 1, which also sets the bell to
			// Warp; shield and cloak drop for warp.
			if(current != null && current.speed < 1) updateCurrentSpeed(1);
			status.setShield(false);
			status.setCloak(false);
			break;
		case Impulse:
			// For example, speed 3 drops to 0.99, the top impulse value, and the bell becomes
			// Impulse.
			if(current != null && current.speed >= 1) updateCurrentSpeed(0.99);;
			break;
		case Maintenance:
		case Orbit:
		case Stop:
			if(current != null) updateCurrentSpeed(0);
			break;
		}
		dashWin.displayCurrentCourse(bell, current);
	}

	public void transmit(String outstring) {
		gecp.transmit(outstring);
	}

	public void setAutopilot(Autopilot autopilot) {
		if(this.autopilot != null && autopilot == null) {
		}
		this.autopilot = autopilot;
		dashWin.displayAutopilot(autopilot);
		// A new autopilot takes its first step at once; clearing it does not navigate.
		if(autopilot != null) navigate();
	}

	public Autopilot getAutopilot() {
		return autopilot;
	}

	public boolean onAutopilot() {
		return autopilot != null;
	}

	public void skipWaypoint() {
		if(onAutopilot()) {
			autopilot.skipWaypoint();
			dashWin.displayAutopilot(autopilot);
		}
	}

	public void toggleAutopilotPause() {
		if(onAutopilot()) {
			if(autopilot.isPaused()) autopilot.resume(); else autopilot.pause();
			dashWin.displayAutopilot(autopilot);
			// Navigating right after a pause or resume lets the autopilot act on the new state
			// immediately.
			navigate();
		}
	}

	public void cancelAutopilot() {
		setAutopilot(null);
	}

	public boolean navigate() {
		return navigate(false);
	}

	/**
	 * Returns true while the autopilot still has somewhere to go. Returns false on arrival, which
	 * cancels the autopilot, or when none is set, in which case engage sends the manual course
	 * change.
	 */
	public boolean navigate(boolean wormhole) {
		if(autopilot != null) {
			boolean arrived = autopilot.navigate(wormhole);
			if(arrived) {
				cancelAutopilot();
			} else {
				dashWin.displayAutopilot(autopilot);
			}
			return !arrived;
		}
		engage();
		return false;
	}

	public Course getCurrentCourse() {
		return current;
	}

	public void setCurrentCourse(Course course) {
		// Only a changed course updates the bell and the display, but navigate runs on every call
		// so each report gets a reaction.
		if(!Objects.equals(current, course)) {
			current = course;
			if(course != null) {
				// Speed 1 or more means Warp and drops shield and cloak. Speed 0 turns Warp or
				// Impulse into Stop but leaves Orbit and Maintenance as they are.
				if(course.speed >= 1) {
					bell = Bell.Warp;
					status.setShield(false);
					status.setCloak(false);
				} else if(course.speed > 0) {
					bell = Bell.Impulse;
				} else if(course.speed == 0 && (bell == Bell.Warp || bell == Bell.Impulse)) {
					bell = Bell.Stop;
				}
			}
			dashWin.displayCurrentCourse(bell, course);
		}
		navigate();
	}

	public void setCurrentCourse(double speed, int heading) {
		setCurrentCourse(new Course(speed, heading));
	}

	public void setCurrentCourse(String speed, String heading) {
		try {
			setCurrentCourse(Double.parseDouble(speed), Integer.parseInt(heading));
		} catch(NumberFormatException nfe) { }
	}

	/**
	 * Speed is given in thousandths: 990 becomes 0.99.
	 */
	public void setCurrentCourseInt(int speed, int heading) {
		setCurrentCourse(new Course((double) speed / 1000, heading));
	}

	public void setCurrentCourseInt(String speed, String heading) {
		try {
			setCurrentCourseInt(Integer.parseInt(speed), Integer.parseInt(heading));
		} catch(NumberFormatException nfe) { }
	}

	/**
	 * Does nothing until a current course is known.
	 */
	public void updateCurrentSpeed(double speed) {
		if(current != null) setCurrentCourse(speed, current.heading);
	}

	public void updateCurrentSpeed(String speedstr) {
		try {
			if(current != null) {
				setCurrentCourse(Double.parseDouble(speedstr), current.heading);
			}
		} catch(NumberFormatException nfe) { }
	}

	public void updateCurrentHeading(int heading) {
		if(current != null) setCurrentCourse(current.speed, heading);
	}

	public void updateCurrentHeading(String headingstr) {
		try {
			if(current != null) {
				setCurrentCourse(current.speed, Integer.parseInt(headingstr));
			}
		} catch(NumberFormatException nfe) { }
	}

	public Course getDesiredCourse() {
		// Falls back to the current course object itself, which may still be null.
		if(desired == null) resetDesiredCourse();
		return desired;
	}

	public void resetDesiredCourse() {
		desired = current;
	}

	public void setDesiredCourse(Course course) {
		// engage still runs when the course is unchanged, so repeating a request resends the
		// command.
		if(!Objects.equals(desired, course)) {
			desired = course;
			dashWin.displayDesiredCourse(course);
		}
		engage();
	}

	public void setDesiredCourse(double speed, int heading) {
		setDesiredCourse(new Course(speed, heading));
	}

	public void setDesiredCourse(String speedstr, String headingstr) {
		try {
			setDesiredCourse(Double.parseDouble(speedstr), Integer.parseInt(headingstr));
		} catch(NumberFormatException nfe) { }
	}

	public void updateDesiredSpeed(double speed) {
		if(desired == null) resetDesiredCourse();
		if(desired != null) setDesiredCourse(speed, desired.heading);
	}

	public void updateDesiredHeading(int heading) {
		if(desired == null) resetDesiredCourse();
		if(desired != null) setDesiredCourse(desired.speed, heading);
	}

	/**
	 * Steps impulse in thousandths by 110 or 330 and warp in whole factors by 1 or 5, crossing
	 * between the two ranges at 0.99 and 1.
	 */
	public void adjustDesiredSpeed(boolean increase, boolean coarse) {
		double speed, impulse;
		int impulseInc = coarse ? 330 : 110;
		int warpInc = coarse ? 5 : 1;
		if(desired == null) resetDesiredCourse();
		// Speeds of 99999 and above are left unchanged.
		if(desired == null || desired.speed >= 99999) return;
		speed = desired.speed;
		impulse = Math.round(speed * 1000);
		if(increase) {
			if(speed >= 1) {
				speed = Math.floor(speed);
				// Rounds up to the next multiple of warpInc: coarse from 7.3 gives floor 7, then 7
				// + 5 - 2 = 10.
				speed += warpInc - (speed % warpInc);
			} else if(speed >= 0) {
				// Fine from 0.5 gives (500 + 110) / 1000 = 0.61. At 990 or above, the next step is
				// warp 1.
				if(impulse < 990) speed = Math.min(0.99, (impulse + impulseInc) / 1000); else speed = 1;
			}
		} else {
			if(speed >= 1) {
				if(speed > 1) {
					speed = Math.floor(speed);
					// The min always equals warpInc, so this is the floor minus the step, but not
					// below 1: coarse from 12 gives 7, and from 3 gives 1.
					speed = Math.max(1, speed - Math.min(warpInc, warpInc + (speed % warpInc)));
				} else {
					// Stepping down from exactly warp 1 goes to top impulse.
					speed = 0.99;
				}
			} else if(speed >= 0) {
				// Fine from 0.5 gives 0.39; from 0.05 it stops at 0.
				speed = Math.max(0, (impulse - impulseInc) / 1000);;
			}
		}
		updateDesiredSpeed(speed);
	}

	public void adjustDesiredHeading(int direction) {
		if(desired == null) resetDesiredCourse();
		// The raw sum is passed on; engage wraps only the difference between headings.
		if(desired != null)
			setDesiredCourse(desired.speed, desired.heading + direction);
		else if(current != null)
			setDesiredCourse(current.speed, current.heading + direction);
	}

	// Sends the commands that move the current course toward the desired one.
	private void engage()
	{
		String output = null;
		int direction;
		if(desired == null) resetDesiredCourse();
		// Nothing is sent without both courses, or when they already match.
		if(current == null || desired == null || Objects.equals(current, desired)) return;
		if(desired.speed >= 1) {
			// Warp factors are truncated: a desired 5.7 sends "war 5".
			output = "war " + (int) Math.floor(desired.speed);
		} else if(desired.speed > 0) {
			// Dropping from warp to impulse first sends "war 0". Impulse is sent in hundredths, so
			// 0.42 sends "imp 42".
			if(current.speed >= 1) {
				output = "war 0";
			} else {
				output = "imp " + (Math.round(desired.speed * 100));
			}
		} else {
			if(current.speed >= 1) {
				output = "war 0";
			} else if(current.speed > 0) {
				output = "imp 0";
			} else {
				// When already stopped, the bell picks the command that carries the turn; it is
				// "rot" in Orbit or Maintenance.
				switch(bell) {
				case Warp:
					output = "war 0";
					break;
				case Impulse:
				case Stop:
					output = "imp 0";
					break;
				case Maintenance:
				case Orbit:
					output = "rot";
					break;
				}
			}
		}
		// Wrapped to -180..180 so the shorter turn is sent: desired 350 and current 10 give 340,
		// then -20, so "war 5 -20".
		direction = desired.heading - current.heading;
		while(direction > 180) direction -= 360;
		while(direction < -180) direction += 360;
		output += " " + direction;
		gecp.transmit(output);
	}

	private void refreshInputWindow() {
		String title = null;
		// Class C and name N give "C: The N"; with both blank the title is null.
		if(StringUtils.isNoneBlank(name, classname))
			title = classname + ": The " + name;
		else if(StringUtils.isNotBlank(name))
			title = "The " + name;
		else if(StringUtils.isNotBlank(classname))
			title = classname;
		// A blank or null commander shows as "Commander unknown".
		String subtitle = "Commander " + StringUtils.defaultIfBlank(commander, "unknown");
		inputWin.setTitles(title, subtitle);
	}

	public void targetBearing(Integer bearing) {
		if(bearing == null) return;
		// An armed phaser fires once at the bearing and is then disarmed. A normal phaser adds the
		// selected spread and a shield-raise command. A cloaked ship decloaks before firing and
		// recloaks after, with the commands joined by carriage returns.
		if(status.isPhaserArmed()) {
			String output = "pha "+bearing;
			if(!status.isHyperPhaser()) output += " "+select.getPhaserSpread()+"\rshi up";
			if(status.isCloaked()) {
				output = "clo off\r"+output+"\rclo on";
			}
			gecp.transmit(output);
			status.armPhaser(Status.Phaser.Disabled);
		}
		// Cleared right after navigate, so it is visible only during that call.
		targetBearing = bearing;
		navigate();
		targetBearing = null;
	}

	public Integer getTargetBearing() {
		return targetBearing;
	}

	public boolean isAutoOrbitEnabled() {
		return autoOrbit;
	}

	public void toggleAutoOrbit() {
		setAutoOrbit(!autoOrbit);
	}

	public void setAutoOrbit(boolean on) {
		autoOrbit = on;
		indicatorWin.displayOrbit(autoOrbit);
	}

	public void orbit(int planet) {
		gecp.transmit("orb " + planet);
	}

	public void orbit(char planet) {
		// Converts a digit character to its number: '3' gives 3.
		orbit(planet - '1' + 1);
	}

	public void scan() {
		scan(currentScan);
	}

	public void scan(Scan scan) {
		// Stored before sending so a later scan() repeats it; None sends nothing.
		currentScan = scan;
		switch(scan) {
		case Sector:	gecp.transmit("sca se"); break;
		case Range1:	gecp.transmit("sca ra 1"); break;
		case Range2:	gecp.transmit("sca ra 2"); break;
		case Range3:	gecp.transmit("sca ra 3"); break;
		case Range4:	gecp.transmit("sca ra 4"); break;
		case Range5:	gecp.transmit("sca ra 5"); break;
		case Range6:	gecp.transmit("sca ra 6"); break;
		case Range7:	gecp.transmit("sca ra 7"); break;
		case Range8:	gecp.transmit("sca ra 8"); break;
		case Range9:	gecp.transmit("sca ra 9"); break;
		case Long:	gecp.transmit("sca lo"); break;
		}
	}
}
