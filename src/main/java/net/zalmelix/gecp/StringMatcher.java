package net.zalmelix.gecp;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides facilities for applying a <code>Consumer</code>
 * when provided strings end with certain tails
 * and match the regular expressions paired with them.
 * <br><br>
 * Needs to be instantiated on its own (one per text block, or one per whole
 * text as appropriate for your application), with the 
 * {@link #StringMatcher(Consumer, String...) constructor}.
 * <br><br>
 * Your text needs to be handed to {@link #process(String) process}.
 * <br><br>
 * The text is checked against each ending and, if the ending check passes,
 * against the regex related to that ending.  If both of these pass, then the Consumer
 * is executed with the resulting Matcher.
 * 
 */
public class StringMatcher {

	/**
	 * Each pattern keeps one Matcher that is reset on every call, so one instance must not process
	 * text on two threads at once. HashMap order decides the order in which matches fire.
	 */
	private final Map<Matcher,String> matchers	= new HashMap<>();
	private final Consumer<Matcher> action;
	
	boolean debug								= false;
	
	/***
	 * Initialize a new parser.
	 * @param action the <code>Consumer</code> to execute upon all matched text
	 * @param regexes matched pairs of <code>String</code>s, first is the ending to inspect, second is regex
	 */
	public StringMatcher(Consumer<Matcher> action, String... regexes) {
		if(regexes == null || regexes.length < 1) {
			throw new IllegalArgumentException("At least one regex must be provided.");
		}
		this.action												= action;
		
		// Arguments are read as (tail, regex) pairs; an unpaired last element is ignored.
		for(int i = 1; i < regexes.length; i += 2) {
			matchers.put(Pattern.compile(regexes[i]).matcher(""), regexes[i - 1]);
		}
	}
	
	public StringMatcher(boolean debug, Consumer<Matcher> action, String... regexes) {
		this(action, regexes);
		this.debug = debug;
	}
	
	/**
	 * This constructor does not check its arguments.
	 */
	public StringMatcher(Consumer<Matcher> action, String tail, String regex, int flags) {
		this.action												= action;
		matchers.put(Pattern.compile(regex, flags).matcher(""), tail);
	}
	
	/**
	 * Process the provided text with the parameters in question.
	 * @param text input to the entire parser
	 */
	public boolean process(String text) {
		boolean found											= false;
		
		// Every pair that matches fires the action, so one text can trigger it more than once.
		for(Matcher matcher : matchers.keySet()) {
			String tail											= matchers.get(matcher);
			// An empty tail accepts any non-null text.
			if(!StringUtils.endsWith(text, tail)) {
				continue;
			}
			matcher.reset(text);
			// Uses find(), so the regex may match anywhere in the text, not only across the whole
			// of it.
			if(matcher.find()) {
				if(debug) System.out.println("LINE MATCHED: [" + text + "]");
				action.accept(matcher);
				found											= true;
			} else {
				if(debug) {
					if(text.contains("|")) {
						System.out.println("FAILED: [" + text + "]");
					} else if(text.length() > 0) {
						System.out.println("LINE FAILED: [" + text + "]");
					}
				}
			}
		}

		return found;
	}

}
