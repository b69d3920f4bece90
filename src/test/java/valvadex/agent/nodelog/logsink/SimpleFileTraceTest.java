/*
 * Checks how SimpleFileTrace tails a file. A new trace starts at the file's current end, getMore
 * hands over only complete lines, a rotated file is read from its start after updateRotatedTrace,
 * and a file shrunk in place is read again from offset zero.
 */
package valvadex.agent.nodelog.logsink;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleFileTraceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static List<String> more(SimpleFileTrace t) {
		List<String> lines = new ArrayList<String>();
		// One getMore call passes each complete line, without its newline, to the consumer.
		t.getMore(log -> lines.add(log.line));
		return lines;
	}

	private static void append(Path p, String text) throws Exception {
		Files.write(p, text.getBytes(), StandardOpenOption.APPEND);
	}

	@Test
	public void firstSightStartsAtTheEndAndAPartialLineWaitsForItsNewline() throws Exception {
		Path p = dir.newFile("0.log").toPath();
		append(p, "old\n");
		SimpleFileTrace t = new SimpleFileTrace(p.toString());
		assertEquals(Arrays.asList(), more(t));
		// Only "a" has its newline. "b" is held back, and the newline appended later completes it
		// as "bc".
		append(p, "a\nb");
		assertEquals(Arrays.asList("a"), more(t));
		assertEquals(Arrays.asList(), more(t));
		append(p, "c\n");
		assertEquals(Arrays.asList("bc"), more(t));
	}

	@Test
	public void afterRotationTheNewFileIsReadFromItsStart() throws Exception {
		Path p = dir.newFile("0.log").toPath();
		append(p, "old 1\nold 2\n");
		SimpleFileTrace t = new SimpleFileTrace(p.toString());
		// The old file is renamed and a new one is created at the same path, so the trace's path
		// now names a different file.
		Files.move(p, p.resolveSibling("0.log.1"));
		append(dir.newFile("0.log").toPath(), "new 1\nnew 2\nnew 3\n");
		t.updateRotatedTrace();
		assertEquals(Arrays.asList("new 1", "new 2", "new 3"), more(t));
	}

	@Test
	public void aFileTruncatedInPlaceIsReadAgainFromZero() throws Exception {
		Path p = dir.newFile("0.log").toPath();
		append(p, "long old line\n");
		SimpleFileTrace t = new SimpleFileTrace(p.toString());
		// The new content is shorter than the saved position, which makes the trace start again
		// from zero.
		Files.write(p, "x\n".getBytes());
		assertEquals(Arrays.asList("x"), more(t));
		append(p, "y\n");
		assertEquals(Arrays.asList("y"), more(t));
	}
}
