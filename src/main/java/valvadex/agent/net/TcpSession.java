/*
 * Owns a single socket to the collector at the configured host and port. Receiver opens it, which
 * first closes any old socket, and reads the returned stream. Writers call send or sendOneWay,
 * which frame data as a head, a four-byte length and the bytes. All public methods lock the
 * instance, so frames from different threads never interleave. A write failure closes the socket,
 * so later frames are dropped until the next open.
 */
package valvadex.agent.net;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.FileUtil;

/**
 * The one connection to the collector; frames are written whole, and one sent while closed is
 * dropped.
 */
public class TcpSession {
	private static TcpSession instance;

	public static synchronized TcpSession getInstance() {
		if (instance == null)
			instance = new TcpSession();
		return instance;
	}

	private final Configure conf = Configure.getInstance();
	private Socket socket;
	private DataOutputStream out;

	public synchronized DataInputStream open() throws IOException {
		// Closing first means a reopen never leaves the previous socket open.
		close();
		String host = conf.getValvadexServerHost();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, conf.valvadex_server_port), conf.tcp_connection_timeout);
		s.setSoTimeout(conf.tcp_so_timeout);
		out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		// socket is set only after connect succeeds, so a failed connect leaves isOpen false.
		socket = s;
		Logger.println("TcpSession", "connected " + host + ":" + conf.valvadex_server_port);
		return new DataInputStream(s.getInputStream());
	}

	public synchronized boolean isOpen() {
		return socket != null;
	}

	public synchronized void close() {
		FileUtil.close(socket);
		socket = null;
	}

	public synchronized void send(int oid, byte flag, boolean flush, byte[] data) {
		try {
			// The head is 5 bytes, the flag then the 4-byte oid; a write error is logged here, not
			// thrown.
			write(ByteBuffer.allocate(5).put(flag).putInt(oid).array(), data, flush);
		} catch (IOException e) {
			Logger.println("TcpSession", "send " + e);
		}
	}

	public synchronized void sendOneWay(long pcode, long licenseHash, byte[] data, boolean flush) throws IOException {
		// The head is 17 bytes: flag 4, then pcode and license hash as 8-byte longs. Unlike send,
		// errors reach the caller.
		write(ByteBuffer.allocate(17).put((byte) 4).putLong(pcode).putLong(licenseHash).array(), data, flush);
	}

	/**
	 * The frame's head, the length and the bytes; a failure closes the session.
	 */
	private void write(byte[] head, byte[] data, boolean flush) throws IOException {
		// A closed session drops the frame without an error.
		if (socket == null)
			return;
		try {
			out.write(head);
			out.writeInt(data.length);
			out.write(data);
			// Without flush the frame can stay in the buffer until a later flushing write.
			if (flush)
				out.flush();
		} catch (IOException e) {
			// Closing before rethrowing makes isOpen false, so Receiver's read loop ends and
			// reconnects.
			close();
			throw e;
		}
	}
}
