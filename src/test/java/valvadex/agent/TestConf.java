package valvadex.agent;

import java.io.File;
import java.nio.file.Files;

/**
 * One settings file for the whole test run, under a temp valvadex.home.
 */
public class TestConf {
	private static File file;
	private static long stamp = 1000000000000L;

	public static synchronized Configure write(String text) throws Exception {
		if (file == null) {
			File home = Files.createTempDirectory("valvadex-home").toFile();
			System.setProperty("valvadex.home", home.getPath());
			file = new File(home, "valvadex.node.conf");
		}
		Files.write(file.toPath(), text.getBytes());
		file.setLastModified(stamp += 1000);
		Configure conf = Configure.getInstance();
		conf.reload();
		return conf;
	}
}
