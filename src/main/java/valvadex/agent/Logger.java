/*
 * Prefixes each message with DateUtil's log time and prints it to standard output. Every overload
 * ends in the one-argument println, either after putting an id in brackets or after turning a
 * Throwable into text. One overload also rate-limits by id.
 */
package valvadex.agent;

import java.util.HashMap;
import java.util.Map;

import valvadex.util.DateUtil;

/**
 * Time-stamped lines on standard output.
 */
public class Logger {
	private static final Map<String, Long> lastPrinted = new HashMap<String, Long>();

	public static void println(String message) {
		System.out.println(DateUtil.getLogTime() + " " + message);
	}

	public static void println(String id, String message) {
		println("[" + id + "] " + message);
	}

	/**
	 * Prints one id at most once per interval seconds.
	 */
	public static void println(String id, int interval, Throwable t) {
		long now = System.currentTimeMillis();
		// The check and the put share one lock, so concurrent calls for the same id cannot both
		// pass. With interval 10 and a last print at 1000 ms, a call at 9000 ms returns silently,
		// while one at 11000 ms prints and records 11000.
		synchronized (lastPrinted) {
			Long last = lastPrinted.get(id);
			if (last != null && now - last < interval * 1000L)
				return;
			lastPrinted.put(id, now);
		}
		println(id, String.valueOf(t));
	}

	public static void println(Class<?> c, Throwable t) {
		println(c.getName(), String.valueOf(t));
	}

	public static void green(String id, String message) {
		println(id, message);
	}

	public static void red(String message) {
		println(message);
	}
}
