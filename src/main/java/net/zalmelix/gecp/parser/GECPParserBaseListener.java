/*
 * Gives an empty body to every callback of the listener interface, so a subclass can override only
 * the rule events it needs. A tree walker calls a rule's enter method before visiting its children
 * and the matching exit method afterwards. enterEveryRule and exitEveryRule fire around every
 * rule, and visitTerminal and visitErrorNode handle leaf nodes. No state is held here, so one
 * instance can be reused across walks.
 */
package net.zalmelix.gecp.parser;

import net.zalmelix.gecp.parser.GECPParser.*;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Each grammar rule has an enter and exit pair, and each expression alternative (GroupExp, AddExp
 * and the rest) gets its own pair instead of one shared expression pair.
 */
public class GECPParserBaseListener implements GECPParserListener
{
	/**
	 * commandStr brackets the whole input, so work that must happen once per line belongs in these
	 * two methods.
	 */
	@Override public void enterCommandStr(CommandStrContext ctx) {}
	@Override public void exitCommandStr(CommandStrContext ctx) {}
	@Override public void enterCommand(CommandContext ctx) {}
	@Override public void exitCommand(CommandContext ctx) {}
	@Override public void enterTelnet(TelnetContext ctx) {}
	@Override public void exitTelnet(TelnetContext ctx) {}
	@Override public void enterDisconnect(DisconnectContext ctx) {}
	@Override public void exitDisconnect(DisconnectContext ctx) {}
	@Override public void enterRoute(RouteContext ctx) {}
	@Override public void exitRoute(RouteContext ctx) {}
	@Override public void enterWaypoint(WaypointContext ctx) {}
	@Override public void exitWaypoint(WaypointContext ctx) {}
	@Override public void enterSpeed(SpeedContext ctx) {}
	@Override public void exitSpeed(SpeedContext ctx) {}
	@Override public void enterExplore(ExploreContext ctx) {}
	@Override public void exitExplore(ExploreContext ctx) {}
	@Override public void enterImpulse(ImpulseContext ctx) {}
	@Override public void exitImpulse(ImpulseContext ctx) {}
	@Override public void enterRotate(RotateContext ctx) {}
	@Override public void exitRotate(RotateContext ctx) {}
	@Override public void enterWarp(WarpContext ctx) {}
	@Override public void exitWarp(WarpContext ctx) {}
	@Override public void enterHeading(HeadingContext ctx) {}
	@Override public void exitHeading(HeadingContext ctx) {}
	@Override public void enterTransfer(TransferContext ctx) {}
	@Override public void exitTransfer(TransferContext ctx) {}
	@Override public void enterCargo(CargoContext ctx) {}
	@Override public void exitCargo(CargoContext ctx) {}
	@Override public void enterItem(ItemContext ctx) {}
	@Override public void exitItem(ItemContext ctx) {}
	@Override public void enterGroupExp(GroupExpContext ctx) {}
	@Override public void exitGroupExp(GroupExpContext ctx) {}
	@Override public void enterLiteralExp(LiteralExpContext ctx) {}
	@Override public void exitLiteralExp(LiteralExpContext ctx) {}
	@Override public void enterAllExp(AllExpContext ctx) {}
	@Override public void exitAllExp(AllExpContext ctx) {}
	@Override public void enterSubExp(SubExpContext ctx) {}
	@Override public void exitSubExp(SubExpContext ctx) {}
	@Override public void enterMultExp(MultExpContext ctx) {}
	@Override public void exitMultExp(MultExpContext ctx) {}
	@Override public void enterAddExp(AddExpContext ctx) {}
	@Override public void exitAddExp(AddExpContext ctx) {}
	@Override public void enterDivExp(DivExpContext ctx) {}
	@Override public void exitDivExp(DivExpContext ctx) {}
	@Override public void enterLiteral(LiteralContext ctx) {}
	@Override public void exitLiteral(LiteralContext ctx) {}
	@Override public void enterSmallInt(SmallIntContext ctx) {}
	@Override public void exitSmallInt(SmallIntContext ctx) {}
	@Override public void enterSignedSmallInt(SignedSmallIntContext ctx) {}
	@Override public void exitSignedSmallInt(SignedSmallIntContext ctx) {}
	@Override public void enterSmallFloat(SmallFloatContext ctx) {}
	@Override public void exitSmallFloat(SmallFloatContext ctx) {}
	@Override public void enterSignedSmallFloat(SignedSmallFloatContext ctx) {}
	@Override public void exitSignedSmallFloat(SignedSmallFloatContext ctx) {}
	@Override public void enterBigInt(BigIntContext ctx) {}
	@Override public void exitBigInt(BigIntContext ctx) {}
	@Override public void enterBigFloat(BigFloatContext ctx) {}
	@Override public void exitBigFloat(BigFloatContext ctx) {}
	@Override public void enterOther(OtherContext ctx) {}
	@Override public void exitOther(OtherContext ctx) {}
	@Override public void enterWord(WordContext ctx) {}
	@Override public void exitWord(WordContext ctx) {}

	/**
	 * These fire for every rule whatever its type: enterEveryRule before the rule-specific enter
	 * and exitEveryRule after the rule-specific exit, so depth tracking or logging fits here
	 * without touching each method.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) {}
	@Override public void exitEveryRule(ParserRuleContext ctx) {}
	/**
	 * Called once for each token leaf.
	 */
	@Override public void visitTerminal(TerminalNode node) {}
	/**
	 * Receives the nodes the parser creates while recovering from a syntax error; left empty, such
	 * nodes are ignored by any subclass that does not override it.
	 */
	@Override public void visitErrorNode(ErrorNode node) {}
}
