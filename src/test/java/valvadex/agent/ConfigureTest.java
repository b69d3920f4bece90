package valvadex.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigureTest {
	@Test
	public void loadsAndReloadsTheSettingsFile() throws Exception {
		Configure conf = TestConf.write("cypher_level=200\ncount_interval=12345\ncollect_interval=2000\n"
				+ "net_send_queue1_size=3\nnet_send_queue2_size=-1\nexclude_state=terminated, w\n");
		assertEquals(128, conf.cypher_level);
		assertEquals(10000, conf.count_interval);
		assertEquals(5000, conf.collect_interval);
		assertEquals(10, conf.net_send_queue1_size);
		assertEquals(10, conf.net_send_queue2_size);
		assertTrue(conf.isExcludedState((byte) 't'));
		assertTrue(conf.isExcludedState((byte) 'w'));
		assertFalse(conf.isExcludedState((byte) 'r'));

		conf = TestConf.write("cypher_level=300\ncount_interval=99999\n");
		assertEquals(256, conf.cypher_level);
		assertEquals(30000, conf.count_interval);
		assertEquals(256, conf.net_send_queue1_size);
		assertFalse(conf.isExcludedState((byte) 't'));
		assertFalse(conf.reload());
		TestConf.write("");
	}
}
