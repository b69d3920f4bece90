package valvadex.agent;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.net.TcpSession;

/**
 * One settings file and one collector for each test class, which surefire runs in a JVM of its own,
 * and the stand-ins of stubs/ serving a copy of stubs/example in target/test-example (where the
 * surefire settings point KUBECONFIG and HOST_PREFIX). The settings always point the agent at them.
 * Each Sender closes the session once when it sees a new cypher_level, so tests keep it at 0.
 */
public class TestConf {
	public static final Path EXAMPLE = Paths.get("target", "test-example").toAbsolutePath();
	private static File file;
	/**
	 * File times start here and step 1000 ms per write, so each write looks newer than the last
	 * whatever the clock says.
	 */
	private static long stamp = 1000000000000L;
	private static TestCollector collector;

	public static synchronized Configure write(String text) throws Exception {
		if (file == null) {
			File home = Files.createTempDirectory("valvadex-home").toFile();
			System.setProperty("valvadex.home", home.getPath());
			file = new File(home, "valvadex.node.conf");
			collector = new TestCollector(0);
			startStandIns();
		}
		// The test's text comes after these lines, so it can set the same keys again;
		// ConfigureTest expects its cypher_level to win.
		text = "valvadex.server.host=127.0.0.1\nvalvadex.server.port=" + collector.port + "\ncypher_level=0\n"
				+ "docker_socket=unix://" + EXAMPLE.resolve("helper.sock") + "\nhost_path_prefix=" + EXAMPLE.resolve("root") + "\n" + text;
		Files.write(file.toPath(), text.getBytes());
		file.setLastModified(stamp += 1000);
		Configure conf = Configure.getInstance();
		conf.reload();
		ValvadexNodeHelper.setPrefix(conf.host_path_prefix);
		return conf;
	}

	private static void startStandIns() throws Exception {
		try (Stream<Path> files = Files.walk(Paths.get("stubs", "example"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = EXAMPLE.resolve(Paths.get("stubs", "example").relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		int apiPort;
		try (ServerSocket s = new ServerSocket(0)) {
			apiPort = s.getLocalPort();
		}
		// Every occurrence of 18080 in the copied kubeconfig becomes the chosen api port.
		String kubeconfig = new String(Files.readAllBytes(EXAMPLE.resolve("kubeconfig"))).replace("18080", String.valueOf(apiPort));
		Files.write(EXAMPLE.resolve("kubeconfig"), kubeconfig.getBytes());
		// A leftover socket file would end the wait below before the helper is listening.
		Files.deleteIfExists(EXAMPLE.resolve("helper.sock"));
		start("--port", String.valueOf(apiPort), "api");
		start("--unix", EXAMPLE.resolve("helper.sock").toString(), "helper");
		for (int i = 0; i < 300 && !(up(apiPort) && Files.exists(EXAMPLE.resolve("helper.sock"))); i++)
			Thread.sleep(100);
	}

	private static void start(String how, String where, String dir) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		final Process p = new ProcessBuilder(java, "stubs/JsonFileServer.java", how, where, EXAMPLE.resolve(dir).toString())
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
	}

	private static boolean up(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Starts everything with empty settings if no write came first.
	 */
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
		// Waits up to 10 s for the agent to notice the closed connection.
		for (int i = 0; i < 100 && TcpSession.getInstance().isOpen(); i++)
			Thread.sleep(100);
		// A sender already waiting on the queue takes one more packet, which the closed session drops.
		Thread.sleep(1100);
	}

	public static synchronized TestCollector startCollector() throws Exception {
		collector.stop();
		// Reuses the same port, which the settings already name, so the agent can reconnect
		// without a new write.
		collector = new TestCollector(collector.port);
		return collector;
	}
}
