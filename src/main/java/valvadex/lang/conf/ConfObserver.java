package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Named callbacks run after each settings reload; one failing does not stop the rest.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		// Adding a name again replaces its callback but keeps its first place in the order.
		observers.put(name, r);
	}

	public static synchronized void run() {
		for (Map.Entry<String, Runnable> e : observers.entrySet()) {
			try {
				// Callbacks run in the order their names were first added; any Throwable is
				// logged.
				e.getValue().run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", e.getKey() + " " + t);
			}
		}
	}
}
