/*
 * A default visitor in which every rule method just visits its children, so a subclass overrides
 * only the rules it computes values for and passes through the rest. visitChildren from
 * AbstractParseTreeVisitor visits each child in order and by default keeps the last child's
 * result. This is how wrapper rules such as speed, heading and literal hand their single child's
 * value back to callers.
 */
package net.zalmelix.gecp.parser;

import net.zalmelix.gecp.parser.GECPParser.*;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * T is the result type of every visit; CommandParser uses Object and casts at each call site.
 */
public class GECPParserBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements GECPParserVisitor<T>
{
	@Override public T visitCommandStr(CommandStrContext ctx) { return visitChildren(ctx); }
	/**
	 * CommandParser does not override command, so visiting one reaches the concrete command
	 * alternative through this default.
	 */
	@Override public T visitCommand(CommandContext ctx) { return visitChildren(ctx); }
	@Override public T visitTelnet(TelnetContext ctx) { return visitChildren(ctx); }
	@Override public T visitDisconnect(DisconnectContext ctx) { return visitChildren(ctx); }
	@Override public T visitRoute(RouteContext ctx) { return visitChildren(ctx); }
	@Override public T visitWaypoint(WaypointContext ctx) { return visitChildren(ctx); }
	/**
	 * For speed, heading and literal the value returned is whatever the last child yields, so
	 * adding a trailing child to any of these rules would change what callers receive.
	 */
	@Override public T visitSpeed(SpeedContext ctx) { return visitChildren(ctx); }
	@Override public T visitExplore(ExploreContext ctx) { return visitChildren(ctx); }
	@Override public T visitImpulse(ImpulseContext ctx) { return visitChildren(ctx); }
	@Override public T visitRotate(RotateContext ctx) { return visitChildren(ctx); }
	@Override public T visitWarp(WarpContext ctx) { return visitChildren(ctx); }
	@Override public T visitHeading(HeadingContext ctx) { return visitChildren(ctx); }
	@Override public T visitTransfer(TransferContext ctx) { return visitChildren(ctx); }
	@Override public T visitCargo(CargoContext ctx) { return visitChildren(ctx); }
	@Override public T visitItem(ItemContext ctx) { return visitChildren(ctx); }
	@Override public T visitGroupExp(GroupExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitLiteralExp(LiteralExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitAllExp(AllExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitSubExp(SubExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitMultExp(MultExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitAddExp(AddExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitDivExp(DivExpContext ctx) { return visitChildren(ctx); }
	@Override public T visitLiteral(LiteralContext ctx) { return visitChildren(ctx); }
	@Override public T visitSmallInt(SmallIntContext ctx) { return visitChildren(ctx); }
	@Override public T visitSignedSmallInt(SignedSmallIntContext ctx) { return visitChildren(ctx); }
	@Override public T visitSmallFloat(SmallFloatContext ctx) { return visitChildren(ctx); }
	@Override public T visitSignedSmallFloat(SignedSmallFloatContext ctx) { return visitChildren(ctx); }
	@Override public T visitBigInt(BigIntContext ctx) { return visitChildren(ctx); }
	@Override public T visitBigFloat(BigFloatContext ctx) { return visitChildren(ctx); }
	@Override public T visitOther(OtherContext ctx) { return visitChildren(ctx); }
	@Override public T visitWord(WordContext ctx) { return visitChildren(ctx); }
}
