/*
 * Frames come in on a daemon thread that reads one connection until a read fails, then accepts the
 * next; decoded frames go to a blocking queue that tests poll with next and a predicate. read
 * parses the header and hands the body to value, which follows Value's type codes.
 */
package valvadex.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import valvadex.lang.value.Value;

/**
 * A collector on loopback for tests: reads the agent's frames and decodes their packs.
 */
public class TestCollector {
	/**
	 * One decoded frame; flag decides which header fields and body parts are filled.
	 */
	public static class Frame {
		public byte flag;
		public int oid;
		public long pcode;
		public long licenseHash;
		public short packType;
		public long time;
		public Map<String, Object> body;

		@SuppressWarnings("unchecked")
		public Map<String, Object> map(String key) {
			return (Map<String, Object>) body.get(key);
		}
	}

	public final int port;
	public final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<Frame>();
	private ServerSocket server;
	private Socket socket;
	public volatile int connections;

	public TestCollector(int port) throws Exception {
		// Port 0 takes a free port and the real one is read back; the socket is bound to loopback
		// with a backlog of 5.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.port = server.getLocalPort();
		// Daemon, so the accept loop never keeps the JVM alive after the tests.
		Thread t = new Thread(this::accept);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		try {
			// The loop ends only when accept throws, as it does once stop closes the server.
			while (true) {
				socket = server.accept();
				// Counts accepted sockets, so tests can see a reconnect.
				connections++;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				try {
					// Any read failure, such as end of stream when the agent disconnects, ends
					// this connection and goes back to accept.
					while (true)
						frames.add(read(in));
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the listener and the agent's connection.
	 */
	public void stop() throws Exception {
		server.close();
		if (socket != null)
			socket.close();
	}

	/**
	 * Frames that fail the predicate are taken off the queue and dropped, not kept for later
	 * calls.
	 */
	public Frame next(Predicate<Frame> p, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// The wait left is recomputed each round so the total stays within timeoutMs.
		for (long wait; (wait = end - System.currentTimeMillis()) > 0;) {
			Frame f = frames.poll(wait, TimeUnit.MILLISECONDS);
			if (f != null && p.test(f))
				return f;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static Frame read(DataInputStream in) throws Exception {
		Frame f = new Frame();
		f.flag = in.readByte();
		// Flag 4 puts pcode and a license hash in the header; any other flag puts an int oid
		// there.
		if (f.flag == 4) {
			f.pcode = in.readLong();
			f.licenseHash = in.readLong();
		} else {
			f.oid = in.readInt();
		}
		// The body is length-prefixed and read whole, so a short stream fails here before
		// decoding.
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(b));
		// A flag -2 body holds only a time; other bodies hold a short pack type and then a map
		// value.
		if (f.flag == -2) {
			f.time = data.readLong();
		} else {
			f.packType = data.readShort();
			f.body = (Map<String, Object>) value(data);
		}
		return f;
	}

	/** A value as the collector reads it off the wire. */
	public static Object decode(Value v) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		v.write(new DataOutputStream(b));
		return value(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
	}

	/**
	 * Codes 0 to 5 follow Value's NULL to LIST; any other code, MAP's 6 among them, is read as a
	 * count of text-keyed entries.
	 */
	static Object value(DataInputStream in) throws Exception {
		switch (in.readByte()) {
		case 0:
			return null;
		case 1:
			return in.readBoolean();
		case 2:
			return in.readLong();
		case 3:
			return in.readFloat();
		case 4:
			return text(in);
		case 5:
			List<Object> list = new ArrayList<Object>();
			// Counts come as an int before the items; a count of zero or less gives an empty list.
			for (int n = in.readInt(); n > 0; n--)
				list.add(value(in));
			return list;
		default:
			// LinkedHashMap keeps the entries in wire order.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (int n = in.readInt(); n > 0; n--)
				map.put(text(in), value(in));
			return map;
		}
	}

	/**
	 * Same framing as TextValue.writeText: an int byte length, then UTF-8 bytes.
	 */
	private static String text(DataInputStream in) throws Exception {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}
