/*
 * Declares one visit method per GECPParser context type, each returning a result of type T for
 * that subtree. Dispatch goes through the context's accept method. Unlike the listener, the
 * implementer decides whether and in what order children are visited, for example by calling
 * visitChildren or by visiting selected children and combining what they return.
 */
package net.zalmelix.gecp.parser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public interface GECPParserVisitor<T> extends ParseTreeVisitor<T> {
	T visitCommandStr(GECPParser.CommandStrContext ctx);
	T visitCommand(GECPParser.CommandContext ctx);
	T visitTelnet(GECPParser.TelnetContext ctx);
	T visitDisconnect(GECPParser.DisconnectContext ctx);
	T visitRoute(GECPParser.RouteContext ctx);
	T visitWaypoint(GECPParser.WaypointContext ctx);
	T visitSpeed(GECPParser.SpeedContext ctx);
	T visitExplore(GECPParser.ExploreContext ctx);
	T visitImpulse(GECPParser.ImpulseContext ctx);
	T visitRotate(GECPParser.RotateContext ctx);
	T visitWarp(GECPParser.WarpContext ctx);
	T visitHeading(GECPParser.HeadingContext ctx);
	T visitTransfer(GECPParser.TransferContext ctx);
	T visitCargo(GECPParser.CargoContext ctx);
	T visitItem(GECPParser.ItemContext ctx);
	/**
	 * Because each expression visit returns T, an evaluator can compute a subtree's value directly
	 * from its children's visit results instead of keeping a stack.
	 */
	T visitGroupExp(GECPParser.GroupExpContext ctx);
	T visitLiteralExp(GECPParser.LiteralExpContext ctx);
	T visitAllExp(GECPParser.AllExpContext ctx);
	T visitSubExp(GECPParser.SubExpContext ctx);
	T visitMultExp(GECPParser.MultExpContext ctx);
	T visitAddExp(GECPParser.AddExpContext ctx);
	T visitDivExp(GECPParser.DivExpContext ctx);
	T visitLiteral(GECPParser.LiteralContext ctx);
	T visitSmallInt(GECPParser.SmallIntContext ctx);
	T visitSignedSmallInt(GECPParser.SignedSmallIntContext ctx);
	T visitSmallFloat(GECPParser.SmallFloatContext ctx);
	T visitSignedSmallFloat(GECPParser.SignedSmallFloatContext ctx);
	T visitBigInt(GECPParser.BigIntContext ctx);
	T visitBigFloat(GECPParser.BigFloatContext ctx);
	T visitOther(GECPParser.OtherContext ctx);
	T visitWord(GECPParser.WordContext ctx);
}
