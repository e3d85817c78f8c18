/*
 * Turns a line of command text into calls on handlers the caller supplies. process lexes and
 * parses the string, and visitCommandStr then walks the commands in order. Each command's visit
 * method pulls numbers, words and items out of the tree and passes them to one handler. Quantity
 * expressions are evaluated as BigDecimal by the expression visitors. The field currentItem is
 * state shared between them: visitCargo sets it before each evaluation so that an "all" term can
 * ask allProvider for that item's amount.
 */
package net.zalmelix.gecp.parser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.zalmelix.gecp.obj.Item;
import net.zalmelix.gecp.obj.Location;
import net.zalmelix.gecp.parser.GECPParser.*;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

public class CommandParser extends GECPParserBaseVisitor<Object>
{
	/**
	 * Supplies the amount an "all" term stands for, given the item being evaluated at that moment.
	 */
	private final Function<Item, Long> allProvider;
	private final Runnable newlineHandler;
	private final BiConsumer<String, Integer> telnetHandler;
	private final Runnable disconnectHandler;
	private final BiConsumer<Double, List<Entry<Location, Byte>>> routeHandler;
	private final TriConsumer<Integer, Double, Integer> exploreHandler;
	private final BiConsumer<Integer, List<Entry<Item, Long>>> cargoHandler;
	private final TriConsumer<Double, Integer, Boolean> courseHandler;
	private final Consumer<String> otherHandler;

	/**
	 * Set by visitCargo just before it evaluates a quantity and read by visitAllExp; it keeps the
	 * last item processed and is not reset between calls to process.
	 */
	private Item currentItem;

	public CommandParser(Function<Item, Long> allProvider,
						 Runnable newlineHandler,
						 BiConsumer<String, Integer> telnetHandler,
						 Runnable disconnectHandler,
						 BiConsumer<Double, List<Entry<Location, Byte>>> routeHandler,
						 TriConsumer<Integer, Double, Integer> exploreHandler,
						 BiConsumer<Integer, List<Entry<Item, Long>>> cargoHandler,
						 TriConsumer<Double, Integer, Boolean> courseHandler,
						 Consumer<String> otherHandler)
	{
		this.allProvider = allProvider;
		this.newlineHandler = newlineHandler;
		this.telnetHandler = telnetHandler;
		this.disconnectHandler = disconnectHandler;
		this.routeHandler = routeHandler;
		this.exploreHandler = exploreHandler;
		this.cargoHandler = cargoHandler;
		this.courseHandler = courseHandler;
		this.otherHandler = otherHandler;
	}

	/**
	 * A new lexer and parser are built on each call, so no part of the tree is kept once the call
	 * returns.
	 */
	public void process(String commandStr)
	{
		CharStream cs = CharStreams.fromString(commandStr);
		GECPLexer lexer = new GECPLexer(cs);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		GECPParser parser = new GECPParser(tokens);

		visitCommandStr(parser.commandStr());
	}

	/**
	 * Runs the commands in order and calls newlineHandler only between them, so three commands
	 * give two newline calls and a single command gives none.
	 */
	@Override public Void visitCommandStr(CommandStrContext ctx)
	{
		Iterator<CommandContext> itr = ctx.command().iterator();
		while (itr.hasNext()) {
			visitCommand(itr.next());
			if (itr.hasNext()) {
				newlineHandler.run();
			}
		}
		return null;
	}

	@Override public Void visitTelnet(TelnetContext ctx)
	{
		String host = visitWord(ctx.word());

		Integer port = null;
		// The port is optional; when it is absent the handler receives null.
		if (ctx.smallInt() != null) {
			port = visitSmallInt(ctx.smallInt()).intValue();
		}

		telnetHandler.accept(host, port);
		return null;
	}

	@Override public Void visitDisconnect(DisconnectContext ctx)
	{
		disconnectHandler.run();
		return null;
	}

	@Override public Void visitRoute(RouteContext ctx)
	{
		Double speed = null;
		if (ctx.speed() != null) {
			// visit dispatches through the speed rule, whose default returns its child's result,
			// so the Number cast accepts whichever numeric type that child yields.
			Number speedNum = (Number)visit(ctx.speed());
			speed = speedNum.doubleValue();
		}

		List<Entry<Location, Byte>> dests = new ArrayList<>();
		// Waypoints reach the handler in the order they were written.
		for (WaypointContext waypointCtx : ctx.waypoint()) {
			dests.add(visitWaypoint(waypointCtx));
		}

		routeHandler.accept(speed, dests);
		return null;
	}

	@Override public Entry<Location, Byte> visitWaypoint(WaypointContext ctx)
	{
		int x = visitSignedSmallInt(ctx.signedSmallInt(0)).intValue();
		int y = visitSignedSmallInt(ctx.signedSmallInt(1)).intValue();
		Location loc = new Location(x, y);
		// The single digit after the coordinates is optional; without it the entry's value is
		// null.
		Byte p = ctx.DIGIT() == null ? null : Byte.valueOf(ctx.DIGIT().getText());
		return new SimpleEntry<>(loc, p);
	}

 	@Override public Void visitExplore(ExploreContext ctx)
	{
		Double speed = null;
		if (ctx.speed() != null) {
			Number speedNum = (Number)visit(ctx.speed());
			speed = speedNum.doubleValue();
		}

		Integer radius = null;
		if (ctx.smallInt() != null) {
			radius = visitSmallInt(ctx.smallInt()).intValue();
		}

		// The op token type tells the handler which kind of explore was asked for; speed and
		// radius stay null when they are omitted.
		exploreHandler.accept(ctx.op.getType(), speed, radius);
		return null;
	}

	@Override public Void visitRotate(RotateContext ctx)
	{
		// An AT token marks the heading as absolute rather than relative; speed is passed as null
		// because a rotate carries none.
		boolean absolute = ctx.AT() != null;
		Number headNum = (Number)visit(ctx.heading());
		int heading = headNum.intValue();

		courseHandler.accept(null, heading, absolute);
		return null;
	}

	@Override public Void visitImpulse(ImpulseContext ctx)
	{
		long speed = visitSmallInt(ctx.smallInt());
		// A value outside 0 to 99 is not treated as an impulse, and the raw text goes to
		// otherHandler as if the command were unrecognised.
		if (speed < 0 || speed > 99) {
			otherHandler.accept(ctx.getText());
			return null;
		}

		int heading = 0;
		if (ctx.heading() != null) {
			Number headNum = (Number)visit(ctx.heading());
			heading = headNum.intValue();
		}

		// Impulse is scaled to a fraction, so 50 becomes 0.5; the heading defaults to 0 and is
		// always passed as relative.
		courseHandler.accept((double)speed/100, heading, false);
		return null;
	}

	@Override public Void visitWarp(WarpContext ctx)
	{
		Number speedNum = (Number)visit(ctx.speed());
		double speed = speedNum.intValue();

		// The heading defaults to 0 and, as with impulse, is passed as relative.
		int heading = 0;
		if (ctx.heading() != null) {
			Number headNum = (Number)visit(ctx.heading());
			heading = headNum.intValue();
		}

		courseHandler.accept(speed, heading, false);
		return null;
	}

	@Override public Void visitTransfer(TransferContext ctx)
	{
		// Items from every cargo clause are joined into one list, in order, and sent with the op
		// token type in a single handler call.
		int type = ctx.op.getType();
		List<Entry<Item, Long>> cargo = new ArrayList<>();
		Iterator<CargoContext> cargoItr = ctx.cargo().iterator();
		while (cargoItr.hasNext()) {
			cargo.addAll(visitCargo(cargoItr.next()));
		}
		cargoHandler.accept(type, cargo);

		return null;
	}

	@Override public List<Entry<Item, Long>> visitCargo(CargoContext ctx)
	{
		List<Entry<Item, Long>> items = new ArrayList<>();
		for (ItemContext item: ctx.item()) {
			// The entry is added with a null quantity first and filled in once the expression has
			// been evaluated.
			Entry<Item, Long> entry = new SimpleEntry<>(visitItem(item), null);
			items.add(entry);

			// The same expression is evaluated once per item with currentItem set to that item, so
			// "all" means each item's own amount; with two items and "all - 5", each gets its own
			// amount minus 5.
			currentItem = entry.getKey();
			BigDecimal bd = (BigDecimal)visit(ctx.expression());
			// A negative result is clamped to zero, and longValue drops any fraction, so 2.7 gives
			// 2 and -3 gives 0.
			Long qty = bd.signum() < 0 ? 0 : bd.longValue();
			entry.setValue(qty);
		}
		return items;
	}

	@Override public BigDecimal visitGroupExp(GroupExpContext ctx)
	{
		return (BigDecimal)visit(ctx.expression());
	}

	@Override public BigDecimal visitAddExp(AddExpContext ctx)
	{
		BigDecimal left = (BigDecimal)visit(ctx.expression(0));
		BigDecimal right = (BigDecimal)visit(ctx.expression(1));
		return left.add(right);
	}

	@Override public BigDecimal visitSubExp(SubExpContext ctx)
	{
		BigDecimal left = (BigDecimal)visit(ctx.expression(0));
		BigDecimal right = (BigDecimal)visit(ctx.expression(1));
		return left.subtract(right);
	}

	@Override public BigDecimal visitMultExp(MultExpContext ctx)
	{
		BigDecimal left = (BigDecimal)visit(ctx.expression(0));
		BigDecimal right = (BigDecimal)visit(ctx.expression(1));
		return left.multiply(right);
	}

	@Override public BigDecimal visitDivExp(DivExpContext ctx)
	{
		BigDecimal left = (BigDecimal)visit(ctx.expression(0));
		BigDecimal right = (BigDecimal)visit(ctx.expression(1));
		try {
			// The quotient keeps the dividend's scale and rounds half to even, so the integers 7/2
			// give 4 and 5/2 give 2; dividing by zero throws ArithmeticException, which yields
			// zero instead.
			return left.divide(right, RoundingMode.HALF_EVEN);
		} catch (ArithmeticException e) {
			return BigDecimal.ZERO;
		}
	}

	@Override public BigDecimal visitLiteralExp(LiteralExpContext ctx)
	{
		return (BigDecimal)visit(ctx.literal());
	}

	@Override public BigDecimal visitAllExp(AllExpContext ctx)
	{
		// Meaningful only inside visitCargo, which sets currentItem first.
		return BigDecimal.valueOf(allProvider.apply(currentItem));
	}

	@Override public Item visitItem(ItemContext ctx)
	{
		// The item is looked up from the op token type.
		return Item.getParserItem(ctx.op.getType());
	}

	@Override public Void visitOther(OtherContext ctx)
	{
		otherHandler.accept(ctx.getText());
		return null;
	}

	@Override public Long visitSmallInt(SmallIntContext ctx)
	{
		return Long.parseLong(ctx.getText());
	}

	@Override public Long visitSignedSmallInt(SignedSmallIntContext ctx)
	{
		Long num = visitSmallInt(ctx.smallInt());
		// A DASH negates the value, so "-12" gives -12.
		return ctx.DASH() == null ? num.longValue() : -num.longValue();
	}

	@Override public Double visitSmallFloat(SmallFloatContext ctx)
	{
		return Double.parseDouble(ctx.getText());
	}

	@Override public Double visitSignedSmallFloat(SignedSmallFloatContext ctx)
	{
		Double num = visitSmallFloat(ctx.smallFloat());
		return ctx.DASH() == null ? num.doubleValue() : -num.doubleValue();
	}

	@Override public BigDecimal visitBigInt(BigIntContext ctx)
	{
		// Both large literal forms share parseBigDecimal, which is given the optional multiplier
		// token.
		return parseBigDecimal(ctx.getText(), ctx.op);
	}

	@Override public BigDecimal visitBigFloat(BigFloatContext ctx)
	{
		return parseBigDecimal(ctx.getText(), ctx.op);
	}

	private BigDecimal parseBigDecimal(String text, Token mult)
	{
		try {
			// Locale.US fixes '.' as the decimal point and ',' as the grouping mark, so "1,250.5"
			// parses to 1250.5 whatever the default locale is.
			DecimalFormat df = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
			df.setParseBigDecimal(true);
			// parse(String) reads from the start and stops at the first character it cannot use,
			// so trailing text is ignored; input with no leading number throws ParseException and
			// becomes zero.
			BigDecimal num =  (BigDecimal)df.parse(text);

			// apply the optional multiplier suffix token
			if (mult != null) {
				switch (mult.getType()) {
					// THOUSAND scales by 1000 and MILLION by 1000000, so "2.5" with THOUSAND
					// gives 2500. Any other type leaves the number unchanged.
					case GECPLexer.THOUSAND: {
						num = num.multiply(BigDecimal.valueOf(1000));
						break;
					}

					case GECPLexer.MILLION: {
						num = num.multiply(BigDecimal.valueOf(1000000));
						break;
					}
				}
			}

			return num;
		} catch (ParseException e) {
			return BigDecimal.ZERO;
		}
	}

	@Override public String visitWord(WordContext ctx)
	{
		return ctx.getText();
	}
}
