/*
 * Runs two modal text dialogs inside a framed window on the JScreen. One lets the user bind F-key
 * combinations to macro strings; the other walks through BBS-specific and global settings one
 * prompt at a time. Both wrap their work in preserveState, frame the window with a bold title and
 * unframe it at the end. Each numeric prompt reads a line, parses it and stores it only when in
 * range, so empty or non-numeric input leaves the bracketed value unchanged, and Enter at a Y/N
 * prompt keeps the bracketed default.
 */
package net.zalmelix.gecp.ui;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import net.zalmelix.gecp.GECP;
import net.zalmelix.gecp.db.config.BBSTable;
import net.zalmelix.gecp.db.map.MapDB;
import net.zalmelix.gecp.obj.Config;
import net.zalmelix.gecp.obj.Macro;
import net.zalmelix.gecp.obj.Macros;
import net.zalmelix.ui.screen.JScreen;
import net.zalmelix.ui.screen.color.Attr;
import net.zalmelix.ui.screen.font.IBMFont;

@SuppressWarnings("this-escape")
public class ConfigWindow extends TextUI {
	
	/**
	 * The rectangle places the window at (1,1) with a width of 73 and a height of 15.
	 */
	public ConfigWindow(JScreen screen) {
		super(screen, 3, 0, new Rectangle(1, 1, 73, 15));
	}
	
	/**
	 * Loops until Escape: each pass asks for an F-key combination, shows its current macro, and on
	 * Y reads a replacement and stores it in macros.
	 */
	public void updateMacroKeys(Macros macros) {
		preserveState(() -> {
			screen.setTextColors(1, BGColor, Attr.BOLD);
			screen.frameWindow("Macro Configuration", IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
			screen.setTextColors(FGColor, BGColor);
			String keyName = null;
			do {
				screen.clearWindow();
				screen.println("Macros can be assigned to F1-F12, and can use any combination of");
				screen.println("modifier keys (Shift, Ctrl, Alt, etc).  Some combinations may not");
				screen.println("work, depending on your OS.  For example, Alt-F4 usually won't work.");
				screen.println();
				screen.print("Press an F-key combination to edit, or Escape to quit: ");
				keyName = null;
				KeyEvent event = null;
				// KEY_TYPED events are skipped unless the char is Escape, which breaks out with
				// keyName still null and so ends the outer do-while; other events go to
				// Macro.getKeyName, and the wait repeats while it yields null.
				while(keyName == null) {
					try {
						event = screen.keyboard.awaitKeyEvent();
						if(event.getID() == KeyEvent.KEY_TYPED) {
							if(event.getKeyChar() != KeyEvent.VK_ESCAPE) {
								continue;
							}
							break;
						}
						keyName = Macro.getKeyName(event);
					} catch(InterruptedException ignored) {
						Thread.currentThread().interrupt();
					}
				}
				if(keyName != null) {
					screen.setFGColor(7);
					screen.println();
					screen.println(keyName);
					screen.setFGColor(FGColor);
					screen.println("The macro for this key is currently:");
					screen.setFGColor(7);
					screen.println(macros.getMacro(event));
					screen.setFGColor(FGColor);
					screen.print("Do you wish to replace this macro? [N] ");
					screen.setFGColor(7);
					// Only Y, N or Enter return here; Enter counts as the default N.
					char ch = Character.toUpperCase(waitForChar('Y', 'N', '\n'));
					screen.println((ch == 'Y') ? 'Y' : 'N');
					screen.setFGColor(FGColor);
					if(ch == 'Y') {
						screen.println("Type the new macro (use \"^M\" to insert the Enter key):");
						screen.setFGColor(7);
						try {
							String macro = screen.keyboard.readLine(127);
							// The new macro is keyed by the same event that was looked up above,
							// so it replaces that key's binding.
							macros.setMacro(new Macro(event, macro));
						} catch(InterruptedException ignored) {
							Thread.currentThread().interrupt();
						}
						screen.setFGColor(FGColor);
					}
				}
			} while(keyName != null);
			screen.unframeWindow();
		});
	}
	
	public void updateSettings(Config config) {
		preserveState(() -> {
			screen.setTextColors(1, BGColor, Attr.BOLD);
			screen.frameWindow("Configuration", IBMFont.DOUBLE_FRAME_SINGLE_DOWN);
			screen.setTextColors(FGColor, BGColor);
			screen.clearWindow();
			
			// Without a connected BBS, only the global options below are offered.
			if(GECP.bbs == null) {
				screen.println("Additional BBS-specific options available after connecting to a BBS.");
			} else {
				screen.println("BBS-specific options for ", GECP.bbs.host, ':', GECP.bbs.port, ':');
				screen.println("   The galaxy extends from -radius to +(radius-1) in each direction.");
				screen.print("   Galaxy radius (10-32000): [", GECP.bbs.galaxy.getRadius(), "] ");
				screen.setFGColor(7);
				char ch;
				try {
					// Empty or non-numeric input throws NumberFormatException, which is caught so
					// the current radius stays; a number outside 10-32000, e.g. 5, is also
					// ignored.
					String input = screen.keyboard.readLine();
					int radius = Integer.parseInt(input);
					if((radius >= 10) && (radius <= 32000)) {
						GECP.bbs.galaxy.setRadius(radius);
					}
				} catch(InterruptedException ignored) {
					Thread.currentThread().interrupt();
				} catch(NumberFormatException ignored) {
				}
				screen.setFGColor(FGColor);
				screen.print("   Galaxy wraps around at edges? [", GECP.bbs.galaxy.getWraps() ? "Y" : "N", "] ");
				screen.setFGColor(7);
				// Enter leaves the wrap flag as it was; the echoed letter is read back from the
				// galaxy, so it shows the value actually kept.
				ch = Character.toUpperCase(waitForChar('Y', 'N', '\n'));
				if(ch != '\n') {
					GECP.bbs.galaxy.setWraps(ch == 'Y');
				}
				screen.println((GECP.bbs.galaxy.getWraps()) ? 'Y' : 'N');
				screen.setFGColor(FGColor);
				// Saves the radius and wrap settings before the map-reset question is asked.
				BBSTable.updateBBS(GECP.bbs);
				
				screen.print("   Erase all map data for ", GECP.bbs.host, ':', GECP.bbs.port, " (game reset)? [N] ");
				screen.setFGColor(7);
				ch = Character.toUpperCase(waitForChar('Y', 'N', '\n'));
				// Erasing needs two Y answers in a row; N or Enter at either prompt skips
				// deleteMap.
				boolean reset = (ch == 'Y');
				screen.println((reset) ? 'Y' : 'N');
				screen.setFGColor(FGColor);
				if(reset) {
					screen.print("   Are you sure?? [N] ");
					screen.setFGColor(7);
					ch = Character.toUpperCase(waitForChar('Y', 'N', '\n'));
					reset = (ch == 'Y');
					screen.println((reset) ? 'Y' : 'N');
					screen.setFGColor(FGColor);
					if(reset) {
						MapDB.deleteMap(GECP.bbs.id);
						screen.println("   All map data for ", GECP.bbs.host, ':', GECP.bbs.port, " has been erased!");
					}
				}
			}
			screen.println("\nGlobal GECP options:");
			// scan_num is kept as a letter, count plus 64, so 1 is stored as 'A' and 26 as 'Z';
			// the prompt subtracts 64 to show the count.
			screen.print("Number of closest ships to scan with Alt-U: (1-26) [", (config.scan_num - 64), "] ");
			screen.setFGColor(7);
			try {
				String input = screen.keyboard.readLine();
				int num = Integer.parseInt(input);
				if((num >= 1) && (num <= 26)) {
					config.scan_num = (char)(num + 64);
				}
			} catch(InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} catch(NumberFormatException ignored) {
			}
			
			screen.setFGColor(FGColor);
			screen.print("Default delay for mines: (1-50) [", config.delay, "] ");
			screen.setFGColor(7);
			try {
				String input = screen.keyboard.readLine();
				// Byte.parseByte throws NumberFormatException for values above 127, so those are
				// dropped like any other invalid input.
				byte delay = Byte.parseByte(input);
				if((delay >= 1) && (delay <= 50)) {
					config.delay = delay;
				}
			} catch(InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} catch(NumberFormatException ignored) {
			}
			
			screen.setFGColor(FGColor);
			screen.print("Energy loading for missiles: (1-50000) [", config.missile_flux, "] ");
			screen.setFGColor(7);
			try {
				String input = screen.keyboard.readLine();
				int flux = Integer.parseInt(input);
				if((flux >= 1) && (flux <= 50000)) {
					config.missile_flux = flux;
				}
			} catch(InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} catch(NumberFormatException ignored) {
			}
			
			screen.setFGColor(FGColor);
			// max_hops holds the digit character, hops plus 48, so entering 5 stores '5' and the
			// prompt subtracts 48 to show it.
			screen.print("Max number of wormhole hops when routing: (0-9) [", (config.max_hops - 48), "] ");
			screen.setFGColor(7);
			try {
				String input = screen.keyboard.readLine();
				int hops = Integer.parseInt(input);
				if((hops >= 0) && (hops <= 9)) {
					config.max_hops = (char)(hops + 48);
				}
			} catch(InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} catch(NumberFormatException ignored) {
			}
			
			screen.setFGColor(FGColor);
			screen.println("Wormhole weight when routing - the number of sectors you would fly");
			screen.print("   rather than slow down for a wormhole: (0+) [", config.hop_weight, "] ");
			screen.setFGColor(7);
			try {
				String input = screen.keyboard.readLine();
				// Short.parseShort rejects values over 32767; negative values parse but fail the
				// check and are dropped.
				short weight = Short.parseShort(input);
				if(weight >= 0) {
					config.hop_weight = weight;
				}
			} catch(InterruptedException ignored) {
				Thread.currentThread().interrupt();
			} catch(NumberFormatException ignored) {
			}
			screen.setFGColor(FGColor);
			screen.println();
			screen.println("We would like to gather some basic information to learn more about");
			screen.println("where Galactic Empire is being played (BBS, GE version, userid).");
			screen.print("Provide usage data? [", config.usage ? "Y" : "N", "] ");
			screen.setFGColor(7);
			// Enter keeps the current usage setting.
			char ch = Character.toUpperCase(waitForChar('Y', 'N', '\n'));
			if(ch != '\n') {
				config.usage = (ch == 'Y');
			}
			screen.println(config.usage ? 'Y' : 'N');
			screen.setFGColor(FGColor);
			screen.unframeWindow();
		});
	}
}
