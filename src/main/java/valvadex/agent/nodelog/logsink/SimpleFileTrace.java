package valvadex.agent.nodelog.logsink;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;

import valvadex.agent.Logger;
import valvadex.lang.H1;

/**
 * Tails one file by its file key: from its end at first sight, from the start of a new file
 * after rotation. A last line without its newline waits for the next read.
 */
public class SimpleFileTrace {
	private final String path;
	private Object fileKey;
	private long position;

	public SimpleFileTrace(String path) {
		this.path = path;
		this.fileKey = getCurrentFileKey();
		// Starts at the current end, so lines already in the file are never sent; a missing file
		// gives 0.
		this.position = new java.io.File(path).length();
	}

	public Object getFileKey() {
		return fileKey;
	}

	public Object getCurrentFileKey() {
		try {
			return Files.readAttributes(Paths.get(path), BasicFileAttributes.class).fileKey();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * For a new file behind the same path: read it from its first byte.
	 */
	public void updateRotatedTrace() {
		fileKey = getCurrentFileKey();
		position = 0;
	}

	public void getMore(H1<LineLog> h1) {
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			// A file shorter than the saved position was cut in place, so it is read again from
			// the start.
			if (f.length() < position)
				position = 0;
			byte[] b = new byte[(int) (f.length() - position)];
			f.seek(position);
			f.readFully(b);
			int start = 0;
			for (int i = 0; i < b.length; i++) {
				if (b[i] != '\n')
					continue;
				LineLog log = new LineLog();
				// The newline is left out; a \r before it stays in the line.
				log.line = new String(b, start, i - start, StandardCharsets.UTF_8);
				log.time = System.currentTimeMillis();
				start = i + 1;
				h1.process(log);
			}
			// Moves only past the last newline; e.g. the 8 bytes "ab\ncd\nef" move it by 6, and
			// "ef" is read again next time.
			position += start;
		} catch (Exception e) {
			// On failure the position stays, so lines handed on before the failure are read again.
			Logger.println("SimpleFileTrace", path + " " + e);
		}
	}
}
