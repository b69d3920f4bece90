package valvadex.agent;

import java.io.File;
import java.nio.file.Files;

import valvadex.agent.net.TcpSession;

/**
 * One settings file and one collector for the whole test run; the settings always point the agent
 * at that collector. Each Sender closes the session once when it sees a new cypher_level, so tests
 * keep it at 0.
 */
public class TestConf {
	private static File file;
	private static long stamp = 1000000000000L;
	private static TestCollector collector;

	public static synchronized Configure write(String text) throws Exception {
		if (file == null) {
			File home = Files.createTempDirectory("valvadex-home").toFile();
			System.setProperty("valvadex.home", home.getPath());
			file = new File(home, "valvadex.node.conf");
			collector = new TestCollector(0);
		}
		text = "valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + collector.port + "\ncypher_level=0\n" + text;
		Files.write(file.toPath(), text.getBytes());
		file.setLastModified(stamp += 1000);
		Configure conf = Configure.getInstance();
		conf.reload();
		return conf;
	}

	public static synchronized TestCollector collector() throws Exception {
		if (collector == null)
			write("");
		return collector;
	}

	/**
	 * Stops the collector and waits until the agent's session is closed.
	 */
	public static synchronized void stopCollector() throws Exception {
		collector.stop();
		for (int i = 0; i < 100 && TcpSession.getInstance().isOpen(); i++)
			Thread.sleep(100);
		// A sender already waiting on the queue takes one more packet, which the closed session drops.
		Thread.sleep(1100);
	}

	public static synchronized TestCollector startCollector() throws Exception {
		collector.stop();
		collector = new TestCollector(collector.port);
		return collector;
	}
}
