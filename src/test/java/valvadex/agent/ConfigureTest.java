/*
 * Tests that rewrite the settings file through TestConf and check what Configure then holds:
 * clamped numbers, excluded states, host rotation, label key mapping, key and value info, saving
 * and reloading, and observers. Each test writes empty settings at the end so the next one starts
 * from only the lines TestConf always adds.
 */
package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import valvadex.lang.conf.ConfObserver;

public class ConfigureTest {
	@Test
	public void loadsAndReloadsTheSettingsFile() throws Exception {
		Configure conf = TestConf.write("cypher_level=200\ncount_interval=12345\ncollect_interval=2000\n"
				+ "net_send_queue1_size=3\nnet_send_queue2_size=-1\nexclude_state=terminated, w\n");
		// Out-of-range values are expected clamped: 200 to 128, 12345 to 10000, 2000 up to 5000,
		// and 3 and -1 both to 10.
		assertEquals(128, conf.cypher_level);
		assertEquals(10000, conf.count_interval);
		assertEquals(5000, conf.collect_interval);
		assertEquals(10, conf.net_send_queue1_size);
		assertEquals(10, conf.net_send_queue2_size);
		// "terminated" is expected to exclude 't' and "w" to exclude 'w', while 'r' stays allowed.
		assertTrue(conf.isExcludedState((byte) 't'));
		assertTrue(conf.isExcludedState((byte) 'w'));
		assertFalse(conf.isExcludedState((byte) 'r'));

		// A write replaces the whole file, so settings left out return to their defaults: queue
		// size 256 and no excluded state.
		conf = TestConf.write("cypher_level=300\ncount_interval=99999\n");
		assertEquals(256, conf.cypher_level);
		assertEquals(30000, conf.count_interval);
		assertEquals(256, conf.net_send_queue1_size);
		assertFalse(conf.isExcludedState((byte) 't'));
		// With the file unchanged since the last load, reload is expected to report false.
		assertFalse(conf.reload());
		TestConf.write("");
	}

	@Test
	public void publicCallsAnswerFromTheFile() throws Exception {
		// The port is given as ${test.port}, so the property has to be set before the write.
		System.setProperty("test.port", "7001");
		Configure conf = TestConf.write("valvadex.server.host=a,b\nnode_listen_port=${test.port}\nimageignore=pause:3.9\n"
				+ "kube_label_keys=app,tier\nkube_label_exclude_keys=tier\nkube_label_prefix_enabled=true\nkube_label_prefix=k_\n");
		assertEquals(7001, conf.node_listen_port);
		String first = conf.getValvadexServerHost();
		// Two hosts alternate: whichever comes first, the next call gives the other and the third
		// the first again.
		assertEquals(first.equals("a") ? "b" : "a", conf.getValvadexServerHost());
		assertEquals(first, conf.getValvadexServerHost());
		// With the prefix on, an allowed key gets "k_"; an excluded key and a key outside
		// kube_label_keys both give null.
		assertEquals("k_app", conf.getTransformedKubeLabelKey("app"));
		assertEquals(null, conf.getTransformedKubeLabelKey("tier"));
		assertEquals(null, conf.getTransformedKubeLabelKey("other"));
		assertTrue(conf.isImageIgnorable("pause:3.9"));
		assertFalse(conf.isImageIgnorable("nginx"));
		assertTrue(conf.isNamespaceBasic("kube-system"));
		assertFalse(conf.isCommandIgnorable(null));

		// The info decodes to parallel key, value and default lists matched by index.
		Map<?, ?> info = (Map<?, ?>) TestCollector.decode(conf.getKeyValueInfo());
		int at = ((List<?>) info.get("key")).indexOf("tcp_connection_timeout");
		assertEquals(3000L, ((List<?>) info.get("value")).get(at));
		assertEquals(5000L, ((List<?>) info.get("default")).get(at));
		assertFalse(((List<?>) info.get("key")).contains("property"));

		final List<String> seen = new ArrayList<String>();
		conf.searchPrefix("kube_label_", (k, v) -> seen.add(k));
		// Four kube_label_ settings were written, so four keys are expected.
		assertEquals(4, seen.size());

		assertTrue(conf.saveText(conf.loadText() + "\ncount_interval=15000\n"));
		Thread.sleep(10);
		// After saveText the changed file is expected to be picked up by reload.
		assertTrue(conf.reload());
		assertEquals(15000, conf.count_interval);
		assertTrue(conf.loadText().contains("count_interval=15000"));
		TestConf.write("");
	}

	@Test
	public void observersRunAfterEachReloadAndOneFailingDoesNotStopTheRest() throws Exception {
		final List<Integer> queueSizes = new ArrayList<Integer>();
		// The throwing observer is added first, so the recording one has to run after a failure.
		ConfObserver.add("test-failing", () -> {
			throw new IllegalStateException("failing observer");
		});
		ConfObserver.add("test-recording", () -> queueSizes.add(Configure.getInstance().net_send_queue1_size));
		try {
			TestConf.write("net_send_queue1_size=40\n");
		} finally {
			// In finally, so the no-op is registered under the same name even when the write
			// throws.
			ConfObserver.add("test-failing", () -> {
			});
		}
		// Only the last recorded size is checked, since the observers also ran on any earlier
		// write.
		assertEquals(40, (int) queueSizes.get(queueSizes.size() - 1));
		TestConf.write("");
	}
}
