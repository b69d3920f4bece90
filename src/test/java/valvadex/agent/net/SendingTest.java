/*
 * Checks how packs go from DataPackSender to a test collector. A new connection starts with a time
 * sync frame. With the collector away, packs fill the send queue, then an offline buffer, and then
 * the drop count. An oversize pack raises one alert per silent time, and namespace-project packs
 * are sent one way under their own pcode and key hash. send wraps a title and a message of size
 * characters in an EventPack for oid 7; CypherLevelTest also uses it.
 */
package valvadex.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valvadex.agent.TestCollector;
import valvadex.agent.TestCollector.Frame;
import valvadex.agent.TestConf;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.HashUtil;

public class SendingTest {
	static void send(String title, int size) {
		EventPack e = new EventPack();
		e.oid = 7;
		e.title = title;
		// The message length sets the pack's size, which the oversize test puts above
		// net_send_max_bytes.
		e.message = "x".repeat(size);
		DataPackSender.send(e.oid, e.getPackType(), DataOutputX.toBytes(e));
	}

	private static Frame titled(TestCollector c, String title) throws Exception {
		// Waits up to 15 s for the first frame whose body title equals the given one, skipping
		// other frames.
		return c.next(f -> f.body != null && title.equals(f.body.get("title")), 15000);
	}

	@Test
	public void aConnectionStartsWithATimeSyncThenThePacks() throws Exception {
		TestConf.write("");
		TestConf.collector();
		TestConf.stopCollector();
		// Stopping and starting the collector makes the sender connect again, so the next frames
		// are the first of a new connection.
		TestCollector c = TestConf.startCollector();
		send("hello", 1);

		Frame sync = c.next(f -> true, 15000);
		// Flag -2 marks the time sync frame, whose time must be within 20 s of the local clock.
		assertEquals(-2, sync.flag);
		assertTrue(Math.abs(System.currentTimeMillis() - sync.time) < 20000);
		Frame f = c.next(x -> x.flag != -2, 15000);
		assertEquals(0, f.flag);
		assertEquals(7, f.oid);
		// An ordinary pack has flag 0, and the event pack arrives as pack type 2.
		assertEquals(2, f.packType);
		assertEquals("hello", f.body.get("title"));
	}

	@Test
	public void whileTheCollectorIsAwayPacksQueueOverflowToTheBufferAndThenToTheDropCount() throws Exception {
		TestConf.write("net_send_queue1_size=10\n");
		TestConf.collector();
		TestConf.stopCollector();
		// With a queue of 10 and no collector, the five sends that don't fit go to the offline
		// buffer.
		for (int i = 0; i < 15; i++)
			send("q" + i, 1);
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		assertEquals(5, mgr.offlineBuffer.size());

		TestCollector c = TestConf.startCollector();
		List<String> titles = new ArrayList<String>();
		while (titles.size() < 15) {
			// After the restart, all 15 titles must arrive, buffered ones included, each within 15
			// s.
			Frame f = c.next(x -> x.body != null && String.valueOf(x.body.get("title")).matches("q\\d+"), 15000);
			assertNotNull("got only " + titles, f);
			titles.add((String) f.body.get("title"));
		}
		// each Sender empties the buffer before it takes from the queue; the other may still hold one buffered pack
		for (String title : titles.subList(0, 4))
			assertTrue(titles.toString(), title.matches("q1[0-4]"));

		// With the buffer turned off, the two sends beyond the queue's 10 are dropped; logSelf
		// before and after shows the change in pack_dropped.
		TestConf.write("net_send_queue1_size=10\nnet_send_buffer_enabled=false\n");
		TestConf.stopCollector();
		CounterPack1 before = new CounterPack1();
		mgr.logSelf(before);
		for (int i = 0; i < 12; i++)
			send("d" + i, 1);
		CounterPack1 after = new CounterPack1();
		mgr.logSelf(after);
		assertEquals(2, after.pack_dropped - before.pack_dropped);
		// The collector is started again for the tests that follow.
		TestConf.startCollector();
	}

	@Test
	public void anOversizePackRaisesOneAlertPerSilentTime() throws Exception {
		TestCollector c = TestConf.collector();
		TestConf.write("net_send_max_bytes=300\n");
		send("big1", 400);
		send("big2", 400);
		// The 400-character packs are still delivered; going over the limit only raises the alert.
		assertNotNull(titled(c, "big2"));
		Frame alert = titled(c, "NEW_OVERFLOW");
		assertNotNull(alert);
		assertEquals(30L, ((Number) alert.body.get("level")).longValue());
		// The second oversize pack raised no further alert, and none comes within 3 s.
		assertNull(c.next(f -> f.body != null && "NEW_OVERFLOW".equals(f.body.get("title")), 3000));
		TestConf.write("");
	}

	@Test
	public void namespaceProjectPacksGoOneWayWithTheirPcodeAndKeyHash() throws Exception {
		TestCollector c = TestConf.collector();
		// Only namespace "shop" gets a pcode and an access key, so a send for "other" returns
		// false.
		TestConf.write("namespace_project.shop.pcode=77\nnamespace_project.shop.accesskey=key-1\n");
		TagCountPack p = new TagCountPack();
		p.category = "one-way";
		assertFalse(ProjectNamespaceHelper.getInstance().send("other", p));
		assertTrue(ProjectNamespaceHelper.getInstance().send("shop", p));

		Frame f = c.next(x -> x.body != null && "one-way".equals(x.body.get("category")), 15000);
		// Flag 4 marks a one-way frame, which carries the namespace's pcode 77 and the 64-bit hash
		// of its access key in place of the agent's own.
		assertEquals(4, f.flag);
		assertEquals(77, f.pcode);
		assertEquals(HashUtil.accessKeyHash64("key-1"), f.licenseHash);
		assertEquals(6, f.packType);
	}
}
