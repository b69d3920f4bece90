package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * The logger's settings; Logger has none beyond its defaults.
 */
public class ConfLog {
	/**
	 * This does nothing, so calling it leaves Logger unchanged.
	 */
	public static void apply(Configure conf) {
	}
}
