/*
 * Looks up macro strings by packing a key event with Macro.buildKey; setting a macro whose key is
 * already stored replaces the old one.
 */
package net.zalmelix.gecp.obj;

import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Macros {

	private Map<Character, Macro> macros = new HashMap<Character, Macro>();

	public Macros() {}



	public void setMacro(Macro macro) {
		macros.put(macro.key, macro);
	}



	public String getMacro(KeyEvent event) {
		Macro macro = macros.get(Macro.buildKey(event));
		return macro == null ? null : macro.macro;
	}



	public Collection<Macro> getMacros() {
		return macros.values();
	}
}
