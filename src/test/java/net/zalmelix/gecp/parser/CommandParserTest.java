/*
 * Feeds typed lines through CommandParser and checks which handler each line reaches and with what
 * arguments. Every handler appends one line of text to the shared calls list, so each case
 * compares that list with the expected calls in order. JUnit builds a new instance for each test
 * and each parameterized invocation, so calls starts empty every time.
 */
package net.zalmelix.gecp.parser;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import net.zalmelix.gecp.obj.Item;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Typed lines through the generated lexer and parser to CommandParser's handlers, each of which
 * records its call as one line of text.
 */
class CommandParserTest {

	private final List<String> calls = new ArrayList<>();

	/**
	 * The first argument gives the amount that "all" stands for per item: 1000 for FOO and 20 for
	 * every other item, as the all/2 and all-10 cases rely on.
	 */
	private final CommandParser parser = new CommandParser(
			item -> item == Item.FOO ? 1000L : 20L,
			() -> calls.add("newline"),
			(host, port) -> calls.add("telnet " + host + " " + port),
			() -> calls.add("disconnect"),
			(speed, dests) -> calls.add("route " + speed + dests.stream()
					.map(e -> " " + e.getKey().getSectorX() + "," + e.getKey().getSectorY() + "," + e.getValue())
					.collect(joining())),
			(type, speed, radius) -> calls.add("explore " + type + " " + speed + " " + radius),
			(type, cargo) -> calls.add("cargo " + type + " " + cargo),
			(speed, heading, absolute) -> calls.add("course " + speed + " " + heading + " " + absolute),
			text -> calls.add("other [" + text + "]"));

	private List<String> process(String line) {
		parser.process(line);
		return calls;
	}

	/**
	 * Each expected call is written as its handler formats it: imp 50 gives speed 0.5 and Impulse
	 * 99 gives 0.99, warp 2.7 becomes 2.0 and heading 370.5 becomes 370, an @ before a rotation
	 * makes it absolute, and a missing port, speed or route value arrives as null.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"telnet bbs.example-1.com 2323        | telnet bbs.example-1.com 2323",
		"TELNET 10.0.0.5                      | telnet 10.0.0.5 null",
		"disconnect                           | disconnect",
		"route 5 -3,4 10,-20,2                | route 5.0 -3,4,null 10,-20,2",
		"route 12,7,0                         | route null 12,7,0",
		"explore 2.5 3                        | explore 34 2.5 3",
		"explore 4                            | explore 34 null 4",
		"imp 50 -45                           | course 0.5 -45 false",
		"Impulse 99                           | course 0.99 0 false",
		"rot @90                              | course null 90 true",
		"rotate -30                           | course null -30 false",
		"war 2.7 370.5                        | course 2.0 370 false",
		"tra u 1234 mis                       | cargo 42 [MIS=1234]",
		"transfer down 7 troops               | cargo 43 [TRO=7]",
		"BUY 5 MEN                            | cargo 37 [MEN=5]",
		"sell 12345 gol, 200 min, 200 jam     | cargo 39 [GOL=12345, MIN=200, JAM=200]",
		"jet 1234567/2 foo                    | cargo 41 [FOO=617284]",
	})
	void eachCommandReachesItsHandler(String line, String call) {
		assertEquals(List.of(call), process(line));
	}

	/**
	 * Worked values: * and / bind tighter than + and -, and each level runs left to right (10-2-3
	 * is 5), commas group thousands, k and M multiply by 1000 and 1,000,000, a division by zero or
	 * a negative result gives 0, 2.9 gives 2, and all is 20 for MEN.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"2+3*4           | 14",
		"2*3+4           | 10",
		"(2+3)*4         | 20",
		"2 * ( 3 + 4 )   | 14",
		"100*3/4         | 75",
		"8/2*2           | 8",
		"10-2-3          | 5",
		"10-2+3          | 11",
		"7/0             | 0",
		"1,500           | 1500",
		"1,234,567       | 1234567",
		"1.5k            | 1500",
		"2M              | 2000000",
		"1,500.5k        | 1500500",
		"100-250         | 0",
		"2.9             | 2",
		"all/2           | 10",
	})
	void quantityIsEvaluated(String quantity, long expected) {
		assertEquals(List.of("cargo 37 [MEN=" + expected + "]"), process("buy " + quantity + " men"));
	}

	@Test
	void eachQuantityServesItsItemsAndAllIsPerItem() {
		// A quantity carries on to the items after it until a new one is given: 100 covers mis,
		// tor and flu, and 50 covers dec and min.
		process("tra d 100 mis, tor, flu, 50 dec, min");
		// all is resolved per item, so all-10 is 1000-10 for FOO and 20-10 for GOL.
		process("jet all-10 foo,gol");
		assertEquals(List.of("cargo 43 [MIS=100, TOR=100, FLU=100, DEC=50, MIN=50]",
				"cargo 41 [FOO=990, GOL=10]"), calls);
	}

	@Test
	void caretMSeparatesCommandsWithNewlines() {
		// ^M splits the line into commands with a newline call between each pair; the empty
		// command between two ^M reaches the other handler as an empty string.
		assertEquals(List.of("cargo 37 [MEN=1]", "newline", "course null 90 false", "newline", "other []", "newline",
				"other [hello]"), process("buy 1 men^Mrot 90^M^Mhello"));
	}

	@ParameterizedTest
	@CsvSource(quoteCharacter = '"', value = {
		"imp 150",
		"\" imp 150 10 \"",
		"\"Hello,  there 5 men\"",
		"buy 5 men please",
		"buying 5 men",
		"route 1,2,34",
		"rot",
	})
	void otherTextReachesOtherHandlerAsTyped(String line) {
		// Lines the grammar does not accept in full, through extra words, a missing argument or
		// values it refuses, reach the other handler exactly as typed, spaces included.
		assertEquals(List.of("other [" + line + "]"), process(line));
	}
}
