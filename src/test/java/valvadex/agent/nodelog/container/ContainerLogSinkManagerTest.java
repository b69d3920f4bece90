/*
 * Appends lines to the example log files of the web and report containers and checks that they
 * arrive as log packs (type 9). Each pack is tagged with its container, pod, namespace, container
 * name and deployment, and is cut to logsink_line_size characters. A namespace on the deny list
 * stops its lines while other containers still send. The log files' bytes and an empty
 * configuration are restored in finally.
 */
package valvadex.agent.nodelog.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static valvadex.agent.TestNode.REPORT;
import static valvadex.agent.TestNode.WEB;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import valvadex.agent.TestCollector;
import valvadex.agent.TestCollector.Frame;
import valvadex.agent.TestConf;
import valvadex.agent.scraper.TestScrape;

public class ContainerLogSinkManagerTest {
	private static Path log(String id) throws Exception {
		String json = new String(Files.readAllBytes(TestConf.EXAMPLE.resolve("helper/containers/" + id + "/json.json")));
		// The container's LogPath comes from its inspect JSON and is an absolute path, so it is
		// put under the example root.
		return TestConf.EXAMPLE.resolve("root" + new JSONObject(json).getString("LogPath"));
	}

	private static void append(Path p, String text) throws Exception {
		Files.write(p, text.getBytes(), StandardOpenOption.APPEND);
	}

	@Test
	public void newLinesOfTheContainersLogFilesArriveAsTaggedLogPacks() throws Exception {
		String on = "logsink_enabled=true\nlogsink_line_size=20\n";
		TestConf.write(on);
		TestCollector c = TestConf.collector();
		Path web = log(WEB), report = log(REPORT);
		byte[] webWas = Files.readAllBytes(web), reportWas = Files.readAllBytes(report);
		try {
			TestScrape.once();
			// This line is written before the files are tracked, and tracing starts at a file's
			// end, so it must not arrive.
			append(web, "old line\n");
			c.frames.clear();
			ContainerLogSinkManager m = ContainerLogSinkManager.getInstance();
			// The first poll only takes note of the two files, at their ends.
			for (int i = 0; i < 150 && (m.traceLookup == null || m.traceLookup.keyArray().length < 2); i++)
				Thread.sleep(100);
			// The first poll, which only notes where the files end, must be over before these
			// lines are appended.
			append(web, "new line\nlong line over twenty chars\n");

			List<String> contents = new ArrayList<String>();
			Frame last = null;
			// Each wait for a log pack lasts up to 25 s, and the loop stops after two packs.
			for (Frame f; (f = c.next(x -> x.packType == 9, 25000)) != null;) {
				assertEquals(WEB, f.map("tags").get("containerId"));
				contents.add((String) f.body.get("content"));
				last = f;
				if (contents.size() == 2)
					break;
			}
			// Two Senders drain the send queue, so the two packs may arrive in either order.
			Collections.sort(contents);
			// With logsink_line_size=20, "long line over twenty chars" is cut to its first 20
			// characters.
			assertEquals(Arrays.asList("long line over twent", "new line"), contents);
			assertEquals("containerStdout", last.body.get("category"));
			Map<String, Object> tags = last.map("tags");
			assertEquals("web-7d9f8-abcde", tags.get("pod"));
			assertEquals("shop", tags.get("namespace"));
			assertEquals("web", tags.get("containerName"));
			assertEquals("web", tags.get("deployment"));

			// A denied namespace sends nothing, the other one still does, in the same poll.
			TestConf.write(on + "log_filter_enabled=true\nlog_filter_deny_list=shop\n");
			// The pause gives the new filter configuration time to take effect before the lines
			// are appended.
			Thread.sleep(500);
			append(web, "denied\n");
			append(report, "report line\n");
			Frame r = c.next(x -> x.packType == 9, 15000);
			assertNotNull(r);
			assertEquals(REPORT, r.map("tags").get("containerId"));
			assertEquals("report line", r.body.get("content"));
			// No second pack comes within 1.5 s, so the "denied" line from namespace shop was
			// dropped.
			assertTrue(c.next(x -> x.packType == 9, 1500) == null);
		} finally {
			TestConf.write("");
			Files.write(web, webWas);
			Files.write(report, reportWas);
		}
	}
}
