/*
 * Prints a throwable's stack trace to standard output, or drops it.
 */
package valvadex.agent.util;

public class ExceptionUtil {
	public static void printStackTrace(Throwable t) {
		t.printStackTrace(System.out);
	}

	public static void ignore(Throwable t) {
	}
}
