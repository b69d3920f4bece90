package valvadex.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import valvadex.lang.H1;

public class FileUtil {
	/**
	 * A null c is ignored, and a failure to close is swallowed.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	public static byte[] readAll(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	/**
	 * null when the file cannot be read. Read to its end, as /proc and /sys files report no size.
	 */
	public static byte[] readAll(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return readAll(in);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The whole file is read before h1 sees any line. The first exception from h1 stops the
	 * remaining lines.
	 */
	public static void readLines(Path path, H1<String> h1) throws Exception {
		for (String line : Files.readAllLines(path))
			h1.process(line);
	}
}
