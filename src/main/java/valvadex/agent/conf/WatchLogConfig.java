/*
 * Holds one watched log's settings; ok() is true only when enabled, the file is non-empty and
 * there is at least one word.
 */
package valvadex.agent.conf;

/**
 * One watchlog.<logid>.* group of settings.
 */
public class WatchLogConfig {
	public final String logid;
	public boolean enabled;
	public String file;
	public String[] words;
	public int checkInterval = 1000;

	public WatchLogConfig(String logid) {
		this.logid = logid;
	}

	public boolean ok() {
		return enabled && file != null && file.length() > 0 && words != null && words.length > 0;
	}
}
