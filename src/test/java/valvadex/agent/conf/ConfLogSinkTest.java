/*
 * Tests how ConfLogSink reads watchlog groups and logsink switches from settings written through
 * TestConf.
 */
package valvadex.agent.conf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import valvadex.agent.TestConf;

public class ConfLogSinkTest {
	@Test
	public void filterWatchdogHandsOnEachCompleteEnabledGroup() throws Exception {
		// Five groups are written but only app and sys are expected through: off uses upper-case
		// TRUE, nowords has no words, and deep has an extra name level.
		TestConf.write("watchlog.app.enabled=true\nwatchlog.app.file=/var/log/app.log\nwatchlog.app.words=ERROR,panic\n"
				+ "watchlog.app.check_interval=500\nwatchlog.sys.enabled=true\nwatchlog.sys.file=/var/log/syslog\nwatchlog.sys.words=oom\n"
				+ "watchlog.off.enabled=TRUE\nwatchlog.off.file=/x\nwatchlog.off.words=a\n"
				+ "watchlog.nowords.enabled=true\nwatchlog.nowords.file=/x\n"
				+ "watchlog.deep.x.enabled=true\nwatchlog.deep.x.file=/x\nwatchlog.deep.x.words=a\n");
		final Map<String, WatchLogConfig> got = new HashMap<String, WatchLogConfig>();
		ConfLogSink.filterWatchdog(c -> got.put(c.logid, c));
		// The key set is the failure message, showing which groups got through.
		assertEquals(got.keySet().toString(), 2, got.size());
		assertArrayEquals(new String[] { "ERROR", "panic" }, got.get("app").words);
		assertEquals("/var/log/app.log", got.get("app").file);
		assertEquals(500, got.get("app").checkInterval);
		// sys sets no check_interval, so 1000 is expected as the default.
		assertEquals(1000, got.get("sys").checkInterval);
		TestConf.write("");
	}

	@Test
	public void applyFollowsLogsinkEnabled() throws Exception {
		// logsink_enabled is expected to turn on stdout and zip, while stderr keeps its own
		// setting.
		TestConf.write("logsink_enabled=true\nlogsink_stderr_enabled=false\n");
		assertTrue(ConfLogSink.logsink_stdout_enabled);
		assertFalse(ConfLogSink.logsink_stderr_enabled);
		assertTrue(ConfLogSink.logsink_zip_enabled);
		// Without logsink_enabled, stdout and zip are expected off even though zip is set true.
		TestConf.write("logsink_zip_enabled=true\n");
		assertFalse(ConfLogSink.logsink_stdout_enabled);
		assertFalse(ConfLogSink.logsink_zip_enabled);
	}
}
