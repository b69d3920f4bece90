/*
 * Sleeps the given milliseconds and returns early, with no error, if interrupted.
 */
package valvadex.util;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
