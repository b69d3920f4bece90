package valvadex.agent.net;

import java.io.DataInputStream;
import java.net.SocketTimeoutException;

import valvadex.agent.Logger;
import valvadex.util.ThreadUtil;

/**
 * Opens the session when it is closed and reads it until the collector goes away.
 */
public class Receiver extends Thread {
	public Receiver() {
		// A daemon thread, so it never keeps the JVM alive.
		setDaemon(true);
	}

	public void run() {
		TcpSession session = TcpSession.getInstance();
		while (true) {
			try {
				DataInputStream in = session.open();
				// A new connection starts with a time sync.
				Sender.last_time_sync = 0;
				while (session.isOpen()) {
					try {
						// End of stream ends the read loop, while read timeouts only repeat the
						// check.
						if (in.read() < 0)
							break;
					} catch (SocketTimeoutException e) {
					}
				}
			} catch (Exception e) {
				// A failure is printed at most once per 10 seconds.
				Logger.println("A118", 10, e);
			}
			session.close();
			// Waits 3 s before reconnecting so a collector that is down is not hammered.
			ThreadUtil.sleep(3000);
		}
	}
}
