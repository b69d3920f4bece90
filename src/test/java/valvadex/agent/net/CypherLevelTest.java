package valvadex.agent.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import valvadex.agent.TestCollector;
import valvadex.agent.TestConf;

/**
 * Apart from SendingTest because a Sender may still hold cypher level 128 when this case ends, and
 * the first packet it takes after that closes the session; surefire runs each test class in a JVM of
 * its own.
 */
public class CypherLevelTest {
	/**
	 * Sends packets until one arrives; true when the agent connected anew meanwhile.
	 */
	private static boolean sendUntilOneArrives(TestCollector c, String prefix) throws Exception {
		// The connection count before the sends tells whether the agent reconnected.
		int connections = c.connections;
		// Up to 100 tries of 200 ms each. The prefix match also counts an earlier try that arrives
		// late.
		for (int i = 0; i < 100; i++) {
			SendingTest.send(prefix + i, 1);
			if (c.next(f -> f.body != null && String.valueOf(f.body.get("title")).startsWith(prefix), 200) != null)
				return c.connections != connections;
		}
		throw new AssertionError("nothing arrived");
	}

	@Test
	public void aCypherLevelChangeClosesTheSessionAndItReconnects() throws Exception {
		TestCollector c = TestConf.collector();
		// The first packet starts the senders and the connection.
		sendUntilOneArrives(c, "first");
		// The level has not changed yet, so the connection is kept.
		assertFalse(sendUntilOneArrives(c, "before"));
		TestConf.write("cypher_level=128\n");
		// The new level closes the session, and the pack comes over a new connection.
		assertTrue(sendUntilOneArrives(c, "after"));
		// Only the senders that saw 128 close again, so the way back need not reconnect.
		TestConf.write("");
		sendUntilOneArrives(c, "back");
	}
}
