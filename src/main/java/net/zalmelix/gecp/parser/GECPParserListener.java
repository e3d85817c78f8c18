/*
 * Declares callbacks that a ParseTreeWalker calls while walking a GECPParser tree depth-first: for
 * each node it calls enterEveryRule and then the enter method matching the node's context type,
 * walks the children, then calls the matching exit method and exitEveryRule. Handlers act on the
 * typed context passed in. No method returns a value, so any results must be kept in the
 * implementer's own fields between calls. The ParseTreeListener methods for terminals and error
 * nodes are also invoked during the same walk.
 */
package net.zalmelix.gecp.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * The interface gives no default bodies, so an implementation must supply every enter and exit
 * method below, even ones it does not use.
 */
public interface GECPParserListener extends ParseTreeListener {
	void enterCommandStr(GECPParser.CommandStrContext ctx);
	void exitCommandStr(GECPParser.CommandStrContext ctx);
	void enterCommand(GECPParser.CommandContext ctx);
	void exitCommand(GECPParser.CommandContext ctx);
	void enterTelnet(GECPParser.TelnetContext ctx);
	void exitTelnet(GECPParser.TelnetContext ctx);
	void enterDisconnect(GECPParser.DisconnectContext ctx);
	void exitDisconnect(GECPParser.DisconnectContext ctx);
	void enterRoute(GECPParser.RouteContext ctx);
	void exitRoute(GECPParser.RouteContext ctx);
	void enterWaypoint(GECPParser.WaypointContext ctx);
	void exitWaypoint(GECPParser.WaypointContext ctx);
	void enterSpeed(GECPParser.SpeedContext ctx);
	void exitSpeed(GECPParser.SpeedContext ctx);
	void enterExplore(GECPParser.ExploreContext ctx);
	void exitExplore(GECPParser.ExploreContext ctx);
	void enterImpulse(GECPParser.ImpulseContext ctx);
	void exitImpulse(GECPParser.ImpulseContext ctx);
	void enterRotate(GECPParser.RotateContext ctx);
	void exitRotate(GECPParser.RotateContext ctx);
	void enterWarp(GECPParser.WarpContext ctx);
	void exitWarp(GECPParser.WarpContext ctx);
	void enterHeading(GECPParser.HeadingContext ctx);
	void exitHeading(GECPParser.HeadingContext ctx);
	void enterTransfer(GECPParser.TransferContext ctx);
	void exitTransfer(GECPParser.TransferContext ctx);
	void enterCargo(GECPParser.CargoContext ctx);
	void exitCargo(GECPParser.CargoContext ctx);
	void enterItem(GECPParser.ItemContext ctx);
	void exitItem(GECPParser.ItemContext ctx);
	/**
	 * Each expression context, e.g. AddExp, gets its enter call before its child subtrees are
	 * walked and its exit call after them. An exit handler therefore runs once all of its
	 * children's callbacks have finished, so an evaluator can keep child values on a stack and
	 * combine them in the parent's exit.
	 */
	void enterGroupExp(GECPParser.GroupExpContext ctx);
	void exitGroupExp(GECPParser.GroupExpContext ctx);
	void enterLiteralExp(GECPParser.LiteralExpContext ctx);
	void exitLiteralExp(GECPParser.LiteralExpContext ctx);
	void enterAllExp(GECPParser.AllExpContext ctx);
	void exitAllExp(GECPParser.AllExpContext ctx);
	void enterSubExp(GECPParser.SubExpContext ctx);
	void exitSubExp(GECPParser.SubExpContext ctx);
	void enterMultExp(GECPParser.MultExpContext ctx);
	void exitMultExp(GECPParser.MultExpContext ctx);
	void enterAddExp(GECPParser.AddExpContext ctx);
	void exitAddExp(GECPParser.AddExpContext ctx);
	void enterDivExp(GECPParser.DivExpContext ctx);
	void exitDivExp(GECPParser.DivExpContext ctx);
	void enterLiteral(GECPParser.LiteralContext ctx);
	void exitLiteral(GECPParser.LiteralContext ctx);
	void enterSmallInt(GECPParser.SmallIntContext ctx);
	void exitSmallInt(GECPParser.SmallIntContext ctx);
	void enterSignedSmallInt(GECPParser.SignedSmallIntContext ctx);
	void exitSignedSmallInt(GECPParser.SignedSmallIntContext ctx);
	void enterSmallFloat(GECPParser.SmallFloatContext ctx);
	void exitSmallFloat(GECPParser.SmallFloatContext ctx);
	void enterSignedSmallFloat(GECPParser.SignedSmallFloatContext ctx);
	void exitSignedSmallFloat(GECPParser.SignedSmallFloatContext ctx);
	void enterBigInt(GECPParser.BigIntContext ctx);
	void exitBigInt(GECPParser.BigIntContext ctx);
	void enterBigFloat(GECPParser.BigFloatContext ctx);
	void exitBigFloat(GECPParser.BigFloatContext ctx);
	void enterOther(GECPParser.OtherContext ctx);
	void exitOther(GECPParser.OtherContext ctx);
	void enterWord(GECPParser.WordContext ctx);
	void exitWord(GECPParser.WordContext ctx);
}
