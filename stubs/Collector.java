// Stand-in for the collector server (valvadex.server.host/port): accepts the agent on 127.0.0.1:PORT,
// reads its frames, decodes each pack and prints one line (flag, oid or pcode, pack type, body as JSON).
// Usage: java stubs/Collector.java PORT

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Collector {
	static final int MAX_FRAME = 64 * 1024 * 1024;

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java stubs/Collector.java PORT");
			System.exit(2);
		}
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalSocketAddress());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> handle(s)).start();
		}
	}

	static void handle(Socket s) {
		String remote = String.valueOf(s.getRemoteSocketAddress());
		System.out.println("connected " + remote);
		try (s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				int flag;
				try {
					flag = in.readByte();
				} catch (EOFException e) {
					break;
				}
				String head;
				if (flag == 4) {
					long pcode = in.readLong();
					long licenseHash = in.readLong();
					head = "flag=4 pcode=" + pcode + " licenseHash=" + licenseHash;
				} else {
					int oid = in.readInt();
					head = "flag=" + flag + " oid=" + oid;
				}
				int length = in.readInt();
				if (length < 0 || length > MAX_FRAME)
					throw new IOException("bad frame length " + length);
				byte[] data = new byte[length];
				in.readFully(data);
				DataInputStream body = new DataInputStream(new ByteArrayInputStream(data));
				if (flag == -2) {
					if (length != 8)
						throw new IOException("time sync length " + length + ", expected 8");
					System.out.println(head + " timesync=" + body.readLong());
					continue;
				}
				short packType = body.readShort();
				StringBuilder json = new StringBuilder();
				readValue(body, json);
				if (body.available() > 0)
					throw new IOException(body.available() + " bytes left after the body of " + packName(packType));
				System.out.println(head + " type=" + packName(packType) + " " + json);
			}
		} catch (EOFException e) {
			System.out.println("error: " + remote + ": stream ended inside a frame or pack");
		} catch (Exception e) {
			System.out.println("error: " + remote + ": " + e);
		}
		System.out.println("closed " + remote);
	}

	static String packName(short type) {
		switch (type) {
			case 2: return "EventPack";
			case 3: return "CounterPack1";
			case 4: return "TextPack";
			case 5: return "KubeNodePack";
			case 6: return "TagCountPack";
			case 7: return "SMBasePack";
			case 8: return "SMDiskPack";
			case 9: return "LogSinkPack";
			default: return "Pack" + type;
		}
	}

	static void readValue(DataInputStream in, StringBuilder out) throws IOException {
		int type = in.readByte();
		switch (type) {
			case 0:
				out.append("null");
				break;
			case 1:
				out.append(in.readByte() != 0);
				break;
			case 2:
				out.append(in.readLong());
				break;
			case 3:
				float f = in.readFloat();
				if (Float.isNaN(f) || Float.isInfinite(f))
					out.append('"').append(f).append('"');
				else
					out.append(f);
				break;
			case 4:
				quote(readText(in), out);
				break;
			case 5: {
				int n = readCount(in);
				out.append('[');
				for (int i = 0; i < n; i++) {
					if (i > 0)
						out.append(',');
					readValue(in, out);
				}
				out.append(']');
				break;
			}
			case 6: {
				int n = readCount(in);
				out.append('{');
				for (int i = 0; i < n; i++) {
					if (i > 0)
						out.append(',');
					quote(readText(in), out);
					out.append(':');
					readValue(in, out);
				}
				out.append('}');
				break;
			}
			default:
				throw new IOException("unknown value type " + type);
		}
	}

	static int readCount(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available())
			throw new IOException("bad count " + n);
		return n;
	}

	static String readText(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0 || n > in.available())
			throw new IOException("bad text length " + n);
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	static void quote(String s, StringBuilder out) {
		out.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20)
						out.append(String.format("\\u%04x", (int) c));
					else
						out.append(c);
			}
		}
		out.append('"');
	}
}
