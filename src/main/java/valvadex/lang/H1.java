/*
 * Callback taking one item; process may throw any exception.
 */
package valvadex.lang;

public interface H1<T> {
	void process(T t) throws Exception;
}
