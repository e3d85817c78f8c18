package net.zalmelix.gecp.parser;

/**
 * A consumer of three values.
 */
@FunctionalInterface
public interface TriConsumer<A, B, C> {

	void accept(A a, B b, C c);

}
