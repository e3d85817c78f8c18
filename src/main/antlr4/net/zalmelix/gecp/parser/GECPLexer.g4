/**
 * Tokens of the commands typed in the input window and in macros. The tokens block fixes the
 * token numbers that Item.tokenNum relies on: 3 to 16 are the items in Item order. The rules below
 * are ordered for matching instead: at equal length the first rule wins, so the keywords come
 * before WORD. Nothing is skipped, because the text of other and of an out-of-range impulse must
 * keep its spaces.
 */
lexer grammar GECPLexer;

options { caseInsensitive = true; }

tokens {
	THOUSAND, MILLION,
	MEN, MIS, TOR, ION, FLU, FOO, FIG, DEC, TRO, ZIP, JAM, MIN, GOL, SPY,
	TELNET, DISCONNECT, ROUTE, IMPULSE, ROTATE, WARP, ALL,
	AT, DASH, PLUS, STAR, SLASH, LPAREN, RPAREN, COMMA, DOT, DIGIT,
	EXPLORE, CR, WS,
	BUY, TRANSFER, SELL, WORD, JETTISON, UP, DOWN
}

// ^M separates commands; it stays upper case as the help pages write it.
CR options { caseInsensitive = false; } : '^M' ;

THOUSAND : 'k' ;
MILLION : 'm' ;

// Items: the game's three-letter abbreviation, or more of the item's name.
MEN : 'men' ;
MIS : 'mis' ('s' ('i' ('l' ('e' 's'?)?)?)?)? ;
TOR : 'tor' ('p' ('e' ('d' ('o' 'e'? 's'?)?)?)?)? ;
ION : 'ion' ;
FLU : 'flu' 'x'? ;
FOO : 'foo' 'd'? ;
FIG : 'fig' ('h' ('t' ('e' ('r' 's'?)?)?)?)? ;
DEC : 'dec' ('o' ('y' 's'?)?)? ;
TRO : 'tro' ('o' ('p' 's'?)?)? ;
ZIP : 'zip' ('p' ('e' ('r' 's'?)?)?)? ;
JAM : 'jam' ('m' ('e' ('r' 's'?)?)?)? ;
MIN : 'min' ('e' 's'?)? ;
GOL : 'gol' 'd'? ;
SPY : 'spy' | 'spies' ;

// GECP's own commands
TELNET : 'telnet' ;
DISCONNECT : 'disconnect' ;
ROUTE : 'route' ;
EXPLORE : 'explore' ;

// Game commands, from the game's three-letter abbreviation to the whole word
IMPULSE : 'imp' ('u' ('l' ('s' 'e'?)?)?)? ;
ROTATE : 'rot' ('a' ('t' 'e'?)?)? ;
WARP : 'war' 'p'? ;
BUY : 'buy' ;
SELL : 'sel' 'l'? ;
JETTISON : 'jet' ('t' ('i' ('s' ('o' 'n'?)?)?)?)? ;
TRANSFER : 'tra' ('n' ('s' ('f' ('e' 'r'?)?)?)?)? ;
UP : 'u' 'p'? ;
DOWN : 'd' ('o' ('w' 'n'?)?)? ;

ALL : 'all' ;

AT : '@' ;
DASH : '-' ;
PLUS : '+' ;
STAR : '*' ;
SLASH : '/' ;
LPAREN : '(' ;
RPAREN : ')' ;
COMMA : ',' ;
DOT : '.' ;
DIGIT : [0-9] ;

WS : [ \t]+ ;

WORD : [a-z_]+ ;

// Anything else, so that no typed character is lost
ANY : . ;
