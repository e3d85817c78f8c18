/*
 * Lists the fourteen item kinds, each with a game number, a parser token number, an abbreviation
 * and a display name. The game numbers run 0..13 and each token number is three higher. Both
 * static lookups scan the values in order and return null when no item matches. For example,
 * `getParserItem(7)` returns FLU.
 */
package net.zalmelix.gecp.obj;

public enum Item {
	MEN(0, 3, "men", "men"),
	MIS(1, 4, "mis", "missiles"),
	TOR(2, 5, "tor", "torpedos"),
	ION(3, 6, "ion", "ion cannons"),
	FLU(4, 7, "flu", "flux pods"),
	FOO(5, 8, "foo", "food cases"),
	FIG(6, 9, "fig", "fighters"),
	DEC(7, 10, "dec", "decoys"),
	TRO(8, 11, "tro", "troops"),
	ZIP(9, 12, "zip", "zippers"),
	JAM(10, 13, "jam", "jammers"),
	MIN(11, 14, "min", "mines"),
	GOL(12, 15, "gol", "gold"),
	SPY(13, 16, "spy", "spy");

	public final int geNum;
	public final int tokenNum;
	public final String abbr;
	public final String name;

	private Item(int geNum, int tokenNum, String abbr, String name) {
		this.geNum = geNum;
		this.tokenNum = tokenNum;
		this.abbr = abbr;
		this.name = name;
	}

	public static Item getGEItem(int geNum) {
		for (Item item : values()) {
			if (item.geNum == geNum) return item;
		}
		return null;
	}

	public static Item getParserItem(int tokenNum) {
		for (Item item : values()) {
			if (item.tokenNum == tokenNum) return item;
		}
		return null;
	}
}
