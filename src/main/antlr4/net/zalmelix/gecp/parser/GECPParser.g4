/**
 * Commands typed in the input window and in macros. Several commands are separated by ^M. A line
 * that is none of GECP's commands is other and goes to the BBS unchanged; when a line fits both,
 * the command wins (the lower alternative). Spaces are tokens (WS) so that other and an
 * out-of-range impulse keep them in their text.
 */
parser grammar GECPParser;

options { tokenVocab = GECPLexer; }

@members {
	/**
	 * Puts DivExp and MultExp on one level, and SubExp and AddExp on one below it, so that each
	 * level groups from the left as usual (100*3/4 is 75, 8/2*2 is 8). The generated code gives
	 * every binary alternative its own precedence (DivExp 4, MultExp 3, SubExp 2, AddExp 1) and
	 * parses a right operand at that precedence plus one.
	 */
	@Override
	public boolean precpred(RuleContext localctx, int precedence) {
		return (precedence + 1) / 2 >= (getPrecedence() + 2) / 2;
	}
}

commandStr
	: command (CR command)* EOF
	;

command
	: telnet
	| disconnect
	| route
	| explore
	| impulse
	| rotate
	| warp
	| transfer
	| other
	;

telnet
	: WS? TELNET WS word (WS smallInt)? WS?
	;

disconnect
	: WS? DISCONNECT WS?
	;

route
	: WS? ROUTE (WS speed)? (WS waypoint)+ WS?
	;

// <x>,<y>[,<p>]
waypoint
	: signedSmallInt COMMA signedSmallInt (COMMA DIGIT)?
	;

speed
	: smallFloat
	| smallInt
	;

explore
	: WS? op=EXPLORE (WS speed)? WS smallInt WS?
	;

impulse
	: WS? IMPULSE WS smallInt (WS heading)? WS?
	;

// rot <heading> turns by the heading, rot @<heading> turns to it
rotate
	: WS? ROTATE (WS | WS? AT WS?) heading WS?
	;

warp
	: WS? WARP WS speed (WS heading)? WS?
	;

heading
	: signedSmallFloat
	| signedSmallInt
	;

// buy, sell, jettison or transfer up/down, then groups of a quantity and its items
transfer
	: WS? (op=BUY | op=SELL | op=JETTISON | TRANSFER WS op=(UP | DOWN)) WS cargo (WS? COMMA WS? cargo)* WS?
	;

cargo
	: expression WS? item (WS? COMMA WS? item)*
	;

item
	: op=(MEN | MIS | TOR | ION | FLU | FOO | FIG | DEC | TRO | ZIP | JAM | MIN | GOL | SPY)
	;

expression
	: LPAREN WS? expression WS? RPAREN      # GroupExp
	| literal                               # LiteralExp
	| ALL                                   # AllExp
	| expression WS? SLASH WS? expression   # DivExp
	| expression WS? STAR WS? expression    # MultExp
	| expression WS? DASH WS? expression    # SubExp
	| expression WS? PLUS WS? expression    # AddExp
	;

literal
	: bigFloat
	| bigInt
	;

smallInt
	: DIGIT+
	;

signedSmallInt
	: DASH? smallInt
	;

smallFloat
	: DIGIT+ DOT DIGIT*
	| DOT DIGIT+
	;

signedSmallFloat
	: DASH? smallFloat
	;

// thousands commas, then an optional K or M
bigInt
	: DIGIT+ (COMMA DIGIT DIGIT DIGIT)* op=(THOUSAND | MILLION)?
	;

bigFloat
	: DIGIT+ (COMMA DIGIT DIGIT DIGIT)* DOT DIGIT* op=(THOUSAND | MILLION)?
	| DOT DIGIT+ op=(THOUSAND | MILLION)?
	;

other
	: ~CR*
	;

// a host name or an IP address
word
	: ~(WS | CR)+
	;
