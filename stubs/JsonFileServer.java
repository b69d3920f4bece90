// Stand-in for the Kubernetes API server (--port, behind a kubeconfig whose server is http://127.0.0.1:N)
// and for the node helper (--unix, the docker_socket). Answers GET <path> with DIR/<path>.json, 404 if none.
// Usage: java stubs/JsonFileServer.java (--port N | --unix PATH) DIR

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.URLDecoder;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class JsonFileServer {
	static Path dir;

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || !(args[0].equals("--port") || args[0].equals("--unix"))) {
			System.err.println("usage: java stubs/JsonFileServer.java (--port N | --unix PATH) DIR");
			System.exit(2);
		}
		dir = Path.of(args[2]).toAbsolutePath().normalize();
		ServerSocketChannel server;
		if (args[0].equals("--unix")) {
			Path sock = Path.of(args[1]);
			Files.deleteIfExists(sock);
			server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			server.bind(UnixDomainSocketAddress.of(sock));
		} else {
			server = ServerSocketChannel.open();
			server.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])));
		}
		System.out.println("serving " + dir + " on " + args[0] + " " + args[1]);
		while (true) {
			SocketChannel ch = server.accept();
			new Thread(() -> handle(ch)).start();
		}
	}

	static void handle(SocketChannel ch) {
		try (ch) {
			InputStream in = Channels.newInputStream(ch);
			OutputStream out = Channels.newOutputStream(ch);
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty())
				return;
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				// skip headers
			}
			String[] parts = requestLine.split(" ");
			String method = parts[0];
			// The method is read but never checked, so POST, PUT and DELETE get the same file as
			// GET, unlike the Kubernetes API server, which creates, replaces or deletes objects
			// for them.
			String path = parts.length > 1 ? parts[1] : "/";
			// The query string is dropped, so list parameters such as labelSelector,
			// fieldSelector, limit or watch have no effect here, unlike the Kubernetes API server,
			// which filters, pages or streams by them.
			int q = path.indexOf('?');
			if (q >= 0)
				path = path.substring(0, q);
			int status = 404;
			// The Kubernetes API server's 404 Status also carries apiVersion, status, reason and
			// message, while this body has only kind and code.
			byte[] body = "{\"kind\":\"Status\",\"code\":404}".getBytes(StandardCharsets.UTF_8);
			Path file = resolve(path);
			if (file == null) {
				status = 400;
				body = "{\"kind\":\"Status\",\"code\":400}".getBytes(StandardCharsets.UTF_8);
			} else {
				try {
					body = Files.readAllBytes(file);
					status = 200;
				} catch (IOException e) {
					// no such file: 404
				}
			}
			String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : "Bad Request";
			String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
				+ "Content-Type: application/json\r\n"
				+ "Content-Length: " + body.length + "\r\n"
				+ "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
			System.out.println(method + " " + path + " " + status);
		} catch (Exception e) {
			System.out.println("error: " + e);
		}
	}

	// DIR/<decoded path>.json, or null (answered 400) if the path is malformed or has a ".." segment.
	static Path resolve(String path) {
		String decoded;
		try {
			decoded = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		for (String seg : decoded.split("/")) {
			if (seg.equals(".."))
				return null;
		}
		while (decoded.startsWith("/"))
			decoded = decoded.substring(1);
		while (decoded.endsWith("/"))
			decoded = decoded.substring(0, decoded.length() - 1);
		Path file = dir.resolve(decoded + ".json").normalize();
		return file.startsWith(dir) ? file : null;
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			buf.write(b);
		if (b == -1 && buf.size() == 0)
			return null;
		String s = buf.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
