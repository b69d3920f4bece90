/*
 * Forward-only walk over strings: check hasMoreElements before each nextString.
 */
package valvadex.util;

public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
