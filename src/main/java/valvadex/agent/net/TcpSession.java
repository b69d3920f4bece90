package valvadex.agent.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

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
		close();
		String host = conf.getValvadexServerHost();
		Socket s = new Socket();
		s.connect(new InetSocketAddress(host, conf.valvadex_server_port), conf.tcp_connection_timeout);
		s.setSoTimeout(conf.tcp_so_timeout);
		out = new DataOutputStream(s.getOutputStream());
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
		if (socket == null)
			return;
		try {
			out.writeByte(flag);
			out.writeInt(oid);
			out.writeInt(data.length);
			out.write(data);
			if (flush)
				out.flush();
		} catch (IOException e) {
			Logger.println("TcpSession", "send " + e);
			close();
		}
	}

	public synchronized void sendOneWay(long pcode, long licenseHash, byte[] data, boolean flush) throws IOException {
		if (socket == null)
			return;
		try {
			out.writeByte(4);
			out.writeLong(pcode);
			out.writeLong(licenseHash);
			out.writeInt(data.length);
			out.write(data);
			if (flush)
				out.flush();
		} catch (IOException e) {
			close();
			throw e;
		}
	}
}
