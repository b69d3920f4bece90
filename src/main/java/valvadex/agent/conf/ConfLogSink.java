/*
 * Holds log-sink, compression and watch-log settings as static fields and rebuilds them from a
 * Configure instance in apply. apply reads the master switch first, so each per-source switch
 * defaults to it, and compression is forced off whenever the master switch is off. filterWatchdog
 * groups every "watchlog.<id>.<field>" key into one WatchLogConfig per id, then hands only those
 * passing ok() to the caller's handler.
 */
package valvadex.agent.conf;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class ConfLogSink {

	public static boolean logsink_enabled = false;
	/**
	 * These initializers copy logsink_enabled's value once at class load; later changes to the
	 * master switch reach them only through apply.
	 */
	public static boolean logsink_stdout_enabled = logsink_enabled;
	public static boolean logsink_stderr_enabled = logsink_enabled;
	public static boolean logsink_logback_enabled = logsink_enabled;
	public static boolean logsink_tomcat_enabled = logsink_enabled;
	public static boolean logsink_custom_enabled = logsink_enabled;
	public static int logsink_queue_size = 1000;
	public static boolean debug_logsink_enabled = false;
	public static int logsink_line_size = 512;
	public static int debug_logsink_line_limit = 0;

	public static boolean logsink_zip_enabled = true;
	public static int max_buffer_size = 64 * 1024;
	public static int max_wait_time = 2000;
	public static int logsink_zip_min_size = 100;
	public static boolean debug_logsink_zip_enabled = false;
	public static String logsink_zip_libpath;
	
	

	public static boolean debug_watchlog = false;
	public static int debug_watchlog_interval;

	public static void apply(Configure conf) {

		logsink_enabled = conf.getBoolean("logsink_enabled", false);
		// Must follow the master read so an absent per-source key falls back to it; for example
		// logsink_enabled=true with no logsink_stdout_enabled key yields true.
		logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
		logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
		logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
		logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
		logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);
		logsink_queue_size = conf.getInt("logsink_queue_size", 1000);
		logsink_line_size = conf.getInt("logsink_line_size", 512);
		debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);
		debug_logsink_line_limit = conf.getInt("debug_logsink_line_limit", 0);
		// The && means logsink_zip_enabled=true alone has no effect while logsink_enabled is
		// false.
		logsink_zip_enabled = logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
		
		max_buffer_size = conf.getInt("max_buffer_size", 64 * 1024);
		max_wait_time = conf.getInt("max_wait_time", 2000);
		logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
		debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);
		// No default is passed here, unlike the other keys.
		logsink_zip_libpath = conf.getValue("logsink_zip_libpath");
		
		debug_watchlog = conf.getBoolean("debug_watchlog", false);
		// The key carries a _millis suffix the field lacks; before apply runs, the field holds the
		// int default 0, not 300000.
		debug_watchlog_interval = conf.getInt("debug_watchlog_interval_millis", 300000);
	}

	public static void filterWatchdog(final H1<WatchLogConfig> h1) throws Exception {
		// intern below fetches or builds the config for a log id, with create supplying the new
		// instance, so all keys of one id fill the same object.
		final StringKeyLinkedMap<WatchLogConfig> watchlogLookup = new StringKeyLinkedMap<WatchLogConfig>() {
			@Override
			protected WatchLogConfig create(String logid) {
				return new WatchLogConfig(logid);
			}
		};
		Configure.getInstance().searchPrefix("watchlog.", new H2<String, String>() {
			@Override
			public void process(String k, String v) throws Exception {
				String[] fields = StringUtil.split(k, '.');
				// Keys without exactly three dot-separated parts, such as "watchlog.app.sub.file",
				// are skipped silently.
				if (fields == null || fields.length != 3)
					return;
				String logid = fields[1];
				String varkind = fields[2];
				WatchLogConfig c = watchlogLookup.intern(logid);
				if ("enabled".equals(varkind)) {
					// Only the exact lowercase string "true" enables; "TRUE" or "yes" leave it
					// false.
					c.enabled = "true".equals(v);
				} else if ("file".equals(varkind)) {
					c.file = v;
				} else if ("words".equals(varkind)) {
					c.words = (v != null) ? StringUtil.split(v, ',') : null;
				} else if ("check_interval".equals(varkind)) {
					// An empty or null value falls back to 1000, but a non-numeric value throws
					// NumberFormatException out of process.
					c.checkInterval = (v != null && v.length() > 0) ? Integer.parseInt(v) : 1000;
				}
			}
		});

		// Configs are delivered only after every key has been scanned, so ok() sees all fields of
		// an id whatever order the keys came in.
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<WatchLogConfig>> entries = watchlogLookup.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<WatchLogConfig> en = entries.nextElement();
			WatchLogConfig c = en.getValue();
			if (c.ok())
				h1.process(c);
		}
	}
}
