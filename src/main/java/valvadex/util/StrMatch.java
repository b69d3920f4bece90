package valvadex.util;

/**
 * Holds a match pattern read from the settings.
 */
public class StrMatch {
	/**
	 * Stored as given; no matching happens here.
	 */
	public final String pattern;

	public StrMatch(String pattern) {
		this.pattern = pattern;
	}
}
