/*
 * Callback taking two items; process may throw any exception.
 */
package valvadex.lang;

public interface H2<A, B> {
	void process(A a, B b) throws Exception;
}
